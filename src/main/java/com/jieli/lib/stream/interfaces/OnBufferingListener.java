/*
 * A single callback reports both the start and the end of buffering through one boolean.
 */
package com.jieli.lib.stream.interfaces;

/**
 * Buffering of StreamPlayer's playback stream: true while it is buffering, false once frames flow again.
 */
public interface OnBufferingListener {

    void onBuffering(boolean start);
}
