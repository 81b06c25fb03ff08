/*
 * Shows a non-cancellable progress dialog while one camera file is copied into the local folder
 * `filePath`, and picks one of three routes from the app's page mode. In mode 0 the device is told
 * to download the file and its percentage is polled every second. In mode 1 a `StreamPlayer`
 * connects, asks the `VideoManager` for the file's time span, and passes frames to an
 * `AVIStreamer` once `startRecording` has created it. The recording is queued for MP4 conversion.
 * Other modes fetch an HTTP URL with `DownloadTask`. On success an `EventBus` message chosen by
 * file type is posted, while the public fields `cancelled`, `downloadPath`, `player`, `recorder`
 * and the static `sDownloadTask` are shared by the cancel button, the listeners and the task.
 */
package playback;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import app.camera.CameraCommand;
import app.camera.ControlManager;
import app.camera.DeviceClientHolder;
import app.camera.DeviceCommandApi;

import com.brimevik.camera.didipaike.DidiPaiKeApp;
import com.brimevik.camera.didipaike.bean.DPFileInfo;
import com.brimevik.camera.didipaike.service.EncodeAVIToMP4Service;
import com.gknetsdk.GKFileInfo;
import com.jieli.lib.stream.interfaces.OnConnectionListener;
import com.jieli.lib.stream.interfaces.OnDownloadListener;
import com.jieli.lib.stream.interfaces.OnPlaybackListener;
import com.jieli.lib.stream.interfaces.OnRecordListener;
import com.jieli.lib.stream.tools.AVIStreamer;
import com.jieli.lib.stream.tools.StreamPlayer;
import com.jieli.lib.stream.tools.VideoManager;
import com.jieli.lib.stream.util.Dbug;
import com.qitianyong.tobus.Message2EventBus;

import logging.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import app.camera2.CameraUtil;
import app.camera2.DateUtil;
import app.camera2.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import org.greenrobot.eventbus.EventBus;

import io.reactivex.internal.functions.Functions;

/**
 * Its title, message and single cancel button follow the transfer of one file; the listeners and
 * the inner task work on the fields below.
 */
@SuppressWarnings("deprecation")
public class PlaybackDialog extends ProgressDialog {
    public static final String TAG = PlaybackDialog.class.getSimpleName();
    public StreamPlayer player;
    /**
     * Id returned by the device in mode 0; null until the start callback arrives, and 0 means the
     * download could not be started.
     */
    public Long downloadId;
    public final String filePath;
    /**
     * In mode 0 this is the ".temp" path the device download writes to; in recording mode the
     * recorder's `onStart` sets it; the cancel button deletes whatever it points at.
     */
    public String downloadPath;
    /**
     * Set by the cancel button and cleared when the stream download completes; the recorder's
     * completion keeps the AVI only while it is false.
     */
    public boolean cancelled;
    public AVIStreamer recorder;
    public VideoManager videoManager;
    public final DPFileInfo fileInfo;
    public Context context;
    /**
     * Static so the cancel button can reach the running HTTP task; `onPostExecute` and
     * `onCancelled` set it back to null.
     */
    public static DownloadTask sDownloadTask = null;
    /**
     * Bound to the thread that builds the dialog; listener callbacks post through it to touch the
     * dialog or release resources.
     */
    public Handler handler = new Handler();


    /**
     * The title is the create time (mode 3) or create date (other modes) plus the extension from
     * the name's last dot, so "clip.mp4" yields a title ending in ".mp4". The name must contain a
     * dot, since `substring(-1)` throws.
     */
    public PlaybackDialog(Context context, String filePath, DPFileInfo fileInfo) {
        super(context);
        this.context = context;
        this.filePath = filePath;
        this.fileInfo = fileInfo;
        if (DidiPaiKeApp.getInstance().getPageMode() == 3) {
            setTitle(fileInfo.getCreateTime() + fileInfo.getName().substring(fileInfo.getName().lastIndexOf(".")));
        } else {
            setTitle(fileInfo.getCreateDate() + fileInfo.getName().substring(fileInfo.getName().lastIndexOf(".")));
        }
        // Called here so the cancel button exists before the dialog is first shown.
        setupDialog();
    }


