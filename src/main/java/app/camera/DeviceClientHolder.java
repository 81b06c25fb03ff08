/*
 * Lazily creates one shared DeviceClient on the application instance using double-checked locking;
 * releaseClient releases it and clears the field so that getClient builds a new one.
 */
package app.camera;

import com.brimevik.camera.didipaike.DidiPaiKeApp;
import com.jieli.lib.dv.control.DeviceClient;

public class DeviceClientHolder {
	public static volatile DeviceClient client;

	public static DeviceClient getClient() {
		if (client == null) {
			synchronized (DeviceClientHolder.class) {
				if (client == null) {
					client = new DeviceClient(DidiPaiKeApp.getInstance());
				}
			}
		}
		return client;
	}

	public static synchronized void releaseClient() {
		if (client==null) return;
		client.release();
		client = null;
	}
}
