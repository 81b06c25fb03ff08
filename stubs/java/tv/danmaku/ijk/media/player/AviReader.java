package tv.danmaku.ijk.media.player;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Part of the ijkplayer stand-in (no class of ijkplayer): reads an AVI file in order from a stream,
 * as the camera stores its videos and AVIStreamer writes them (RIFF AVI, MJPEG video, PCM audio).
 * The header is read by the constructor; then nextChunk() walks the 'movi' list. The transcoder
 * stand-in reads its input with it too.
 */
public class AviReader implements Closeable {
    public static final int END = 0, VIDEO = 1, AUDIO = 2;

    private final InputStream in;
    private final byte[] word = new byte[4];
    private int size;
    public long usPerFrame = 40000;
    public int frames, width, height;
    public int channels = 1, sampleRate = 8000, bits = 16;

    public AviReader(InputStream in) throws IOException {
        this.in = in;
        boolean riff = "RIFF".equals(fourcc());
        readInt();
        if (!riff || !"AVI ".equals(fourcc())) throw new IOException("Not an AVI file");
        String stream = "";
        while (true) {
            String id = fourcc();
            size = readInt();
            if ("LIST".equals(id)) {
                if ("movi".equals(fourcc())) return;
                continue;
            }
            byte[] b = readData();
            if ("avih".equals(id) && b.length >= 40) {
                usPerFrame = le(b, 0);
                frames = le(b, 16);
                width = le(b, 32);
                height = le(b, 36);
            } else if ("strh".equals(id) && b.length >= 36) {
                stream = new String(b, 0, 4, "US-ASCII");
                long scale = le(b, 20), rate = le(b, 24);
                if ("vids".equals(stream) && scale > 0 && rate > 0) {
                    usPerFrame = scale * 1000000L / rate;
                    frames = le(b, 32);
                }
            } else if ("strf".equals(id) && "auds".equals(stream) && b.length >= 16) {
                channels = (b[2] & 0xFF) | (b[3] & 0xFF) << 8;
                sampleRate = le(b, 4);
                bits = (b[14] & 0xFF) | (b[15] & 0xFF) << 8;
            }
        }
    }

    public long durationMs() {
        return frames * usPerFrame / 1000;
    }

    /**
     * Reads the next chunk's header: VIDEO (a JPEG frame), AUDIO (PCM) or END. Its data is then read
     * with readData() or passed with skipData().
     */
    public int nextChunk() throws IOException {
        while (true) {
            String id;
            try {
                id = fourcc();
            } catch (EOFException e) {
                return END;
            }
            size = readInt();
            if ("LIST".equals(id)) {
                fourcc();
            } else if ("idx1".equals(id)) {
                return END;
            } else if (id.endsWith("dc") || id.endsWith("db")) {
                return VIDEO;
            } else if (id.endsWith("wb")) {
                return AUDIO;
            } else {
                skipData();
            }
        }
    }

    public byte[] readData() throws IOException {
        byte[] b = new byte[size];
        readFully(b);
        if ((size & 1) != 0) skip(1);
        return b;
    }

    public void skipData() throws IOException {
        skip(size + (size & 1));
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    private String fourcc() throws IOException {
        readFully(word);
        return new String(word, "US-ASCII");
    }

    private int readInt() throws IOException {
        readFully(word);
        return le(word, 0);
    }

    private static int le(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8 | (b[i + 2] & 0xFF) << 16 | (b[i + 3] & 0xFF) << 24;
    }

    private void readFully(byte[] b) throws IOException {
        int n = 0;
        while (n < b.length) {
            int r = in.read(b, n, b.length - n);
            if (r < 0) throw new EOFException();
            n += r;
        }
    }

    private void skip(long n) throws IOException {
        while (n > 0) {
            long s = in.skip(n);
            if (s <= 0) {
                if (in.read() < 0) throw new EOFException();
                s = 1;
            }
            n -= s;
        }
    }
}