    /**
     * The device-side download, the stream recording or the HTTP download is started each time the
     * dialog starts, depending on the page mode read at that moment.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (DidiPaiKeApp.getInstance().getPageMode() == 0) {
            if(fileInfo.getType()==0){
                // Remembered only so the cancel button can delete the partial file.
                downloadPath = filePath.trim() + File.separator + fileInfo.getName().trim() +".temp";
            }else{
                downloadPath = filePath.trim() + File.separator + fileInfo.getName().trim() +".temp";
            }

            // The device command takes the raw name bytes, thumbnail bytes and type rather than
            // the `DPFileInfo`.
            final GKFileInfo gkFileInfo = new GKFileInfo();
            gkFileInfo.__name = fileInfo.getNameBytes();
            gkFileInfo.__thum_name = fileInfo.getThumbNameBytes();
            gkFileInfo.__type = fileInfo.getType();
            // The emitted id decides the path: 0 shows a failure toast and leaves the dialog open,
            // any other value starts polling; no error consumer is given.
            DeviceCommandApi.startDownload(gkFileInfo, filePath)
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long id) {
                            downloadId = id;
                            if (downloadId == 0) {
                                Toast.makeText(getContext(), "下载失败", Toast.LENGTH_SHORT).show();
                            } else {
                                pollDownloadProgress();
                            }
                        }
                    });
        } else if (DidiPaiKeApp.getInstance().getPageMode() == 1) {
            videoManager = VideoManager.getInstance();
            // The command is sent first and `connectPlayer` runs one second later on the handler
            // thread.
            ControlManager.getInstance().sendCmd("1", "0031", "1");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectPlayer();
                }
            }, 1_000);
        } else {
            String url;
            if (DidiPaiKeApp.getInstance().getPageMode() == 3) {
                // Mode 3 builds the URL from the connected client's address, port 8080 and the
                // file path; other modes append the name directly to the gateway IP, so the name
                // must start with a slash to form a path.
                url = CameraUtil.buildFileUrl(DeviceClientHolder.getClient().getAddress(), 8080, this.fileInfo.getPath());
            } else {
                url = "http://" + CameraCommand.getGatewayIp() + this.fileInfo.getName();
            }
            Dbug.i(TAG, "文件地址：" + url);
            try {
                // Runs on the shared pool executor so it is not queued behind other `AsyncTask`s;
                // a malformed URL is only logged and the dialog stays open with no task.
                sDownloadTask = (DownloadTask) new DownloadTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new URL(url));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the running task, or null when none has started or the last one finished.
     */
    public static DownloadTask getDownloadTask() {
        return sDownloadTask;
    }

    /**
     * Copies one URL into `filePath`, publishing (total bytes, bytes written) and returning true
     * only when the stream ended without error or cancel. Wi-Fi and wake locks are held from
     * `onPreExecute` until `onPostExecute` or `onCancelled`.
     */
    public class DownloadTask extends AsyncTask<URL, Long, Boolean> {
        public Context context;
        public PowerManager.WakeLock wakeLock;
        public WifiManager.WifiLock wifiLock;
        public String host, fileName;
        /**
         * Set by the dialog's cancel button; polled after each chunk instead of using
         * `AsyncTask.cancel`.
         */
        public boolean cancelled;

        public DownloadTask(Context context) {
            this.context = context;
        }

