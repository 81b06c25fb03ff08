/*
 * A single callback through which connection state changes arrive as Integer codes.
 */
package app.camera;

/**
 * Told of ControlManager's connection state: 0 connecting, 1 connected, 2 disconnected, 3 and 4
 * lost with an error, 5 both transports failed.
 */
public interface SocketConnectListener {
	void onConnectStateChanged(Integer state);
}
