/*
 * Final step of that chain: when setRecordTime reports true, the record duration row shows
 * loop_time_choice at the activity's current selectedIndex; false leaves the row unchanged.
 */
package com.brimevik.camera.didipaike.ui.activity;

import io.reactivex.functions.Consumer;

import com.brimevik.camera.didipaike.R;

/** Shows the new loop time once the device accepted it. */
public class TimeResultCallback implements Consumer<Boolean> {
    public final TimeCallback owner;
    public TimeResultCallback(TimeCallback owner) { this.owner = owner; }
    @Override
    public void accept(Boolean aBoolean) {
        if (aBoolean) {
            owner.activity.setItemContentFromArray(owner.titleId, R.array.loop_time_choice, owner.activity.selectedIndex);
        }
    }
}
