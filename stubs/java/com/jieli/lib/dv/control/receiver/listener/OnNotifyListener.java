package com.jieli.lib.dv.control.receiver.listener;

import com.jieli.lib.dv.control.json.bean.NotifyInfo;

/** Stand-in (stubs/) for the camera SDK's notification listener; called on the main thread. */
public interface OnNotifyListener {
	void onNotify(NotifyInfo info);
}
