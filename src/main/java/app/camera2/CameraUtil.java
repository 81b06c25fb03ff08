package app.camera2;

/**
 * Camera paths, URLs, keys and small checks shared by the screens.
 */
public final class CameraUtil {

	private CameraUtil() {
	}

	/**
	 * The camera's address. Every site that names the camera's fixed address or the Wi-Fi gateway passes it here as the
	 * fallback; the system property "camera.address" points them all at another host (the stand-in camera on 127.0.0.1).
	 */
	public static String deviceAddress(String fallback) {
		return System.getProperty("camera.address", fallback);
	}
}
