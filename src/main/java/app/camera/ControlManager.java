/*
 * Keeps one shared connection manager that opens two device control transports at once and relays
 * their events to registered listeners. connect starts a CommandHub client on port 2222 and a
 * DeviceClient on port 3333. A success from CommandHub (onConnected) sets state 1 and one from
 * DeviceClient (onStateChanged with 0) sets state 2, and sendCmd and sendRequestStatus only send
 * in state 1. Connection changes go out as integer codes through dispatchConnectState, and device
 * data through dispatchStateInfo and dispatchNotifyInfo; each posts tasks to mainHandler, so
 * listeners run later on that handler's thread. errorPending and disconnectPending pair an error
 * from one transport with a drop from the other.
 */
package app.camera;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.jieli.lib.dv.control.DeviceClient;
import com.jieli.lib.dv.control.connect.listener.OnConnectStateListener;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;
import com.jieli.lib.dv.control.utils.Dlog;
import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.tools.CommandHub;

import java.util.HashSet;
import java.util.Set;

import logging.Logger;

public class ControlManager implements
		CommandHub.OnDeviceListener,
		OnConnectStateListener,
		OnNotifyListener {

	public static ControlManager instance = null;

	/**
	 * The first call constructs the manager, which binds mainHandler to that caller's looper;
	 * later calls return the same object.
	 */
	public static ControlManager getInstance() {
		if (instance == null) {
			synchronized (ControlManager.class) {
				if (instance == null) {
					instance = new ControlManager();
				}
			}
		}
		return instance;
	}

	/**
	 * errorPending is set by CommandHub error 2 outside state 1, and disconnectPending by
	 * DeviceClient state 3 outside state 2. Whichever event arrives second dispatches code 5;
	 * connect and disconnect clear both.
	 */
	public boolean errorPending = false;
	public boolean disconnectPending = false;

	public Handler mainHandler;
	public CommandHub commandHub;

	public DeviceClient deviceClient;

	// 0 when idle, 1 after onConnected, 2 after onStateChanged reported 0
	public int state = 0;

	public Set<SocketConnectListener> connectListeners;
	public Set<CommandReceiver> receiveCallbacks;

	public ControlManager() {
		// All listener callbacks are delivered on the thread whose looper this is, not on the
		// transport threads that raise the events.
		mainHandler = new Handler(Looper.myLooper());
		commandHub = CommandHub.getInstance();
		// The client is fetched once; a client created after DeviceClientHolder.releaseClient is
		// not seen by this field.
		deviceClient = DeviceClientHolder.getClient();

		state = 0;
		connectListeners = new HashSet<>();
		receiveCallbacks = new HashSet<>();
	}

	/**
	 * Carries one listener and one code so each listener is called separately when the posted task
	 * runs.
	 */
	public class ConnectNotifyTask implements Runnable {
		public SocketConnectListener listener;
		public Integer connectState;

		public ConnectNotifyTask(SocketConnectListener listener, Integer connectState) {
			this.listener = listener;
			this.connectState = connectState;
		}

		@Override
		public void run() {
			if (listener != null) {
				listener.onConnectStateChanged(connectState);
			}
		}
	}

	public void addConnectListener(SocketConnectListener listener) {
		if (listener != null) {
			if (connectListeners.add(listener)) {
				Dlog.i("ControlManager", "add SocketConnectListener success, listener : " + listener);
			} else {
				Dlog.w("ControlManager", "SocketConnectListener is existed.");
			}
		}
	}

	public void removeConnectListener(SocketConnectListener listener) {
		if (listener != null) {
			if (connectListeners.size() > 0) {
				if (connectListeners.remove(listener)) {
					Dlog.i("ControlManager", "remove SocketConnectListener success, listener : " + listener);
				} else {
					Dlog.w("ControlManager", "SocketConnectListener does not exist.");
				}
			}
		}
	}

	/**
	 * The dispatch methods fill only one of stateInfo and notifyInfo and pass null for the other,
	 * so each task calls exactly one receiver method.
	 */
	public class StateNotifyTask implements Runnable {
		public CommandReceiver callback;
		public StateInfo stateInfo;
		public NotifyInfo notifyInfo;

		public StateNotifyTask(CommandReceiver callback, StateInfo stateInfo, NotifyInfo notifyInfo) {
			this.callback = callback;
			this.stateInfo = stateInfo;
			this.notifyInfo = notifyInfo;
		}

		@Override
		public void run() {
			if (callback != null && stateInfo != null) {
				callback.onReceive(stateInfo);
			}
			if (callback != null && notifyInfo != null) {
				callback.onNotifyInfo(notifyInfo);
			}
		}
	}

	public void addReceiveCallback(CommandReceiver callback) {
		if (callback != null) {
			if (receiveCallbacks.add(callback)) {
				Dlog.i("ControlManager", "add SocketReceiveCallback success, callback : " + callback);
			} else {
				Dlog.w("ControlManager", "SocketReceiveCallback is existed.");
			}
		}
	}

	public void removeReceiveCallback(CommandReceiver callback) {
		if (callback != null) {
			if (receiveCallbacks.size() > 0) {
				if (receiveCallbacks.remove(callback)) {
					Dlog.i("ControlManager", "remove SocketReceiveCallback success, callback : " + callback);
				} else {
					Dlog.w("ControlManager", "SocketReceiveCallback does not exist.");
				}
			}
		}
	}

	/**
	 * The codes raised in this class are 0 when connecting starts, 1 when connected, 2 on
	 * disconnect, 3 and 4 for failures, and 5 when the two pending flags meet. Listeners are held
	 * in a HashSet, so their notification order is not defined.
	 */
	public final void dispatchConnectState(Integer connectState) {
		if (connectListeners.size() > 0) {
			for (SocketConnectListener listener : connectListeners) {
				if (mainHandler != null) {
					mainHandler.post(new ConnectNotifyTask(listener, connectState));
				}
			}
		}
	}

	public final void dispatchStateInfo(StateInfo stateInfo) {
		if (stateInfo == null) {
			return;
		}
		if (receiveCallbacks.size() > 0) {
			for (CommandReceiver callback : receiveCallbacks) {
				if (mainHandler != null) {
					mainHandler.post(new StateNotifyTask(callback, stateInfo, null));
				}
			}
		}
	}

	public final void dispatchNotifyInfo(NotifyInfo notifyInfo) {
		if (notifyInfo == null) {
			return;
		}
		if (receiveCallbacks.size() > 0) {
			for (CommandReceiver callback : receiveCallbacks) {
				if (mainHandler != null) {
					mainHandler.post(new StateNotifyTask(callback, null, notifyInfo));
				}
			}
		}
	}

	/**
	 * Both flags are cleared so that a half event from an earlier session cannot pair with a new
	 * one. Code 0 is dispatched at once, before either transport reports.
	 */
	public void connect(String ip) {
		errorPending = false;
		disconnectPending = false;

		commandHub.createClient(ip, 2222);
		commandHub.setOnDeviceListener(this);

		deviceClient.connect(ip, 3333);
		deviceClient.registerConnectStateListener(this);
		deviceClient.registerNotifyListener(this);

		dispatchConnectState(0);
	}

	/**
	 * Closes the transport chosen by state; in state 1 a command is sent first and 2 is reported.
	 * Listeners are always detached, then the other transport, still open or connecting, is
	 * closed too. State is not reset here.
	 */
	public void disconnect() {
		if (state == 1) {
			commandHub.sendCommand("1", "0034", "1");
			commandHub.closeClient();

			dispatchConnectState(2);
		} else if (state == 2) {
			deviceClient.disconnect();
		}

		commandHub.setOnDeviceListener(null);

		deviceClient.unregisterConnectStateListener(this);
		deviceClient.unregisterNotifyListener(this);
		if (state != 1) commandHub.closeClient();
		if (state != 2) deviceClient.disconnect();

		errorPending = false;
		disconnectPending = false;
	}

	@Override
	public void onConnected() {
		state = 1;
		dispatchConnectState(1);
	}

	@Override
	public void onError(int error) {
		// In state 1, any error resets state to 0. Error 1 reports code 4 and error 2 reports code
		// 3, while other errors change state without an event.
		switch (state) {
		case 1:
			state = 0;
			switch (error) {
			case 1:
				dispatchConnectState(4);
				break;
			case 2:
				dispatchConnectState(3);
				break;
			}
			break;
		default:
			// Outside state 1, only error 2 counts; it completes the pair if DeviceClient already
			// dropped, otherwise it waits in errorPending.
			if (error == 2) {
				if (disconnectPending) {
					dispatchConnectState(5);
				} else {
					errorPending = true;
				}
			}
			break;
		}
	}

	@Override
	public void onReceive(StateInfo info) {
		dispatchStateInfo(info);
	}

	@Override
	public void onNotify(NotifyInfo info) {
		dispatchNotifyInfo(info);
	}

	@Override
	public void onStateChanged(Integer connectState) {
		// A 0 from DeviceClient always switches to state 2, even when CommandHub had already set
		// state 1.
		if (connectState == 0) {
			state = 2;
			dispatchConnectState(1);
		} else if (state == 2) {
			state = 0;
			switch (connectState) {
			case 1:
				dispatchConnectState(2);
				break;
			case 3:
				dispatchConnectState(3);
				break;
			case 4:
				dispatchConnectState(4);
				break;
			case -1:
			case 2:
				dispatchConnectState(0);
				break;
			}
		} else if (connectState == 3) {
			// This is DeviceClient state 3 while it is not the active transport.
			if (errorPending) {
				dispatchConnectState(5);
			} else {
				disconnectPending = true;
			}
		}
	}

	/**
	 * The command is logged first in every case, but it is sent only in state 1 with non-empty
	 * ids; otherwise it is dropped with a log line.
	 */
	public void sendCmd(String itemId, String cmdId, String... value) {
		Logger.log("sendCmd>>>>sendCommand====commandNumber = " + cmdId);
		if (state == 1) {
			if (!TextUtils.isEmpty(itemId) && !TextUtils.isEmpty(cmdId)) {
				commandHub.sendCommand(itemId, cmdId, value);
			} else {
				Dlog.i("ControlManager", "params is error.");
			}
		} else {
			Dlog.w("ControlManager", "socket type is not dv12. please check!");
		}
	}

	/**
	 * Empty ids are dropped without a log line, unlike sendCmd.
	 */
	public void sendRequestStatus(String itemId, String commandNumber) {
		Dlog.i("sendCmd", "requestStatus====commandNumber = " + commandNumber);
		if (state == 1) {
			if (!TextUtils.isEmpty(itemId) && !TextUtils.isEmpty(commandNumber)) {
				commandHub.requestStatus(itemId, commandNumber);
			}
		} else {
			Dlog.w("ControlManager", "socket type is not dv12. please check!");
		}
	}
}
