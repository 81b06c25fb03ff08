/*
 * A checked exception that carries only a message and adds no state of its own.
 */
package com.jieli.lib.stream.tools;

/**
 * Thrown by the native players when a player cannot be created, started or destroyed.
 */
public class AVPlayerException extends Exception {

    public AVPlayerException(String message) {
        super(message);
    }
}
