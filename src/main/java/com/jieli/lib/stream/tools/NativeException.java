/*
 * A checked exception carrying only a message, with no extra fields or cause.
 */
package com.jieli.lib.stream.tools;

/**
 * Thrown by the native AVI muxer when it cannot be created.
 */
public class NativeException extends Exception {

    public NativeException(String message) {
        super(message);
    }
}
