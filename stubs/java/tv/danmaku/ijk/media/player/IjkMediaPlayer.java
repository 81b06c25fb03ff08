/*
 * Unlike ijkplayer's IjkMediaPlayer, which extends AbstractMediaPlayer and drives native FFmpeg
 * code, this class implements IMediaPlayer directly and does all its work in Java, on a worker
 * thread started by prepareAsync.
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;

import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.SeekableDemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;

import standin.camera.MediaFrame;

/**
 * Stand-in for ijkplayer's IjkMediaPlayer (the native player is not served): a plain player that
 * opens its source on a worker thread and hands each video frame, a JPEG, to the frame listener.
 * Sources: a local path or file:// URI of an MJPEG AVI or of an MP4 with JPEG frames (what the
 * transcoder stand-in writes); http:// of an MJPEG multipart stream (live) or of an AVI file;
 * tcp://host:port of the camera's media frame stream (standin.camera.MediaFrame, live). Files are played
 * at their frame rate and can be paused and sought; live sources show frames as they come. Audio is
 * not played. Prepared, completion and error reach the listeners on the main thread; an error is
 * reported with what = MEDIA_ERROR_IJK_PLAYER.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    public static final int MEDIA_ERROR_IJK_PLAYER = -10000;

    /** Receives each decoded-to-be frame (JPEG bytes), on the player's thread. */
    public interface OnFrameListener {
        /**
         * ijkplayer's IjkMediaPlayer has no frame listener, because it draws its decoded frames to
         * a Surface; this stub draws nothing and only hands each frame's JPEG bytes to this
         * listener.
         */
        void onFrame(byte[] jpeg);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private OnFrameListener frameListener;
    private String source;
    private Thread worker;
    private Source opened;
    private volatile boolean released;
    private volatile boolean prepared;
    private boolean playing;
    private long seekTo = -1;
    private volatile long duration;
    private volatile long position;

    /**
     * Does nothing here; in ijkplayer this loads the native libraries through the given loader,
     * and through a default loader when it is null.
     */
    public static void loadLibrariesOnce(IjkLibLoader loader) {
    }

    /**
     * Empty here, while in ijkplayer native_profileBegin and native_profileEnd are native profiler
     * calls.
     */
    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        preparedListener = l;
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        completionListener = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        errorListener = l;
    }

    public void setOnFrameListener(OnFrameListener l) {
        frameListener = l;
    }

    /**
     * Only stores the path; ijkplayer's setDataSource declares IOException and
     * IllegalStateException. Here a bad path surfaces later, as an error sent to the error
     * listener after prepareAsync.
     */
    public void setDataSource(String path) {
        source = path;
    }

    /**
     * No state check here, so every call starts a new worker thread; ijkplayer's prepareAsync
     * declares IllegalStateException.
     */
    public void prepareAsync() {
        final String src = source;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                play(src);
            }
        }, "IjkMediaPlayer");
        worker.setDaemon(true);
        worker.start();
    }

    public void start() {
        synchronized (lock) {
            playing = true;
            lock.notifyAll();
        }
    }

    public void pause() {
        synchronized (lock) {
            playing = false;
        }
    }

    public boolean isPlaying() {
        synchronized (lock) {
            return playing && prepared && !released;
        }
    }

    public void seekTo(long ms) {
        synchronized (lock) {
            seekTo = Math.max(0, ms);
            lock.notifyAll();
        }
    }

    public long getDuration() {
        return duration;
    }

    public long getCurrentPosition() {
        return position;
    }

    public void release() {
        synchronized (lock) {
            released = true;
            playing = false;
            lock.notifyAll();
        }
        Source s = opened;
        if (s != null) s.close();
        if (worker != null) worker.interrupt();
    }

    private void play(String src) {
        try {
            Source s = open(src);
            opened = s;
            if (released) {
                s.close();
                return;
            }
            duration = s.durationMs;
            prepared = true;
            post(new Runnable() {
                @Override
                public void run() {
                    if (preparedListener != null && !released) preparedListener.onPrepared(IjkMediaPlayer.this);
                }
            });
            long base = -1;
            while (true) {
                long seek;
                synchronized (lock) {
                    // After a pause the clock starts again from the next frame.
                    if (!released && !playing && seekTo < 0) base = -1;
                    while (!released && !playing && seekTo < 0) lock.wait();
                    if (released) break;
                    seek = seekTo;
                    seekTo = -1;
                }
                if (seek >= 0) {
                    position = s.seek(seek);
                    base = -1;
                    if (!isPlaying()) continue;
                }
                Frame f = s.read();
                if (f == null) {
                    if (!s.live) position = duration;
                    synchronized (lock) {
                        playing = false;
                    }
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (completionListener != null && !released) completionListener.onCompletion(IjkMediaPlayer.this);
                        }
                    });
                    // Waits for a seek or a release after the end.
                    synchronized (lock) {
                        while (!released && seekTo < 0) lock.wait();
                    }
                    continue;
                }
                long now = System.currentTimeMillis();
                if (s.live) {
                    if (base < 0) base = now;
                    position = now - base;
                } else {
                    if (base < 0) base = now - f.ptsMs;
                    long wait = base + f.ptsMs - now;
                    if (wait > 0) Thread.sleep(wait);
                    position = f.ptsMs;
                }
                OnFrameListener l = frameListener;
                if (l != null && !released) l.onFrame(f.jpeg);
            }
            s.close();
        } catch (InterruptedException e) {
            // released
        } catch (Exception e) {
            if (released) return;
            post(new Runnable() {
                @Override
                public void run() {
                    if (errorListener != null && !released) errorListener.onError(IjkMediaPlayer.this, MEDIA_ERROR_IJK_PLAYER, 0);
                }
            });
        }
    }

    private void post(Runnable r) {
        main.post(r);
    }

    private static Source open(String src) throws IOException {
        if (src == null) throw new IOException("No source");
        if (src.startsWith("tcp://")) {
            URI uri = URI.create(src);
            // A real player starts up for a while before it connects; the local relay it plays from comes up meanwhile
            // (page mode 3: the service starts it on the same stream notification), so a refused connection is retried
            // for up to 2 s.
            for (int tries = 1; ; tries++) {
                try {
                    return new TcpSource(new Socket(uri.getHost(), uri.getPort()));
                } catch (ConnectException e) {
                    if (tries == 20) throw e;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException stop) {
                        throw new IOException(stop);
                    }
                }
            }
        }
        if (src.startsWith("http://") || src.startsWith("https://")) {
            HttpURLConnection c = (HttpURLConnection) new URL(src).openConnection();
            c.setConnectTimeout(5000);
            String type = c.getContentType();
            InputStream in = new BufferedInputStream(c.getInputStream());
            if (type != null && type.startsWith("multipart/")) return new MultipartSource(in);
            return new AviSource(in);
        }
        final File file = src.startsWith("file://") ? new File(URI.create(src)) : new File(src);
        byte[] head = new byte[12];
        try (InputStream in = new FileInputStream(file)) {
            if (in.read(head) < 12) throw new IOException("Unknown format");
        }
        if (head[0] == 'R' && head[1] == 'I' && head[2] == 'F' && head[3] == 'F') return new AviFileSource(file);
        if (head[4] == 'f' && head[5] == 't' && head[6] == 'y' && head[7] == 'p') return new Mp4Source(file);
        throw new IOException("Unknown format");
    }

    static final class Frame {
        final byte[] jpeg;
        final long ptsMs;

        Frame(byte[] jpeg, long ptsMs) {
            this.jpeg = jpeg;
            this.ptsMs = ptsMs;
        }
    }

    abstract static class Source {
        long durationMs;
        boolean live;

        /** The next video frame, or null at the end. */
        abstract Frame read() throws IOException;

        /** Goes to the frame at ms (live sources ignore it); returns the new position. */
        long seek(long ms) throws IOException {
            return 0;
        }

        abstract void close();
    }

    static class AviSource extends Source {
        AviReader reader;
        int index;

        AviSource(InputStream in) throws IOException {
            reader = new AviReader(in);
            durationMs = reader.durationMs();
        }

        @Override
        Frame read() throws IOException {
            while (true) {
                int type = reader.nextChunk();
                if (type == AviReader.END) return null;
                if (type != AviReader.VIDEO) {
                    reader.skipData();
                    continue;
                }
                return new Frame(reader.readData(), index++ * reader.usPerFrame / 1000);
            }
        }

        @Override
        void close() {
            try {
                reader.close();
            } catch (IOException ignored) {
            }
        }
    }

    static final class AviFileSource extends AviSource {
        final File file;

        AviFileSource(File file) throws IOException {
            super(new BufferedInputStream(new FileInputStream(file)));
            this.file = file;
        }

        @Override
        long seek(long ms) throws IOException {
            close();
            reader = new AviReader(new BufferedInputStream(new FileInputStream(file)));
            long target = ms * 1000 / Math.max(1, reader.usPerFrame);
            index = 0;
            while (index < target) {
                int type = reader.nextChunk();
                if (type == AviReader.END) break;
                reader.skipData();
                if (type == AviReader.VIDEO) index++;
            }
            return index * reader.usPerFrame / 1000;
        }
    }

    static final class Mp4Source extends Source {
        final MP4Demuxer demuxer;
        final DemuxerTrack track;

        Mp4Source(File file) throws IOException {
            demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(file));
            track = demuxer.getVideoTrack();
            if (track == null) throw new IOException("No video track");
            durationMs = (long) (track.getMeta().getTotalDuration() * 1000);
        }

        @Override
        Frame read() throws IOException {
            Packet p = track.nextFrame();
            if (p == null) return null;
            ByteBuffer d = p.getData();
            byte[] b = new byte[d.remaining()];
            d.get(b);
            return new Frame(b, p.getPts() * 1000 / Math.max(1, p.getTimescale()));
        }

        @Override
        long seek(long ms) throws IOException {
            ((SeekableDemuxerTrack) track).seek(ms / 1000.0);
            return ms;
        }

        @Override
        void close() {
            try {
                demuxer.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** An MJPEG multipart stream: each part is one JPEG, with or without a Content-Length header. */
    static final class MultipartSource extends Source {
        final InputStream in;

        MultipartSource(InputStream in) {
            this.in = in;
            live = true;
        }

        @Override
        Frame read() throws IOException {
            int length = -1;
            String line;
            boolean headers = false;
            while ((line = readLine()) != null) {
                if (line.isEmpty()) {
                    if (headers) break;
                    continue;
                }
                headers = true;
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    length = Integer.parseInt(line.substring(colon + 1).trim());
                }
            }
            if (line == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int prev = -1, c;
            while (length < 0 || out.size() < length) {
                if ((c = in.read()) < 0) return null;
                out.write(c);
                if (length < 0 && prev == 0xFF && c == 0xD9) break;
                prev = c;
            }
            return new Frame(out.toByteArray(), 0);
        }

        private String readLine() throws IOException {
            StringBuilder sb = new StringBuilder();
            int c;
            while ((c = in.read()) >= 0 && c != '\n') {
                if (c != '\r') sb.append((char) c);
            }
            return c < 0 && sb.length() == 0 ? null : sb.toString();
        }

        @Override
        void close() {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The camera's media frame stream over TCP: video frames are shown, other frames passed. */
    static final class TcpSource extends Source {
        final Socket socket;
        final DataInputStream in;

        TcpSource(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            live = true;
        }

        @Override
        Frame read() throws IOException {
            while (true) {
                MediaFrame f;
                try {
                    f = MediaFrame.read(in);
                } catch (EOFException e) {
                    return null;
                }
                if (f.type == MediaFrame.END) return null;
                if ((f.type == MediaFrame.VIDEO || f.type == MediaFrame.PHOTO) && f.codec == MediaFrame.JPEG) {
                    return new Frame(f.data, f.time);
                }
            }
        }

        @Override
        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
