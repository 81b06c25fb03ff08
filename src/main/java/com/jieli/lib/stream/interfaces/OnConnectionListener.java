/*
 * Three callbacks with no arguments report a connection made, ended or failed.
 */
package com.jieli.lib.stream.interfaces;

/**
 * Connection of StreamPlayer to the device's playback stream.
 */
public interface OnConnectionListener {

    void onConnected();

    void onDisconnected();

    void onError();
}
