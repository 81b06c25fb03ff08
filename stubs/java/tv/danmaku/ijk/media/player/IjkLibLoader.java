package tv.danmaku.ijk.media.player;

/**
 * Stand-in for ijkplayer's IjkLibLoader: the type of IjkMediaPlayer.loadLibrariesOnce's argument
 * (the app passes null; the stand-in player loads no native library).
 */
public interface IjkLibLoader {
}
