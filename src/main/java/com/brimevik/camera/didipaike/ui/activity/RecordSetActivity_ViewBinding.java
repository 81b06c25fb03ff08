/*
 * Binds RecordSetActivity's list view from the layout and clears it in unbind. The first unbind
 * nulls target, so a second call throws IllegalStateException.
 */
package com.brimevik.camera.didipaike.ui.activity;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brimevik.camera.didipaike.R;

public class RecordSetActivity_ViewBinding implements Unbinder {
    public RecordSetActivity target;

    public RecordSetActivity_ViewBinding(RecordSetActivity target, View source) {
        this.target = target;

        // The lookup fails, naming mListView, if list_view is missing or is not a ListView.
        target.mListView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'mListView'", ListView.class);
    }

    @Override
    public void unbind() {
        RecordSetActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mListView = null;
    }
}
