/*
 * Two callbacks report an integer state code, and a failure with a message.
 */
package com.jieli.lib.stream.interfaces;

/**
 * Play state of StreamPlayer, one of StreamPlayer.PlayState.
 */
public interface OnPlayStateListener {

    void onStateChanged(int state);

    void onPlayFail(String msg);
}
