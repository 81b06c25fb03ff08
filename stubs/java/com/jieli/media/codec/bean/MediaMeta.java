package com.jieli.media.codec.bean;

/**
 * Stand-in for the vendor codec's MediaMeta (not served): what a converted frame is, and the path
 * it was asked for under.
 */
public class MediaMeta {
    private final String path;
    private final int width;
    private final int height;

    public MediaMeta(String path, int width, int height) {
        this.path = path;
        this.width = width;
        this.height = height;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return "MediaMeta{path='" + path + "', width=" + width + ", height=" + height + "}";
    }
}
