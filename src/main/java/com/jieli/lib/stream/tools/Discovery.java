/*
 * Finds devices on the local network over UDP multicast. discover() opens a MulticastSocket on
 * demand, bound to the configured port and joined to the configured group, starts one
 * ReceiverThread on it, then sends a fixed search datagram three times. The receiver reports each
 * reply that starts with "MSSDP_NOTIFY" to the OnDiscoverListener as the sender's address plus the
 * rest of the text, and reports I/O errors to onFailure. release() does not tear down on the
 * caller's thread: it posts a message to a private HandlerThread, which closes the socket, stops
 * the receiver and quits itself. Socket use in discover() and sendData and the socket close in
 * teardown all hold the instance lock.
 */
package com.jieli.lib.stream.tools;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.jieli.lib.stream.util.Dbug;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.util.Random;

/**
 * 局域网设备搜索<br>
 */
public class Discovery {
    public static final String TAG = Discovery.class.getSimpleName();

    public MulticastSocket socket = null;
    public ServerSocket serverSocket;
    public ReceiverThread receiverThread = null;
    public InetAddress groupAddress;
    /**
     * Read by initSocket as the port to bind, and read again by every send as the destination
     * port.
     */
    public volatile int port = 3333;
    /**
     * Only read in initSocket, so a new value takes effect only once the socket has been torn down
     * and created again.
     */
    public volatile String broadcastIp = "224.0.0.1";

    public HandlerThread handlerThread;
    public Handler handler;

    public Discovery() {
        this("224.0.0.1", 3333);
    }

    public Discovery(int port) {
        this("224.0.0.1", port);
    }

