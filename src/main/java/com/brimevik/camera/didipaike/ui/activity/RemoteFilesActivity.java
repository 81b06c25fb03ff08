/*
 * Shows a camera's files on three swipeable pages (photos on page 0, the two video lists on pages
 * 1 and 2) and lets the user open, download, delete, lock or unlock them. initView builds the
 * pages, onResume fills page 0 through refreshFiles, and selecting page 1 or 2 calls loadPageData
 * with the page index minus one. app.getPageMode() picks one of four transports: mode 0 uses
 * DeviceCommandApi, mode 1 uses FTP plus ControlManager commands answered by broadcasts, mode 2
 * uses HTTP queries run by chained AsyncTasks, and mode 3 uses a device client whose answers
 * arrive as notifications. Every transport ends by writing DPFileInfo entries into a page's list
 * and notifying that page's adapter, often choosing the page by currentPage at the moment the
 * result arrives. Tapping a file opens FileOperateDialog, whose choices come back through onOpen,
 * onFileAction and onDownload.
 */
package com.brimevik.camera.didipaike.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import adapter.PageAdapter;
import annotation.ActivityLayout;
import app.callback.ResultCallback;
import app.camera.CameraCommand;
import app.camera.ControlManager;
import app.camera.DeviceClientHolder;
import app.camera.DeviceCommandApi;
import app.camera.HttpTextSource;
import camera.NodeQuery;
import app.filelist.DPFileListManager;
import logging.Logger;
import media.MediaListManager;
import permission.PermissionHelper;
import playback.PlaybackDialog;
import config.StatusListener;
import app.listener.ThumbListener;
import app.camera2.DateUtil;
import app.camera2.FileUtil;
import app.camera2.ThumbnailLoader;
import app.camera2.CameraUtil;
import app.camera2.ToastUtil;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.greenrobot.eventbus.EventBus;

import permissions.dispatcher.PermissionRequest;

import butterknife.BindView;

import com.brimevik.camera.didipaike.DidiPaiKeApp;
import com.brimevik.camera.didipaike.R;
import com.brimevik.camera.didipaike.base.BaseActivity;
import com.brimevik.camera.didipaike.bean.DPFileInfo;
import com.brimevik.camera.didipaike.bean.FileNode;
import com.brimevik.camera.didipaike.bean.FilePage;
import com.brimevik.camera.didipaike.service.CommunicationService;
import com.brimevik.camera.didipaike.ui.adapter.FileAdapter;
import com.brimevik.camera.didipaike.ui.dialog.FileOperateDialog;
import com.brimevik.camera.didipaike.widget.pulltorefresh.PullToRefreshLayout;
import com.brimevik.camera.didipaike.widget.stickygridheaders.StickyGridHeadersGridView;
import com.gknetsdk.GKFileInfo;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;
import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.beans.VideoInfo;
import com.jieli.lib.stream.tools.ParseHelper;
import com.jieli.lib.stream.util.Dbug;
import com.qitianyong.tobus.Message2EventBus;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 远程文件列表界面
 */
