/*
 * Shows a camera stream on this SurfaceView, choosing a path from the application's page mode when
 * the surface is created. In page mode 0, a MediaCodec video decoder renders straight onto the
 * surface and is fed through feedDecoder. In any other mode, JPEG frames pass from enqueueFrame to
 * a VideoRenderThread, which decodes them with BitmapFactory and draws them into a rectangle
 * chosen by the display mode. In both modes, an AudioPlayThread writes queued 16-bit stereo PCM at
 * 8000 Hz to an AudioTrack. The last frame bytes, the decode options and the display mode are
 * static, so every instance of the view and every thread shares them.
 */
package com.brimevik.camera.didipaike.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.brimevik.camera.didipaike.DidiPaiKeApp;

import logging.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

public class MJpegView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * 保存需要解析的图像的数据。
     */
    public static byte[] bitmapData;
    /**
     * Created in init() and used only for frames queued with isDecodeOptions set to true.
     */
    public static BitmapFactory.Options decodeOptions;
    /**
     * Selects the layout in computeDestRect: 1, 2, 3 or 4. Any other value gives a null rectangle,
     * so the frame is logged and not drawn. init() sets it to 4.
     */
    public static int displayMode;
    /** 是否调用了 surfaceCreated */
    public boolean surfaceDone = false;
    /**
     * Set only on the page mode 0 path. While it is null, feedDecoder returns without doing
     * anything.
     */
    public MediaCodec decoder;
    /** 音频播放线程 */
    public AudioPlayThread audioThread = null;

    /**
     * Consumer of frameQueue; addFrame is the producer and may be called from any thread. run()
     * holds the queue's monitor for its whole loop and gives it up only inside wait(), so other
     * threads can enter a block on frameQueue only while this thread waits.
     */
    public static class VideoRenderThread extends Thread {
        /** 运行状态 */
        public boolean                          running         = false;
        /** 待解码的图像数据队列 */
        public final LinkedBlockingQueue<byte[]> frameQueue      = new LinkedBlockingQueue<>();
        /** 映射到MJpegView进行显示的Holder */
        public final SurfaceHolder              surfaceHolder;
        /** 当待显示队列中没有帧需要显示的时为true */
        public volatile boolean                 waiting         = false;
        /** 是否根据options选项来解码 */
        public boolean                          useDecodeOptions    = false;
        /** 显示区域的宽度 */
        public int                              viewWidth, viewHeight;

        public VideoRenderThread(SurfaceHolder holder) {
            this.surfaceHolder = holder;
        }

        /**
         * The flag is stored on the thread, not with the frame, so the next frame decoded uses the
         * flag from the latest call, even when several frames are queued.
         */
        public void addFrame(byte[] buf, boolean isDecodeOptions) {
            this.useDecodeOptions = isDecodeOptions;
            frameQueue.add(buf);
            // notify is needed only when the consumer has announced it is waiting; otherwise its
            // loop finds the non-empty queue on the next pass without being woken.
            if (waiting) {
                synchronized (frameQueue) {

                    frameQueue.notify();

                }
            }
        }

        /**
         * Called from surfaceChanged. Until then both sizes are 0, so modes 3 and 4 produce empty
         * rectangles.
         */
        public void setViewSize(int width, int height) {
            viewWidth = width;
            viewHeight = height;
        }

        @Override
        public void run() {
            super.run();
            running = true;
            byte[] tmpData;
            synchronized (frameQueue) {
                while (running) {
                    // Announced before the check, so a frame added after it wakes this thread.
                    waiting = true;
                    if (frameQueue.isEmpty()) {
                        try {
                            // wait() releases the monitor so addFrame and stopRendering can enter;
                            // after waking, the loop checks running and the queue again.
                            frameQueue.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        waiting = false;
                        tmpData = frameQueue.remove();
                        // The bytes are kept in the shared static field so drawLatestFrame can
                        // decode them again after a resize.
                        MJpegView.setSharedBitmapData(tmpData);
                        Bitmap bitmap;
                        if (useDecodeOptions) {
                            bitmap = BitmapFactory.decodeByteArray(MJpegView.getSharedBitmapData(), 0,
                                    MJpegView.getSharedBitmapData().length, MJpegView.getDecodeOptions());
                        } else {
                            bitmap = BitmapFactory.decodeByteArray(MJpegView.getSharedBitmapData(), 0,
                                    MJpegView.getSharedBitmapData().length);
                        }
                        if (bitmap != null) {
                            Canvas canvas = null;
                            try {
                                // Locks the whole surface. If it returns null, nothing is drawn
                                // and the finally block neither posts nor recycles.
                                canvas = surfaceHolder.lockCanvas(null);
                                Rect destRect = computeDestRect(bitmap.getWidth(), bitmap.getHeight());
                                if (destRect != null && canvas != null) {
                                    canvas.drawBitmap(bitmap, null, destRect, null);
                                } else {
                                    Logger.debug("Resize destination rectangle fail. canvas=" + canvas +
                                                    ", destRect=" +
                                                    destRect);
                                }
                            } finally {
                                if (canvas != null) {
                                    surfaceHolder.unlockCanvasAndPost(canvas);
                                    if (!bitmap.isRecycled())
                                        bitmap.recycle();
                                }
                            }
                        } else {
                            Logger.debug("bitmap is null. data size=" + MJpegView.getSharedBitmapData().length);
                        }
                    }
                }
            }
        }

        /**
         * 立即绘制最后一次接收到的画面。
         */
        public void drawLatestFrame() {
            // 如果视频没有播放则没有数据就不进行绘制。
            if (MJpegView.getSharedBitmapData() == null) return;
            // Runs on the caller's thread, such as the one delivering surfaceChanged, not on the
            // render thread. It decodes the saved bytes again because drawn bitmaps are recycled
            // after posting.
            Bitmap bitmap;
            if (useDecodeOptions) {
                bitmap = BitmapFactory.decodeByteArray(MJpegView.getSharedBitmapData(), 0,
                        MJpegView.getSharedBitmapData().length, MJpegView.getDecodeOptions());
            } else {
                bitmap = BitmapFactory.decodeByteArray(MJpegView.getSharedBitmapData(), 0,
                        MJpegView.getSharedBitmapData().length);
            }
            if (bitmap != null) {
                Canvas canvas = null;
                try {
                    canvas = surfaceHolder.lockCanvas(null);
                    Rect destRect = computeDestRect(bitmap.getWidth(), bitmap.getHeight());
                    if (destRect != null && canvas != null) {
                        canvas.drawBitmap(bitmap, null, destRect, null);
                    } else {
                        Logger.debug("Resize destination rectangle fail. canvas=" + canvas +
                                ", destRect=" +
                                destRect);
                    }
                } finally {
                    if (canvas != null) {
                        surfaceHolder.unlockCanvasAndPost(canvas);
                        if (!bitmap.isRecycled())
                            bitmap.recycle();
                    }
                }
            } else {
                Logger.debug("bitmap is null. data size=" + MJpegView.getSharedBitmapData().length);
            }
        }

        /**
         * Clearing running, then notifying, makes a waiting loop exit after it wakes. The
         * synchronized block cannot be entered until the render thread is waiting or has left its
         * loop, so a frame being drawn finishes first. Pending frames are then dropped.
         */
        public void stopRendering() {
            running = false;
            synchronized (frameQueue) {
                frameQueue.notify();
                frameQueue.clear();
            }
        }

        /**
         * 计算图像应该显示的区域
         * @param imgWidth  图像的宽度
         * @param imgHeight 图像的高度
         * @return 返回图像的显示区域（相对于窗口）
         */
        public final Rect computeDestRect(int imgWidth, int imgHeight) {
            // 显示真实大小
            if (MJpegView.getDisplayMode() == 1) {
                // Mode 1 centres the image at its own size. For a 1080x1920 view and a 640x360
                // image: left = 540-320 = 220 and top = 960-180 = 780, giving 220,780,860,1140. An
                // image larger than the view gets negative offsets and is cropped.
                int left = viewWidth / 2 - imgWidth / 2;
                int top = viewHeight / 2 - imgHeight / 2;
                return new Rect(left, top, left + imgWidth, top + imgHeight);
            }
            // 显示适合大小
            else if (MJpegView.getDisplayMode() == 2) {
                // Mode 2 fits the image inside the view and keeps its ratio. For a 1080x1920 view
                // and a 640x360 image, the ratio is 1.777…, newHeight = 607, so the rectangle is
                // 0,656,1080,1263. For a 1920x1080 view and a 640x480 image, newHeight would be
                // 1440 > 1080, so the size becomes 1440x1080, with left = 240.
                float imgRatio = imgWidth / (float) imgHeight; // 图片的宽高比
                int newWidth = viewWidth;
                int newHeight = (int) (newWidth / imgRatio);
                if (newHeight > viewHeight) {
                    newWidth = (int) (viewHeight * imgRatio);
                    newHeight = viewHeight;
                }
                int left = viewWidth / 2 - newWidth / 2;
                int top = viewHeight / 2 - newHeight / 2;
                return new Rect(left, top, left + newWidth, top + newHeight);
            }
            // 全屏显示
            else if (MJpegView.getDisplayMode() == 3) {
                // Mode 3 stretches the image to the whole view, whatever its ratio.
                return new Rect(0, 0, viewWidth, viewHeight);
            }
            // 横屏铺满，竖屏按16:9显示
            else if (MJpegView.getDisplayMode() == 4) {
                // In a landscape view, mode 4 gives the same full-view rectangle as mode 3.
                if (viewWidth > viewHeight) {
                    //横屏铺满
                    int left = viewWidth / 2 - imgWidth / 2;
                    int top = viewHeight / 2 - imgHeight / 2;
                    return new Rect(0, 0, viewWidth, viewHeight);
                } else {
                    //竖屏按比例显示
                    int newImgHeight = (int) (viewWidth / (16F / 9));
                    //横屏铺满
                    if (viewWidth > viewHeight) {
                        return new Rect(0, 0, viewWidth, newImgHeight);
                    } else {
                        float imgRatio = imgWidth / (float) imgHeight; // 图片的宽高比
                        int newWidth = viewWidth;
                        int newHeight = (int) (newWidth / imgRatio);
                        if (newHeight > viewHeight) {
                            newWidth = (int) (viewHeight * imgRatio);
                            newHeight = viewHeight;
                        }
                        int left = viewWidth / 2 - newWidth / 2;
                        int top = viewHeight / 2 - newHeight / 2;
                        return new Rect(0, 0, viewWidth, newImgHeight);
                    }
                }

            } else {
                // Callers treat null as a failed resize: they log it and draw nothing.
                return null;
            }
        }
    }

    /**
     * Plays PCM buffers from a queue bounded at 3. enqueue is the producer, and run() takes each
     * buffer and writes it to the track.
     */
    public static class AudioPlayThread extends Thread {
        /** 运行状态 */
        public       boolean                           playing    = false;
        /** 需要播放的音频缓存队列 */
        public final LinkedBlockingQueue<byte[]>       audioQueue = new LinkedBlockingQueue<>(3);
        /** 音频播放任务 */
        public       AudioTrack                        audioTrack = null;

        public AudioPlayThread() {
            int sampleRateInHz = 8000;
            int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

            // The smallest buffer that streaming mode accepts for 8000 Hz stereo 16-bit. Playback
            // starts here, so audio written by run() is heard as soon as it arrives.
            int bufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, channelConfig,
                    audioFormat, bufferSize, AudioTrack.MODE_STREAM);
            if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                audioTrack.play();
            }

        }

        /** 设置是否暂停播放 */
        public void setPaused(boolean paused) {
            // Changes state only from the matching state and ignores any other. Once stopPlayback
            // has nulled the track, this does nothing.
            if (audioTrack != null) {
                if (paused && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    audioTrack.pause();
                } else if (!paused && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
                    audioTrack.play();
                }
            }
        }

        @Override
        public void run() {
            super.run();
            playing = true;
            byte[] tmpData;
            synchronized (audioQueue) {
                while (playing) {
                    // Reset on each pass, so if take() is interrupted the write below gets a
                    // zero-length array rather than the previous buffer.
                    tmpData = new byte[0];
                    try {
                        tmpData = audioQueue.take();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // A local copy, because stopPlayback may null audioTrack from another thread
                    // between the check and the write.
                    AudioTrack track = audioTrack;
                    if (track != null) {
                        track.write(tmpData, 0, tmpData.length);
                    }
                }
            }
        }

        /**
         * When the queue already holds 3 buffers, this call removes the oldest one and does not
         * add buf. Otherwise put() adds buf without waiting, since there is room.
         */
        public void enqueue(byte[] buf) {
            if (audioQueue.remainingCapacity() <= 0) {
                audioQueue.poll();
            } else {
                try {
                    audioQueue.put(buf);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public void stopPlayback() {
            playing = false;
            // The track is released only if it was initialized. Nulling it makes run() skip any
            // later writes. The interrupt ends a take() that waits for the next buffer.
            if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }
            interrupt();
        }
    }

    /**
     * Created in surfaceCreated when the page mode is not 0, and set back to null by stopThreads.
     */
    public VideoRenderThread renderThread;

    /**
     * Reads the static field, so it returns the last frame bytes from any instance.
     */
    public byte[] getBitmapData() {
        return bitmapData;
    }

    /**
     * Writes the static field, so every instance and render thread sees the new bytes.
     */
    public void setBitmapData(byte[] bitmapData) {
        MJpegView.bitmapData = bitmapData;
    }

    public static byte[] setSharedBitmapData(byte[] bitmapData) {
        return MJpegView.bitmapData = bitmapData;
    }

    public static byte[] getSharedBitmapData() {
        return MJpegView.bitmapData;
    }

    public static int getDisplayMode() {
        return MJpegView.displayMode;
    }

    public static BitmapFactory.Options getDecodeOptions() {
        return decodeOptions;
    }

    /**
     * Configured for 640x360, with input buffers of at most 640*360 bytes. Output goes straight to
     * the holder's surface. If creating the codec throws, decoder keeps its old value and
     * feedDecoder does nothing while it is null.
     */
    public final void initDecoder(SurfaceHolder holder) {
        try {
            decoder = MediaCodec.createDecoderByType("Video/AVC");
            MediaFormat mediaFormat = MediaFormat.createVideoFormat("Video/AVC", 640, 360);
            mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 640 * 360);
            decoder.configure(mediaFormat, holder.getSurface(), null, 0);
            decoder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops and drops both threads. The next surfaceCreated builds new ones, because a finished
     * Thread cannot be started again.
     */
    public void stopThreads() {
        if (audioThread != null) {
            audioThread.stopPlayback();
            audioThread = null;
        }
        if (renderThread != null) {
            renderThread.stopRendering();
            renderThread = null;
        }
    }

    /**
     * Used on the page mode 0 path. It releases the codec and stops audio, but leaves renderThread
     * as it is.
     */
    public final void releaseDecoder() {
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }
        if (audioThread != null) {
            audioThread.stopPlayback();
            audioThread = null;
        }
    }

    public void setDisplayMode(int mode) {
        displayMode = mode;
    }

    public MJpegView(Context context) {
        this(context, null);
    }

    public MJpegView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MJpegView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The display mode and decode options are static, so constructing another view resets them for
     * all instances.
     */
    public final void init() {
        this.getHolder().addCallback(this);
        this.setFocusable(true);
        displayMode = 4;
        // 指定图片解码参数
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        decodeOptions.inPurgeable = true;
    }

    /**
     * 将帧数据添加到渲染队列中。
     * @param data 帧数据
     */
    public void enqueueFrame(byte[] data, boolean isDecodeOptions) {
        // Frames arriving before surfaceCreated, or after surfaceDestroyed in a non-zero page
        // mode, are dropped.
        if (!surfaceDone) return;//如果没有准备好就不要添加帧了，避免占用资源。
        if (renderThread != null && data != null) {
            renderThread.addFrame(data, isDecodeOptions);
        }
    }

    public void enqueueAudio(byte[] data) {
        if (audioThread != null && data != null) {
            audioThread.enqueue(data);
        }
    }

    /**
     * 清空画布。
     */
    public void clearCanvas() {
        // Drawing colour 0 with PorterDuff.Mode.CLEAR sets every pixel to transparent.
        synchronized (getHolder()) {
            Canvas canvas = getHolder().lockCanvas();
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            getHolder().unlockCanvasAndPost(canvas);
        }
    }

    /**
     * A one-shot request: surfaceChanged redraws the last frame once and then resets the flag.
     */
    public void setUpdateCanvas(boolean updateCanvas) {
        this.updateCanvas = updateCanvas;
    }

    /** 尺寸变化时是否重绘最后一帧 */
    public boolean updateCanvas = false;

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.info("surfaceChanged--------------w=" + width + ", h=" + height + ", width=" + getWidth() +
                ", height=" + getHeight() + ", surfaceDone=" + surfaceDone);
        // Only the render-thread path uses the view size; the decoder path scales frames itself.
        if (renderThread != null) {
            renderThread.setViewSize(width, height);
            if (updateCanvas) {
                renderThread.drawLatestFrame();
            }
            updateCanvas = false;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.debug("surfaceCreated-----------------------surfaceDone=" + surfaceDone +
                ", displayMode=" + displayMode);
        // Page mode 0 uses the hardware decoder; any other value uses the JPEG render thread.
        if (DidiPaiKeApp.getInstance().getPageMode() != 0) {
            surfaceDone = true;
            if (renderThread == null) {
                renderThread = new VideoRenderThread(holder);
            }
            // A Thread can be started only once; this check skips start() when the same thread
            // survives a later surfaceCreated.
            if (renderThread.getState() == Thread.State.NEW) {
                renderThread.start();
            }
            if (audioThread == null) {
                audioThread = new AudioPlayThread();
            }
            if (audioThread.getState() == Thread.State.NEW) {
                audioThread.start();
            }
        } else {
            initDecoder(holder);
            if (audioThread == null) {
                audioThread = new AudioPlayThread();
            }
            if (audioThread.getState() == Thread.State.NEW) {
                audioThread.start();
            }
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.warn("surfaceDestroyed------------------------surfaceDone=" + surfaceDone);
        // The same page-mode test as surfaceCreated picks the matching teardown.
        if (DidiPaiKeApp.getInstance().getPageMode() == 0) {
            releaseDecoder();
        }
        else {
            surfaceDone = false;
            stopThreads();
        }
    }

    public void feedDecoder(byte[] buf, int offset, int count) {
        if (decoder == null) return;
        try {
            ByteBuffer[] inputBuffers = decoder.getInputBuffers();
            // A timeout of -1 blocks until an input buffer is free.
            int inputBufferIndex = decoder.dequeueInputBuffer(-1);
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                inputBuffer.put(buf, offset, count);
                // Queued with presentation time 0 and no flags.
                decoder.queueInputBuffer(inputBufferIndex, 0, count, 0, 0);
            }

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Drains output with a 100 µs timeout and releases each buffer with render set to
            // true, so each one is shown on the surface. A negative index, such as "try again
            // later" or a format change, ends the loop.
            int outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, 100);
            while (outputBufferIndex >= 0) {
                decoder.releaseOutputBuffer(outputBufferIndex, true);
                outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, 100);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing after the audio thread has been stopped, since audioThread is then null.
     */
    public void setAudioPaused(boolean paused) {
        if (audioThread != null) {
            audioThread.setPaused(paused);
        }
    }
}
