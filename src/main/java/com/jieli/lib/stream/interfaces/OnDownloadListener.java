/*
 * Two callbacks report a fractional progress value and a completion with no data.
 */
package com.jieli.lib.stream.interfaces;

/**
 * Progress of a download through StreamPlayer, from 0 to 1.
 */
public interface OnDownloadListener {

    void onProgress(float progress);

    void onCompletion();
}
