/*
 * Two callbacks for camera traffic: onReceive takes a command reply as a StateInfo, and
 * onNotifyInfo takes an unsolicited notification as a NotifyInfo.
 */
package app.camera;

import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.stream.beans.StateInfo;

/**
 * Receives what ControlManager gets from the camera: command replies (port 2222) and
 * notifications (port 3333), on ControlManager's handler thread.
 */
public interface CommandReceiver {
	void onReceive(StateInfo stateInfo);

	void onNotifyInfo(NotifyInfo notifyInfo);
}
