package com.jieli.lib.stream.util;

/**
 * Common type of the library's players and of the app classes that use them. Protocol values are
 * written where they are used.
 */
public interface ICommon {
}
