/*
 * Fills a list from the phone's Wi-Fi scan results filtered by prefix and, on a tap, reads the
 * current SSID and a stored password before closing and calling the listener. initListener creates
 * the adapter over the ssids list, and updateView and clickRefreshBtn refill that same list, so
 * the adapter must exist before either of them runs.
 */
package com.brimevik.camera.didipaike.ui.dialog;

import android.annotation.SuppressLint;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import butterknife.BindView;

import com.brimevik.camera.didipaike.R;

import java.util.ArrayList;
import java.util.List;

import annotation.ActivityLayout;
import app.camera2.WifiPrefixUtil;
import helper.WifiHelper;
import prefs.PreferenceUtils;
import y0.BaseDialog;

/**
 * Lists the camera networks in range whose SSID starts with the prefix. Tapping one hands it to the listener, with the
 * password saved for it ("" when none) and whether the phone is already on it.
 */
@ActivityLayout(contentViewId = R.layout.dialog_device)
public class DeviceDialog extends BaseDialog {
    /**
     * Stays null when the dialog is built with the empty constructor.
     */
    public String prefix;
    public DeviceSelectListener listener;
    /**
     * The adapter is built over this list, so refilling it in place and then notifying is how the
     * rows change.
     */
    public final List<String> ssids = new ArrayList<>();
    public ArrayAdapter<String> adapter;

    @BindView(R.id.device_list_view)
    public ListView mListView;

    public DeviceDialog() {
    }

    @SuppressLint("ValidFragment")
    public DeviceDialog(String prefix) {
        this.prefix = prefix;
    }

    public void setOnItemClickListener(DeviceSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void initListener() {
        // updateView dereferences adapter, so it relies on this method having run first.
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, ssids);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String ssid = ssids.get(position);
                // A plain equality test against the SSID the phone is on now; when that is null,
                // the result is false.
                boolean alreadyConnected = ssid.equals(WifiPrefixUtil.getCurrentSsid(requireContext()));
                // Passwords are stored in the preferences under the SSID itself, and a network
                // that has none gets "".
                String password = PreferenceUtils.getPreferences(requireContext()).getString(ssid, "");
                // The dialog closes before the listener runs, so whatever the listener opens is
                // not stacked under this dialog.
                dismissDialog();
                if (listener != null) {
                    listener.onDeviceSelected(alreadyConnected, ssid, password);
                }
            }
        });
    }

    @Override
    public void updateView() {
        ssids.clear();
        for (ScanResult result : WifiHelper.getInstance(requireContext()).getScanResults(prefix)) {
            // One row for each result as the helper returns it, in that order.
            ssids.add(result.SSID);
        }
        adapter.notifyDataSetChanged();
    }

    public void clickRefreshBtn() {
        WifiManager wifiManager = (WifiManager) requireContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            // startScan only requests a new scan; the updateView that follows shows the results
            // already held, not the new ones.
            wifiManager.startScan();
        }
        updateView();
    }

    public void clickCancelBtn() {
        dismissDialog();
    }

    public interface DeviceSelectListener {
        void onDeviceSelected(boolean alreadyConnected, String ssid, String password);
    }
}
