/*
 * Only three listener types are declared here, while ijkplayer's IMediaPlayer also declares the
 * player's methods, such as start and seekTo, and further listener types.
 */
package tv.danmaku.ijk.media.player;

/**
 * Stand-in for ijkplayer's IMediaPlayer (the ijkplayer library is not served): the listener types
 * that the app sets on com.ijkplayer.media.IjkVideoView. Listeners are called on the main thread.
 */
public interface IMediaPlayer {

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }
}
