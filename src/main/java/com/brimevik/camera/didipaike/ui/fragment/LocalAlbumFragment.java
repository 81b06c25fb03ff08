/*
 * Browses locally stored photos, videos and locked videos in a three-page ViewPager with a
 * matching tab strip. setupPages builds one FilePage per tab, holding its grid, empty-text view,
 * file list and adapter. The file list is shared by reference with the adapter. Pages fill lazily:
 * each loader picks a directory from the app's page mode and the file type, deletes files whose
 * date cannot be parsed, then rescans and fills the list. EventBus codes 83 to 85 force one page
 * to reload. A tapped file opens FileOperateDialog, which calls back into onOpen and onFileAction.
 * initView must run before initListener, and onDestroyView unregisters from EventBus.
 */
package com.brimevik.camera.didipaike.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import adapter.PageAdapter;

import annotation.ActivityLayout;

import base.BaseFragment;

import butterknife.BindView;

import com.brimevik.camera.didipaike.DidiPaiKeApp;
import com.brimevik.camera.didipaike.R;
import com.brimevik.camera.didipaike.bean.DPFileInfo;
import com.brimevik.camera.didipaike.bean.FilePage;
import com.brimevik.camera.didipaike.ui.activity.LocalPlayerActivity;
import com.brimevik.camera.didipaike.ui.activity.MainActivity;
import com.brimevik.camera.didipaike.ui.activity.PhotoShowActivity;
import com.brimevik.camera.didipaike.ui.adapter.FileAdapter;
import com.brimevik.camera.didipaike.ui.dialog.FileOperateDialog;
import com.brimevik.camera.didipaike.widget.stickygridheaders.StickyGridHeadersGridView;
import com.qitianyong.tobus.Message2EventBus;

import config.StatusListener;

import helper.FragmentHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import logging.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

import permissions.dispatcher.PermissionRequest;

import app.camera2.DateUtil;
import app.camera2.FileUtil;

@ActivityLayout(contentViewId = R.layout.frag_local_album)

