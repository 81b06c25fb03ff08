/*
 * Mutable holder bundling one file-list page: its index, file list, grid view, adapter,
 * pull-to-refresh layout, empty-state text view and an adapter-busy flag. Every field is public
 * and also reachable through getters and setters that only read or assign, with no checks.
 */
package com.brimevik.camera.didipaike.bean;

import android.widget.TextView;

import com.brimevik.camera.didipaike.ui.adapter.FileAdapter;
import com.brimevik.camera.didipaike.widget.pulltorefresh.PullToRefreshLayout;
import com.brimevik.camera.didipaike.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.List;

public class FilePage {
    /**
     * Null until setNoFileView is called; nothing in this class creates views.
     */
    public TextView noFileView;
    public int pageIndex;
    /**
     * setFileList stores the caller's list itself, so later changes to that list show through
     * getFileList.
     */
    public List<DPFileInfo> fileList;
    public StickyGridHeadersGridView girdView;
    public FileAdapter adapter;
    public PullToRefreshLayout refreshLayout;
    /**
     * Only a stored flag; nothing in this class blocks use of the adapter while it is true.
     */
    public boolean isAdapterBusy;

    public FileAdapter getAdapter() {
        return adapter;
    }

    public List<DPFileInfo> getFileList() {
        return fileList;
    }

    public StickyGridHeadersGridView getGirdView() {
        return girdView;
    }

    public TextView getNoFileView() {
        return noFileView;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public PullToRefreshLayout getRefreshLayout() {
        return refreshLayout;
    }

    public boolean isAdapterBusy() {
        return isAdapterBusy;
    }

    public void setAdapter(FileAdapter adapter) {
        this.adapter = adapter;
    }

    public void setAdapterBusy(boolean adapterBusy) {
        isAdapterBusy = adapterBusy;
    }

    public void setFileList(List<DPFileInfo> fileList) {
        this.fileList = fileList;
    }

    public void setGirdView(StickyGridHeadersGridView girdView) {
        this.girdView = girdView;
    }

    public void setNoFileView(TextView noFileView) {
        this.noFileView = noFileView;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setRefreshLayout(PullToRefreshLayout refreshLayout) {
        this.refreshLayout = refreshLayout;
    }
}