@ActivityLayout(contentViewId = R.layout.activity_remote_files, toolbarTitle = R.string.remote_files)
public class RemoteFilesActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener,
        AdapterView.OnItemClickListener, FileOperateDialog.OnFileOperateListener, PullToRefreshLayout.OnRefreshListener {

    /**
     * Holds one page per entry of pageViews through a PageAdapter set in initView.
     */
    @BindView(R.id.view_pager)
    public ViewPager mViewPager;
    @BindView(R.id.top_title_view)
    public LinearLayout mTopTitleView;
    /**
     * pageViews and filePages are parallel lists filled together in initPages: index i in each
     * belongs to the same tab, and the rest of the class reaches pages by the fixed indexes 0, 1
     * and 2.
     */
    public ArrayList<View> pageViews = new ArrayList<View>();
    public List<FilePage> filePages = new ArrayList<FilePage>();
    /**
     * The number of entries here sets the number of tabs and pages that initPages creates.
     */
    public int[] titleResIds = new int[]{R.string.file_photo, R.string.file_video, R.string.file_lock};
    public static final String TAG = RemoteFilesActivity.class.getSimpleName();
    /**
     * Assigned only by the encoding-start broadcast, so that the encoding-end branch can tell
     * whether its own dialog is still showing; other callers of showProgressDialog ignore the
     * returned dialog.
     */
    public ProgressDialog progressDialog;

    /**
     * Created in saveFile for each download; the special-data broadcast drives it while it shows,
     * and both the encoding-end branch and onDestroy drop it.
     */
    public PlaybackDialog downloadDialog;

    /**
     * Set in initData in mode 1 when the device parameter for "0027" reads "1"; onDestroy checks
     * it to decide whether to send the closing command.
     */
    public boolean recording = false;
    /**
     * Not assigned anywhere in this class; FileListTask and MoreFilesTask pass its value as the
     * first argument of queryNodes.
     */
    public static int pageNum = 0;

    public static int getPageNum() {
        return pageNum;
    }
    /**
     * Static, so it outlives a single activity instance; loadFileList sets it and setLoading
     * clears it when a task chain reaches its last batch.
     */
    public static boolean loading = false;
    /**
     * Offset returned by the last queryNodes call; FileListTask resets it to 0 and each
     * MoreFilesTask passes it back in so the next query continues where the previous one stopped.
     */
    public int fileOffset = 0;

    /**
     * Kept so that loadFileList can cancel a running chain before starting a new one.
     */
    public FileListTask fileListTask = null;
    public FileListTask.MoreFilesTask moreFilesTask = null;
    public FileOperateDialog operateDialog;
    /**
     * Index of the selected page, 0 until onPageSelected runs; most asynchronous callbacks read it
     * when they finish, so their results go to whichever page is selected at that moment.
     */
    public int currentPage;
    public static String getTag() {
        return TAG;
    }

    /**
     * Indexed like the pages; currentType is sent with every HTTP query and addNode maps it to a
     * file type (Photo to 2, Normal to 0, Event to 1).
     */
    public String[] typeNames = new String[]{"Photo", "Normal", "Event"};
    public String currentType = typeNames[0];
    /**
     * Set by onItemClick and read later by saveFile, by the mode 1 unlock in onFileAction and by
     * the encoding-end broadcast, so those work on the last file tapped.
     */
    public DPFileInfo selectedFile;

    /**
     * Pages must exist before the adapter is built from pageViews.
     */
    @Override
    public void initView() {
        initPages();
        PageAdapter adapter = new PageAdapter(pageViews);
        mViewPager.setAdapter(adapter);
        // An offscreen limit equal to the page count keeps all three page views alive, so
        // background results can update a page that is not visible.
        mViewPager.setOffscreenPageLimit(pageViews.size());
        // Only mode 3 gets a thumbnail loader; the notify listener and onDestroy use it, and
        // onDestroy checks for null.
        if (app.getPageMode() == 3) {
            thumbLoader = ThumbnailLoader.getInstance();
        }
    }

    /**
     * Builds, for each title, a tab in the top bar and a page with a grid, a pull-to-refresh
     * layout and an empty-list label, and records them in a FilePage.
     */
    public final void initPages() {
        for (int i = 0; i < titleResIds.length; i++) {
            // The tab's id is set to its index below, which lets onClick use v.getId() directly as
            // the page number.
            TextView textView = (TextView) View.inflate(this, R.layout.remote_files_tab, null);
            textView.setText(getString(titleResIds[i]));
            textView.setId(i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Width 0 with weight 1 gives each tab an equal share of the bar's width.
            params.width = 0;
            params.weight = 1;
            textView.setLayoutParams(params);
            textView.setOnClickListener(this);
            // Marks the first tab, matching the ViewPager, which starts on page 0.
            if (i == 0)
                textView.setSelected(true);
            mTopTitleView.addView(textView);

            // Only page 0 gets its empty-list text set here; the other pages keep the text from
            // the layout.
            View view = View.inflate(this, R.layout.remote_files_page, null);
            StickyGridHeadersGridView gridView = view.findViewById(R.id.grid_view);
            PullToRefreshLayout refreshLayout = view.findViewById(R.id.refresh_layout);
            TextView noFileTV = view.findViewById(R.id.tv_no_file);
            if (i == 0) {
                noFileTV.setText(R.string.no_photo);
            }
            gridView.setOnItemClickListener(this);
            refreshLayout.setOnRefreshListener(this);
            // The FilePage and the adapter share the same fileList instance, so code that changes
            // getFileList() and then calls notifyDataSetChanged updates the grid.
            FilePage page = new FilePage();
            ArrayList<DPFileInfo> fileList = new ArrayList<DPFileInfo>();
            FileAdapter adapter = new FileAdapter(this, fileList);
            gridView.setAdapter(adapter);
            page.setGirdView(gridView);
            page.setRefreshLayout(refreshLayout);
            page.setNoFileView(noFileTV);
            page.setFileList(fileList);
            page.setAdapter(adapter);
            page.setPageIndex(i);
            filePages.add(page);
            pageViews.add(view);
        }

    }

    /**
     * Reloads page 0 every time the activity comes back, subject to the early return in
     * refreshFiles.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshFiles();
    }

    /**
     * Loads page 0 (photos) through the transport of the current page mode, and also returns early
     * while the app reports isEnabled.
     */
    @SuppressLint("CheckResult")
    public final void refreshFiles() {
        // Returns early when page 0 already holds files. A reload therefore needs page 0's list
        // cleared first, as onFileAction and onRefresh do.
        if (DidiPaiKeApp.getInstance().isEnabled() || filePages.get(0).getFileList().size() > 0) {
            return;
        }
        // The progress dialog is shown before the switch, so each branch must dismiss it: mode 1
        // in connectFtp, mode 2 when the task chain ends or on error, mode 0 on success, mode 3 on
        // send failure, on no connection, or later in notifyListener.
        showProgressDialog();
        switch (app.getPageMode()) {
            case 1:
                // FTP calls block, so connectFtp runs on a new thread and posts its results back
                // to the main thread.
                new Thread(ftpRunnable).start();
                break;
            case 2:
                // Mode 2 first enters playback mode over HTTP; only after that succeeds does it
                // start the heartbeat and load the list. On error the activity closes.
                HttpTextSource.request(CameraCommand.playbackEnterUrl())
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String s) {
                                Logger.info(TAG + ">>>已进入 play back 模式 。。。。");
                                // Removing before posting keeps a single heartbeat chain, because
                                // pollRunnable reschedules itself every time it runs.
                                handler.removeCallbacks(pollRunnable);
                                handler.post(pollRunnable);
                                loadFileList();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {

                                dismissProgressDialog();
                                showToast(R.string.connect_failed);
                                finish();
                            }
                        });
                break;
            case 0:
                // Asks for type 2, the same number that marks photos in addNode, saveFile and
                // onOpen.
                DeviceCommandApi.listFiles(2).subscribe(new Consumer<List<GKFileInfo>>() {
                    @Override
                    public void accept(List<GKFileInfo> gkFileInfos) {
                        dismissProgressDialog();

                        // The shared static list is rebuilt alongside page 0, so it mirrors the
                        // photo page after this callback.
                        DidiPaiKeApp.dpFileList.clear();

                        filePages.get(0).getFileList().clear();
                        for (GKFileInfo gkFileInfo : gkFileInfos) {
                            DPFileInfo info = new DPFileInfo();
                            info.setNameBytes(gkFileInfo.__name);
                            info.setThumbNameBytes(gkFileInfo.__thum_name);
                            info.setType(gkFileInfo.__type);
                            // Creation date is the file name up to its first dot; for example
                            // "X123.JPG" gives "X123".
                            info.setCreateDate(new String(gkFileInfo.__name).split("[.]")[0]);
                            // new String(byte[]) decodes with the platform default charset.
                            info.setName(new String(gkFileInfo.__name));
                            Logger.info(TAG + "》》》》图片 name = %1s >> thumb name = %2s", info.getCreateDate(), info.getName());
                            filePages.get(0).getFileList().add(info);
                            DidiPaiKeApp.dpFileList.add(info);
                        }
                        filePages.get(0).getAdapter().notifyDataSetChanged();
                        if (filePages.get(0).getFileList().size() > 0)
                            filePages.get(0).getNoFileView().setVisibility(View.GONE);
                        else
                            filePages.get(0).getNoFileView().setVisibility(View.VISIBLE);

                    }
                });

                break;
            case 3:
                // In mode 3 only a request is sent here; the file list itself comes back as a
                // media-files notification handled by notifyListener, which also dismisses the
                // dialog.
                if (DeviceClientHolder.getClient().isConnected()) {
                    int cameraType = app.getDeviceSettingInfo().getCameraType();
                    Dbug.w(TAG, "-requestFileMsgText- CameraType : " + cameraType);
                    // A response of 1 means the request was sent; any other value ends the wait
                    // here.
                    DeviceClientHolder.getClient().tryToRequestMediaFiles(1, new SendResponse() {
                        @Override
                        public void onResponse(Integer result) {
                            if (result != 1) {
                                dismissProgressDialog();
                                Dbug.e(getTag(), "Send failed");
                            }
                        }
                    });
                } else {
                    dismissProgressDialog();
                }

                break;
        }
    }

    /**
     * Permission outcome handlers that route to the dialogs and toasts of the base activity.
     */
    public void showNeverAskAgain() {
        showPermissionDeniedDialog();
    }

    public void showPermissionDenied() {
        showToast(R.string.rationale_storage_permission);
    }

    public void showRationale(PermissionRequest request) {
        showPermissionRequestDialog(R.string.rationale_storage_permission, request);
    }

    /**
     * Runs connectFtp with the device address, port 21 and the account and password held by
     * ParseHelper.
     */
    public final Runnable ftpRunnable = new Runnable() {
        @Override
        public void run() {
            connectFtp(CameraUtil.deviceAddress("192.168.1.1"), 21, ParseHelper.getFtpAccount(), ParseHelper.getFtpPassword());
        }
    };

    // 连接FTP
    public final void connectFtp(String host, int port, String username, String password) {
        // Connects, logs in, lists one folder and fills page 0 with photo entries. Failures are
        // printed or logged, and the user is told the connection failed.
        FTPClient ftpClient = new FTPClient();
        // The control channel decodes replies, including file names, as GBK; the default port is
        // what connect(host) uses.
        ftpClient.setControlEncoding("GBK");
        ftpClient.setDefaultPort(port);
        final List<DPFileInfo> photos = new ArrayList<>();
        boolean listed = false;
        try {
            // A failed connect is only printed; the reply code checked next is then not a positive
            // completion, so the else branch logs it and the page ends up empty.
            ftpClient.connect(host);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
            try {
                if (ftpClient.login(username, password)) {
                    ftpClient.changeWorkingDirectory("DCIMC");
                    Logger.info(TAG + "ftp login success");
                    FTPFile[] ftpFiles = ftpClient.listFiles();
                    // The shared static list is cleared only after a successful login, so a failed
                    // login leaves its previous contents in place.
                    DidiPaiKeApp.dpFileList.clear();
                    for (FTPFile ftpFile : ftpFiles) {
                        DPFileInfo info = new DPFileInfo();
                        Logger.info(TAG + ">>>11111  name = " + ftpFile.getName() + ">>>type = " + ftpFile.getType()+"..time = "+DateUtil.formatMillis(ftpFile.getTimestamp().getTimeInMillis(),"yyyyMMddHHmmss"));
                        // Each FTP entry is marked with type 2, so saveFile picks the photo folder
                        // for it and onOpen shows it in PhotoShowActivity.
                        info.setType(2);
                        // Formats the timestamp with the same yyyyMMddHHmmss pattern addNode
                        // produces, so dates from every mode share one format.
                        info.setCreateDate(DateUtil.formatMillis(ftpFile.getTimestamp().getTimeInMillis(),"yyyyMMddHHmmss"));
                        info.setName(ftpFile.getName());
                        photos.add(info);
                        DidiPaiKeApp.dpFileList.add(info);
                    }
                    listed = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs after the login attempt whether it succeeded, failed or threw.
                if (ftpClient.isConnected()) {
                    try {
                        ftpClient.disconnect();
                        Logger.info(TAG + "ftp login disconnect");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            Logger.error(TAG + "Reply code is not a positive completion response.");
        }
        // The page and its dialog belong to the main thread; a failed connection or login leaves
        // the page empty.
        final boolean failed = !listed;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                if (failed) showToast(R.string.connect_failed);
                // Replaces page 0 as a whole, so a repeated load does not duplicate entries.
                filePages.get(0).getFileList().clear();
                filePages.get(0).getFileList().addAll(photos);
                filePages.get(0).getAdapter().notifyDataSetChanged();
                filePages.get(0).getNoFileView().setVisibility(photos.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Registers the device notify listener, which onDestroy unregisters, and the page-change
     * listener that drives loadPageData.
     */
    @Override
    public void initData() {
        DeviceClientHolder.getClient().registerNotifyListener(notifyListener);
        mViewPager.addOnPageChangeListener(this);
        // In mode 1, if the device reports "1" for "0027", the flag is remembered and command
        // "0015" is sent; onDestroy sends "0014" when the flag is set and the parameter then reads
        // "0".
        if (DidiPaiKeApp.getInstance().getPageMode() == 1) {
            String recordParams = CommunicationService.getInstance().getCmdParam("0027");
            Logger.info(TAG + ">>>recordState = " + recordParams);
            if ("1".equals(recordParams)) {
                recording = true;
                ControlManager.getInstance().sendCmd("1", "0015", "1");
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered only between onStart and onStop, so broadcasts sent while the
        // activity is stopped are not seen here.
        IntentFilter filter = new IntentFilter("com.brimevik.camera.didipaike_responding_video_desc_request");
        filter.addAction("com.brimevik.camera.didipaike_special_data");
        filter.addAction("com.brimevik.camera.didipaike_get_relsese_sos_storege_info");
        filter.addAction("com.brimevik.camera.didipaike_get_set_sos_storege_info");
        filter.addAction("action_encording_current_start");
        filter.addAction("action_encording_current_end");
        registerReceiver(actionReceiver, filter);
    }

    /**
     * Pairs with the registration in onStart; the receiver must be registered when this runs.
     */
    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(actionReceiver);
    }

    /**
     * Wraps a command number in Message2EventBus.__what and posts it on the default EventBus; the
     * encoding-end branch uses it with 83, 84 or 85.
     */
    private void postMessage(int cmd) {
        Message2EventBus message = new Message2EventBus();
        message.__what = cmd;
        EventBus.getDefault().post(message);
    }

    /**
     * Tab ids equal page indexes; false switches without a smooth scroll, and onPageSelected then
     * updates the tabs and loads the page.
     */
    @Override
    public void onClick(View v) {
        mViewPager.setCurrentItem(v.getId(), false);
    }

    /**
     * Handles device answers sent as broadcasts: video lists, lock and unlock results, download
     * state and encoding progress.
     */
    public final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // A broadcast without an action is ignored, since the switch cannot match it.
            if (action == null) return;

            switch (action) {
                case "com.brimevik.camera.didipaike_special_data":

                    // Command "0043" needs at least five parameters: index 1 is parsed as an
                    // integer and index 4 is compared with "1". Integer.parseInt throws
                    // NumberFormatException if index 1 is not numeric.
                    StateInfo stateInfo = (StateInfo) intent.getSerializableExtra("special_state");
                    String cmdNumber = stateInfo.getCmdNumber();
                    if ("0043".equals(cmdNumber)) {
                        if (stateInfo.getParam().length < 5) break;
                        if (TextUtils.isEmpty(stateInfo.getParam()[1])) break;
                        int proValue = Integer.parseInt(stateInfo.getParam()[1]);
                        // Derived from the second parameter. For example, 40000 gives 1000000 /
                        // 40000 = 25; a period of 0 gives 0.
                        int frameRate = proValue == 0 ? 0 : 1000000 / proValue;
                        // When the state is "1" and a download dialog is showing, that dialog is
                        // told to start.
                        String state = stateInfo.getParam()[4];
                        if ("1".equals(state)) {
                            Logger.info(getTag() + ">>>>ARGS_VIDEO_START_DOWNLOAD=" + proValue + ", mFrameRate=" + frameRate);
                            if (downloadDialog != null && downloadDialog.isShowing()) {
                                downloadDialog.startRecording();
                            }
                        }
                    } else if ("0031".equals(cmdNumber)) {
                        Logger.info(getTag() + "》》》CMD_ENTER_BROWSING_MODE===》》》  ");
                    }
                    break;
                // Rebuilds both video pages from ParseHelper's sorted videos: locked ones go to
                // page 2 with type 1 and the others go to page 1 with type 0.
                case "com.brimevik.camera.didipaike_responding_video_desc_request":
                    dismissProgressDialog();
                    filePages.get(1).getFileList().clear();
                    filePages.get(2).getFileList().clear();
                    List<VideoInfo> videoList = ParseHelper.getInstance().getSortedVideos();
                    for (VideoInfo videoInfo : videoList) {
                        DPFileInfo info = new DPFileInfo();
                        info.setCreateDate(videoInfo.getCreateDate());
                        info.setName(videoInfo.getFileName());
                        info.setPath(videoInfo.getFilePath());
                        info.setTimeOffset(videoInfo.getTimeOffset());
                        info.setDuration(videoInfo.getDuration());
                        info.setEndTimeL(videoInfo.getEndTime().getTimeInMillis());
                        Logger.info(getTag() + "》》》》视频 type = %1s >>  name = %2s", videoInfo.getType(), videoInfo.getFileName());
                        if (videoInfo.getIsLocked()) {
                            info.setType(1);
                            filePages.get(2).getFileList().add(info);
                        } else {
                            info.setType(0);
                            filePages.get(1).getFileList().add(info);
                        }
                    }
                    filePages.get(1).getAdapter().notifyDataSetChanged();
                    filePages.get(2).getAdapter().notifyDataSetChanged();
                    // The empty-list labels are only hidden here, never shown again; an empty
                    // result leaves them as they were.
                    if (filePages.get(1).getFileList().size() > 0)
                        filePages.get(1).getNoFileView().setVisibility(View.GONE);
                    if (filePages.get(2).getFileList().size() > 0)
                        filePages.get(2).getNoFileView().setVisibility(View.GONE);
                    break;
                // After a lock or unlock answer, the list status is requested again with the same
                // "0041" request that loadPageData sends in mode 1.
                case "com.brimevik.camera.didipaike_get_relsese_sos_storege_info":
                    dismissProgressDialog();
                    Logger.info(getTag() + "》》》解锁文件= 成功===》》》  ");
                    ControlManager.getInstance().sendRequestStatus("1", "0041");
                    break;
                case "com.brimevik.camera.didipaike_get_set_sos_storege_info":
                    dismissProgressDialog();
                    Logger.info(getTag() + "》》》解锁加锁= 成功===》》》  ");
                    ControlManager.getInstance().sendRequestStatus("1", "0041");
                    break;
                // Keeps the dialog returned by showProgressDialog so that the end branch can check
                // that this same dialog is still showing.
                case "action_encording_current_start":
                    progressDialog = showProgressDialog();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setMessage(getString(R.string.please_waite_encoding));
                    }
                    break;
                // Acts only while the dialog from the start branch is showing; then both dialogs
                // are dropped and an event numbered by the selected file's type is posted.
                case "action_encording_current_end":
                    if (progressDialog != null && progressDialog.isShowing()) {
                        dismissProgressDialog();
                        progressDialog = null;
                        downloadDialog = null;
                        showToast(R.string.encode_complete);
                        // Type 2 posts 83, type 0 posts 84 and any other type posts 85.
                        if (selectedFile.getType() == 2)
                            postMessage(83);
                        else if (selectedFile.getType() == 0)
                            postMessage(84);
                        else
                            postMessage(85);
                    }

                    break;
            }
        }
    };

    /**
     * Creates the target folders before saveFile picks one of them and builds the file path inside
     * it.
     */
    public void startDownload() {
        createCameraFolders();
        saveFile();
    }

    /**
     * Names the download after the selected file's creation date plus its extension and places it
     * in a folder chosen by page mode and file type.
     */
    public final void saveFile() {
        // The name must contain a dot, since substring(-1) throws; for example date "A1" and name
        // "x.MP4" give "A1.MP4".
        String fileName = selectedFile.getCreateDate() + selectedFile.getName().substring(selectedFile.getName().lastIndexOf("."));
        Logger.debug(TAG + "...下载保存的名字：%s", fileName);
        String destPath = null;
        // Modes 0, 1 and 2 map type 2 to the photo folder, type 0 to the normal folder and
        // anything else to the event folder; the remaining mode uses isVideo first.
        if (DidiPaiKeApp.getInstance().getPageMode() == 0) {
            if (selectedFile.getType() == 2)
                destPath = StatusListener.MODE0_PHOTO_PATH;
            else if (selectedFile.getType() == 0)
                destPath = StatusListener.MODE0_NORMAL_PATH;
            else
                destPath = StatusListener.MODE0_EVENT_PATH;
        } else if (DidiPaiKeApp.getInstance().getPageMode() == 1) {
            if (selectedFile.getType() == 2)
                destPath = StatusListener.MODE1_PHOTO_PATH;
            else if (selectedFile.getType() == 0)
                destPath = StatusListener.MODE1_NORMAL_PATH;
            else
                destPath = StatusListener.MODE1_EVENT_PATH;
        } else {
            if (app.getPageMode() == 2) {
                if (selectedFile.getType() == 2)
                    destPath = StatusListener.HTTP_PHOTO_PATH;
                else if (selectedFile.getType() == 0)
                    destPath = StatusListener.HTTP_NORMAL_PATH;
                else
                    destPath = StatusListener.HTTP_EVENT_PATH;
            } else {
                // In this branch a video of type 2 goes to the event folder, other videos go to
                // the normal folder and non-videos go to the photo folder.
                if (selectedFile.isVideo()) {
                    if (selectedFile.getType() == 2)
                        destPath = StatusListener.EVENT_VIDEO_PATH;
                    else
                        destPath = StatusListener.NORMAL_VIDEO_PATH;
                } else
                    destPath = StatusListener.PHOTO_PATH;
            }
        }
        Dbug.i(TAG, "文件保存路径：" + destPath);
        // If a file with the same name exists, the user chooses whether to overwrite it before any
        // download dialog is created.
        File file = new File(destPath, fileName);
        if (file.exists()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            AlertDialog alertDialog = builder.create();
            alertDialog.setTitle(fileName);
            alertDialog.setMessage("文件已存在，是否覆盖？");
            String finalDestPath = destPath;
            // The negative button only closes the prompt and does not
            // download.
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // With the positive button the existing file is deleted before the
            // download dialog starts writing.
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    file.delete();
                    dialog.dismiss();
                    downloadDialog = new PlaybackDialog(RemoteFilesActivity.this, finalDestPath, selectedFile);
                    downloadDialog.setProgress(0);
                    downloadDialog.show();
                }
            });
            alertDialog.show();
        } else {
            // PlaybackDialog gets the folder and the selected file; progress starts at 0.
            downloadDialog = new PlaybackDialog(RemoteFilesActivity.this, destPath, selectedFile);
            downloadDialog.setProgress(0);
            downloadDialog.show();
        }
    }


    /**
     * Undoes what the page mode started: the mode 1 command flag, the mode 2 heartbeat and the
     * mode 3 thumbnail loader. It also closes both dialogs and unregisters the notify listener.
     */
    @Override
    public void onDestroy() {
        if (DidiPaiKeApp.getInstance().getPageMode() == 1) {
            if (recording) {
                if ("0".equals(CommunicationService.getInstance().getCmdParam("0027")))
                    ControlManager.getInstance().sendCmd("1", "0014", "1");
            }
        } else if (DidiPaiKeApp.getInstance().getPageMode() == 2) {
            // Stops the heartbeat, which would otherwise repost itself every 10 seconds.
            handler.removeCallbacks(pollRunnable);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            dismissProgressDialog();

            progressDialog = null;
        }
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
            downloadDialog = null;
        }
        DeviceClientHolder.getClient().unregisterNotifyListener(notifyListener);
        // thumbLoader is created only in mode 3, so it is null in the other modes.
        if (thumbLoader != null) {
            thumbLoader.stopRequest();
            thumbLoader.destroy();
        }
        super.onDestroy();
    }

    /**
     * The grid position indexes the current page's list; the dialog is created once and reused,
     * with the file and position refreshed for each tap.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedFile = filePages.get(currentPage).getFileList().get(position);
        Logger.info(TAG + "》》》》onPageSelected...position = " + position + ">>>>name = " + selectedFile.getName());
        // The dialog is built with this activity, which receives its choices through onOpen,
        // onFileAction and onDownload.
        if (operateDialog == null) operateDialog = new FileOperateDialog(this);
        operateDialog.setFileInfo(selectedFile);
        operateDialog.setPosition(position);
        operateDialog.showDialog(getSupportFragmentManager(), "fileOperate");
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Forwards the result to PermissionHelper after the base class has handled it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Closes the operate dialog before an action continues, only if it exists and is showing.
     */
    public final void hideOperateDialog() {
        if (operateDialog != null && operateDialog.isShowing()) {
            operateDialog.dismissDialog();
        }
    }

    /**
     * Opens videos in a player and photos in PhotoShowActivity; photos are passed as the whole
     * page 0 list plus the tapped position.
     */
    @Override
    public void onOpen(DPFileInfo fileInfo, int position) {
        hideOperateDialog();
        Logger.info(TAG + "》》》》openFile...position = " + position + ">>>>type = " + fileInfo.getType());
        Bundle bundle = new Bundle();
        // Mode 3 decides by isVideo and always uses the local player; the other modes decide by
        // type, where 2 means a photo.
        if (app.getPageMode() == 3) {
            if (fileInfo.isVideo()) {
                bundle.putSerializable("file_info", fileInfo);
                openActivity(LocalPlayerActivity.class, bundle);
            } else {
                // PhotoShowActivity gets the list through the shared static field, so it is
                // refilled from page 0 right before opening.
                DidiPaiKeApp.dpFileList.clear();
                DidiPaiKeApp.dpFileList.addAll(filePages.get(0).getFileList());
                bundle.putInt("position", position);
                openActivity(PhotoShowActivity.class, bundle);
            }
            return;
        }
        // Non-photos open in LocalPlayerActivity in mode 2 and in RemotePlayerActivity otherwise.
        if (fileInfo.getType() != 2) {
            bundle.putSerializable("file_info", fileInfo);
            if (DidiPaiKeApp.getInstance().getPageMode() == 2)
                openActivity(LocalPlayerActivity.class, bundle);
            else
                openActivity(RemotePlayerActivity.class, bundle);
        } else {
            DidiPaiKeApp.dpFileList.clear();
            DidiPaiKeApp.dpFileList.addAll(filePages.get(0).getFileList());
            bundle.putInt("position", position);
            openActivity(PhotoShowActivity.class, bundle);
        }


    }

    /**
     * Starts an HTTP list query to the camera's Config.cgi through FileListTask; the results fill
     * the current page for currentType.
     */
    public final void loadFileList() {
        try {
            // The first call sets the static loading flag; setLoading(false) clears it when a
            // chain finishes.
            if (!loading) {
                loading = true;
                fileListTask = new FileListTask();
                fileListTask.execute(new NodeQuery(new URL("http://" + CameraCommand.getGatewayIp()
                        + "/cgi-bin/Config.cgi"), 16));
            } else {
                // cancel(false) does not interrupt doInBackground, but a cancelled AsyncTask skips
                // onPostExecute, so the old chain stops adding pages and never clears the flag;
                // the new task's chain does.
                if (fileListTask != null) {
                    fileListTask.cancel(false);
                }
                if (moreFilesTask != null) {
                    moreFilesTask.cancel(false);
                }
                fileListTask = new FileListTask();
                fileListTask.execute(new NodeQuery(new URL("http://" + CameraCommand.getGatewayIp()
                        + "/cgi-bin/Config.cgi"), 16));
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the next batch of at most 18 files to the current page from the lists
     * DPFileListManager holds, then asks the device for their covers.
     */
    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        if (app.getPageMode() == 2) {
            filePages.get(currentPage).getRefreshLayout().loadMoreFinish(PullToRefreshLayout.SUCCEED);
            return;
        }
        // Page 0 takes non-video files, page 1 videos of type 1 and page 2 videos of type 2; any
        // other page gets an empty list and nothing happens.
        List<DPFileInfo> fileList;
        switch (currentPage) {
            case 0:
                fileList = DPFileListManager.getInstance().getNonVideoFiles();
                break;
            case 1:
                fileList = DPFileListManager.getInstance().getVideosOfType1();
                break;
            case 2:
                fileList = DPFileListManager.getInstance().getVideosOfType2();
                break;
            default:
                fileList = new ArrayList<>();
                break;

        }

        if (fileList.size() > 0) {
            List<DPFileInfo> batch;
            List<DPFileInfo> shown = filePages.get(currentPage).getFileList();
            // Example: with 50 source files and 18 shown, 50 > 36, so items 18 to 35 are added and
            // pull-up stays on; at 36 shown, 50 > 54 is false, so items 36 to 49 are added and
            // pull-up is turned off.
            if (fileList.size() > shown.size() + 18) {
                batch = fileList.subList(shown.size(), shown.size() + 18);
                filePages.get(currentPage).getGirdView().setCanPullUp(true);
            } else {
                batch = fileList.subList(shown.size(), fileList.size());
                filePages.get(currentPage).getGirdView().setCanPullUp(false);
            }
            filePages.get(currentPage).getFileList().addAll(batch);
            List<String> paths = new ArrayList<>();
            for (DPFileInfo p : batch) {
                paths.add(p.getPath());
            }
            // Covers are requested only for the new batch; the dialog is dismissed when the send
            // reports back.
            DeviceClientHolder.getClient().tryToRequestVideoCover(paths, new SendResponse() {
                @Override
                public void onResponse(Integer result) {
                    dismissProgressDialog();
                    if (result != 1) {
                        Dbug.e(getTag(), "tryToRequestVideoCover Send failed");
                    } else {
                        Dbug.i(getTag(), "tryToRequestVideoCover Send success");
                    }
                }
            });
            // The adapter refresh and the end of the load-more gesture are delayed by 500 ms after
            // the covers are requested.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    filePages.get(currentPage).getAdapter().notifyDataSetChanged();
                    filePages.get(currentPage).getRefreshLayout().loadMoreFinish(PullToRefreshLayout.SUCCEED);
                    // Once the page shows as many files as the source list holds, the user is told
                    // everything is loaded.
                    if (filePages.get(currentPage).getFileList().size() >= fileList.size())
                        ToastUtil.show("已全部加载");
                }
            }, 500);
        }

    }

    /**
     * Page 0 reloads through refreshFiles and pages 1 and 2 through loadPageData(currentPage - 1).
     */
    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        // The page pulled is emptied, so that its load below does not return early, and loaded
        // again.
        filePages.get(currentPage).getFileList().clear();
        filePages.get(currentPage).getAdapter().notifyDataSetChanged();
        if (currentPage == 0)
            refreshFiles();
        else
            loadPageData(currentPage - 1);
        // Ends the pull gesture at once; the data may still be loading in the background.
        pullToRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
    }

    /**
     * Records the page, highlights only its tab and loads it if it is a video page.
     */
    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        Logger.info(TAG + "》》》》>>>onPageSelected...position = " + position);
        for (int index = 0; index < mTopTitleView.getChildCount(); index++) {
            if (index == position) {
                mTopTitleView.getChildAt(index).setSelected(true);
                // Page 0 does not call loadPageData; only video pages are
                // loaded on selection.
                currentType = typeNames[position];
                if (position > 0) {
                    loadPageData(position - 1);
                }
            } else
                mTopTitleView.getChildAt(index).setSelected(false);
        }
    }

    /**
     * The argument is a video-list index: 0 loads page 1 and 1 loads page 2. It returns early
     * while the app reports isEnabled or the page already holds files, so callers clear a page
     * before asking for a reload.
     */
    public final void loadPageData(int position) {
        if (DidiPaiKeApp.getInstance().isEnabled() || filePages.get(position + 1).getFileList().size() > 0) {
            return;
        }
        // Each branch below must dismiss this dialog: mode 0 on success, mode 1 in the video list
        // broadcast, mode 2 at the end of the task chain, mode 3 after the cover request or when
        // nothing is shown.
        showProgressDialog();
        switch (app.getPageMode()) {
            case 2:
                // The HTTP query ignores the argument and uses currentType and currentPage, which
                // onPageSelected has just set.
                loadFileList();
                break;
            case 0:
                // The index passed as list type matches the file types: type 0 goes to page 1 and
                // type 1 to page 2, the same offset onFileAction uses with __type + 1.
                DeviceCommandApi.listFiles(position).subscribe(new Consumer<List<GKFileInfo>>() {
                    @Override
                    public void accept(List<GKFileInfo> gkFileInfos) {
                        dismissProgressDialog();

                        filePages.get(position + 1).getFileList().clear();
                        for (GKFileInfo gkFileInfo : gkFileInfos) {
                            DPFileInfo info = new DPFileInfo();
                            info.setNameBytes(gkFileInfo.__name);
                            info.setThumbNameBytes(gkFileInfo.__thum_name);
                            info.setType(gkFileInfo.__type);
                            info.setCreateDate(new String(gkFileInfo.__name).split("[.]")[0]);
                            info.setName(new String(gkFileInfo.__name));
                            filePages.get(position + 1).getFileList().add(info);
                        }
                        filePages.get(position + 1).getAdapter().notifyDataSetChanged();
                        if (filePages.get(position + 1).getFileList().size() > 0)
                            filePages.get(position + 1).getNoFileView().setVisibility(View.GONE);
                        else
                            filePages.get(position + 1).getNoFileView().setVisibility(View.VISIBLE);
                    }
                });
                break;
            case 1:
                // Mode 1 only asks for the status here; the lists arrive later in the video list
                // broadcast, which fills both video pages at once.
                ControlManager.getInstance().sendRequestStatus("1", "0041");
                break;
            case 3:
                // DPFileListManager is filled by parseFileData from the mode 3 media
                // notifications.
                if (DPFileListManager.getInstance().getFileList().isEmpty()) {
                    // No list from the camera (yet): the lists below would throw.
                    dismissProgressDialog();
                    break;
                }
                List<String> list = new ArrayList<>();
                List<DPFileInfo> fileList;
                switch (position) {
                    case 0:
                        fileList = DPFileListManager.getInstance().getVideosOfType1();
                        break;
                    case 1:
                        fileList = DPFileListManager.getInstance().getVideosOfType2();
                        break;
                    default:
                        fileList = DPFileListManager.getInstance().getVideoFiles();
                        break;
                }
                // Only the first 18 files are shown and onLoadMore adds the rest in batches; with
                // exactly 18 or fewer, all are shown and pull-up is turned off.
                if (fileList.size() > 18) {
                    filePages.get(position + 1).getFileList().addAll(fileList.subList(0, 18));
                    filePages.get(position + 1).getGirdView().setCanPullUp(true);
                } else {
                    filePages.get(position + 1).getFileList().addAll(fileList);
                    filePages.get(position + 1).getGirdView().setCanPullUp(false);
                }
                // Covers are requested for every file now on the page; with no files the dialog is
                // simply dismissed.
                if (filePages.get(position + 1).getFileList().size() > 0) {
                    for (DPFileInfo file : filePages.get(position + 1).getFileList()) {
                        list.add(file.getPath());
                    }
                    filePages.get(position + 1).getNoFileView().setVisibility(View.GONE);
                    filePages.get(position + 1).getAdapter().notifyDataSetChanged();
                    Dbug.i(TAG, "tryToRequestVideoCover Send list size : " + list.size());
                    DeviceClientHolder.getClient().tryToRequestVideoCover(list, new SendResponse() {
                        @Override
                        public void onResponse(Integer result) {
                            dismissProgressDialog();
                            if (result != 1) {
                                Dbug.e(getTag(), "tryToRequestVideoCover Send failed");
                            } else {
                                Dbug.i(getTag(), "tryToRequestVideoCover Send success");
                            }
                        }
                    });
                } else
                    dismissProgressDialog();
                break;
        }
    }


    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Carries out the dialog's action with the current page mode's transport and then updates the
     * affected page lists.
     */
    @Override
    public void onFileAction(int menuId, DPFileInfo info) {
        hideOperateDialog();
        switch (app.getPageMode()) {
            case 2:
                // Mode 2 only supports delete; other menu choices do nothing in this mode.
                if (menuId == R.id.file_delete) {
                    HttpTextSource.request(CameraCommand.deleteFileUrl(info.getName()))
                            .subscribe(new Consumer<String>() {
                                @Override
                                public void accept(String s) {
                                    // A null reply, the exact reply "709\n???\n" or any reply
                                    // containing "723" counts as a failed delete; anything else
                                    // removes the file from the current page.
                                    if (s == null || s.equals("709\n???\n") || s.contains("723")) {
                                        Logger.info(getTag() + "文件删除失败.....");
                                        showToast(R.string.delete_failed);
                                    } else {
                                        filePages.get(currentPage).getFileList().remove(info);
                                        filePages.get(currentPage).getAdapter().notifyDataSetChanged();
                                        showToast(R.string.delete_success);
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) {
                                    Logger.info(getTag() + "文件删除失败.....");
                                    showToast(R.string.delete_failed);
                                }
                            });
                }
                break;
            case 0:
                // The device call takes a GKFileInfo rebuilt from the raw name bytes and type kept
                // when the list was loaded.
                GKFileInfo gkFileInfo = new GKFileInfo();
                gkFileInfo.__name = info.getNameBytes();
                gkFileInfo.__thum_name = info.getThumbNameBytes();
                gkFileInfo.__type = info.getType();
                // On success, the pages holding the file are emptied and reloaded, because
                // loadPageData and refreshFiles skip pages that already hold files.
                DeviceCommandApi.operateFile(menuId, gkFileInfo).subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        showToast(aBoolean ? R.string.operate_success : R.string.operate_failed);
                        // Type 2 (photo) reloads page 0; type 0 or 1 reloads the file's own video
                        // page; other types are only reported by the toast.
                        if (aBoolean)
                            switch (gkFileInfo.__type) {
                                case 2:
                                    filePages.get(0).getFileList().clear();
                                    refreshFiles();
                                    break;
                                case 0:
                                case 1:
                                    // Lock and unlock move a file between the two video pages, so
                                    // both are emptied; only the file's own page is reloaded now,
                                    // and the other reloads when it is next selected because it is
                                    // empty.
                                    if (menuId == R.id.file_lock || menuId == R.id.file_unlock) {
                                        filePages.get(1).getFileList().clear();
                                        filePages.get(1).getAdapter().notifyDataSetChanged();
                                        filePages.get(2).getFileList().clear();
                                        filePages.get(2).getAdapter().notifyDataSetChanged();
                                    } else {
                                        // For other actions only the file's page, index __type +
                                        // 1, is emptied before the reload.
                                        filePages.get(gkFileInfo.__type + 1).getFileList().clear();
                                        filePages.get(gkFileInfo.__type + 1).getAdapter().notifyDataSetChanged();
                                    }
                                    // loadPageData(__type) fills page __type + 1, the page emptied
                                    // just above.
                                    loadPageData(gkFileInfo.__type);
                                    break;
                            }
                    }
                });
                break;
            case 1:
                // Mode 1 only handles unlock, and it uses selectedFile rather than info.
                if (menuId == R.id.file_unlock) {
                    String fileName = selectedFile.getName();
                    int lastIndex = fileName.lastIndexOf(".");
                    // The name needs a dot after its first character; for example "clip01.mp4" is
                    // sent as "clip01" with command "0554", and a name without such a dot sends
                    // nothing.
                    if (lastIndex > 0) {
                        showProgressDialog();
                        fileName = fileName.substring(0, lastIndex);
                        ControlManager.getInstance().sendCmd("2", "0554", fileName);
                    }
                }
                break;
            case 3:
                // Mode 3 deletes by device path and removes the entry from the current page only
                // when the result is 1.
                showProgressDialog();
                List<String> paths = new ArrayList<>();
                paths.add(info.getPath());
                DeviceClientHolder.getClient().tryToDeleteFile(paths, new SendResponse() {
                    @Override
                    public void onResponse(Integer result) {
                        dismissProgressDialog();
                        if (result == 1) {
                            filePages.get(currentPage).getFileList().remove(info);
                            filePages.get(currentPage).getAdapter().notifyDataSetChanged();
                            ToastUtil.show(getString(R.string.delete_success));
                        } else {
                            ToastUtil.show(getString(R.string.delete_failed));
                        }
                    }
                });
                break;
        }
    }

    /**
     * Turns one HTTP list node into a DPFileInfo and appends it to the current page; the tasks
     * sort the page afterwards.
     */
    public final void addNode(FileNode node) {
        DPFileInfo fileInfo = new DPFileInfo();
        // Converts "yyyy-MM-dd HH:mm:ss" into the yyyyMMddHHmmss form used for createDate in the
        // other modes.
        fileInfo.setCreateDate(DateUtil.convertDate("yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss", node.mTime));
        fileInfo.setName(node.mName);
        fileInfo.setSize(node.mSize);
        // The download and play path is the gateway address followed directly by the node's name.
        fileInfo.setPath("http://" + CameraCommand.getGatewayIp() + node.mName);
        // The type comes from the tab being loaded rather than from the node: Photo gives 2,
        // Normal 0, Event 1; any other value leaves the type unset.
        if (currentType.equals(typeNames[0])) {
            fileInfo.setType(2);
        } else if (currentType.equals(typeNames[1]))
            fileInfo.setType(0);
        else if (currentType.equals(typeNames[2]))
            fileInfo.setType(1);
        Logger.info(TAG + "》》》》图片 name = %1s >> thumb name = %2s", fileInfo.getCreateDate(), fileInfo.getName());
        // Nodes go to currentPage, so a query started on one tab fills whichever tab is selected
        // when it finishes.
        filePages.get(currentPage).getFileList().add(fileInfo);
    }

    /**
     * The info argument is not used; the download works on selectedFile once PermissionHelper has
     * checked the storage permission.
     */
    @Override
    public void onDownload(DPFileInfo info) {
        hideOperateDialog();
        PermissionHelper.startDownloadWithCheck(this);
    }


    /**
     * First step of the HTTP list chain: it queries from offset 0 and replaces the current page;
     * if more nodes remain, MoreFilesTask continues from fileOffset.
     */
    public class FileListTask extends AsyncTask<NodeQuery, Integer, NodeQuery> {
        public FileListTask() {
        }

        @Override
        public NodeQuery doInBackground(NodeQuery... params) {
            // Runs on a background thread; the offset it stores is read by the next MoreFilesTask,
            // which only starts after this task's onPostExecute.
            fileOffset = params[0].queryNodes(getPageNum(), currentType, FileNode.Format.all, 0);
            return params[0];
        }

        @Override
        public void onPreExecute() {
            // Runs on the main thread before the query, so every new chain starts from offset 0.
            fileOffset = 0;
            super.onPreExecute();
        }

        @Override
        public void onPostExecute(NodeQuery result) {
            List<FileNode> fileList = result.getNodes();
            // Clearing here drops whatever an earlier load put on the page, including nodes from a
            // cancelled chain.
            filePages.get(currentPage).getFileList().clear();
            for (FileNode node : fileList) {
                addNode(node);
            }
            // The page is sorted after every batch, so it stays ordered by createDate as more
            // batches arrive.
            FileUtil.sortByCreateDate(filePages.get(currentPage).getFileList());

            // The chain ends when the query reports completion or returns no nodes; only then is
            // the loading flag cleared and the dialog dismissed.
            if (result.isCompleted() || fileList.size() <= 0) {
                setLoading(false);
                Logger.info(getTag() + "fist download 文件已全部获取.....");
                dismissProgressDialog();
                if (filePages.get(currentPage).getFileList().size() > 0)
                    filePages.get(currentPage).getNoFileView().setVisibility(View.GONE);
                else
                    filePages.get(currentPage).getNoFileView().setVisibility(View.VISIBLE);
                filePages.get(currentPage).getAdapter().notifyDataSetChanged();
            } else {
                // An AsyncTask can run only once, so each further batch uses a new MoreFilesTask.
                moreFilesTask = new MoreFilesTask();
                moreFilesTask.execute(result);
            }
        }

        /**
         * Follow-up query that appends nodes from the stored offset and schedules another instance
         * of itself until the list is complete.
         */
        public class MoreFilesTask extends AsyncTask<NodeQuery, Integer, NodeQuery> {
            public MoreFilesTask() {
            }

            @Override
            public NodeQuery doInBackground(NodeQuery... params) {
                // Continues from the offset left by the previous query and stores the new one for
                // the next round.
                fileOffset = params[0].queryNodes(getPageNum(), currentType, FileNode.Format.all, fileOffset);
                return params[0];
            }

            @Override
            public void onPostExecute(NodeQuery result) {
                List<FileNode> fileList = result.getNodes();
                // Appends rather than replaces, building on the page that FileListTask started.
                for (FileNode node : fileList) {
                    addNode(node);
                }
                FileUtil.sortByCreateDate(filePages.get(currentPage).getFileList());

                // Same end condition as FileListTask: completion or an empty batch.
                if (result.isCompleted() || fileList.size() == 0) {
                    Logger.info(getTag() + "continue 文件已全部获取.....");
                    dismissProgressDialog();
                    setLoading(false);
                    if (filePages.get(currentPage).getFileList().size() > 0)
                        filePages.get(currentPage).getNoFileView().setVisibility(View.GONE);
                    else
                        filePages.get(currentPage).getNoFileView().setVisibility(View.VISIBLE);
                    filePages.get(currentPage).getAdapter().notifyDataSetChanged();
                } else {
                    // Each round needs a new instance, since a finished AsyncTask cannot be
                    // executed again.
                    moreFilesTask = new MoreFilesTask();
                    moreFilesTask.execute(result);
                }
            }
        }
    }

    /**
     * Lets the static flag be cleared from the task callbacks.
     */
    private static void setLoading(boolean isLoading) {
        loading = isLoading;
    }

    /**
     * Receives device notifications in mode 3: media-list topics lead to parseFileData, and a
     * cover notification with status "0" starts the thumbnail loader.
     */
    public final OnNotifyListener notifyListener = new OnNotifyListener() {
        @Override
        public void onNotify(NotifyInfo notifyInfo) {
            // Null notifications, empty topics and keep-alive messages are dropped before logging.
            if (notifyInfo == null) return;

            String topic = notifyInfo.getTopic();
            if (TextUtils.isEmpty(topic)) return;
            if (topic.equals("CTP_KEEP_ALIVE")) return;
            Dbug.e(getTag(), "topic=" + notifyInfo.getTopic());
            switch (topic) {
                case "FORWARD_MEDIA_FILES_LIST":
                case "BEHIND_MEDIA_FILES_LIST":
                    dismissProgressDialog();

                    if (notifyInfo.getParams() == null) {
                        Dbug.e(getTag(), topic + ": params is null");
                        return;
                    }
                    // A "type" of "0" means the device has no media files; the user is told and
                    // nothing is requested.
                    String fileExist = notifyInfo.getParams().get("type");
                    if ("0".equals(fileExist)) {
                        ToastUtil.show(getString(R.string.device_no_media_files));
                        return;
                    }
                    // The "path" parameter is handed to MediaListManager, which fetches the list
                    // text; empty text and failures are only logged.
                    String s = notifyInfo.getParams().get("path");
                    Dbug.i(getTag(), "Device list info:" + notifyInfo + "   path: " + s);
                    // On success the list text goes to parseFileData, which stores it in
                    // DPFileListManager and fills page 0.
                    MediaListManager.getInstance().requestMediaList(s, new MediaListManager.Callback() {
                        @Override
                        public void onSuccess(String mediaList) {
                            if (!TextUtils.isEmpty(mediaList)) {
                                parseFileData(mediaList);
                            } else {
                                Dbug.e(getTag(), "mediaList is empty!!");
                            }
                        }

                        @Override
                        public void onFailure(String errMsg) {
                            Dbug.e(getTag(), "Fail: " + errMsg);
                        }
                    });
                    break;
                case "MULTI_COVER_FIGURE":
                    // thumbLoader is the one created in initView for mode 3, where this listener's
                    // notifications come from.
                    if (notifyInfo.getParams() != null && "0".equals(notifyInfo.getParams().get("status"))) {
                        Dbug.w(getTag(), "-MULTI_VIDEO_COVER- ready ");
                        thumbLoader.startRequest(thumbListener);
                    } else {
                        Dbug.w(getTag(), "-MULTI_VIDEO_COVER- complete");
                    }
                    break;
            }
        }
    };

    /**
     * Stores the device's JSON file list in DPFileListManager and shows its first or next batch of
     * non-video files on page 0; the video pages read the same manager later in loadPageData and
     * onLoadMore.
     */
    public final void parseFileData(String data) {
        Dbug.i(TAG, "tryToParseData=\n " + data);
        // A false result leaves every page unchanged and is only logged.
        DPFileListManager.getInstance().loadJSon(data, new ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                if (result) {
                    List<DPFileInfo> allFiles = DPFileListManager.getInstance().getFileList();
                    List<DPFileInfo> photos = DPFileListManager.getInstance().getNonVideoFiles();

                    Dbug.i(getTag(), "-tryToParseData- parseJSonData success!!!  photo list size: " + photos.size() + "...all file size: " + allFiles.size());
                    // Page 0 is not cleared first, so a repeated list starts its batch after the
                    // files already shown.
                    if (photos.size() > 0) {
                        List<DPFileInfo> shown = filePages.get(0).getFileList();
                        List<DPFileInfo> batch;
                        // The same batching by 18 as onLoadMore, applied to page 0, pull-up
                        // flag included.
                        if (photos.size() > shown.size() + 18) {
                            batch = photos.subList(shown.size(), shown.size() + 18);
                            filePages.get(0).getGirdView().setCanPullUp(true);
                        } else {
                            batch = photos.subList(shown.size(), photos.size());
                            filePages.get(0).getGirdView().setCanPullUp(false);
                        }
                        filePages.get(0).getFileList().addAll(batch);
                        filePages.get(0).getAdapter().notifyDataSetChanged();
                        filePages.get(0).getNoFileView().setVisibility(View.GONE);
                    }

                } else {
                    Dbug.e(getTag(), "-tryToParseData- parseJSonData failed!!!");
                }
            }
        });
    }

    /**
     * Refreshes the current page's grid as each cover arrives, so the adapter can show it, and
     * stops the loader when it reports that it has finished.
     */
    public ThumbListener thumbListener = new ThumbListener() {
        @Override
        public void onThumb(byte[] data) {
            // Only the current page is refreshed; the other pages pick up covers on their next
            // refresh.
            filePages.get(currentPage).getAdapter().notifyDataSetChanged();
            Dbug.i(getTag(), "onSuccess...downloadCount:");
        }

        @Override
        public void onFinish() {
            Dbug.i(getTag(), "onThumbResultCallback: onFinish... ");

            // Stopping here ends the run that the cover notification started.
            thumbLoader.stopRequest();
        }

        @Override
        public void onPrepare() {
            Dbug.i(getTag(), "onThumbResultCallback: onPrepare... ");
        }

        @Override
        public void onError(int code, String msg) {
            Dbug.e(getTag(), "onFailure:" + msg);
        }
    };
    /**
     * Created only in mode 3 by initView; null otherwise.
     */
    public ThumbnailLoader thumbLoader;
    /**
     * Created while the activity is constructed, so it is tied to the main thread's looper and its
     * runnables run there.
     */
    public Handler handler = new Handler();
    /**
     * Heartbeat for mode 2: sends one request and schedules itself again; replies and errors are
     * ignored.
     */
    public Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            HttpTextSource.request(CameraCommand.heartbeatUrl()).subscribe(new Consumer<String>() {
                @Override
                public void accept(String s) {

                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                }
            });
            // Reschedules every 10 * 1000 = 10000 ms, 10 seconds, whatever the request's outcome;
            // only removeCallbacks in refreshFiles or onDestroy stops it.
            handler.postDelayed(this, 10 * 1000);
        }
    };
}