        /**
         * `fileName` is the text after the last separator of the URL path, so "/DCIM/a.TS" gives
         * "a.TS". A host that is the literal text "null" returns false without connecting.
         */
        @Override
        public Boolean doInBackground(URL... url) {
            Log.i("DownloadTask", "doInBackground " + url[0]);
            try {
                host = url[0].getHost();
                fileName = url[0].getFile().substring(url[0].getFile().lastIndexOf(File.separator) + 1);
                if (host.equals("null")) return false;
                HttpURLConnection ucon = (HttpURLConnection) url[0].openConnection();
                ucon.setRequestMethod("GET");
                ucon.setConnectTimeout(3000);
                ucon.setReadTimeout(30000);
                ucon.setUseCaches(false);
                ucon.setDoInput(true);
                // Asking for identity encoding keeps `HttpURLConnection` from requesting gzip, so
                // the content length matches the bytes read.
                ucon.setRequestProperty("Accept-Encoding", "identity");
                ucon.connect();
                InputStream is = ucon.getInputStream();
                fileName = url[0].getFile().substring(url[0].getFile().lastIndexOf(File.separator) + 1);
                File file = new File(filePath, fileName);
                Dbug.i(TAG, "Path：" + filePath + File.separator + fileName);
                // Any earlier copy with the same name is replaced.
                if (file.exists())
                    file.delete();
                file.createNewFile();
                FileOutputStream fos = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                try {
                    int len;
                    Log.i("progress", "Content-Length: " + ucon.getContentLength());
                    while ((len = is.read(buffer)) > 0) {
                        // Published before the write, so the shown count lags by one chunk; the
                        // total is -1 when the server sends no length.
                        publishProgress((long) ucon.getContentLength(), file.length());
                        fos.write(buffer, 0, len);
                        // Cancel takes effect only after a read returns, so a stalled read delays
                        // it up to the 30 s read timeout.
                        if (cancelled) {
                            ucon.disconnect();
                            break;
                        }
                    }
                } catch (IOException e) {
                    // A read error or timeout deletes the partial file and reports failure; the
                    // finally block still closes the file and the connection.
                    Log.e(TAG, "recv timeout!");
                    e.printStackTrace();
                    file.delete();
                    return false;
                } finally {
                    fos.close();
                    ucon.disconnect();
                }
                // A cancelled copy is removed so no partial file is renamed later.
                if (cancelled && file.exists()) {
                    file.delete();
                    return false;
                }
            } catch (IOException e) {
                // Failures before the copy loop, such as the 3 s connect timeout, return false.
                Log.e(TAG, "connect failed!");
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        public void onCancelled() {
            Log.i("DownloadTask", "onCancelled");
            sDownloadTask = null;
            wakeLock.release();
            wifiLock.release();
            super.onCancelled();
        }

        @Override
        public void onPreExecute() {
            Log.i("DownloadTask", "onPreExecute");
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "DownloadTask");
            wifiLock.acquire();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ":DownloadTask");
            wakeLock.acquire();
            cancelled = false;
            super.onPreExecute();
        }

        @Override
        public void onProgressUpdate(Long... values) {
            // Example: a total of 5,242,880 and 1,048,576 written pass the first check (5120
            // KB/1024 KB) and the second (5MB/1MB). A total of 800 stays in Bytes and 2048 gives
            // 2KB.
            long max = values[0].intValue();
            long current = values[1].intValue();
            String unit = "KB";
            if (max != -1) {
                if (max > 1024) {
                    max /= 1024;
                    current /= 1024;
                } else {
                    unit = "Bytes";
                }
                if (max > 1024) {
                    max /= 1024;
                    current /= 1024;
                    unit = "MB";
                }
            } else {
                // Total size unknown: show an estimated total
                current /= 1024 * 1024;
                // Example: 3 MB written shows 3MB/6MB; under 1 MB both numbers show 0.
                max = 2 * current;
                unit = "MB";
            }
            setMessage("正在下载：" + current + unit + "/" + max + unit);
            super.onProgressUpdate(values);
        }

