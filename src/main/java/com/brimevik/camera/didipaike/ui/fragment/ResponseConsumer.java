/*
 * Handles the camera's MJPEG status reply for the settings page chosen by ItemClickListener. If
 * the camera reports that it is recording, it sends the record command and lets
 * AfterRecordStopConsumer hide the dialog and open the page. Otherwise it does both right away. A
 * failure of the follow-up request goes to ErrorConsumer.
 */
package com.brimevik.camera.didipaike.ui.fragment;

import app.camera.CameraCommand;
import app.camera.HttpTextSource;

import com.brimevik.camera.didipaike.ui.activity.MainActivity;

import io.reactivex.functions.Consumer;

public class ResponseConsumer implements Consumer<String> {
    public final ItemClickListener itemClickListener;
    public final Class targetClass;

    public ResponseConsumer(ItemClickListener itemClickListener, Class targetClass) {
        this.itemClickListener = itemClickListener;
        this.targetClass = targetClass;
    }

    @Override
    public void accept(String data) throws Exception {
        // A reply without "OK" takes no action at all.
        if (data.contains("OK")) {
            // value of the record status line in the camera's reply
            String record = data.split("Camera.Preview.MJPEG.status.record=")[1]
                    .split(System.getProperty("line.separator"))[0];
            if ("Recording".equals(record)) {
                // camera is recording: send the record command before opening the page
                HttpTextSource.request(CameraCommand.startRecordUrl())
                        .subscribe(new AfterRecordStopConsumer(this), new ErrorConsumer(itemClickListener));
            } else {
                // For any state other than "Recording", the page opens without a second request,
                // but only when the host is MainActivity.
                if (itemClickListener.fragment.getActivity() instanceof MainActivity) {
                    ((MainActivity) itemClickListener.fragment.getActivity()).dismissProgressDialog();
                }
                if (targetClass != null) {
                    if (itemClickListener.fragment.getActivity() instanceof MainActivity) {
                        ((MainActivity) itemClickListener.fragment.getActivity()).openActivity(targetClass);
                    }
                }
            }
        }
    }
}
