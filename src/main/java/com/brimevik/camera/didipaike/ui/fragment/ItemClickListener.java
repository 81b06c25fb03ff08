/*
 * Decides what a tap on the settings list does. Positions 0 and 1 (recording and device settings)
 * are refused with a tip dialog while the app's isEnabled() is true. Positions 2 and 3 open their
 * pages at once. In page mode 2, the camera's MJPEG status is requested first; ResponseConsumer,
 * AfterRecordStopConsumer or ErrorConsumer then carry on, and those consumers reach the fragment
 * through this listener's fragment field.
 */
package com.brimevik.camera.didipaike.ui.fragment;

import android.view.View;
import android.widget.AdapterView;

import app.camera.CameraCommand;
import app.camera.HttpTextSource;

import com.brimevik.camera.didipaike.DidiPaiKeApp;
import com.brimevik.camera.didipaike.R;
import com.brimevik.camera.didipaike.ui.activity.AboutUsActivity;
import com.brimevik.camera.didipaike.ui.activity.DeviceSetActivity;
import com.brimevik.camera.didipaike.ui.activity.MainActivity;
import com.brimevik.camera.didipaike.ui.activity.RecordSetActivity;
import com.brimevik.camera.didipaike.ui.activity.WebActivity;

public class ItemClickListener implements AdapterView.OnItemClickListener {
    public final CameraSettingFragment fragment;

    public ItemClickListener(CameraSettingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // The getActivity() null check keeps the tip from showing while the fragment is detached.
        // In that case control falls to the normal branch, which opens nothing without a
        // MainActivity.
        if ((position == 0 || position == 1) && DidiPaiKeApp.getInstance().isEnabled() && fragment.getActivity() != null) {
            ((MainActivity) fragment.getActivity()).showTipDialog(R.string.connect_device_first);
        } else {
            // target stays null for any position outside 0 to 3. In mode 2 the status request is
            // still made, but the consumers open nothing when target is null.
            Class target = null;
            switch (position) {
                case 0:
                    target = RecordSetActivity.class;
                    break;
                case 1:
                    target = DeviceSetActivity.class;
                    break;
                case 2:
                    target = WebActivity.class;
                    break;
                case 3:
                    target = AboutUsActivity.class;
                    break;
            }
            // The terms and about pages need no camera state, so they skip the page-mode check
            // below and the camera round trip.
            if ((target == WebActivity.class || target == AboutUsActivity.class) && fragment.getActivity() instanceof MainActivity) {
                ((MainActivity) fragment.getActivity()).openActivity(target);
                return;
            }
            // Example: tapping position 0 in mode 2 while isEnabled() is false picks
            // RecordSetActivity, shows the progress dialog and requests the status. The page opens
            // only after a reply. In every other mode, the else branch opens the page directly.
            if (DidiPaiKeApp.getInstance().getPageMode() == 2) {
                if (fragment.getActivity() instanceof MainActivity) {
                    ((MainActivity) fragment.getActivity()).showProgressDialog();
                }
                // query the camera's recording state before opening the page
                HttpTextSource.request(CameraCommand.getMjpegStatusUrl())
                        .subscribe(new ResponseConsumer(this, target),
                                new ErrorConsumer(this));
            } else {
                // Any mode other than 2 opens the page straight away with no camera request, and
                // only when the host is MainActivity.
                if (target != null) {
                    if (fragment.getActivity() instanceof MainActivity) {
                        ((MainActivity) fragment.getActivity()).openActivity(target);
                    }
                }
            }
        }
    }
}