public class LocalAlbumFragment extends BaseFragment implements
        ViewPager.OnPageChangeListener,
        View.OnClickListener,
        AdapterView.OnItemClickListener, FileOperateDialog.OnFileOperateListener {

    @BindView(R.id.llTopTitle)
    public LinearLayout mTopTitleView;

    @BindView(R.id.viewpager)
    public ViewPager mViewPager;

    /**
     * Index into filePages is the page index and also the tab id: 0 photos, 1 videos, 2 locked
     * videos. The file type equals the index plus 4.
     */
    public List<FilePage> filePages = new ArrayList<FilePage>();

    /**
     * Index of the visible page. It starts at 0, is updated in onPageSelected, and is read by
     * onItemClick and refreshCurrentPage.
     */
    public int currentPosition;

    /**
     * One inflated page layout per tab, in the same order as filePages, handed to PageAdapter.
     */
    public ArrayList<View> pageViews = new ArrayList<View>();

    /**
     * One entry per page. The array's length and order decide how many tabs and pages setupPages
     * creates.
     */
    public int[] titleIds = new int[]{
            R.string.file_photo,
            R.string.file_video,
            R.string.file_lock};

    /**
     * Created on the first item tap and reused afterwards. Each tap only updates its position and
     * file.
     */
    public FileOperateDialog operateDialog;


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only becoming visible matters here, so the pages reload through FragmentHelper's
        // permission check when the user returns to this fragment.
        if (!hidden) {
            FragmentHelper.checkPermissionAndRefresh(this);

        }
    }

    @Override
    public void onDestroyView() {
        // Pairs with the register call in initListener. Without it the bus would keep delivering
        // events to a fragment whose views are gone.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The tab strip's children were added in page order, so child i is the tab for page i and
        // exactly one tab ends up selected.
        currentPosition = position;
        for (int i = 0; i < mTopTitleView.getChildCount(); i++) {
            if (i == position) {
                mTopTitleView.getChildAt(i).setSelected(true);
            } else {
                mTopTitleView.getChildAt(i).setSelected(false);
            }
        }
        FragmentHelper.checkPermissionAndRefresh(this);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * The list is cleared first because both loaders return early when the list is non-empty.
     * Example: refreshPage(1) empties the video list, then loadPage(1) calls loadFiles(5) and
     * rescans.
     */
    public final void refreshPage(int pageIndex) {
        filePages.get(pageIndex).getFileList().clear();
        loadPage(pageIndex);
    }


    // fileType 5 is video, 6 is locked video; their page index is fileType - 4
    public final void loadFiles(int fileType) {
        // A page that already has files is kept as it is. Only refreshPage, by clearing the list,
        // forces a rescan.
        if (filePages.get(fileType - 4).getFileList().size() > 0) {
            return;
        }

        // The default applies to any mode not listed and to a type other than 5 or 6 outside mode
        // 2. Example: loadFiles(6) in mode 3 reads LOCK_VIDEO_DIR_3 into page 2.
        String path = StatusListener.VIDEO_DIR_0;
        switch (app.getPageMode()) {
            case 3:

                switch (fileType) {
                    case 5:
                        path = StatusListener.VIDEO_DIR_3;
                        break;
                    case 6:
                        path = StatusListener.LOCK_VIDEO_DIR_3;
                        break;
                }
                break;
            case 0:
                switch (fileType) {
                    case 5:
                        path = StatusListener.VIDEO_DIR_0;
                        break;
                    case 6:
                        path = StatusListener.LOCK_VIDEO_DIR_0;
                        break;
                }
                break;

            case 2:
                switch (fileType) {
                    case 5:
                        path = StatusListener.VIDEO_DIR_2;
                        break;
                    case 6:
                        path = StatusListener.LOCK_VIDEO_DIR_2;
                        break;
                    default:
                        path = StatusListener.PHOTO_DIR_2;
                        break;
                }
                break;
            case 1:
                switch (fileType) {
                    case 5:
                        path = StatusListener.VIDEO_DIR_1;
                        break;
                    case 6:
                        path = StatusListener.LOCK_VIDEO_DIR_1;
                        break;
                }


                break;
        }

        // The first scan is used only to delete files whose dates are invalid. The second scan
        // lists the directory after that deletion, so only the remaining files reach the page.
        removeInvalidFiles(FileUtil.scanFiles(path, fileType));
        filePages.get(fileType - 4).getFileList().addAll(FileUtil.scanFiles(path, fileType));
        // The adapter holds the same list object that setupPages gave it, so adding to the list
        // and notifying is enough to refresh the grid.
        filePages.get(fileType - 4).getAdapter().notifyDataSetChanged();
        // The no-file text and the grid swap visibility depending on whether the scan found
        // anything.
        if (filePages.get(fileType - 4).getFileList().size() > 0) {
            filePages.get(fileType - 4).getNoFileView().setVisibility(View.GONE);
        } else {
            filePages.get(fileType - 4).getNoFileView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the photo page (page 0, file type 4) from the photo directory of the current page
     * mode. Modes not listed use PHOTO_DIR_0. It returns early when the page already holds files,
     * in the same way as loadFiles.
     */
    public final void loadFirstPage() {
        if (filePages.get(0).getFileList().size() > 0) {
            return;
        }
        String path = StatusListener.PHOTO_DIR_0;
        switch (app.getPageMode()) {
            case 3:
                path = StatusListener.PHOTO_DIR_3;
                break;
            case 0:
                path = StatusListener.PHOTO_DIR_0;
                break;

            case 2:
                path = StatusListener.PHOTO_DIR_2;
                break;
            case 1:
                path = StatusListener.PHOTO_DIR_1;
                break;
        }
        removeInvalidFiles(FileUtil.scanFiles(path, 4));
        filePages.get(0).getFileList().addAll(FileUtil.scanFiles(path, 4));
        filePages.get(0).getAdapter().notifyDataSetChanged();
        if (filePages.get(0).getFileList().size() > 0) {
            filePages.get(0).getNoFileView().setVisibility(View.GONE);
        } else {
            filePages.get(0).getNoFileView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps page index to loader: 0 to photos (type 4), 1 to type 5 and 2 to type 6. Any other
     * index does nothing.
     */
    public final void loadPage(int targetIndex) {
        switch (targetIndex) {
            case 0:
                loadFirstPage();
                break;
            case 1:
                loadFiles(5);
                break;
            case 2:
                loadFiles(6);
                break;
        }
    }


    @Override
    public void initView() {
        setupPages();
        mViewPager.setAdapter(new PageAdapter(pageViews));
        // The offscreen limit equals the page count, so the pager keeps all three page views
        // alive. Their grids and adapters, bound once in setupPages, then stay attached while the
        // user swipes.
        mViewPager.setOffscreenPageLimit(pageViews.size());
    }

    public final void setupPages() {
        // Each pass creates one tab and one page, so filePages, pageViews and the tab strip's
        // children share the same indexes.
        for (int i = 0; i < titleIds.length; i++) {
            TextView tabView = (TextView) View.inflate(getActivity(), R.layout.tab_view_layout, null);
            tabView.setText(getString(titleIds[i]));
            // The tab's id is set to its index so onClick can pass view.getId() straight to the
            // pager as the page number.
            tabView.setId(i);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // A width of 0 with weight 1 splits the strip equally among the tabs.
            layoutParams.weight = 1;
            layoutParams.width = 0;
            tabView.setLayoutParams(layoutParams);
            tabView.setOnClickListener(this);
            if (i == 0) {
                tabView.setSelected(true);
            }
            mTopTitleView.addView(tabView);
            View pageView = View.inflate(getActivity(), R.layout.page_layout, null);
            StickyGridHeadersGridView gridView = pageView.findViewById(R.id.gridView);
            TextView noFileView = pageView.findViewById(R.id.tvNoFile);
            // Only the photo page changes its empty text. The other pages keep the text from the
            // page layout.
            if (i == 0) {
                noFileView.setText(R.string.no_photo);
            }
            gridView.setOnItemClickListener(this);
            ArrayList<DPFileInfo> fileList = new ArrayList<DPFileInfo>();
            FileAdapter adapter = new FileAdapter(getActivity(), fileList);
            gridView.setAdapter(adapter);
            FilePage filePage = new FilePage();
            // The same fileList object goes to both the adapter and the FilePage. The loaders rely
            // on this when they fill the list and then notify.
            filePage.setGirdView(gridView);
            filePage.setNoFileView(noFileView);
            filePage.setFileList(fileList);
            filePage.setAdapter(adapter);
            filePage.setPageIndex(i);
            filePages.add(filePage);
            pageViews.add(pageView);
        }
    }

    @Override
    public void initListener() {
        mViewPager.addOnPageChangeListener(this);
        // Registered only after setupPages has built filePages, because an event calls
        // refreshPage, which indexes filePages.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to FragmentHelper, which drives the permission flow that ends in
        // showRationale, showPermissionDenied, showNeverAskAgain or a page load.
        FragmentHelper.onRequestPermissionsResult(LocalAlbumFragment.this, requestCode, grantResults);
    }

    public final void dismissOperateDialog() {
        // The dialog is dismissed only when it exists and is showing. Both callbacks call this
        // before acting.
        if (operateDialog != null && operateDialog.isShowing()) {
            operateDialog.dismissDialog();
        }
    }

    @Override
    public void onClick(View view) {
        // The tab id equals the page index. Passing false jumps to the page without the
        // smooth-scroll animation, and onPageSelected then updates the tabs and loads the page.
        mViewPager.setCurrentItem(view.getId(), false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Message2EventBus busEvent) {
        Logger.logFormat("onEventMainThread   LocalAlbumFragment》》》%1d = ", busEvent.__what);
        // Codes 83, 84 and 85 reload pages 0, 1 and 2. Any other code is only logged.
        switch (busEvent.__what) {
            case 83:
                refreshPage(0);
                break;
            case 84:
                refreshPage(1);
                break;
            case 85:
                refreshPage(2);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (operateDialog == null) {
            operateDialog = new FileOperateDialog(this);
        }
        // position indexes the list of the visible page, so the file shown in the dialog comes
        // from filePages.get(currentPosition).
        operateDialog.setPosition(position);
        operateDialog.setFileInfo(filePages.get(currentPosition).getFileList().get(position));
        operateDialog.showDialog(getFragmentManager(), "fileOperate");
    }

    public void showPermissionDenied() {
        // Both permission dialogs need MainActivity. With any other host, these callbacks do
        // nothing.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showPermissionAgainDialog(R.string.rationale_storage_permission);
        }
    }

    public void showNeverAskAgain() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showPermissionDeniedDialog();
        }
    }

    public void refreshCurrentPage() {
        // The camera folders are created before scanning so that the page-mode directories exist
        // when loadPage reads them.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).createCameraFolders();
        }
        Logger.log("LocalAlbumFragment》》》》onPageSelected...position = " + currentPosition);
        loadPage(currentPosition);
    }

    @Override
    public void onOpen(DPFileInfo dpInfo, int position) {
        dismissOperateDialog();
        Bundle bundle = new Bundle();
        Class targetClazz = LocalPlayerActivity.class;
        // Type 4 is a photo. The whole photo list is copied into the app-wide dpFileList and only
        // the index is passed, so the photo viewer can move between photos. Other types pass the
        // single file to LocalPlayerActivity.
        if (dpInfo.getType() == 4) {
            DidiPaiKeApp.dpFileList.clear();
            DidiPaiKeApp.dpFileList.addAll(filePages.get(0).getFileList());
            bundle.putSerializable("position", position);
            targetClazz = PhotoShowActivity.class;
        } else {
            bundle.putSerializable("file_info", dpInfo);
        }
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).openActivity(targetClazz, bundle);
        }
    }

    @Override
    public void onDownload(DPFileInfo dpInfo) {
    }

    @Override
    public void onFileAction(int id, DPFileInfo dpInfo) {
        dismissOperateDialog();
        switch (id) {
            // Only the delete action is handled. The page index is derived from the file type, for
            // example a type 6 locked video reloads page 2.
            case R.id.file_delete:
                FileUtil.deleteFileTree(new File(dpInfo.getPath()));
                refreshPage(dpInfo.getType() - 4);
                break;
        }

    }

    // Deletes files whose creation date does not convert to a numeric yyyyMMdd value
    public final void removeInvalidFiles(List<DPFileInfo> fileInfos){
        for (DPFileInfo fileInfo : fileInfos){
            try{
                // The converted value is only checked for whether it parses as a number. Only
                // NumberFormatException is caught, and that case deletes the file, or the folder
                // tree under it, from disk.
                Long.valueOf(DateUtil.convertDate("yyyyMMddHHmmss","yyyyMMdd",fileInfo.getCreateDate()));
            }catch (NumberFormatException e){
                FileUtil.deleteRecursive(new File(fileInfo.getPath()));
            }
        }
    }

    public void showRationale(PermissionRequest request) {
        // Shows the storage rationale dialog with the pending request. As with the other
        // permission callbacks, this happens only when the host is MainActivity.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showPermissionRequestDialog(R.string.rationale_storage_permission, request);
        }
    }
}
