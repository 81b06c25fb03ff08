/*
 * Keeps one process-wide RealtimeStream, created lazily with double-checked locking on the
 * volatile field. recType matters only on the first call, and later calls return the existing
 * stream.
 */
package app.camera2;

import com.jieli.lib.dv.control.player.RealtimeStream;

public final class RealtimeStreamHolder {
    public static volatile RealtimeStream stream;

    public static RealtimeStream getStream(int recType) {
        if (null == stream) {
            synchronized (RealtimeStreamHolder.class) {
                if (null == stream) {
                    stream = new RealtimeStream(recType);
                }
            }
        }
        return stream;
    }
}
