/*
 * Fetches a camera file's thumbnail and hands the bytes to a ThumbListener. startRequest checks
 * the connection and that no request is running, then opens a VideoThumbnail to the device and
 * attaches the frame and completion listeners. AVI frames go straight to handleThumb, while other
 * frames are converted by FrameCodec and return through onCompleted. Saved thumbnails and onFinish
 * are delivered on the main thread. Any failure closes the stream and reports a negative code. The
 * requesting, pendingFinish and lastRequest flags are shared across all these callbacks.
 */
package app.camera2;

import android.text.TextUtils;

import app.listener.ThumbListener;
import app.camera.DeviceClientHolder;
import app.filelist.DPFileListManager;
import com.brimevik.camera.didipaike.bean.DPFileInfo;
import com.jieli.lib.dv.control.model.PictureInfo;
import com.jieli.lib.dv.control.player.OnCompletedListener;
import com.jieli.lib.dv.control.player.OnFrameListener;
import com.jieli.lib.dv.control.player.VideoThumbnail;
import com.jieli.lib.stream.util.Dbug;
import com.jieli.media.codec.FrameCodec;
import com.jieli.media.codec.bean.MediaMeta;

public final class ThumbnailLoader implements FrameCodec.OnFrameCodecListener {
    public String tag = ThumbnailLoader.class.getSimpleName();
    public VideoThumbnail thumbnail;
    public FrameCodec frameCodec;
    /**
     * Set from startRequest until a frame is handled, an error occurs or stopRequest runs; while
     * set, a new startRequest is refused with -2.
     */
    public boolean requesting = false;
    /**
     * Whether onFinish is still owed for a request marked last. It is cleared by whichever of
     * handleThumb's runnable or completedListener posts it, and by notifyError.
     */
    public boolean pendingFinish = false;
    public boolean lastRequest = false;
    public ThumbListener listener;
    public OnFrameListener frameListener = new OnFrameListener() {
        // A null frame or info gives -3. A path ending .AVI or .avi goes to handleThumb as
        // received. Any other path needs positive width and height (else -4) before JPEG
        // conversion.
        @Override
        public void onFrame(byte[] data, PictureInfo mediaInfo) {
            if (null == data || null == mediaInfo) {
                Dbug.e(tag, "onFrame: object is null");
                notifyError(-3, "Received frame error");
                return;
            }
            String path = mediaInfo.getPath();
            Dbug.w(tag, "onFrameReceivedListener: mediaInfo =" + mediaInfo.toString());
            if (!TextUtils.isEmpty(path) && (path.endsWith(".AVI") || path.endsWith(".avi"))) {
                requesting = false;
                handleThumb(data, path);
            } else {
                int w = mediaInfo.getWidth(), h = mediaInfo.getHeight();
                if (w <= 0 || h <= 0) {
                    Dbug.e(tag, "Error:width&height=" + w + " + " + h);
                    notifyError(-4, "Width and height of frame incorrect");
                } else if (!frameCodec.convertToJPG(data, w, h, path)) {
                    Dbug.w(tag, "-convertToJPG- fail!!");
                    notifyError(-5, "Frame codec failed");
                }
            }
        }
    };

    public OnCompletedListener completedListener = new OnCompletedListener() {
        @Override
        public void onCompleted() {
            // A request marked last gets onFinish once: here only if handleThumb has not posted it.
            if (!lastRequest || pendingFinish) {
                // Clearing it first means a later handleThumb runnable sees false and does not
                // post onFinish a second time.
                pendingFinish = false;
                postFinish();
            }
        }
    };

    /**
     * Codec result: a missing meta or path is reported as -5 and null bytes as -6; otherwise the
     * bytes go to handleThumb under the meta's path.
     */
    @Override
    public void onCompleted(byte[] bytes, MediaMeta mediaMeta) {
        Dbug.w(tag, "OnFrameCodecListener: mediaMeta=" + mediaMeta);
        requesting = false;
        if (null == mediaMeta || TextUtils.isEmpty(mediaMeta.getPath()))  {
            notifyError(-5, "Frame codec failed");
            return;
        }
        if (bytes != null) {
            handleThumb(bytes, mediaMeta.getPath());
        } else {
            notifyError(-6, "Frame convert error!!");
        }
    }

