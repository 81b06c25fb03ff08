package com.brimevik.camera.didipaike.ui.fragment;

import com.brimevik.camera.didipaike.ui.activity.MainActivity;

import n3.g_2;

/**
 * Runs once the camera has replied to the record command sent by ResponseConsumer. It hides the
 * loading view and opens the pending page; the reply text itself is not inspected.
 */
public class AfterRecordStopConsumer implements g_2<String> {

    public final ResponseConsumer responseConsumer;

    public AfterRecordStopConsumer(ResponseConsumer responseConsumer) {
        this.responseConsumer = responseConsumer;
    }

    @Override
    public void accept(String data) throws Exception {
        if (responseConsumer.itemClickListener.fragment.g() instanceof MainActivity) {
            ((MainActivity) responseConsumer.itemClickListener.fragment.g()).hideLoading();
        }
        if (responseConsumer.targetClass != null) {
            if (responseConsumer.itemClickListener.fragment.g() instanceof MainActivity) {
                ((MainActivity) responseConsumer.itemClickListener.fragment.g()).openActivity(responseConsumer.targetClass);
            }
        }
    }
}
