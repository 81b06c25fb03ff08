package com.brimevik.camera.didipaike.ui.activity;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.camera.DeviceClientHolder;
import app.camera.DeviceCommandApi;

import butterknife.BindView;

import com.brimevik.camera.didipaike.DidiPaiKeApp;
import com.brimevik.camera.didipaike.R;
import com.brimevik.camera.didipaike.base.BaseActivity;
import com.brimevik.camera.didipaike.bean.DPFileInfo;
import com.brimevik.camera.didipaike.ui.view.PinchImageView;

import app.camera2.CameraUtil;

import adapter.PinchPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import functions.Consumer;

import imageoption.ImageOptions;

import imageload.ImageLoader;
import imageload.ImageRequest;
import imageload.ImageManager;

import logging.Logger;

import decode.ImageFormat;

import cache.ImageStrategy;

import annotation.ActivityLayout;

@ActivityLayout(contentViewId = R.layout.activity_photo_show, toolbarTitle = com.jieli.lib.stream.R.string.app_name)
public class PhotoShowActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    @BindView(R.id.viewPager)
    public ViewPager mViewPager;
    @BindView(R.id.bar_title)
    public TextView mBarTitle;

    public List<DPFileInfo> files;
    public ArrayList<View> pageViews = new ArrayList<>();

    @Override
    public void setupPager () {
        int position = getIntent().getIntExtra("position", 0);
        files = DidiPaiKeApp.dpFileList;
        if (mBarTitle != null) {
            String barTitle;
            barTitle = getString(com.jieli.lib.stream.R.string.app_name);
            if (Settings.getMode() == 0 || Settings.getMode() == 3) {
                barTitle = files.get(position).getName();
            }
            if(Settings.getMode() == 2) {
                barTitle = fileName(files.get(position).getName());
            }
            mBarTitle.setText(barTitle);
        }
        // One page view is created for each file up front. Images are loaded lazily, only when a
        // page is shown.
        for (int i = 0; i < files.size(); i++) {
            PinchImageView pinchImageView = new PinchImageView(this);
            pageViews.add(pinchImageView);
        }
        PinchPagerAdapter mPagerAdapter = new PinchPagerAdapter(pageViews);
        mViewPager.setAdapter(mPagerAdapter);
        // The limit equals the page count, so every page stays attached and keeps its loaded
        // image. The cost is memory that grows with the list.
        mViewPager.setOffscreenPageLimit(pageViews.size());
        mViewPager.setCurrentItem(position, false);//通过position来决定显示的界面
        // The first page is loaded explicitly here. Later pages load in onPageSelected.
        loadThumbnail(files.get(position), position);
    }

    /**
     * Returns the last '/' segment, e.g. "a/b/c.jpg" gives "c.jpg". split drops trailing empties,
     * so "a/b/" gives "b", and "/" yields no parts and returns the path unchanged.
     */
    public final String fileName(String path) {
        String[] paths = path.split("/");
        return paths.length > 0 ? paths[paths.length - 1 ] : path;
    }

    @Override
    public void setListeners () {
        mViewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        if (Settings.getMode() == 2) {
            mBarTitle.setText(fileName(files.get(position).getName()));
        }else {
            mBarTitle.setText(files.get(position).getName());
        }
        loadThumbnail(files.get(position), position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * position must index the same entry in pageViews as info does in files.
     */
    public final void loadThumbnail(DPFileInfo info, int position) {
        PinchImageView imageView = (PinchImageView) pageViews.get(position);

        // Mode 3 prefers the local cached copy. Otherwise it builds a URL from the device address.
        if (Settings.getMode() == 3) {
            String url;
            if(CameraUtil.fileExists(info.getCachePath())) {
                url = info.getCachePath();
            } else {
              url =  CameraUtil.buildUrl(
                        DeviceClientHolder.getClient().getAddress(),
                        8080,
                        info.getPath()
                );
            }

            ImageManager manager = ImageLoader.with(this);
            manager.applyOptions(new ImageOptions().placeholder(2131492866)
                    .format(ImageFormat.PREFER_RGB_565));
            ImageRequest<Drawable> request = manager.load(url);
            request.thumbnail(0.5f);
            request.apply(ImageOptions.strategyOf(ImageStrategy.PREVIEW)
                    .format(ImageFormat.PREFER_RGB_565)).into(imageView);
            // Return here so mode 3 never reaches the byte-based branches below.
            return;
        }

        // && binds tighter than ||. This branch covers type 4 in any mode, or type 2 only in mode
        // 2.
        if(info.getType() == 4 || Settings.getMode() == 2 && info.getType() == 2) {

            ImageLoader.with(this).load(info.getPath()).into(imageView);
        }else {
            if (info.getThumbBytes() == null && info.getType() <= 2) {
                //no thumbnail data yet: fetch it from the device
                DeviceCommandApi.getIFrameObservable(info).subscribe(new Consumer<byte[]>() {
                    @Override
                    public void accept(byte[] bytes) {
                        // The bytes are stored on info, so reselecting this page skips the device
                        // request.
                        info.setThumbBytes(bytes);
                        ImageLoader.with(PhotoShowActivity.this).load(bytes).into(imageView);
                        Logger.info("remote file》》》》getIFrameObservable  success ");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Failure is only logged, and the page keeps whatever it showed before.
                        Logger.error("remote file》》》》getIFrameObservable Throwable ");
                    }
                });
            } else {
                //thumbnail bytes already available
                Logger.info("remote file》》》》local byte ");
                ImageLoader.with(this).load(info.getThumbBytes()).into(imageView);
            }
        }
    }

}
