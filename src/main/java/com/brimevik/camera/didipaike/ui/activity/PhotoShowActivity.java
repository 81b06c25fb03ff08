/*
 * Shows a swipeable, pinch-zoomable pager with one page per file in the shared file list, opening
 * at the position passed in the intent. initView builds the pages and sets the first title,
 * initData then registers the page listener, and each selection re-titles the bar and loads that
 * page's image. How an image is loaded depends on the app page mode and the file type: a cached
 * file or HTTP URL, an FTP download, the file's own path, I-frame bytes fetched from the device,
 * or thumbnail bytes already stored.
 */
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

import com.jieli.lib.stream.tools.ParseHelper;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import adapter.PinchPagerAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.functions.Consumer;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import logging.Logger;

import com.bumptech.glide.load.DecodeFormat;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import annotation.ActivityLayout;

@ActivityLayout(contentViewId = R.layout.activity_photo_show, toolbarTitle = R.string.app_name)
public class PhotoShowActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    @BindView(R.id.viewPager)
    public ViewPager mViewPager;
    @BindView(R.id.bar_title)
    public TextView mBarTitle;

    /**
     * This is the app-wide file list itself, and pages are matched to it by index.
     */
    public List<DPFileInfo> files;
    /**
     * Holds one PinchImageView per file, in file order, so a pager position indexes both lists.
     */
    public ArrayList<View> pageViews = new ArrayList<>();

    @Override
    public void initView () {
        // Defaults to 0 when the extra is absent, but it must still index into files, since the
        // title and first load both read files at this position.
        int position = getIntent().getIntExtra("position", 0);
        files = DidiPaiKeApp.dpFileList;
        if (mBarTitle != null) {
            String barTitle;
            barTitle = getString(R.string.app_name);
            // Modes 0 and 3 show the stored name as is, mode 2 shows only its last path segment,
            // and any other mode keeps the app name.
            if (app.getPageMode() == 0 || app.getPageMode() == 3) {
                barTitle = files.get(position).getName();
            }
            if(app.getPageMode() == 2) {
                barTitle = fileName(files.get(position).getName());
            }
            mBarTitle.setText(barTitle);
        }
        for (int i = 0; i < files.size(); i++) {
            pageViews.add(new PinchImageView(this));
        }
        mViewPager.setAdapter(new PinchPagerAdapter(pageViews));
        // Keeping every page alive stops the pager from destroying page views, so an image already
        // loaded into a page is still there when the user swipes back.
        mViewPager.setOffscreenPageLimit(pageViews.size());
        mViewPager.setCurrentItem(position, false);//通过position来决定显示的界面
        // The listener is only added in initData, so the first page is loaded here directly
        // instead of through onPageSelected.
        loadThumbnail(files.get(position), position);
    }

    public final String fileName(String path) {
        // For example, "DCIM/a/b.jpg" gives "b.jpg", while "/" splits to an empty array because
        // trailing empty strings are dropped, so the whole path comes back.
        String[] paths = path.split("/");
        return paths.length > 0 ? paths[paths.length - 1 ] : path;
    }

    @Override
    public void initData () {
        mViewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Every mode other than 2 shows the raw name here, including the modes that initView
        // titled with the app name.
        if (app.getPageMode() == 2) {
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
     * Loads the image for one page into the view at the same index, so callers must pass the file
     * at that position.
     */
    public final void loadThumbnail(DPFileInfo info, int position) {
        PinchImageView imageView = (PinchImageView) pageViews.get(position);

        if (app.getPageMode() == 3) {
            String url;
            // A copy already cached on the phone is preferred over fetching from the device's HTTP
            // server.
            if(CameraUtil.exists(info.getCachePath())) {
                url = info.getCachePath();
            } else {
              url =  CameraUtil.buildFileUrl(
                        DeviceClientHolder.getClient().getAddress(),
                        8080,
                        info.getPath()
                );
            }

            RequestManager manager = Glide.with(this);
            manager.applyDefaultRequestOptions(new RequestOptions().placeholder(R.mipmap.default_video_bg)
                    .format(DecodeFormat.PREFER_RGB_565));
            RequestBuilder<Drawable> request = manager.load(url);
            request.thumbnail(0.5f);
            // DATA keeps the fetched source bytes in the disk cache, and RGB_565 uses half the
            // memory per pixel of ARGB_8888.
            request.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.DATA)
                    .format(DecodeFormat.PREFER_RGB_565)).into(imageView);
            return;
        }

        // Mode 1 serves its photos over FTP only.
        if (app.getPageMode() == 1 && info.getType() == 2) {
            loadFtpPhoto(info, imageView);
            return;
        }

        // Because && binds tighter than ||, this matches type 4 in any mode, or type 2 in mode 2,
        // and such files load straight from their path.
        if(info.getType() == 4 || app.getPageMode() == 2 && info.getType() == 2) {

            Glide.with(this).load(info.getPath()).into(imageView);
        }else {
            // Only types up to 2 fetch an I-frame. Higher types with no bytes fall through to the
            // stored-bytes branch.
            if (info.getThumbBytes() == null && info.getType() <= 2) {
                //no thumbnail data yet: fetch it from the device
                DeviceCommandApi.getIFrame(info).subscribe(new Consumer<byte[]>() {
                    @Override
                    public void accept(byte[] bytes) {
                        // Storing the bytes on the shared info object means a later visit to this
                        // page takes the stored-bytes branch instead of asking the device again.
                        info.setThumbBytes(bytes);
                        Glide.with(PhotoShowActivity.this).load(bytes).into(imageView);
                        Logger.info("remote file》》》》getIFrameObservable  success ");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // On failure the page keeps whatever it showed before, and nothing
                        // retries.
                        Logger.error("remote file》》》》getIFrameObservable Throwable ");
                    }
                });
            } else {
                //thumbnail bytes already available
                Logger.info("remote file》》》》local byte ");
                Glide.with(this).load(info.getThumbBytes()).into(imageView);
            }
        }
    }

    /**
     * Fetches the photo from the camera's FTP folder DCIMC into the app's cache, then shows it.
     */
    public final void loadFtpPhoto(final DPFileInfo info, final PinchImageView imageView) {
        // The cache file is named after the photo, so a later download with the same name
        // overwrites it.
        final File file = new File(getCacheDir(), info.getName());
        // FTP calls block on the network, which Android does not allow on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FTPClient ftpClient = new FTPClient();
                boolean done = false;
                // try-with-resources closes the output stream even when connect, login or the
                // transfer throws.
                try (OutputStream out = new FileOutputStream(file)) {
                    ftpClient.connect(CameraUtil.deviceAddress("192.168.1.1"), FTP.DEFAULT_PORT);
                    if (ftpClient.login(ParseHelper.getFtpAccount(), ParseHelper.getFtpPassword())) {
                        // Passive mode has the client open the data connection, and binary type
                        // stops line-ending translation from altering the image bytes.
                        ftpClient.enterLocalPassiveMode();
                        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                        done = ftpClient.retrieveFile("DCIMC/" + info.getName(), out);
                    }
                    ftpClient.disconnect();
                } catch (IOException e) {
                    Logger.error("remote file》》》》ftp photo " + e.getMessage());
                }
                // done is true only after a login was accepted and retrieveFile reported success,
                // so a refused login or failed transfer never reaches the UI.
                if (done) {
                    // Glide loads into views from the main thread, so the display step is posted
                    // back to it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The user may have left the photo view while the photo was fetched.
                            if (!isDestroyed()) {
                                Glide.with(PhotoShowActivity.this).load(file).into(imageView);
                            }
                        }
                    });
                }
            }
        }).start();
    }
}