    public Discovery(String broadcastIp, int port) {
        this.broadcastIp = broadcastIp;
        this.port = port;
        // Each instance owns its own looper thread, started here and kept alive until release()
        // makes it quit.
        handlerThread = new HandlerThread("HandlerThread_" + new Random().nextInt(Integer.MAX_VALUE));
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Message 1000 is the only message handled, and it means teardown. The socket is
                // closed first, under the instance lock, so discover() or sendData cannot be using
                // it at that moment. Closing it also makes the receiver's blocked receive() throw,
                // which ends its loop and sends the exception text to onFailure. requestStop() by
                // itself only clears a flag that is checked between packets.
                if (message.what == 1000) {
                    synchronized (Discovery.this) {
                        if (socket != null) {
                            socket.disconnect();
                            socket.close();
                            socket = null;
                        }
                    }
                    if (serverSocket != null) {
                        try {
                            serverSocket.close();
                            serverSocket = null;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (receiverThread != null) {
                        receiverThread.requestStop();
                        receiverThread = null;
                    }
                    // Drops anything still queued so nothing runs on this looper after the quit
                    // request.
                    handler.removeCallbacksAndMessages(null);
                    if (handlerThread != null) {
                        // quitSafely() only exists from API 18 on; older devices fall back to
                        // quit().
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            handlerThread.quitSafely();
                        } else {
                            handlerThread.quit();
                        }
                    }
                }
                // Returning false lets Handler go on to its own handleMessage, which a plain
                // Handler leaves empty.
                return false;
            }
        });
    }

    /**
     * Runs on the caller's thread and keeps the lock for the whole call, including about 150 ms of
     * sleeps. The receiver starts only when receiverThread is null, and that field is cleared only
     * by teardown.
     */
    public synchronized void discover() {
        if (null == socket) {
            Dbug.e(TAG, "mSocket is null...");
            initSocket();
        }

        if (null != socket) {
            if (receiverThread == null) {
                receiverThread = new ReceiverThread(socket);
                receiverThread.setListener(listener);
                receiverThread.start();
            }
        }
        // Sends the search three times, 50 ms apart. A teardown waiting for the lock starts only
        // after the last send.
        for (int i = 0; i < 3; i++) {
            sendData("MSSDP_SEARCH  MSG".getBytes());
            SystemClock.sleep(50);
        }
    }

    /**
     * Returns at once; the actual teardown runs later on the handler thread. Removing the queued
     * message before sending another means repeated calls leave only one teardown pending.
     */
    public void release() {
        if (handler != null) {
            handler.removeMessages(1000);
            handler.sendEmptyMessage(1000);
        }
    }

    /**
     * The receiver copies the listener only when discover() creates it, so a later call here
     * changes failure reports from sendData but not what an already running receiver calls.
     */
    public void setOnDiscoverListener(OnDiscoverListener listener) {
        this.listener = listener;
    }

    public void setBroadcastIp(String broadcastIp) {
        this.broadcastIp = broadcastIp;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * An empty or null payload is reported to onFailure as "data is null" and nothing is sent. If
     * the socket is missing, initSocket is tried once; if it still fails, the packet is dropped
     * without a callback. IOExceptions from send go to onFailure.
     */
    private synchronized void sendData(byte[] data) {
        try {
            if (null == data || data.length == 0) {
                Dbug.e(TAG, "data is null.");
                if (null != listener) {
                    listener.onFailure("data is null");
                }
                return;
            }
            Dbug.i(TAG, "start to send MSSDP...");
            DatagramPacket packet = new DatagramPacket(data, data.length, groupAddress, port);
            if (null != socket) {
                socket.send(packet);
            } else {
                initSocket();
                if (null != socket) {
                    socket.send(packet);
                }
            }
        } catch (IOException e) {
            if (null != listener) {
                listener.onFailure(e.getMessage());
            }
            e.printStackTrace();
        }
    }

    /**
     * The port is bound before the group address is resolved and joined. A TTL of 4 limits how
     * many router hops the multicast packets may cross. Failures are only printed; if the bind
     * itself fails, socket stays null.
     */
    private void initSocket() {
        try {
            socket = new MulticastSocket(port);
            socket.setReuseAddress(true);
            socket.setTimeToLive(4);
            groupAddress = InetAddress.getByName(broadcastIp);
            socket.joinGroup(groupAddress);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public OnDiscoverListener listener;

    /**
     * Reads datagrams on the shared socket until running is cleared, the socket field is null or
     * receive() fails. Callbacks run on this thread.
     */
    public static class ReceiverThread extends Thread {
        public boolean running;
        public MulticastSocket socket;   //组播口
        public OnDiscoverListener listener;

        public ReceiverThread(MulticastSocket socket) {
            this.running = false;
            this.socket = socket;
        }

        @Override
        public void run() {
            super.run();
            running = true;
            Dbug.i(TAG, "ReceiverThread Running...");
            // running is only checked between packets, so a receive() that is blocked ends only
            // when the socket is closed.
            while (running) {
                if (socket == null) {
                    Dbug.w(TAG, "Receiver thread: socket is null");
                    running = false;
                    break;
                }
                // A new 2048-byte buffer is used for each datagram; longer datagrams are cut to
                // 2048 bytes.
                byte[] buf = new byte[2048];
                DatagramPacket mRcvDatagramPacket = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(mRcvDatagramPacket);
                } catch (IOException e) {
                    e.printStackTrace();
                    running = false;
                    if (listener != null) {
                        listener.onFailure(e.getMessage());
                    }
                    break;
                }

                if (socket == null) {
                    running = false;
                    break;
                }
                if (mRcvDatagramPacket.getLength() > 0) {
                    // getData() returns the whole buffer, not just getLength() bytes. The unused
                    // bytes are zeros, and trim() strips them because it removes every char at or
                    // below U+0020.
                    byte[] data = mRcvDatagramPacket.getData();
                    String text = new String(data);
                    text = text.trim();
                    Dbug.e(TAG, "rcv Broadcast data=" + text);
                    if (!TextUtils.isEmpty(text)) {
                        if (text.startsWith("MSSDP_NOTIFY")) {
                            if (null != mRcvDatagramPacket.getAddress()) {
                                String remoteIP = mRcvDatagramPacket.getAddress().getHostAddress();
                                // The limit of 2 keeps spaces inside the device text. For example,
                                // "MSSDP_NOTIFY cam 01" gives "cam 01". A bare "MSSDP_NOTIFY"
                                // gives a single part, so deviceContent is null and the reply is
                                // ignored.
                                String[] parts = text.split(" ", 2);
                                String deviceContent = parts.length > 1 ? parts[1] : null;
                                if (!TextUtils.isEmpty(deviceContent)) {
                                    Dbug.w(TAG, "discover: remoteIP=" + remoteIP + " \ndeviceContent : " + deviceContent);
                                    if (listener != null) {
                                        listener.onSuccess(remoteIP, deviceContent);
                                    }
                                }
                            } else {
                                Dbug.e(TAG, "mRcvDatagramPacket.getAddress() is null!");
                            }
                        }
                    }
                }
            }
            Dbug.i(TAG, "ReceiverThread stop...");
        }

        public void setListener(OnDiscoverListener listener) {
            this.listener = listener;
        }

        private void requestStop() {
            this.running = false;
        }
    }

    /**
     * onSuccess runs on the receiver thread. onFailure runs on the receiver thread or on the
     * thread that called discover().
     */
    public interface OnDiscoverListener {
        void onSuccess(String ip, String info);

        void onFailure(String errorInfo);
    }
}
