/*
 * Base activity for the camera app's screens: it builds each screen from its ActivityLayout
 * annotation and tracks Wi‑Fi links to dash‑camera hotspots. connectToCamera or connectToWifi
 * starts a link and sets needReconnect. wifiStateReceiver and onEventMainThread then decide when
 * the camera is up (markDeviceConnected, then onUiDescriptionRequested) or gone
 * (disconnectDevice). The app's enabled flag is true while no camera link is active and false once
 * one is confirmed, and most branches test it. The page mode read in initComponents picks how each
 * device family connects, disconnects and stores files.
 */
package com.brimevik.camera.didipaike.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.brimevik.camera.didipaike.DidiPaiKeApp;
import com.brimevik.camera.didipaike.R;
import com.brimevik.camera.didipaike.service.CommunicationService;
import com.brimevik.camera.didipaike.ui.dialog.DeviceDialog;
import com.brimevik.camera.didipaike.ui.dialog.NotifyDialog;
import com.jieli.lib.stream.util.ICommon;
import com.qitianyong.selfclass.GKDevice;
import com.qitianyong.tobus.Message2EventBus;
import com.umeng.analytics.MobclickAgent;

import app.camera.ControlManager;
import app.camera2.CameraUtil;
import app.camera2.PermissionHelper;
import app.camera2.ToastUtil;
import app.camera2.WifiPrefixUtil;

import prefs.PreferenceUtils;
import helper.WifiHelper;

import logging.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import permissions.dispatcher.PermissionRequest;

import annotation.ActivityLayout;

import common.ActivityRegistry;

