/*
 * Supplies rows and date-group headers for a grouped list of camera media files, drawing each
 * row's thumbnail in a way that depends on the app's page mode. In mode 3 it uses Glide on a
 * cached local file or on a URL on the device at port 8080. In mode 2 it uses the gateway or a
 * background HTTP task. The remaining modes use frame bytes fetched over RxJava or a local file.
 * getView recycles rows through a ViewHolder that remembers the shown file, its decoded bitmap and
 * any running thumbnail task. It cancels that task whenever a row is reused. The list of running
 * ThumbnailTasks is changed only on the main thread, in the task's callbacks.
 */
package com.brimevik.camera.didipaike.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.camera.CameraCommand;
import app.camera.DeviceClientHolder;
import app.camera.DeviceCommandApi;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.brimevik.camera.didipaike.DidiPaiKeApp;
import com.brimevik.camera.didipaike.R;
import com.brimevik.camera.didipaike.bean.DPFileInfo;

import logging.Logger;

import app.camera2.CameraUtil;
import app.camera2.DateUtil;
import app.list.FileItemSource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import io.reactivex.functions.Consumer;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class FileAdapter extends BaseAdapter implements FileItemSource {


    public Context context;

    /**
     * Backs every position-based lookup; the adapter keeps the caller's list itself and does not
     * copy it.
     */
    public List<DPFileInfo> files;//文件信息集合

    /**
     * A task is added in onPreExecute and removed in onPostExecute or onCancelled, so the list
     * holds only tasks that have started and not yet finished.
     */
    public List<ThumbnailTask> thumbnailTasks = new LinkedList<>();//缩略图任务


    public FileAdapter(Context context, List<DPFileInfo> files) {
        this.context = context;
        this.files = files;//初始化文件信息集合


    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public DPFileInfo getItem(int i) {
        return files.get(i);
    }


    /**
     * Turns the stamp into its yyyyMMdd part and reads that as a number, so all items from one
     * calendar day share a key and fall under one header. Mode 3 reads createTime and every other
     * mode reads createDate; an unparsable stamp makes Long.valueOf throw.
     */
    @Override
    public long getItemDateKey(int position) {
        if (DidiPaiKeApp.getInstance().getPageMode() == 3) {
            Logger.i("日期：" + getItem(position).getCreateTime());
            //同一天
            return Long.valueOf(DateUtil.convertDate("yyyyMMddHHmmss", "yyyyMMdd", getItem(position).getCreateTime()));
        }
        return Long.valueOf(DateUtil.convertDate("yyyyMMddHHmmss", "yyyyMMdd", getItem(position).getCreateDate()));
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    //填充列表
    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;


        // A new row's holder starts out bound to this position's file, so the reuse checks below
        // are needed only for recycled rows.
        if (view == null) {
            view = View.inflate(context, R.layout.item_media, null);
            //把文件信息getItem(i)传给ViewHolder
            viewHolder = new ViewHolder(view, getItem(i));
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
            //如果当前列表存在缩略图任务
            if (viewHolder.thumbTask != null) {
                //取消任务
                viewHolder.thumbTask.cancel(false);
                viewHolder.thumbTask = null;
            }
            //复用时更新文件信息并清除旧的缩略图
            if (viewHolder.fileInfo != getItem(i)) {
                viewHolder.fileInfo = getItem(i);
                viewHolder.thumbBitmap = null;
            }
        }

        //viewHolder负责展示文字和多媒体
        bindViewHolder(i, viewHolder);//绑定view视图
        return view;
    }

    //设置需要渲染的组
    @Override
    public View getHeaderView(int i, View view, ViewGroup viewGroup) {
        HeaderViewHolder viewHolder;
        if (view == null) {
            view = View.inflate(context, R.layout.item_media_header, null);
            viewHolder = new HeaderViewHolder(view);
            view.setTag(new HeaderViewHolder(view));
        } else {
            viewHolder = (HeaderViewHolder) view.getTag();
        }
        // The header text uses the same field choice as getItemDateKey, so the text shown matches
        // the grouping key.
        if (DidiPaiKeApp.getInstance().getPageMode() == 3) {
            viewHolder.title.setText(DateUtil.convertDate("yyyyMMddHHmmss", "yyyy-MM-dd", getItem(i).getCreateTime()));
        } else {
            viewHolder.title.setText(DateUtil.convertDate("yyyyMMddHHmmss", "yyyy-MM-dd", getItem(i).getCreateDate()));
        }
        return view;
    }

    public final void bindViewHolder(final int i, final ViewHolder holder) {
        final DPFileInfo file = getItem(i);
        // Every mode first shows the createDate time. Mode 3 replaces it with createTime, and mode
        // 1 can replace it with the file name.
        holder.name.setText(DateUtil.convertDate("yyyyMMddHHmmss", "HH:mm:ss", getItem(i).getCreateDate()));

        if (DidiPaiKeApp.getInstance().getPageMode() == 3) {
            holder.name.setText(DateUtil.convertDate("yyyyMMddHHmmss", "HH:mm:ss", getItem(i).getCreateTime()));
            holder.setSizeText(file.getSize());

            String thumbUrl = null;
            if (file.isVideo()) {
                // A video with no cached file keeps the default background and returns before any
                // Glide load starts.
                if (!CameraUtil.exists(file.getCachePath())) {
                    holder.thumb.setImageResource(R.mipmap.default_video_bg);
                    return;
                } else {
                    thumbUrl = file.getCachePath();
                }
            } else {
                if (CameraUtil.exists(file.getCachePath())) {
                    thumbUrl = file.getCachePath();
                } else {
                    // A photo that is not cached yet is loaded straight from the connected
                    // device's HTTP server on port 8080.
                    thumbUrl = CameraUtil.buildFileUrl(DeviceClientHolder.getClient().getAddress(), 8080, file.getPath());
                }
            }
            Logger.i("媒体文件缓存路径：" + thumbUrl);

            RequestManager rm = Glide.with(context);
            rm
                    .applyDefaultRequestOptions(new RequestOptions().placeholder(R.mipmap.default_video_bg).format(DecodeFormat.PREFER_RGB_565));
            RequestBuilder<Drawable> d = rm.load(thumbUrl);

            d.thumbnail(0.1f);
            // DiskCacheStrategy.DATA keeps the fetched source bytes on disk, so a later bind
            // decodes them again without a new download.
            d.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.DATA).format(DecodeFormat.PREFER_RGB_565)).into(holder.thumb);
        } else if (DidiPaiKeApp.getInstance().getPageMode() == 2) {
            holder.setSizeText(file.getSize());

            // Type 2 is fetched over HTTP from the gateway; types below 2 go through
            // ThumbnailTask; all other types load the local file at getPath.
            if (file.getType() == 2) {
                String thumbUrl = "http://" + CameraCommand.getGatewayIp() + file.getName();
                Glide.with(this.context).load(thumbUrl).error(R.mipmap.default_video_bg).placeholder(R.mipmap.default_video_bg)
                        .into(holder.thumb);
            } else if (file.getType() < 2) {
                // A bitmap is fetched only when the holder has none. The row shows the default
                // image until onPostExecute replaces it.
                if (holder.thumbBitmap == null) {
                    holder.thumb.setImageResource(R.mipmap.default_video_bg);
                    holder.thumbTask = new ThumbnailTask();
                    holder.thumbTask.execute(holder);
                } else {
                    holder.thumb.setImageBitmap(holder.thumbBitmap);
                }
            } else {
                Glide.with(this.context).load(new File(file.getPath())).error(R.mipmap.default_video_bg)
                        .placeholder(R.mipmap.default_video_bg).into(holder.thumb);
            }
        } else {
            holder.mSize.setVisibility(View.GONE);
            // In the remaining modes only type 2 without cached bytes needs work: mode 0 downloads
            // a frame, mode 1 shows the name, and other modes leave the row as it was.
            if (file.getThumbBytes() == null && file.getType() == 2) {
                if (DidiPaiKeApp.getInstance().getPageMode() == 0) {
                    DeviceCommandApi.getIFrame(file).subscribe(new Consumer<byte[]>() {
                        @Override
                        public void accept(byte[] bytes) {
                            // Storing the bytes on the file lets later binds take the else branch
                            // below and load from memory, with no new request.
                            file.setThumbBytes(bytes);
                            // A row recycled meanwhile shows another file and keeps it.
                            if (holder.fileInfo == file)
                                Glide.with(context).load(bytes).error(R.mipmap.default_video_bg).placeholder(R.mipmap.default_video_bg)
                                        .into(holder.thumb);
                            Logger.i("remote file》》》》getIFrameObservable  success ");
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            Logger.e("remote file》》》》getIFrameObservable Throwable ");
                        }
                    });
                } else if (DidiPaiKeApp.getInstance().getPageMode() == 1) {
                    // Mode 1 shows the file name and no thumbnail.
                    holder.name.setText(getItem(i).getName());
                    holder.thumb.setImageDrawable(null);
                }

            } else {
                // Types up to 2 load the cached thumbnail bytes and hide the play icon; higher
                // types load the local file.
                if (file.getType() <= 2) {
                    Glide.with(this.context).load(file.getThumbBytes()).error(R.mipmap.default_video_bg)
                            .placeholder(R.mipmap.default_video_bg).into(holder.thumb);
                    holder.playIcon.setVisibility(View.GONE);
                } else {
                    Glide.with(this.context).load(new File(file.getPath())).error(R.mipmap.default_video_bg)
                            .placeholder(R.mipmap.default_video_bg).into(holder.thumb);
                    //类型为4时不显示播放图标
                    if (file.getType() != 4) {
                        holder.playIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.playIcon.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    public static class ViewHolder {


        @BindView(R.id.size)
        public TextView mSize;
        @BindView(R.id.thumb)
        public ImageView thumb;
        @BindView(R.id.name)
        public TextView name;
        @BindView(R.id.play_icon)
        public ImageView playIcon;
        /**
         * Compared by reference in getView and in the frame callback to tell whether a recycled
         * row still shows the same file.
         */
        public DPFileInfo fileInfo = null;
        /**
         * Set by ThumbnailTask on success and cleared when the row moves to another file.
         */
        public Bitmap thumbBitmap = null;

        /**
         * Kept so getView can cancel it when the row is reused; onPostExecute sets it back to
         * null.
         */
        public AsyncTask<ViewHolder, Integer, Bitmap> thumbTask = null;

        public ViewHolder(View view, DPFileInfo fileInfo) {
            this.fileInfo = fileInfo;
            ButterKnife.bind(this, view);
        }

        /**
         * Divides by 1024 until the value is below 1024 and adds the matching unit; for example
         * 1536 becomes 1.5 and shows "1.50 K", while 512 shows "512.00 " with no unit. At 1024 T
         * or more, no branch matches and the old text stays.
         */
        public void setSizeText(double size) {
            if (size < 1024) {
                this.mSize.setText(String.format("%.2f", size) + " ");
                return;
            }
            size = size / 1024.0;
            if (size < 1024) {
                this.mSize.setText(String.format("%.2f", size) + " K");
                return;
            }
            size = size / 1024.0;
            if (size < 1024) {
                this.mSize.setText(String.format("%.2f", size) + " M");
                return;
            }
            size = size / 1024.0;
            if (size < 1024) {
                this.mSize.setText(String.format("%.2f", size) + " G");
                return;
            }
            size = size / 1024.0;
            if (size < 1024.0) {
                this.mSize.setText(String.format("%.2f", size) + " T");
            }

        }
    }

    public static class HeaderViewHolder {
        @BindView(R.id.title)
        public TextView title;


        public HeaderViewHolder(View view) {
            ButterKnife.bind(this, view);
        }

    }

    /**
     * Downloads one thumbnail image from the gateway on a background thread and hands the decoded
     * bitmap to the holder on the main thread.
     */
    public class ThumbnailTask extends AsyncTask<FileAdapter.ViewHolder, Integer, Bitmap> {

        /**
         * Taken from the first parameter so the main-thread callbacks know which row to update.
         */
        public FileAdapter.ViewHolder holder;

        public InputStream inputStream = null;
        public HttpURLConnection connection = null;

        @Override
        public Bitmap doInBackground(ViewHolder... params) {

            this.holder = params[0];

            try {
                String fileName = params[0].fileInfo.getName();

                int idx = fileName.indexOf("SD/");

                URL myURL = null;

                // Names without "SD/" are added after /thumb as they are. Otherwise only the part
                // after the last "SD" is kept; for example "/SD/DCIM/a.mp4" becomes
                // ".../thumb/DCIM/a.mp4".
                if (idx < 0) {
                    fileName = "http://" + CameraCommand.getGatewayIp() + "/thumb" + fileName;
                    myURL = new URL(fileName);
                } else {
                    idx = fileName.lastIndexOf("SD") + 2;

                    fileName = params[0].fileInfo.getName();
                    fileName = fileName.substring(idx);
                    fileName = "http://" + CameraCommand.getGatewayIp() + "/thumb" + fileName;
                    myURL = new URL(fileName);
                }

                connection = (HttpURLConnection) myURL.openConnection();
                connection.setUseCaches(false);
                connection.setDoInput(true);
                // Connect and read each time out after six seconds, so a device that stops
                // answering ends up in the catch block and returns null.
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(6000);
                connection.connect();
                inputStream = new BufferedInputStream(connection.getInputStream(), 10240);

                byte[] chunk = new byte[1024];
                // Starts at 80 KiB. When the next chunk would pass the end, the buffer doubles;
                // one doubling is always enough because a chunk is at most 1024 bytes. For
                // example, offset 81500 plus 1024 needs 82524, so the buffer grows to 163840.
                byte[] imageBuf = new byte[81920];
                int len;
                int offset = 0;
                while ((len = inputStream.read(chunk)) != -1) {
                    if (offset + len > imageBuf.length) {
                        imageBuf = Arrays.copyOf(imageBuf, imageBuf.length * 2);
                    }
                    System.arraycopy(chunk, 0, imageBuf, offset, len);
                    offset += len;
                }

                inputStream.close();
                connection.disconnect();
                // create new Bitmap from the data received
                return BitmapFactory.decodeByteArray(imageBuf, 0, offset);
            } catch (Exception e) {
                Log.d("Error: ", "get thumbnail exception!!!!!!!");
                try {
                    if (inputStream != null)
                        inputStream.close();

                } catch (IOException e1) {
                    e1.printStackTrace();
                }

                if (connection != null)
                    connection.disconnect();
                return null;
            }
        }

        @Override
        public void onPostExecute(Bitmap thumbnail) {
            super.onPostExecute(thumbnail);

            if (thumbnail != null) {
                // Runs on the main thread; the bitmap is stored on the holder so getView can show
                // it again for the same file without downloading.
                this.holder.thumbBitmap = thumbnail.copy(thumbnail.getConfig(), true);
                this.holder.thumb.setImageBitmap(this.holder.thumbBitmap);
            } else {
                Log.d("getThumbnail", "getThumbnail = NULL");
                this.holder.thumbBitmap = null;
            }

            thumbnailTasks.remove(this);

            // Clearing the task reference lets getView skip cancelling a task that has already
            // finished.
            this.holder.thumbTask = null;
        }

        @Override
        public void onPreExecute() {
            // Called on the main thread before doInBackground starts, so the list is only changed
            // from one thread.
            thumbnailTasks.add(this);
            super.onPreExecute();
        }

        @Override
        public void onCancelled(Bitmap bitmap) {
            Log.d("getThumbnail", "ONCANCEL");
            thumbnailTasks.remove(this);
            // Closes the stream and connection on cancel, since cancel(false) lets the background
            // read run on.
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (connection != null)
                connection.disconnect();
            onCancelled();
        }
    }
}
