/*
 * Handles the camera's reply to the record command that ResponseConsumer sends when it finds the
 * camera recording. The reply text is ignored. It reaches the settings fragment through the
 * ResponseConsumer and ItemClickListener chain, hides the host's progress dialog, then opens the
 * chosen page.
 */
package com.brimevik.camera.didipaike.ui.fragment;

import com.brimevik.camera.didipaike.ui.activity.MainActivity;

import io.reactivex.functions.Consumer;

public class AfterRecordStopConsumer implements Consumer<String> {

    public final ResponseConsumer responseConsumer;

    public AfterRecordStopConsumer(ResponseConsumer responseConsumer) {
        this.responseConsumer = responseConsumer;
    }

    @Override
    public void accept(String data) throws Exception {
        if (responseConsumer.itemClickListener.fragment.getActivity() instanceof MainActivity) {
            ((MainActivity) responseConsumer.itemClickListener.fragment.getActivity()).dismissProgressDialog();
        }
        // targetClass is null when the clicked list position matched no page, and then nothing is
        // opened.
        if (responseConsumer.targetClass != null) {
            if (responseConsumer.itemClickListener.fragment.getActivity() instanceof MainActivity) {
                ((MainActivity) responseConsumer.itemClickListener.fragment.getActivity()).openActivity(responseConsumer.targetClass);
            }
        }
    }
}