        @Override
        public void onPostExecute(Boolean result) {
            Log.i("DownloadTask", "onPostExecute " + fileName + " " + (cancelled ? "CANCELLED" : (result ? "SUCCESS" : "FAIL")));
            if (DidiPaiKeApp.getInstance().getPageMode() == 2) {
                FileUtil.renameFile(filePath + File.separator + fileName, filePath, fileInfo.getCreateDate() + ".TS");
            } else {
                FileUtil.renameFile(filePath + File.separator + fileName, filePath, fileInfo.getCreateTime() + "." + fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase(Locale.US));
            }
            sDownloadTask = null;
            wakeLock.release();
            wifiLock.release();
            // The dialog closes before any toast, whatever the result.
            dismiss();
            // The literal "null" host falls to the connection-failure toast; otherwise the result
            // and the cancel flag pick the toast.
            if (context != null && !host.equals("null")) {
                if (!result) {
                    if (!cancelled) {
                        Toast.makeText(context, "下载超时", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "已取消下载", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, "下载成功", Toast.LENGTH_SHORT).show();
                    // Mode 3 picks the message from `isVideo` and type; other modes use the type
                    // alone (2, 0, other), so the same type can map to different codes.
                    if (DidiPaiKeApp.getInstance().getPageMode() == 3) {
                        if (fileInfo.isVideo()) {
                            if (fileInfo.getType() == 1) {
                                postMessage(84);
                            } else {
                                postMessage(85);
                            }
                        } else {
                            postMessage(83);
                        }
                        return;
                    } else {
                        if (fileInfo.getType() == 2) {
                            postMessage(83);
                        } else if (fileInfo.getType() == 0) {
                            postMessage(84);
                        } else {
                            postMessage(85);
                        }
                    }
                }
            } else {
                Toast.makeText(context, "连接失败", Toast.LENGTH_SHORT).show();
                Log.i("DownloadTask", "LOST   Server");
            }
            super.onPostExecute(result);
        }
    }


