/*
 * Error path shared by both camera requests started from the settings list. If the host is
 * MainActivity it hides the progress dialog, then it always shows the connect_failed toast. The
 * requested page is not opened on this path.
 */
package com.brimevik.camera.didipaike.ui.fragment;

import com.brimevik.camera.didipaike.R;
import com.brimevik.camera.didipaike.ui.activity.MainActivity;

import io.reactivex.functions.Consumer;

public class ErrorConsumer implements Consumer<Throwable> {

    public final ItemClickListener itemClickListener;

    public ErrorConsumer(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void accept(Throwable throwable) throws Exception {
        if (itemClickListener.fragment.getActivity() instanceof MainActivity) {
            ((MainActivity) itemClickListener.fragment.getActivity()).dismissProgressDialog();
        }
        itemClickListener.fragment.showToast(R.string.connect_failed);
    }
}