    /**
     * Closes the stream if present, then reports the codec's message as -7.
     */
    @Override
    public void onError(String s) {
        if (null != thumbnail) {
            Dbug.i(tag, "onError:" + s);
            thumbnail.close();
        }
        notifyError(-7, s);
    }

    public static ThumbnailLoader getInstance() {
        return ThumbnailLoader.Holder.get();
    }

    public ThumbnailLoader() {
    }

    /**
     * Creates the stream and codec only when absent, so they are reused across requests until
     * destroy nulls them.
     */
    public final void ensureInit() {
        if (null == thumbnail) {
            thumbnail = new VideoThumbnail();
        }
        if (null == frameCodec) {
            frameCodec = new FrameCodec();
        }
    }

    /**
     * Closes the stream but keeps the listener and objects, so a new request can start at once.
     */
    public void stopRequest() {
        Dbug.i(tag, "stopRequestThumb.... ");
        if (thumbnail != null) {
            thumbnail.close();
        }
        requesting = false;
    }

    /**
     * Releases the stream and codec and drops the listener; the next startRequest rebuilds both
     * through ensureInit.
     */
    public void destroy() {
        Dbug.i(tag, "destroy.... ");
        if (thumbnail != null) {
            thumbnail.release();
            thumbnail = null;
        }
        if (frameCodec != null) {
            frameCodec.setOnFrameCodecListener(null);
            frameCodec.destroy();
            frameCodec = null;
        }
        requesting = false;
        listener = null;
    }

    public void startRequest(ThumbListener l) {
        startRequest(false, l);
    }

    /**
     * Refusals report -1 when not connected and -2 while a request runs, without calling onPrepare
     * or touching state.
     */
    public void startRequest(boolean last, ThumbListener l) {
        if (!DeviceClientHolder.getClient().isConnected()) {
            if (null != l) {
                l.onError(-1, "Unconnected !!");
            }
            return;
        }
        if (requesting) {
            if (null != l) {
                l.onError(-2, "Not ready to request thumb!");
            }
            return;
        }
        ensureInit();
        if (null != l) {
            l.onPrepare();
        }
        requesting = true;
        // When last is true, onFinish is posted once, when the thumbnail has been delivered or the
        // camera has sent all, whichever comes first; otherwise when the camera has sent all.
        pendingFinish = last;
        lastRequest = last;
        listener = l;
        thumbnail.create(2226, DeviceClientHolder.getClient().getAddress());
        thumbnail.setOnFrameListener(frameListener);
        thumbnail.setOnCompletedListener(completedListener);
        frameCodec.setOnFrameCodecListener(this);
    }

    /**
     * Failure paths end here. The stream is closed and the listener is told on the calling thread.
     * Clearing requesting and pendingFinish lets a new request start and drops an onFinish owed to
     * a last request.
     */
    public final void notifyError(int code, String msg) {
        thumbnail.close();
        if (null != listener) {
            listener.onError(code, msg);
        }
        requesting = false;
        pendingFinish = false;
    }

    /**
     * Finds the record by the frame's path and writes the bytes to that record's cache path. On
     * the main thread it then passes the bytes to the listener and, if still owed, posts onFinish.
     * An unknown path gives -9 and a failed save gives -8.
     */
    public final void handleThumb(final byte[] data, String cachePath) {
        DPFileInfo file = DPFileListManager.getInstance().findByPath(cachePath);

        if (file != null) {
            String outPath = CameraUtil.getCachePath(file);
            Dbug.i(tag, "outPath " + outPath);
            boolean saveThumb = CameraUtil.saveThumb(data, outPath);
            if (saveThumb) {
                MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != listener) {
                            listener.onThumb(data);
                        }
                        if (pendingFinish) {
                            pendingFinish = false;
                            postFinish();
                        }
                    }
                });
            } else {
                notifyError(-8, "Save thumb failure");
            }
        } else {
            notifyError(-9, "Cannot find the file!!");
        }
    }

    /**
     * Posts onFinish to the main thread, reading the listener only when the runnable runs, so a
     * destroy in between suppresses it.
     */
    public final void postFinish() {
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                if (null != listener) {
                    listener.onFinish();
                }
            }
        });
    }

    /**
     * The static field is initialized when Holder is first used, giving one shared instance
     * without locking.
     */
    public static class Holder {
        public static final ThumbnailLoader instance = new ThumbnailLoader();

        public static ThumbnailLoader get() {
            return instance;
        }
    }
}
