package com.brimevik.camera.didipaike.ui.fragment;

import com.brimevik.camera.didipaike.R;
import com.brimevik.camera.didipaike.ui.activity.MainActivity;

import n3.g_2;

/**
 * Failure path of the status fetch. It hides the loading view and shows the connection-failure
 * toast, and the pending page is never opened.
 */
public class ErrorConsumer implements g_2<Throwable> {

    public final ItemClickListener itemClickListener;

    public ErrorConsumer(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void accept(Throwable throwable) throws Exception {
        if (itemClickListener.fragment.g() instanceof MainActivity) {
            ((MainActivity) itemClickListener.fragment.g()).hideLoading();
        }
        itemClickListener.fragment.showToast(R.string.fail_connect_to_camera_msg);
    }
}
