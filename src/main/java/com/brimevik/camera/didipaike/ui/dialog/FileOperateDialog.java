/*
 * Pop-up menu of actions on one file. The caller supplies the file, its list position and a
 * listener. Each button click is logged and forwarded to the listener: lock, unlock and delete all
 * go through onFileAction, tagged with the clicked view's id, while download and open have their
 * own callbacks. updateView picks the action buttons to show from the app-wide page mode and the
 * file's type, so fileInfo must be set before it runs.
 */
package com.brimevik.camera.didipaike.ui.dialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.brimevik.camera.didipaike.DidiPaiKeApp;
import com.brimevik.camera.didipaike.R;
import com.brimevik.camera.didipaike.bean.DPFileInfo;

import logging.Logger;

import annotation.ActivityLayout;

import y0.BaseDialog;

@ActivityLayout(contentViewId = R.layout.dialog_file_operate)
public class FileOperateDialog extends BaseDialog {

    /**
     * Handed back unchanged in onOpen so the caller can find the file in its own list.
     */
    public int position;
    public void setPosition(int position) {this.position = position;}

    public DPFileInfo fileInfo;
    public void setFileInfo(DPFileInfo fileInfo) {this.fileInfo = fileInfo;}

    public OnFileOperateListener listener;

    public FileOperateDialog() {}

    @SuppressLint("ValidFragment")
    public FileOperateDialog(OnFileOperateListener listener){this.listener = listener;}

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Lets the dialog be dismissed without choosing any action.
        setCancelable(true);
    }

    /**
     * 锁定文件
     */
    @OnClick(R.id.file_lock)
    public void clickLockFile(){
        Logger.info("FileOperateDialog》》》》>>>clickLockFile...");
        if (listener != null) {
            // The view id doubles as the action code, so the listener tells lock, unlock and
            // delete apart by comparing id with these R.id values.
            listener.onFileAction(R.id.file_lock, fileInfo);
        }
    }
    /**
     * 解除锁定
     */
    @OnClick(R.id.file_unlock)
    public void clickUnlockFile(){
        Logger.info("FileOperateDialog》》》》>>>clickUnlockFile...");
        if (listener != null) {
            listener.onFileAction(R.id.file_unlock, fileInfo);
        }
    }
    /**
     * 下载文件
     */
    @OnClick(R.id.file_download)
    public void clickDownloadFile(){
        Logger.info("FileOperateDialog》》》》>>>clickDownloadFile...");
        if (listener != null) {
            listener.onDownload(fileInfo);
        }
    }
    /**
     * 删除文件
     */
    @OnClick(R.id.file_delete)
    public void clickDeleteFile(){
        Logger.info("FileOperateDialog》》》》>>>clickDeleteFile...");
        if (listener != null) {
            listener.onFileAction(R.id.file_delete, fileInfo);
        }
    }
    /**
     * 打开文件
     */
    @OnClick(R.id.file_open)
    public void clickOpenFile(){
        Logger.info("FileOperateDialog》》》》>>>clickOpenFile...");
        if (listener != null) {
            listener.onOpen(fileInfo, position);
        }
    }

    @OnClick(R.id.bt_cancel)
    public void closeDialog(){
        Logger.info("FileOperateDialog》》》》>>>closeDialog...");
        dismissDialog();
    }

    // 根据当前模式和文件类型显示可用的操作按钮
    @Override
    public void updateView(){
        // This method only sets buttons to VISIBLE or GONE, and a button that no branch touches
        // keeps its layout visibility. In page mode 3 only download is decided, shown for types
        // below 4, and the method returns before the lock, unlock and delete rules.
        if (DidiPaiKeApp.getInstance().getPageMode() == 3) {
            if (fileInfo.getType()<4) {
                mFileDownload.setVisibility(View.VISIBLE);
            } else {
                mFileDownload.setVisibility(View.GONE);
            }
            return;
        }
        // For type 1, unlock and download are shown; then page mode 2 hides unlock, while any
        // other mode hides delete. For example, mode 1 leaves unlock and download visible and
        // delete gone.
        if (fileInfo.getType()==1){
            mFileUnlock.setVisibility(View.VISIBLE);
            mFileDownload.setVisibility(View.VISIBLE);
            if (DidiPaiKeApp.getInstance().getPageMode() == 2) {
                mFileUnlock.setVisibility(View.GONE);
            }else {
                mFileDelete.setVisibility(View.GONE);
            }
        }
        // For type 0, lock and download are shown; mode 1 hides lock and delete, and mode 2 hides
        // lock, so only other modes keep lock visible.
        if (fileInfo.getType()==0) {
            mFileLock.setVisibility(View.VISIBLE);
            mFileDownload.setVisibility(View.VISIBLE);
            if (DidiPaiKeApp.getInstance().getPageMode() == 1) {
                mFileDelete.setVisibility(View.GONE);
                mFileLock.setVisibility(View.GONE);
            }
            if (DidiPaiKeApp.getInstance().getPageMode() == 2) {
                mFileLock.setVisibility(View.GONE);
            }
        }
        // Type 2 only gets download; any other type changes nothing here.
        if (fileInfo.getType()==2) {
            mFileDownload.setVisibility(View.VISIBLE);
        }
    }

    public interface OnFileOperateListener {
        void onFileAction(int id, DPFileInfo fileInfo);
        void onOpen(DPFileInfo fileInfo, int position);
        void onDownload(DPFileInfo fileInfo);
    }


    @BindView(R.id.file_lock)
    public TextView mFileLock;
    @BindView(R.id.file_unlock)
    public TextView mFileUnlock;
    @BindView(R.id.file_download)
    public TextView mFileDownload;
    @BindView(R.id.file_delete)
    public TextView mFileDelete;

}
