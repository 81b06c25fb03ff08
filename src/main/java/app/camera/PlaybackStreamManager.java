/*
 * Lazily creates one shared PlaybackStream. Both methods are synchronized on the class, so a
 * release and a getInstance never interleave, and two first callers get the same stream.
 */
package app.camera;

import com.jieli.lib.dv.control.player.PlaybackStream;

/**
 * One playback stream for the page-mode-3 player, created when first asked for.
 */
public final class PlaybackStreamManager {
	private static PlaybackStream stream;

	private PlaybackStreamManager() {
	}

	public static synchronized PlaybackStream getInstance() {
		if (stream == null) {
			stream = new PlaybackStream();
		}
		return stream;
	}

	/**
	 * Forgets the stream (the caller has closed it); the next getInstance makes a new one.
	 */
	public static synchronized void release() {
		stream = null;
	}
}