    /**
     * `repeatWhen` resubscribes to the query one second after each completion, and `takeUntil`
     * stops after the first value of 100 or more, which is still shown. The completion then posts
     * the type message, closes the dialog and shows the success toast. Errors go to RxJava's
     * default handler via `ON_ERROR_MISSING`.
     */
    public final void pollDownloadProgress() {
        DeviceCommandApi.queryDownloadProgress(downloadId)
                .repeatWhen(new Function<Observable<Object>, ObservableSource<?>>() {
                    @Override
                    public ObservableSource<?> apply(Observable<Object> objectObservable) throws Exception {
                        return objectObservable.delay(1, TimeUnit.SECONDS);
                    }
                })
                .takeUntil(new Predicate<Integer>() {
                    @Override
                    public boolean test(Integer value) {
                        return value >= 100;
                    }
                })
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer value) throws Exception {
                        setMessage("正在下载：" + value + "%");
                    }
                }, Functions.ON_ERROR_MISSING, new Action() {
                    @Override
                    public void run() {
                        if (fileInfo.getType() == 2) {
                            postMessage(83);
                        } else if (fileInfo.getType() == 0) {
                            postMessage(84);
                        } else {
                            postMessage(85);
                        }
                        dismiss();
                        Toast.makeText(getContext(), "下载成功", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    public final void setupDialog() {
        // Progress uses a 0–100 scale; back and outside touches are ignored, so only the button
        // closes the dialog, which an alert button does after its click.
        setMax(100);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setButton(BUTTON_NEGATIVE, "取消", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelled = true;
                if (DidiPaiKeApp.getInstance().getPageMode() == 0) {
                    // Only a download whose nonzero id has arrived is stopped; the temp file is
                    // deleted one second later on the handler.
                    if (downloadId != null && downloadId != 0) {
                        DeviceCommandApi.stopDownload(downloadId).subscribe();
                        // Remove the partially downloaded file
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Logger.info(TAG + ">>>> stop download...mDownloadPath = " + downloadPath);
                                if(!TextUtils.isEmpty(downloadPath)){
                                    FileUtil.deleteRecursive(new File(downloadPath));
                                }
                            }
                        }, 1_000);
                    }
                } else if (DidiPaiKeApp.getInstance().getPageMode() == 1) {
                    // Mode 1 deletes the recorder's output at once and then stops and releases the
                    // player and recorder.
                    if (!TextUtils.isEmpty(downloadPath)) {
                        FileUtil.deleteRecursive(new File(downloadPath));
                    }
                    releaseAll();
                } else {
                    if (getDownloadTask() != null) {
                        // The HTTP task sees the flag after its next chunk and then deletes its
                        // own file.
                        getDownloadTask().cancelled = true;
                    }
                }
            }
        });
    }

    /**
     * Returns early if a recorder exists, so configuration and listener are set once per instance.
     */
    public final void initRecorder() {
        if (recorder != null) return;
        recorder = new AVIStreamer();
        recorder.configureAudio(1, 8000, 16);
        recorder.configureVideo(640, 360, 30);
        recorder.setOnRecordListener(new OnRecordListener() {
            @Override
            public void onCompletion(String filePath, boolean result, boolean isForce) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isShowing()) {
                            dismiss();
                        }
                    }
                });
                Logger.debug(TAG + ">>>>setOnRecordListener onCompletion = " + result + "...file path = " + filePath);
                if (result && !cancelled) {
                    // The recording is renamed to the create date with ".avi" in the target
                    // folder; the service's static name and queue are filled before
                    // `startService`.
                    boolean renameFlag = FileUtil.renameFile(filePath, PlaybackDialog.this.filePath, fileInfo.getCreateDate() + ".avi");
                    Logger.debug(TAG + ">>>>setOnRecordListener onCompletion result= " + renameFlag);
                    // The AVI is then converted to MP4 (same name) in the background.
                    EncodeAVIToMP4Service.outputName = fileInfo.getCreateDate();
                    EncodeAVIToMP4Service.pendingPaths.add(PlaybackDialog.this.filePath + File.separator + fileInfo.getCreateDate() + ".avi");
                    context.startService(new Intent(context, EncodeAVIToMP4Service.class));
                }
            }

            @Override
            public void onError(int code, String message) {
                // -4: out of storage space
                if (code == AVIStreamer.RecordError.ERROR_OUT_OF_STORAGE_SPACE) {
                    Logger.warn(TAG + ">>>>>OnRecordListener>>>>>ERROR_OUT_OF_STORAGE_SPACE");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            releaseAll();
                        }
                    });
                }
            }

            @Override
            public void onStart(String filePath) {
                Logger.debug(TAG + ">>>>onStart filePath:" + filePath);
                downloadPath = filePath;
            }
        });
    }


    public final void releaseRecorder() {
        // Stops writing, detaches the listener and releases the native recorder; the field is left
        // as is.
        if (recorder != null) {
            recorder.stopRecording();
            recorder.setOnRecordListener(null);
            recorder.release();
        }
    }

    /**
     * Receives frames from the stream player; only the audio and video callbacks are used, the
     * file and thumbnail callbacks are empty.
     */
    public OnPlaybackListener playbackListener = new OnPlaybackListener() {
        @Override
        public void onPlayFile(String filePath) {

        }

        @Override
        public void onAudio(byte[] data, boolean isEnd) {
            // Frames flagged as the end are not passed to the recorder, nor frames that come before
            // recording starts.
            if (!isEnd && recorder != null) {
                // 1: audio frame
                recorder.addData(AVIStreamer.TYPE_AVI_AUDIO, data, data.length);
            }
        }

        @Override
        public void onVideo(byte[] data, boolean isEnd) {
            if (!isEnd && recorder != null) {
                // 2: video frame
                recorder.addData(AVIStreamer.TYPE_AVI_VIDEO, data, data.length);
            }
        }

        @Override
        public void onThumbnail(byte[] data, long tag, boolean isEnd) {

        }
    };

    public OnDownloadListener downloadListener = new OnDownloadListener() {
        @Override
        public void onProgress(float progress) {
            // The fraction is truncated to a percent, so 0.257 shows 25%; the message is set via
            // the handler.
            final int percent = (int) (progress * 100);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setMessage("正在下载：" + percent + "%");
                }
            });
        }

        @Override
        public void onCompletion() {
            Logger.info(TAG + ">>>>>>OnDownloadListener>>>>>onCompletion  >>>result");
            // Clearing the flag lets the recorder's completion keep the file. `releaseAll` runs
            // 500 ms later and stops the recorder.
            cancelled = false;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    releaseAll();
                }
            }, 500);
        }
    };
    /**
     * Needs `videoManager`, which only the mode 1 route sets before connecting.
     */
    public OnConnectionListener connectionListener = new OnConnectionListener() {
        @Override
        public void onConnected() {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The create date is parsed as yyyyMMddHHmmss into milliseconds, and the range
                    // up to the end time is requested 500 ms after connecting.
                    long from = DateUtil.parseToMillis(fileInfo.getCreateDate(), "yyyyMMddHHmmss");
                    long to = fileInfo.getEndTimeL();
                    Logger.info(TAG + "----------onConnected--success-----start = " + from + "--------end = " + to);
                    videoManager.tryToDownload(from, to);
                }
            }, 500);
        }

        @Override
        public void onDisconnected() {
            Logger.debug(TAG + "-------------onDisconnected----------------------");
        }

        @Override
        public void onError() {
            Logger.debug(TAG + "-------------connect error----------------------");
        }
    };


    /**
     * Order: `stopRecording` disconnects the player and stops the recorder, then the player is
     * destroyed, then the recorder is released.
     */
    public final void releaseAll() {
        stopRecording();
        destroyPlayer();
        releaseRecorder();
    }


    /**
     * Playback mode 1 uses port 2223 and mode 2 uses port 2226. Any other mode returns with a
     * player that has no listeners and is not connected.
     */
    public final void connectPlayer() {
        player = new StreamPlayer();
        int port;
        int mode = player.getPlaybackMode();
        switch (mode) {
            case 1:
                port = 2223;
                break;
            case 2:
                port = 2226;
                break;
            default:
                Logger.warn(TAG + ">>>>playback mode not ready...");
                return;
        }
        player.setOnPlaybackListener(playbackListener);
        player.setOnConnectionListener(connectionListener);
        player.setOnDownloadListener(downloadListener);
        Logger.info(TAG + ">>>createBackPlayer...port = " + port);
        // A connect result of true sends one more control command; a false result is only logged.
        if (player.connect(-1, CameraUtil.deviceAddress("192.168.1.1"), port)) {
            Logger.info(TAG + ">>>Connected success=");
            ControlManager.getInstance().sendCmd("1", "0058", "0");
        } else {
            Logger.warn(TAG + ">>>>Connected failure=");
        }
    }

    /**
     * Exceptions during teardown are logged and the field is still cleared. The control command is
     * sent even when there was no player.
     */
    public final void destroyPlayer() {
        if (player != null) {
            try {
                Logger.verbose(TAG + ">>>>destroyBackPlayer");
                if (player != null) {
                    player.setOnConnectionListener(null);
                    player.setOnPlaybackListener(null);
                    player.disconnect();
                    player.release();
                    player = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.verbose(TAG + ">>>destroyBackPlayer------Exception");
            }
            player = null;
        }
        ControlManager.getInstance().sendCmd("1", "0032", "1");
    }


    /**
     * Creates the recorder if needed and returns if already recording; `player` must be non-null
     * because its buffer is opened before recording starts.
     */
    public void startRecording() {
        initRecorder();
        if (recorder == null || recorder.isRecording()) {
            Logger.info(TAG + ">>>>>>Already start recording..");
            return;
        }
        recorder.setFilePath(filePath);
        if (recorder != null) {
            Logger.warn(TAG + ">>>>>>startRecording....");
            player.openBuffer(false);
            recorder.startRecording();
        }
    }

    public final void stopRecording() {
        // The player is disconnected first, even when nothing is recording, so no more frames
        // reach the recorder.
        if (player != null) {
            player.disconnect();
        }
        if (recorder == null || !recorder.isRecording()) {
            Logger.info(TAG + ">>>>Already stop recording=");
            return;
        }
        if (recorder != null) {
            Logger.info(TAG + "----mIsRecording:" + recorder.isRecording());
            recorder.stopRecording();
        }
    }

    /**
     * Wraps the code in a `Message2EventBus` and posts it on the default `EventBus`.
     */
    public final void postMessage(int what) {
        Message2EventBus message = new Message2EventBus();
        message.__what = what;
        EventBus.getDefault().post(message);
    }

}
