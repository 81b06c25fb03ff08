/*
 * Holds one TCP connection at a time and turns the device's line-based answers into StateInfo
 * events. createClient bumps a generation counter and queues the connect on one daemon thread,
 * which also runs every write and close in the order they were queued. Each connection gets its
 * own reader thread, which parses lines and keeps the browsing and stream flags up to date. Every
 * callback passes through deliver, which drops events of an outdated generation and parks events
 * while no listener is set. setOnDeviceListener replays the parked events on the caller's thread.
 */
package com.jieli.lib.stream.tools;

import android.util.Log;

import com.jieli.lib.stream.beans.StateInfo;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The page-mode-1 command channel: a TCP client of the camera's dv12 port (2222).
 * <p>
 * Wire format, one message per line (UTF-8), fields separated by TAB and each field URL-encoded:
 * the app sends {@code SET itemId cmdNumber param...} ({@link #sendCommand}) or {@code GET itemId cmdNumber}
 * ({@link #requestStatus}); the camera answers {@code ACK itemId cmdNumber param...} and also sends
 * {@code NTF itemId cmdNumber param...} unprompted (the "0029" handshake right after the connection). Each answer
 * becomes a {@link StateInfo} (at least one param) that goes to {@link OnDeviceListener#onReceive} and, once, to
 * {@code EventBus.getDefault()} (StreamPlayer waits for it there).
 * <p>
 * Connecting, writing and reading run on the hub's own threads, in order; listener calls come from them.
 * onConnected comes before the first answer. onError(2): the connection failed or broke; onError(1): a message could
 * not be written. Events that come while no listener is set wait for the next one; those of a connection that was
 * replaced by a new createClient are dropped, so a new connection's listener hears only its own connection.
 */
public class CommandHub {
    private static final String TAG = "CommandHub";
    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static final CommandHub instance = new CommandHub();

    public interface OnDeviceListener {
        void onConnected();

        void onError(int error);

        void onReceive(StateInfo info);
    }

    /**
     * The only thread that connects, writes and closes, so a command queued after createClient is
     * written only after that connect attempt has finished; as a daemon thread it does not keep
     * the process alive.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "command-hub");
        t.setDaemon(true);
        return t;
    });
    /**
     * Parked events; this list is also the lock that guards listener, the generation bump and the
     * generation check, so a listener change and a delivery cannot interleave.
     */
    private final List<Runnable> held = new ArrayList<>();
    private OnDeviceListener listener;
    /** Counts createClient calls; an event belongs to the connection of the count it was made under. */
    private volatile int generation;
    /**
     * Set only after a successful connect and cleared by close or by the reader of this same
     * socket; writers and readers compare against it.
     */
    private volatile Socket socket;
    private volatile String deviceIp;
    /**
     * Reset to 0 and false by close; otherwise only track changes these fields.
     */
    private volatile int playbackMode;
    private volatile boolean frontPlaying, rearPlaying;

    public static CommandHub getInstance() {
        return instance;
    }

    /** Connects to ip:port on the hub's thread; the outcome comes as onConnected or onError(2). */
    public boolean createClient(final String ip, final int port) {
        final int gen;
        // Bumping the generation and clearing held under the lock makes every event of an earlier
        // connection stale from now on, including events already parked.
        synchronized (held) {
            gen = ++generation;
            held.clear();
        }
        // Queued behind any writes sent earlier, so those still go to the old socket before it is
        // closed.
        writer.execute(() -> {
            // Clearing socket before the old reader ends makes that reader's socket == s check
            // fail, so the replaced connection reports no onError(2).
            close();
            deviceIp = ip;
            Socket s = new Socket();
            try {
                // Times out after 5000 ms; a port outside 0..65535 makes InetSocketAddress throw
                // IllegalArgumentException, which is reported like any failed connect.
                s.connect(new InetSocketAddress(ip, port), 5000);
            } catch (IOException | IllegalArgumentException e) {
                Log.w(TAG, "connect " + ip + ":" + port + " failed: " + e.getMessage());
                deviceIp = null;
                deliver(gen, l -> l.onError(2));
                return;
            }
            // Published before the reader starts, so a reader that meets end of stream at once
            // still matches it and reports the loss.
            socket = s;
            // Delivered before the reader thread exists, which is why onConnected always comes
            // before the first answer.
            deliver(gen, OnDeviceListener::onConnected);
            Thread reader = new Thread(() -> read(s, gen), "command-hub-reader");
            reader.setDaemon(true);
            reader.start();
        });
        return true;
    }

    /**
     * Runs until end of stream or an I/O error, one line per answer; stale generations are
     * filtered later in deliver, not here.
     */
    private void read(Socket s, int gen) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                // The -1 limit keeps trailing empty fields: "ACK\t1\t0031\t" splits into 4 fields,
                // the last one empty, instead of 3.
                String[] f = line.split("\t", -1);
                // The itemId in f[1] is not used; lines with fewer than three fields or another
                // kind are skipped silently.
                if (f.length < 3 || !("ACK".equals(f[0]) || "NTF".equals(f[0]))) continue;
                final StateInfo info = new StateInfo();
                info.setCmdNumber(decode(f[2]));
                // Always at least one element, so getParam()[0] is safe in track: "ACK\t1\t0032"
                // gives [""], while "ACK\t1\t0031\t2" gives ["2"].
                String[] param = new String[Math.max(1, f.length - 3)];
                param[0] = "";
                for (int i = 3; i < f.length; i++) param[i - 3] = decode(f[i]);
                info.setParam(param);
                // Tracked before delivery, so a listener that reads getPlaybackMode in onReceive
                // already sees the new value.
                track(info);
                deliver(gen, l -> l.onReceive(info));
                // Posted for every parsed line, whatever the generation and whether or not a
                // listener is set.
                EventBus.getDefault().post(info);
            }
        } catch (IOException ignored) {
        }
        // Only the current socket's reader clears the state and reports the loss; after
        // closeClient the socket is already null, so no onError(2) follows.
        if (socket == s) {
            socket = null;
            deviceIp = null;
            deliver(gen, l -> l.onError(2));
        }
    }

    /** Keeps what the answers say about browsing and the live streams. */
    private void track(StateInfo info) {
        String p0 = info.getParam()[0];
        switch (info.getCmdNumber()) {
            case "0031":
                // "2" gives 2, "1" gives 1, and any other first param gives 0.
                playbackMode = "2".equals(p0) ? 2 : "1".equals(p0) ? 1 : 0;
                break;
            case "0032":
                playbackMode = 0;
                break;
            case "0050":
                // True only if param[0] is "0" and a third param is "1": ["0","x","1"] gives true,
                // while ["0"] gives false.
                frontPlaying = "0".equals(p0) && info.getParam().length > 2 && "1".equals(info.getParam()[2]);
                break;
            case "0051":
                frontPlaying = false;
                break;
            case "0061":
                // Any first param other than "0" marks the rear stream as stopped.
                rearPlaying = "0".equals(p0);
                break;
            case "0062":
                rearPlaying = false;
                break;
        }
    }

    /**
     * Applies one callback to whichever listener it is given, so deliver can park an event without
     * choosing a listener.
     */
    private interface Event {
        void to(OnDeviceListener l);
    }

    /**
     * Calls the listener outside the lock, so a slow callback does not hold up other threads'
     * deliveries or listener changes.
     */
    private void deliver(int gen, Event e) {
        OnDeviceListener l;
        synchronized (held) {
            if (gen != generation) {
                return;
            }
            l = listener;
            if (l == null) {
                // The parked event reads the listener field when it is replayed, not when it is
                // parked.
                held.add(() -> e.to(listener));
                return;
            }
        }
        e.to(l);
    }

    /**
     * A null listener discards every parked event; a non-null one gets the parked events in their
     * original order, on the calling thread.
     */
    public void setOnDeviceListener(OnDeviceListener l) {
        List<Runnable> waiting;
        synchronized (held) {
            listener = l;
            if (l == null) {
                held.clear();
                return;
            }
            // Copied and cleared under the lock so the replay runs without holding it; events that
            // arrive during the replay go straight to the new listener.
            waiting = new ArrayList<>(held);
            held.clear();
        }
        for (Runnable r : waiting) r.run();
    }

    /** Closes the connection after the messages queued before this call were written. */
    public void closeClient() {
        // Queued on the writer thread like the writes, so it runs after every command sent before
        // it.
        writer.execute(this::close);
    }

    /**
     * Runs only on the writer thread and resets the tracked flags before the socket is closed.
     */
    private void close() {
        Socket s = socket;
        socket = null;
        deviceIp = null;
        playbackMode = 0;
        frontPlaying = rearPlaying = false;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Always returns true at once; the write happens later, and without a connection the command
     * is only logged and dropped.
     */
    public boolean sendCommand(String itemId, String cmdNumber, String... params) {
        return send("SET", itemId, cmdNumber, params);
    }

    public boolean requestStatus(String itemId, String cmdNumber) {
        return send("GET", itemId, cmdNumber);
    }

    /**
     * Builds one line: send("SET","1","0043","a b") gives "SET\t1\t0043\ta+b\n", because
     * URLEncoder writes a space as '+'; a null params array adds no fields.
     */
    private boolean send(String kind, String itemId, String cmdNumber, String... params) {
        StringBuilder b = new StringBuilder(kind).append('\t').append(encode(itemId)).append('\t')
                .append(encode(cmdNumber));
        if (params != null) {
            for (String p : params) b.append('\t').append(encode(p));
        }
        final byte[] line = (b + "\n").getBytes(StandardCharsets.UTF_8);
        // The generation is taken at call time, so a write failure that surfaces after a newer
        // createClient is dropped.
        final int gen = generation;
        writer.execute(() -> {
            // Read when the task runs, not when it was queued, so a command queued right after
            // createClient goes to the new socket.
            Socket s = socket;
            if (s == null) {
                Log.w(TAG, "not connected, dropped " + cmdNumber);
                return;
            }
            try {
                OutputStream out = s.getOutputStream();
                out.write(line);
                out.flush();
            } catch (IOException e) {
                // The socket is left open here; losing the connection is reported separately, by
                // the reader.
                deliver(gen, l -> l.onError(1));
            }
        });
        return true;
    }

    /** 1 or 2 once browsing mode is on (the "0031" answer), else 0. */
    public int getPlaybackMode() {
        return playbackMode;
    }

    public boolean isFrontStreamPlaying() {
        return frontPlaying;
    }

    public boolean isRearStreamPlaying() {
        return rearPlaying;
    }

    /** The address given to createClient while connected, else null. */
    public String getDeviceIP() {
        return deviceIp;
    }

    /**
     * A null value becomes an empty field; UTF-8 is always available, so the catch is not expected
     * to run.
     */
    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A malformed escape such as "%zz" makes URLDecoder throw IllegalArgumentException, and the
     * raw field is kept unchanged.
     */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