import config.StatusListener;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends AppCompatActivity implements ICommon, StatusListener {

    /**
     * Set by initComponents from ButterKnife.bind and released in onDestroy, so it is non-null for
     * the whole life of a screen whose onCreate finished.
     */
    public Unbinder unbinder;
    public static final String TAG = BaseActivity.class.getSimpleName();
    /**
     * Application singleton, assigned in onCreate before initComponents runs; onStop,
     * disconnectDevice and createCameraFolders read the page mode through it.
     */
    public DidiPaiKeApp app;
    public ImageView backView;
    /**
     * Shared Wi‑Fi helper, set in initComponents and also lazily in the receiver branches, since a
     * broadcast can be handled before any other code here has used it.
     */
    public WifiHelper wifiHelper;
    public ProgressDialog progressDialog;
    /**
     * True while a connection attempt started here is still pending. connectToCamera (modes 2 and
     * 3) and connectToWifi set it. The receiver clears it once the attempt resolves, and it
     * decides whether a jump to a non-camera network shows a failure toast.
     */
    public boolean needReconnect;
    /**
     * Main-thread handler, used only to delay network removal in disconnectDevice.
     */
    public Handler handler = new Handler();
    /**
     * Created once in initComponents; its cancel button calls disconnectDevice, and each branch
     * that ends an attempt dismisses it.
     */
    public NotifyDialog connectingDialog;
    public NotifyDialog wifiDisableDialog;
    public NotifyDialog permissionDialog;


    /**
     * Registered on the application context in onResume and unregistered in onPause, so it only
     * acts while this screen is in front. Each action is first mapped to an op code, and the
     * second switch handles the op.
     */
    public final BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or empty action cannot be matched to any op, so both return at once.
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            // Any action not listed below keeps op at -1, which matches no case in the second
            // switch, so the broadcast is ignored.
            int op = -1;
            switch (action) {
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    op = 2;
                    break;
                case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION:
                    op = 3;
                    break;
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    op = 4;
                    break;
                case "com.brimevik.camera.didipaike_device_connection_error":
                    op = 0;
                    break;
                case "com.brimevik.camera.didipaike_reject_connection":
                    op = 1;
                    break;
                case "com.brimevik.camera.didipaike_request_ui_description":
                    op = 5;
                    break;
                case "com.brimevik.camera.didipaike_dev_access":
                    // Device access reuses the other paths: allowed access is handled as a UI
                    // description request (op 5), denied access as a rejected connection (op 1).
                    op = intent.getBooleanExtra("allow_access", false) ? 5 : 1;
                    break;
            }
            NetworkInfo networkInfo;
            switch (op) {
                // Connection error from the device: close the connecting dialog and report
                // failure. The error type extra is only logged, with -1 if absent.
                case 0:
                    if (connectingDialog != null && connectingDialog.isShowing()) {
                        connectingDialog.dismissDialog();
                    }
                    int errorType = intent.getIntExtra("device_connection_error", -1);
                    showToast(R.string.connect_failed);
                    Logger.info(TAG + "==errorType==" + errorType);
                    break;
                // Rejected connection: besides the failure toast, disconnectDevice resets the
                // enabled flag and tears down the device link for the current page mode.
                case 1:
                    if (connectingDialog != null && connectingDialog.isShowing()) {
                        connectingDialog.dismissDialog();
                    }
                    Logger.info(TAG + "==\u8bbe\u5907\u6b63\u5fd9\u62d2\u7edd\u8fde\u63a5==\u300b\u300b\u300b\u300b");
                    showToast(R.string.connect_failed);
                    disconnectDevice();
                    break;
                // Wi‑Fi network state changed: match the current SSID against the camera prefixes
                // and the NetworkInfo state to find what happened.
                case 2:
                    if (wifiHelper == null) {
                        wifiHelper = WifiHelper.getInstance(getApplicationContext());
                    }
                    // isCameraSsid calls startsWith on this value, so the branches below rely on
                    // getCurrentSsid returning a non-null string.
                    String ssid = WifiPrefixUtil.getCurrentSsid(BaseActivity.this);
                    Logger.info(TAG + "<<<<NETWORK_STATE_CHANGED_ACTION>>>>" + "prefixSSID = " + ssid + ">>>>>networkId = ");
                    // Without NetworkInfo no state can be judged, so an error code is reported and
                    // the broadcast dropped.
                    networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (networkInfo == null) {
                        Logger.error("networkInfo is null");
                        wifiHelper.reportErrorCode(61168);
                        return;
                    }
                    Logger.debug(TAG + ">>>>Is connected: " + networkInfo.isConnected() + ">>>>State:" + networkInfo.getState() + "..is camera = " + isCameraSsid(ssid) + ">>>isReadyConnect = " + needReconnect);
                    // Success needs all three: connected, a camera SSID, and the enabled flag
                    // still true. Once onUiDescriptionRequested sets it false, later connected
                    // broadcasts for the same network skip this branch and do not announce the
                    // camera again.
                    if (networkInfo.isConnected() && isCameraSsid(ssid) && app.isEnabled()) {
                        Logger.debug(TAG + ">>>>Connect device wifi success, now init=====");
                        needReconnect = false;
                        markDeviceConnected();
                    } else {
                        // The branches are checked in order and only the first match runs. A
                        // DISCONNECTED state while the flag is false (camera link active) is a
                        // lost device and triggers disconnectDevice. With the flag true, a
                        // DISCONNECTED camera SSID falls to the later branch and is only logged.
                        if (networkInfo.getState().equals(NetworkInfo.State.CONNECTING) && isCameraSsid(ssid)) {
                            Logger.debug(TAG + ">>>>>connecting---连接中", "连接中");
                        } else if (networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED) && !DidiPaiKeApp.getInstance().isEnabled()) {
                            Logger.debug(TAG + ">>>>>disconnect---断开连接");
                            needReconnect = false;
                            showToast(R.string.device_disconnected);
                            disconnectDevice();
                        } else if (networkInfo.getState().equals(NetworkInfo.State.UNKNOWN) && isCameraSsid(ssid)) {
                            Logger.error(TAG + ">>>>>connected---nuknown", "未知错误");
                            needReconnect = false;
                        } else if (networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED)
                                && networkInfo.getDetailedState().equals(NetworkInfo.DetailedState.DISCONNECTED) && isCameraSsid(ssid)) {
                            Logger.error(TAG + ">>>>disconnected---连接失败,密码错误");
                        } else if (networkInfo.getState().equals(NetworkInfo.State.SUSPENDED) && isCameraSsid(ssid)) {
                            Logger.error(TAG + ">>>>SUSPENDED---网络存在疑问");
                            needReconnect = false;
                        } else if (networkInfo.isConnected() && !isCameraSsid(ssid)) {
                            if (connectingDialog != null && connectingDialog.isShowing()) {
                                connectingDialog.dismissDialog();
                            }
                            if (needReconnect) {
                                showToast(R.string.connect_failed);
                            }
                            needReconnect = false;
                            DidiPaiKeApp.getInstance().setEnabled(true);
                        }
                    }
                    break;
                // Supplicant state changed: only an authentication failure during a pending
                // attempt is handled.
                case 3:
                    if (wifiHelper == null) {
                        wifiHelper = WifiHelper.getInstance(getApplicationContext());
                    }
                    SupplicantState supplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                    int supl_err = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                    Logger.info(getTag() + "<<<<SUPPLICANT_STATE_CHANGED_ACTION>>>>" + "state = " + supplicantState + ">>>>>supplicantError = " + supl_err);
                    // Example: connectToWifi sets needReconnect, the password is rejected, and the
                    // supplicant reports DISCONNECTED with ERROR_AUTHENTICATING. The attempt is
                    // then dropped, the device link reset and an error code reported.
                    if (SupplicantState.DISCONNECTED.equals(supplicantState) && supl_err == WifiManager.ERROR_AUTHENTICATING && needReconnect) {
                        Logger.error(getTag() + ">>>>disconnected---连接失败,密码错误");
                        if (connectingDialog != null && connectingDialog.isShowing()) {
                            connectingDialog.dismissDialog();
                        }
                        needReconnect = false;
                        if (!DidiPaiKeApp.getInstance().isEnabled()) {
                            DidiPaiKeApp.getInstance().setEnabled(true);
                        }
                        disconnectDevice();
                        wifiHelper.reportErrorCode(61171);
                        // If a previous network was saved under "current_wifi_ssid", the phone
                        // rejoins it. That SSID's own entry and the saved name are then removed,
                        // so this fallback runs at most once for that save.
                        String previousWiFiSSID = PreferenceUtils.getPreferences(getApplicationContext()).getString("current_wifi_ssid", null);
                        if (!TextUtils.isEmpty(previousWiFiSSID)) {
                            wifiHelper.connectToSavedNetwork(previousWiFiSSID);
                            PreferenceUtils.remove(getApplicationContext(), previousWiFiSSID);
                            PreferenceUtils.remove(getApplicationContext(), "current_wifi_ssid");
                        }
                    }
                    break;
                // Connectivity changed: with Wi‑Fi off, an error code is chosen by whether any
                // other network is connected, and handling stops there.
                case 4:
                    if (wifiHelper == null) {
                        wifiHelper = WifiHelper.getInstance(getApplicationContext());
                    }
                    if (!wifiHelper.isWifiEnabled()) {//WiFi未打开
                        int code = WifiHelper.isNetworkConnected(getApplicationContext(), 0) ? 61169 : 61172;
                        wifiHelper.reportErrorCode(code);
                        return;
                    }
                    boolean wifiConnected = false;
                    // wifiConnected stays false if the ConnectivityManager is unavailable or the
                    // active network is not Wi‑Fi. In that case the branch only logs.
                    ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (mgr != null) {
                        networkInfo = mgr.getActiveNetworkInfo();
                        wifiConnected = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
                    }
                    if (!wifiConnected) {
                        Logger.error("Don't have Wifi Connection");
                    } else {
                        // A null WifiInfo leaves nothing to pass on, so the broadcast is dropped
                        // before onWifiConnected.
                        WifiInfo wifiInfo = wifiHelper.getConnectionInfo();
                        if (wifiInfo == null) {
                            return;
                        }
                        Logger.info("Have Wifi Connection:" + wifiInfo.getSSID());
                        wifiHelper.onWifiConnected(wifiInfo);
                    }
                    break;
                // Op 5 comes from a UI description request or from an allowed device access.
                case 5:{
                    onUiDescriptionRequested();
                } break;
            }
        }

    };

    /**
     * Announces a camera connection in the way each page mode expects. Mode 2 and 4 post event 13,
     * which onEventMainThread turns into onUiDescriptionRequested. Modes 1 and 3 start the
     * service's session. Unlisted modes do nothing.
     */
    public final void markDeviceConnected() {
        int pageMode = DidiPaiKeApp.getInstance().getPageMode();
        switch (pageMode){
            // Mode 0 has no service or event step; it only flips the GKDevice connected flag.
            case 0:
                GKDevice.getInstance().setConnected(true);
                break;
            case 1:
            case 3:
                sendServiceCommand(1);
                break;
            case 2:
            case 4:
                postEventMessage(13);
                break;
        }
    }


    /**
     * Final step of a successful connection, reached from the receiver's op 5 or from event 13. It
     * closes the connecting dialog, sets the enabled flag false so later broadcasts treat the
     * camera as linked, shows a toast, then calls the subclass hook.
     */
    public final void onUiDescriptionRequested() {
        if (connectingDialog != null && connectingDialog.isShowing()) {
            connectingDialog.dismissDialog();
        }
        Logger.debug(TAG + "<<<<ACTION_REQUEST_UI_DESCRIPTION>>>>");
        DidiPaiKeApp.getInstance().setEnabled(false);
        showToast(R.string.connect_success);
        onUiDescriptionHandled();
    }

    /**
     * Empty hook that subclasses override to act after a connection is confirmed; it runs after
     * the dialog is closed and the enabled flag is cleared.
     */
    public void onUiDescriptionHandled() {

    }

    /**
     * Called last in onCreate, after initView, so subclasses can rely on their views existing.
     */
    public abstract void initData();

    /**
     * Called from onCreate after the layout, ButterKnife binding and toolbar are set up.
     */
    public abstract void initView();

    /**
     * Ends the device link for the current page mode. It can be called repeatedly from the dialog,
     * the receiver, onStop and rejected connections, and each step only acts on state it finds.
     */
    public void disconnectDevice() {
        Logger.warn(TAG + "<<<<disconnectDevice>>>>");
        if (connectingDialog != null) {
            if (connectingDialog.isShowing()) {
                connectingDialog.dismissDialog();
            }
        }
        // Enabled goes back to true before any mode-specific teardown, so a connected broadcast
        // for a camera SSID would again count as a new connection.
        DidiPaiKeApp.getInstance().setEnabled(true);
        // Mode 1 sends a command through ControlManager and asks the service to stop with command
        // 2. The other modes clear the GKDevice flag, and mode 3 also stops the service if it
        // runs.
        if (DidiPaiKeApp.getInstance().getPageMode() == 1) {
            ControlManager.getInstance().sendCmd("1", "0034", "1");
            if (CommunicationService.isRunning()) {
                sendServiceCommand(2);
            }
        } else {
            GKDevice.getInstance().setConnected(false);
            if (app.getPageMode() == 3 && CommunicationService.isRunning()) {
                sendServiceCommand(2);
            }
        }
        // Only modes 0 and 1 drop the camera's saved network. The 500 ms delay lets the teardown
        // above run before the network is removed, and wifiHelper must be set by then.
        if (app.getPageMode()== 0|| app.getPageMode() == 1) {
            Logger.info(TAG + "<<<<removeCurrentNetwork>>>>");
            // The prefix list here is the same as in isCameraSsid and removeCurrentNetwork; adding
            // a camera family means changing all three.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeCurrentNetwork();
                    wifiHelper.removeNetworks("DVR_WIFI,UBI,wifi_camera_,168CarDVR-,CarDVR_,Y06,HX_WIFI,RCC,CAR_,CarDV_");
                }
            }, 500);
        }
    }

    /**
     * Must run after setContentView, because ButterKnife binds views from the inflated layout;
     * onCreate keeps that order.
     */
    public final void initComponents() {
        unbinder = ButterKnife.bind(this);
        wifiHelper = WifiHelper.getInstance(getApplicationContext());
        // The dialog is built only once per activity, so repeated calls keep the same instance and
        // cancel listener.
        if (connectingDialog == null) {
            connectingDialog = new NotifyDialog(true, R.string.connecting, R.string.cancel, new NotifyDialog.MidClickListener() {
                @Override
                public void onClick() {
                    disconnectDevice();
                }
            });
        }
        // Page mode is re-read from the "camera_type" preference each time a screen is created,
        // with 0 as default, and stored on the app singleton that all mode checks read.
        int pageMode = PreferenceUtils.getPreferences(this).getInt("camera_type", 0);
        DidiPaiKeApp.getInstance().setPageMode(pageMode);
    }

    /**
     * Sets the title and makes the back view finish the activity; screens whose layout has no back
     * view are left without the handler.
     */
    public final void initToolbar(int titleResId) {
        setToolbarTitle(titleResId);
        backView = findViewById(R.id.cv_back);
        if (backView != null) {
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * A title id of 0, the value a screen gets when it sets no title, leaves the title view
     * unchanged.
     */
    public void setToolbarTitle(int titleResId) {
        TextView toolbarText = findViewById(R.id.tv_title_meta);
        if (toolbarText != null && titleResId != 0) {
            toolbarText.setText(titleResId);
        }
    }

    public void hideBackButton() {
        if (backView != null) {
            backView.setVisibility(View.GONE);
        }
    }

    /**
     * Each subclass must carry ActivityLayout; its contentViewId and toolbarTitle drive the setup
     * order below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A screen without the annotation fails at creation with a RuntimeException instead of
        // showing an empty layout.
        if (!getClass().isAnnotationPresent(ActivityLayout.class)) {
            throw new RuntimeException("Class must add annotation of ActivityFragmentInitParams.class");
        }
        ActivityLayout activityParam = getClass().getAnnotation(ActivityLayout.class);
        if (activityParam == null) return;
        int contentViewResId = activityParam.contentViewId();
        int toolbarTitle = activityParam.toolbarTitle();
        // Content view comes first because initComponents binds views and initToolbar looks them
        // up by id.
        setContentView(contentViewResId);
        setTransparentStatusBar(this);
        // Registered here and removed in onDestroy, so the registry holds each screen only while
        // it exists.
        ActivityRegistry.addActivity(this);
        app = DidiPaiKeApp.getInstance();
        // app is assigned just before this call because disconnectDevice, reachable through the
        // dialog built here, reads it.
        initComponents();
        initToolbar(toolbarTitle);
        initView();
        initData();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // unbinder is set in initComponents during onCreate, so unbinding assumes onCreate
        // completed.
        unbinder.unbind();
        ActivityRegistry.removeActivity(this);
    }

    /**
     * Only delivered while this activity is registered with EventBus, between onResume and
     * onPause.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Message2EventBus message) {
        Logger.info("onEventMainThread》》》%1d = ", message.__what);
        switch (message.__what) {
            // Event 12 marks the device as gone: enabled goes back to true without running
            // disconnectDevice's teardown.
            case 12:
                DidiPaiKeApp.getInstance().setEnabled(true);
                showToast(R.string.device_disconnected);
                Logger.info(TAG + "<<<<GK 设备离线>>>>");
                break;
            // Event 13 is what markDeviceConnected posts in modes 2 and 4, so those modes finish
            // the connection here.
            case 13:
                Logger.info(TAG + "<<<<GK 设备上线>>>>");
                onUiDescriptionRequested();
                break;
        }
    }

    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }


    /**
     * Built on first use and reused; it cannot be dismissed by back or an outside touch, so the
     * caller must call dismissProgressDialog.
     */
    public ProgressDialog showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getString(R.string.please_wait));
        }
        progressDialog.show();
        return progressDialog;
    }

    /**
     * Safe to call when no dialog was ever created or it is already hidden; both cases do nothing.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    /**
     * Registration pairs with onPause: the receiver and EventBus subscription live only while this
     * screen is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.info(TAG + "<<<<onResume>>>>needReconnect = %s", needReconnect);
        // Registers on every resume, which works only because onPause unregisters the same
        // receiver from the same application context.
        registerWifiReceiver();
        EventBus.getDefault().register(this);
        //友盟计数
        MobclickAgent.onResume(this);
        // Busy is set by onStop when the app went to the background with a camera linked. Coming
        // back reconnects with the SSID and password connectToWifi last saved, then clears the
        // flag so it runs only once.
        if (DidiPaiKeApp.getInstance().isBusy()==true) {
            DidiPaiKeApp.getInstance().setBusy(false);
            connectToWifi(PreferenceUtils.getPreferences(this).getString("device_ssid",""),PreferenceUtils.getPreferences(this).getString("device_password",""));
        }

    }

    /**
     * Mirror of onResume; the receiver must be unregistered from the application context it was
     * registered on.
     */
    @Override
    public void onPause() {
        super.onPause();
        Logger.info(TAG + "<<<<onPause>>>>needReconnect = %s", needReconnect);
        getApplicationContext().unregisterReceiver(wifiStateReceiver);
        EventBus.getDefault().unregister(this);
        MobclickAgent.onPause(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.info(TAG + "<<<<onStart>>>>needReconnect = " +DidiPaiKeApp.getInstance().isBusy());

    }

    /**
     * For modes 0, 1 and 4, leaving the app while a camera is linked disconnects it and sets busy
     * so onResume can reconnect. Modes 2 and 3 keep the link.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (app.getPageMode() == 2 || app.getPageMode() == 3) {
            return;
        }
        // Stopping one screen while another screen of the app comes to the front is not a
        // background move, so nothing changes.
        if (CameraUtil.isAppInBackground(this)) {
        } else {
            return;
        }

        // Enabled true means no camera link is active: there is nothing to restore, so busy is
        // cleared. Otherwise busy is set and the link is dropped.
        if (DidiPaiKeApp.getInstance().isEnabled()==true) {
            DidiPaiKeApp.getInstance().setBusy(false);
        } else {
            DidiPaiKeApp.getInstance().setBusy(true);
            disconnectDevice();
        }
        Logger.info(TAG + "<<<<onStop>>>>needReconnect = " +DidiPaiKeApp.getInstance().isBusy());
    }

    /**
     * Falls back to a toast when no settings screen resolves or starting it throws.
     */
    public final void openWifiSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                ToastUtil.show(getString(R.string.go_to_wifi_settings));
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show(getString(R.string.go_to_wifi_settings));
        }
    }

    /**
     * Posts to the default EventBus; this activity's onEventMainThread only receives it while
     * registered, so a message posted while paused does not reach it.
     */
    public final void postEventMessage(int what) {
        Message2EventBus message = new Message2EventBus();
        message.__what = what;
        EventBus.getDefault().post(message);
    }

    /**
     * Subscribes to the system Wi‑Fi and connectivity actions and to the app's own device actions.
     * The op mapping in wifiStateReceiver decides which of these are acted on.
     */
    public final void registerWifiReceiver() {
        IntentFilter filter = new IntentFilter("com.brimevik.camera.didipaike_device_wifi_disabled");
        filter.addAction("com.brimevik.camera.didipaike_sdcard_state");
        filter.addAction("com.brimevik.camera.didipaike_device_connection_error");
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("com.brimevik.camera.didipaike_reject_connection");
        filter.addAction("com.brimevik.camera.didipaike_request_ui_description");
        filter.addAction("com.brimevik.camera.didipaike_dev_access");

        // From API 33 a runtime-registered receiver must declare whether it is exported;
        // NOT_EXPORTED limits delivery to the system broadcasts and ones sent by this app.
        if (Build.VERSION.SDK_INT >= 33) {
            getApplicationContext().registerReceiver(wifiStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getApplicationContext().registerReceiver(wifiStateReceiver, filter);
        }

    }

    /**
     * Case-sensitive prefix match: "168CarDVR-A1" matches "168CarDVR-", while "cardvr_01" matches
     * nothing. ssid must be non-null and without the quotes WifiInfo adds.
     */
    public final boolean isCameraSsid(String ssid) {
        boolean isOurCamera = false;
        for (String prefix : "DVR_WIFI,UBI,wifi_camera_,168CarDVR-,CarDVR_,Y06,HX_WIFI,RCC,CAR_,CarDV_".split(",")) {
            if (ssid.startsWith(prefix)) {
                isOurCamera = true;
                break;
            }
        }
        return isOurCamera;
    }

    /**
     * Starts the screen with no extras.
     */
    public void openActivity(Class<?> clazz) {
        openActivity(clazz, null);
    }

    public void openActivity(Class<?> clazz, Bundle extra) {
        Intent intent = new Intent(this, clazz);
        if (extra != null) {
            intent.putExtras(extra);
        }
        startActivity(intent);
    }

    /**
     * Needs mounted external storage, or it only shows a toast. Each of modes 0 to 3 gets its own
     * photo, loop video and emergency video folders from StatusListener paths; other modes create
     * nothing.
     */
    public void createCameraFolders() {
        boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!sdCardExist) {
            showToast(R.string.phone_no_sd);
            return;
        }
        File imageFile = new File(StatusListener.PICTURE_PATH);
        // mkdirs runs only for missing folders, and its result is logged, so a failed creation
        // shows up in the log and nowhere else.
        if (DidiPaiKeApp.getInstance().getPageMode() == 0) {
            if (!imageFile.exists()) {
                Logger.debug("\u521b\u5efaGK \u56fe\u50cf\u6587\u4ef6\u5939\u7ed3\u679c\u300b\u300b\u300b%1s = ", imageFile.mkdirs());
            }
            File videoFile = new File(StatusListener.LOOP_VIDEO_PATH);
            if (!videoFile.exists()) {
                Logger.debug("\u521b\u5efaGK \u5faa\u73af\u89c6\u9891\u6587\u4ef6\u5939\u7ed3\u679c\u300b\u300b\u300b%1s = ", videoFile.mkdirs());
            }
            File emergencyFile = new File(StatusListener.STOP_VIDEO_PATH);
            if (!emergencyFile.exists()) {
                Logger.debug("\u521b\u5efaGK \u7d27\u6025\u89c6\u9891\u6587\u4ef6\u5939\u7ed3\u679c\u300b\u300b\u300b%1s = ", emergencyFile.mkdirs());
            }
        } else if (DidiPaiKeApp.getInstance().getPageMode() == 1) {
            File imageFile168 = new File(StatusListener.EIGHT_DVR_PHOTO_PATH);
            if (!imageFile168.exists()) {
                Logger.debug("\u521b\u5efa168 \u56fe\u50cf\u6587\u4ef6\u5939\u7ed3\u679c\u300b\u300b\u300b%1s = ", imageFile168.mkdirs());
            }
            File videoFile168 = new File(StatusListener.EIGHT_DVR_LOOP_VIDEO_PATH);
            if (!videoFile168.exists()) {
                Logger.debug("\u521b\u5efa168 \u5faa\u73af\u89c6\u9891\u6587\u4ef6\u5939\u7ed3\u679c\u300b\u300b\u300b%1s = ", videoFile168.mkdirs());
            }
            File emergencyFile168 = new File(StatusListener.EIGHT_DVR_EMERGENCY_VIDEO_PATH);
            if (!emergencyFile168.exists()) {
                Logger.debug("\u521b\u5efa168 \u7d27\u6025\u89c6\u9891\u6587\u4ef6\u5939\u7ed3\u679c\u300b\u300b\u300b%1s = ", emergencyFile168.mkdirs());
            }
        } else if (DidiPaiKeApp.getInstance().getPageMode() == 2) {
            File imageFilemstar = new File(StatusListener.MSTAR_PHOTO_PATH);
            if (!imageFilemstar.exists()) {
                Logger.debug("\u521b\u5efamstar \u56fe\u50cf\u6587\u4ef6\u5939\u7ed3\u679c\u300b\u300b\u300b%1s = ", imageFilemstar.mkdirs());
            }
            File videoFileMstar = new File(StatusListener.MSTAR_LOOP_VIDEO_PATH);
            if (!videoFileMstar.exists()) {
                Logger.debug("\u521b\u5efamstar \u5faa\u73af\u89c6\u9891\u6587\u4ef6\u5939\u7ed3\u679c\u300b\u300b\u300b%1s = ", videoFileMstar.mkdirs());
            }
            File emergencyFileMstar = new File(StatusListener.MSTAR_EMERGENCY_VIDEO_PATH);
            if (!emergencyFileMstar.exists()) {
                Logger.debug("\u521b\u5efamstar \u7d27\u6025\u89c6\u9891\u6587\u4ef6\u5939\u7ed3\u679c\u300b\u300b\u300b%1s = ", emergencyFileMstar.mkdirs());
            }
        } else if (app.getPageMode()==3) {
            File imageFileMstar168plus = new File(StatusListener.MSTAR_168PLUS_PHOTO_PATH);
            if (!imageFileMstar168plus.exists()) {
                Logger.debug("\u521b\u5efa168plus \u56fe\u50cf\u6587\u4ef6\u5939\u7ed3\u679c\u300b\u300b\u300b%1s = ", imageFileMstar168plus.mkdirs());
            }
            File videoFileMstar168plus = new File(StatusListener.MSTAR_168PLUS_LOOP_VIDEO_PATH);
            if (!videoFileMstar168plus.exists()) {
                Logger.debug("\u521b\u5efa168plus \u5faa\u73af\u89c6\u9891\u6587\u4ef6\u5939\u7ed3\u679c\u300b\u300b\u300b%1s = ", videoFileMstar168plus.mkdirs());
            }
            File emergencyFileMstar168plus = new File(StatusListener.MSTAR_168PLUS_EMERGENCY_VIDEO_PATH);
            if (!emergencyFileMstar168plus.exists()) {
                Logger.debug("\u521b\u5efa168plus \u7d27\u6025\u89c6\u9891\u6587\u4ef6\u5939\u7ed3\u679c\u300b\u300b\u300b%1s = ", emergencyFileMstar168plus.mkdirs());
            }
        }
    }

    /**
     * 设置透明状态栏
     */

    public final void setTransparentStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From Lollipop, content is laid out behind a fully transparent status bar. KitKat
            // only gets the translucent-status flag, and older versions are left unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = activity.getWindow();
                View decorView = window.getDecorView();
                int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                decorView.setSystemUiVisibility(option);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
            } else {
                Window window = activity.getWindow();
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                window.setAttributes(attributes);
            }
        }
    }

    /**
     * 连接摄像头，找到多个设备时展示设备列表对话框
     */
    public void connectToCamera() {
        // On API 23 and later, Wi‑Fi scan results need location to be on, so the scan is not tried
        // while the GPS provider is off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!isGpsEnabled(getApplicationContext())) {
                showToast(R.string.open_gps_first);
                return;
            }
        }
        // With Wi‑Fi off, a dialog asks the user to enable it; its button only closes the dialog
        // and clears the field.
        if (!wifiHelper.isWifiEnabled()) {
            wifiDisableDialog = new NotifyDialog(R.string.open_wifi_tip, R.string.cancel, new NotifyDialog.MidClickListener() {
                @Override
                public void onClick() {
                    wifiDisableDialog.dismissDialog();
                    wifiDisableDialog = null;
                }
            });
            wifiDisableDialog.show(getSupportFragmentManager(), "WiFiDisable");
            return;
        }
        // Modes 2 and 3 do not scan: the user picks the network in system settings, and
        // needReconnect lets the receiver treat the next network change as this attempt.
        if (DidiPaiKeApp.getInstance().getPageMode() == 2) {
            needReconnect = true;
            openWifiSettings();
            return;
        }else if(DidiPaiKeApp.getInstance().getPageMode()==3){
            needReconnect=true;//连接中
            openWifiSettings();
            return;
        }

        // Mode 0 scans for "DVR_WIFI" and mode 1 for "168CarDVR-". Modes 2 and 3 have already
        // returned, and any other mode keeps the "DVR_WIFI" default.
        String prefix = "DVR_WIFI";
        switch (DidiPaiKeApp.getInstance().getPageMode()) {
            case 0:
                prefix = "DVR_WIFI";
                break;
            case 1:
                prefix = "168CarDVR-";
                break;

            case 2:
                prefix = "CarDVR_";
                break;
        }

        // getScanResults keeps only results for the chosen prefix; how many there are picks the
        // path: a picker dialog, a direct connect, or a "no camera" toast.
        List<ScanResult> deviceList = wifiHelper.getScanResults(prefix);
        Logger.info(TAG + ">>>>>device list size = %1d    >>> camera type = %2d", deviceList.size(), DidiPaiKeApp.getInstance().getPageMode());
        if (deviceList.size() > 1) {
            DeviceDialog dialog = new DeviceDialog(prefix);
            dialog.show(getSupportFragmentManager(), "DeviceDialog");
            dialog.setOnItemClickListener(new DeviceDialog.DeviceSelectListener() {
                @Override
                public void onDeviceSelected(boolean alreadyConnected, String ssid, String password) {
                    if (alreadyConnected) {
                        markDeviceConnected();
                    } else {
                        // A selection without a password is tried with "12345678"; an
                        // already-linked selection skips straight to markDeviceConnected.
                        if (TextUtils.isEmpty(password)) {
                            connectToWifi(ssid, "12345678");
                        } else {
                            connectToWifi(ssid, password);
                        }
                    }
                }
            });
        } else if (deviceList.size() == 1) {
            // With one match, the code checks whether the phone is already on that network before
            // connecting again.
            ScanResult result = deviceList.get(0);
            String ssid = result.SSID;
            ConnectivityManager connectivityManager = (ConnectivityManager) DidiPaiKeApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return;
            }
            NetworkInfo network = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // WifiInfo returns the SSID in double quotes, for example "\"DVR_WIFI_01\"", so the
            // quotes are removed before comparing to the scan result's bare SSID.
            String currentSsid = wifiHelper.getConnectionInfo().getSSID();
            if (!TextUtils.isEmpty(currentSsid)) {
                currentSsid = currentSsid.replace("\"", "");
            }
            // Already joined and connected: announce the camera without reconnecting.
            if (!TextUtils.isEmpty(currentSsid) && currentSsid.equals(ssid) && network.isConnected()) {
                markDeviceConnected();
            } else {
                // No "WPA" in the capabilities means an open network, passed as password "0",
                // which connectToWifi maps to no security. Secured networks are tried with
                // "12345678".
                if (!result.capabilities.contains("WPA")) {
                    connectToWifi(ssid, "0");
                } else {
                    connectToWifi(ssid, "12345678");
                }
            }
        } else {
            showToast(R.string.no_camera_device);
        }
    }

    //连接WiFi
    public void connectToWifi(String ssid, String password) {
        //保存登录WiFi参数
        PreferenceUtils.putString(this, "device_ssid", ssid);
        // Saved before the Wi‑Fi check, so onResume can retry with these values even if this
        // attempt stops early.
        PreferenceUtils.putString(this, "device_password", password);
        //WiFi未打开
        if (!wifiHelper.isWifiEnabled()) {
            wifiDisableDialog = new NotifyDialog(R.string.open_wifi_tip, R.string.cancel, new NotifyDialog.MidClickListener() {
                @Override
                public void onClick() {
                    wifiDisableDialog.dismissDialog();
                    wifiDisableDialog = null;
                }
            });
            wifiDisableDialog.show(getSupportFragmentManager(), "WiFiDisable");
            return;
        }

        // An empty SSID stops here, after the prefs were written.
        if (TextUtils.isEmpty(ssid)) {
            return;
        }
        // Empty and "0" passwords both mean an open network: example, "" becomes "0" and selects
        // WifiSecurity.NONE below.
        if (TextUtils.isEmpty(password)) {
            password = "0";
        }
        if (connectingDialog != null) {
            connectingDialog.show(getSupportFragmentManager(), "connectingDialog");
        }
        // Marks the attempt as pending before the network is added, so the broadcasts that follow
        // are judged against it.
        needReconnect = true;
        if (wifiHelper != null) {
            if ("0".equals(password)) {
                wifiHelper.addNetworkAndConnect(ssid, password, WifiHelper.WifiSecurity.NONE);
            } else {
                Logger.debug(TAG + "<<<<addNetWorkAndConnect>>>> ssid = %1s", ssid);
                wifiHelper.addNetworkAndConnect(ssid, password, WifiHelper.WifiSecurity.WPA);
            }
        }
    }

    /**
     * Static accessors below read or write one field or call one method of the given instance.
     * Setters return the value they store.
     */
    public static boolean isNeedReconnect(BaseActivity baseActivity) {
        return baseActivity.needReconnect;
    }

    /**
     * Removes the saved entry for the current network only if it is a camera hotspot, so an
     * ordinary network the phone is on stays saved.
     */
    public void removeCurrentNetwork() {
        WifiInfo info = wifiHelper.getConnectionInfo();

        if (info == null || info.getSSID() == null) {
            return;
        }
        boolean isCameraNetwork = false;
        // Same prefix list as isCameraSsid; the SSID's quotes are removed first so "\"UBI_7\"" is
        // tested as "UBI_7".
        String[] cameraPrefixes = "DVR_WIFI,UBI,wifi_camera_,168CarDVR-,CarDVR_,Y06,HX_WIFI,RCC,CAR_,CarDV_".split(",");
        for (String prefix : cameraPrefixes) {
            if (info.getSSID().replace("\"", "").startsWith(prefix)) {
                isCameraNetwork = true;
                break;
            }
        }
        if (isCameraNetwork) {
            wifiHelper.removeNetwork(info.getNetworkId());
        }

    }

    /**
     * 检查GPS开关
     */
    public boolean isGpsEnabled(Context context) {
        // A missing LocationManager counts as GPS off.
        LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * 展示权限请求对话框
     */
    public void showPermissionRequestDialog(int resId, final PermissionRequest callback) {
        // Permission rationale: cancel and confirm close the dialog, clear the field, and tell the
        // PermissionRequest to cancel or proceed.
        permissionDialog = new NotifyDialog(resId, R.string.cancel, R.string.confirm,
                new NotifyDialog.LeftClickListener() {
                    @Override
                    public void onClick() {
                        permissionDialog.dismissDialog();
                        permissionDialog = null;
                        callback.cancel();
                    }
                }, new NotifyDialog.RightClickListener() {
            @Override
            public void onClick() {
                permissionDialog.dismissDialog();
                permissionDialog = null;
                callback.proceed();
            }
        });
        permissionDialog.show(getSupportFragmentManager(), "permissionRequest");
    }

    /**
     * 权限被拒绝，提示用户到系统界面打开相关权限
     */
    public void showPermissionDeniedDialog() {
        // One-button notice; permissionDialog is cleared on close so later permission dialogs
        // start fresh.
        permissionDialog = new NotifyDialog(R.string.rationale_permission_denied, R.string.confirm, new NotifyDialog.MidClickListener() {
            @Override
            public void onClick() {
                permissionDialog.dismissDialog();
                permissionDialog = null;
            }
        });
        permissionDialog.show(getSupportFragmentManager(), "permissionDenied");
    }

    /**
     * 权限被拒绝，提示用户重新授权
     *
     * @param resId 提示信息
     */
    public void showPermissionAgainDialog(int resId) {
        // Confirm opens the app's system settings page so the user can grant a permission that was
        // denied for good.
        permissionDialog = new NotifyDialog(resId, R.string.cancel, R.string.confirm, new NotifyDialog.LeftClickListener() {
            @Override
            public void onClick() {
                permissionDialog.dismissDialog();
                permissionDialog = null;
            }
        }, new NotifyDialog.RightClickListener() {
            @Override
            public void onClick() {
                permissionDialog.dismissDialog();
                permissionDialog = null;
                new PermissionHelper(getApplicationContext()).openAppSettings();
            }
        });
        permissionDialog.show(getSupportFragmentManager(), "permissionAgain");
    }

    /**
     * Static access to the class tag that the receiver's log lines use.
     */
    public static String getTag() {
        return TAG;
    }

    /**
     * Exposes the instance's connecting dialog, which may be null before initComponents.
     */
    public static NotifyDialog getConnectingDialog(BaseActivity baseActivity) {
        return baseActivity.connectingDialog;
    }

    public static NotifyDialog getPermissionDialog(BaseActivity baseActivity) {
        return baseActivity.permissionDialog;
    }

    /**
     * Replaces the instance's permission dialog and returns the value passed in.
     */
    public static NotifyDialog setPermissionDialog(BaseActivity baseActivity, NotifyDialog dialog) {
        baseActivity.permissionDialog = dialog;
        return dialog;
    }

    public static NotifyDialog getWifiDisableDialog(BaseActivity baseActivity) {
        return baseActivity.wifiDisableDialog;
    }

    public static NotifyDialog setWifiDisableDialog(BaseActivity baseActivity, NotifyDialog dialog) {
        baseActivity.wifiDisableDialog = dialog;
        return dialog;
    }

    /**
     * Sets the pending-attempt flag on the given instance and returns the value set.
     */
    public static boolean setNeedReconnect(BaseActivity baseActivity, boolean b) {
        baseActivity.needReconnect = b;
        return b;
    }

    /**
     * Delegates to the instance method, so the same non-null SSID rule applies.
     */
    public static boolean isCameraSsid(BaseActivity baseActivity, String ssid) {
        return baseActivity.isCameraSsid(ssid);
    }

    /**
     * Runs the page-mode-specific connection step for the given instance.
     */
    public static void triggerDeviceConnected(BaseActivity baseActivity) {
        baseActivity.markDeviceConnected();
    }

    public static void handleUiDescriptionRequest(BaseActivity baseActivity) {
        baseActivity.onUiDescriptionRequested();
    }

    /**
     * 向{@link CommunicationService}发送指令
     */
    public void sendServiceCommand(int command) {
        // The service reads "service_command". This class sends 1 after a connection in page modes
        // 1 and 3, and 2 on disconnect.
        Intent intent = new Intent(this, CommunicationService.class);
        // Each call starts the service or sends it this command again.
        intent.putExtra("service_command", command);
        startService(intent);
    }

}
