package com.jieli.media.codec;

import com.jieli.media.codec.bean.MediaMeta;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the vendor's FrameCodec (not served): turns a thumbnail frame into a JPEG on its own
 * thread and hands the bytes with a MediaMeta of the given path to the listener. The stand-in camera
 * sends its thumbnails as JPEG (stubs/java/standin/camera/MediaFrame), so a JPEG frame is handed on
 * as it is and any other frame is an error.
 */
public class FrameCodec {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile OnFrameCodecListener listener;

    public interface OnFrameCodecListener {
        void onCompleted(byte[] jpeg, MediaMeta meta);

        void onError(String message);
    }

    public void setOnFrameCodecListener(OnFrameCodecListener l) {
        listener = l;
    }

    /** Returns whether the frame was taken; the result comes to the listener later. */
    public boolean convertToJPG(final byte[] data, final int width, final int height, final String path) {
        if (data == null || width <= 0 || height <= 0 || executor.isShutdown()) return false;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                byte[] jpeg = null;
                if (data.length > 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8) {
                    jpeg = data;
                }
                OnFrameCodecListener l = listener;
                if (l == null) return;
                if (jpeg != null) {
                    l.onCompleted(jpeg, new MediaMeta(path, width, height));
                } else {
                    l.onError("Unsupported frame of " + data.length + " bytes");
                }
            }
        });
        return true;
    }

    public void destroy() {
        executor.shutdownNow();
    }
}
