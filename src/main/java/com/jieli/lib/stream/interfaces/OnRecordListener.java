/*
 * Three callbacks follow one recording: its start with a path, its end with two outcome flags, or
 * an error code with a message.
 */
package com.jieli.lib.stream.interfaces;

/**
 * Recording of an AVI file by AVIStreamer.
 */
public interface OnRecordListener {

    void onStart(String path);

    void onCompletion(String path, boolean success, boolean needEncode);

    /**
     * @param code one of AVIStreamer.RecordError
     */
    void onError(int code, String message);
}
