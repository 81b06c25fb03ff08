/*
 * Binds a FileOperateDialog to its layout with Butter Knife. Four action views are stored in the
 * dialog's TextView fields and also get click listeners, while the open and cancel views only get
 * listeners. Each listener calls the matching handler on the dialog. unbind nulls the fields and
 * detaches every listener, which is why each clicked view is also kept here.
 */
package com.brimevik.camera.didipaike.ui.dialog;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.brimevik.camera.didipaike.R;

public class FileOperateDialog_ViewBinding implements Unbinder {
  public FileOperateDialog target;

  public View viewFileLock;

  public View viewFileUnlock;

  public View viewFileDownload;

  public View viewFileDelete;

  public View viewFileOpen;

  public View viewCancel;

  public FileOperateDialog_ViewBinding(FileOperateDialog target, View source) {
    this.target = target;

    View view;
    // The view is found once and used both for the field, cast to TextView, and for the listener.
    // A missing id, or a view of another class, makes binding throw.
    view = Utils.findRequiredView(source, R.id.file_lock, "field 'mFileLock' and method 'clickLockFile'");
    target.mFileLock = Utils.castView(view, R.id.file_lock, "field 'mFileLock'", TextView.class);
    viewFileLock = view;
    // DebouncingOnClickListener drops further clicks on any debounced view until a runnable it
    // posts to the view re-enables clicks, so a quick double tap fires the action once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickLockFile();
      }
    });
    view = Utils.findRequiredView(source, R.id.file_unlock, "field 'mFileUnlock' and method 'clickUnlockFile'");
    target.mFileUnlock = Utils.castView(view, R.id.file_unlock, "field 'mFileUnlock'", TextView.class);
    viewFileUnlock = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickUnlockFile();
      }
    });
    view = Utils.findRequiredView(source, R.id.file_download, "field 'mFileDownload' and method 'clickDownloadFile'");
    target.mFileDownload = Utils.castView(view, R.id.file_download, "field 'mFileDownload'", TextView.class);
    viewFileDownload = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickDownloadFile();
      }
    });
    view = Utils.findRequiredView(source, R.id.file_delete, "field 'mFileDelete' and method 'clickDeleteFile'");
    target.mFileDelete = Utils.castView(view, R.id.file_delete, "field 'mFileDelete'", TextView.class);
    viewFileDelete = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickDeleteFile();
      }
    });
    // The dialog has no field for the open button, so it is looked up only for its listener.
    view = Utils.findRequiredView(source, R.id.file_open, "method 'clickOpenFile'");
    viewFileOpen = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickOpenFile();
      }
    });
    view = Utils.findRequiredView(source, R.id.bt_cancel, "method 'closeDialog'");
    viewCancel = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closeDialog();
      }
    });
  }

  @Override
  public void unbind() {
    FileOperateDialog target = this.target;
    // A second unbind throws, since target is cleared before anything else.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mFileLock = null;
    target.mFileUnlock = null;
    target.mFileDownload = null;
    target.mFileDelete = null;

    // Removing the listeners stops the views from keeping references to the dialog.
    viewFileLock.setOnClickListener(null);
    viewFileLock = null;
    viewFileUnlock.setOnClickListener(null);
    viewFileUnlock = null;
    viewFileDownload.setOnClickListener(null);
    viewFileDownload = null;
    viewFileDelete.setOnClickListener(null);
    viewFileDelete = null;
    viewFileOpen.setOnClickListener(null);
    viewFileOpen = null;
    viewCancel.setOnClickListener(null);
    viewCancel = null;
  }
}
