/*
 * Second step of the mode 0 loop-time change started by dispatchSettingClick: it takes the
 * device's record time settings, replaces only the loop time with the dialog pick, and writes them
 * back.
 */
package com.brimevik.camera.didipaike.ui.activity;

import app.camera.DeviceCommandApi;
import io.reactivex.functions.Consumer;

import com.gknetsdk.GKRecordTime;

/** Writes the chosen loop time into the device's record time settings. */
public class TimeCallback implements Consumer<GKRecordTime> {
    public final RecordSetActivity activity;
    public final int titleId;
    public TimeCallback(RecordSetActivity activity, int titleId) { this.activity = activity; this.titleId = titleId; }
    @Override
    public void accept(GKRecordTime gkRecordTime) {
        // selectedIndex is read when the device reply arrives, not when the dialog was confirmed.
        gkRecordTime.__time = activity.selectedIndex;
        DeviceCommandApi.setRecordTime(gkRecordTime).subscribe(new TimeResultCallback(this)).isDisposed();
    }
}
