/*
 * This stub is a plain View that paints decoded JPEG frames itself, where ijkplayer's IjkVideoView
 * is a FrameLayout holding a SurfaceView or TextureView that the player renders into.
 */
package com.ijkplayer.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Stand-in for ijkplayer's IjkVideoView (not served): a View that plays the path or URI it is given
 * through the IjkMediaPlayer stand-in and draws each JPEG frame, stretched to the view (aspect ratio
 * 3) or fitted inside it (other values). Opening starts at once, playing on start(). Times are in ms.
 */
public class IjkVideoView extends View {
    private IjkMediaPlayer player;
    private IMediaPlayer.OnPreparedListener preparedListener;
    private IMediaPlayer.OnCompletionListener completionListener;
    private IMediaPlayer.OnErrorListener errorListener;
    private volatile Bitmap frame;
    private int aspectRatio;
    private boolean startWanted;
    private final Rect dst = new Rect();

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
        postInvalidate();
    }

    /** Surface (1) or texture (2) rendering in ijkplayer; this view draws the same way for both. */
    public void setRender(int render) {
    }

    /** Live sources are shown as they come in any case. */
    public void setRealtime(boolean realtime) {
    }

    public void setVideoPath(String path) {
        open(path);
    }

    public void setVideoURI(Uri uri) {
        open(uri.toString());
    }

    private void open(String path) {
        release(false);
        player = new IjkMediaPlayer();
        player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                if (preparedListener != null) preparedListener.onPrepared(mp);
            }
        });
        player.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                if (completionListener != null) completionListener.onCompletion(mp);
            }
        });
        player.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                return errorListener != null && errorListener.onError(mp, what, extra);
            }
        });
        player.setOnFrameListener(new IjkMediaPlayer.OnFrameListener() {
            @Override
            public void onFrame(byte[] jpeg) {
                Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                if (b != null) {
                    frame = b;
                    postInvalidate();
                }
            }
        });
        player.setDataSource(path);
        if (startWanted) player.start();
        player.prepareAsync();
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        preparedListener = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        completionListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        errorListener = l;
    }

    public void start() {
        startWanted = true;
        if (player != null) player.start();
    }

    public void pause() {
        startWanted = false;
        if (player != null) player.pause();
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public int getDuration() {
        return player == null ? 0 : (int) player.getDuration();
    }

    public int getCurrentPosition() {
        return player == null ? 0 : (int) player.getCurrentPosition();
    }

    public void seekTo(int ms) {
        if (player != null) player.seekTo(ms);
    }

    public void stopPlayback() {
        release(true);
    }

    /**
     * Ends the player; with clearTargetState a later setVideoPath does not start by itself.
     */
    public void release(boolean clearTargetState) {
        if (player != null) {
            player.release();
            player = null;
        }
        if (clearTargetState) startWanted = false;
    }

    /** ijkplayer's background playback is not kept by this view. */
    public void stopBackgroundPlay() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap b = frame;
        if (b == null || getWidth() == 0 || getHeight() == 0) return;
        // Only 3, ijkplayer's match-parent ratio, stretches; every other value fits inside, so
        // fill-parent (1) does not crop, and the 16:9 and 4:3 ratios (4, 5) keep the frame's own
        // shape.
        if (aspectRatio == 3 || b.getWidth() == 0 || b.getHeight() == 0) {
            dst.set(0, 0, getWidth(), getHeight());
        } else {
            float scale = Math.min(getWidth() / (float) b.getWidth(), getHeight() / (float) b.getHeight());
            int w = (int) (b.getWidth() * scale), h = (int) (b.getHeight() * scale);
            dst.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        }
        canvas.drawBitmap(b, null, dst, null);
    }
}
