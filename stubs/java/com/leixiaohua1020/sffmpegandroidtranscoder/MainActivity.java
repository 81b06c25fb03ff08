package com.leixiaohua1020.sffmpegandroidtranscoder;

import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.boxes.VideoSampleEntry;
import org.jcodec.containers.mp4.muxer.AbstractMP4MuxerTrack;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.PCMMP4MuxerTrack;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;

import tv.danmaku.ijk.media.player.AviReader;

/**
 * Stand-in for the FFmpeg transcoder library's entry point (a native FFmpeg build, not served).
 * ffmpegcore takes an ffmpeg command line, "ffmpeg -i in.avi [options] out.mp4", and rewrites the
 * MJPEG AVI as an MP4 with org.jcodec: its JPEG frames go into the MP4 video track as they are, at
 * the AVI's frame rate, and its PCM into an audio track. The encoding options (codec, preset, crf,
 * rate, size) are not applied. Returns 0 once the output is written, else 1 (no output is left).
 */
public class MainActivity {

    public static int ffmpegcore(int argc, String[] argv) {
        String input = null;
        for (int i = 0; i + 1 < argc; i++) {
            if ("-i".equals(argv[i])) input = argv[i + 1];
        }
        if (input == null || argc < 4) return 1;
        // The output is always the last argument, and each later -i replaces the input, so only
        // the last one is read; ffmpeg would open every -i as a further input and apply the
        // options given between them.
        File out = new File(argv[argc - 1]);
        SeekableByteChannel channel = null;
        try (AviReader avi = new AviReader(new BufferedInputStream(new FileInputStream(input)))) {
            channel = NIOUtils.writableChannel(out);
            MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(channel);
            Size size = new Size(Math.max(avi.width, 1), Math.max(avi.height, 1));
            AbstractMP4MuxerTrack video = (AbstractMP4MuxerTrack) muxer.addVideoTrack(Codec.JPEG,
                    VideoCodecMeta.createSimpleVideoCodecMeta(size, ColorSpace.YUV420J));
            // jcodec names JPEG samples 'mjpg', which readers (jcodec's own too) do not take; 'jpeg' they do.
            video.getEntries().clear();
            video.addSampleEntry(VideoSampleEntry.videoSampleEntry("jpeg", size, "jcodec"));
            PCMMP4MuxerTrack audio = null;
            int frame = 0;
            int type;
            while ((type = avi.nextChunk()) != AviReader.END) {
                if (type == AviReader.VIDEO) {
                    Packet p = Packet.createPacket(ByteBuffer.wrap(avi.readData()), frame * avi.usPerFrame, 1000000,
                            avi.usPerFrame, frame, Packet.FrameType.KEY, null);
                    video.addFrame(p);
                    frame++;
                } else {
                    if (audio == null) {
                        audio = muxer.addPCMAudioTrack(new AudioFormat(avi.sampleRate, avi.bits, avi.channels, true, false));
                    }
                    audio.addSamples(ByteBuffer.wrap(avi.readData()));
                }
            }
            if (frame == 0) throw new IllegalStateException("No video frame in " + input);
            muxer.finish();
            channel.close();
            return 0;
        } catch (Exception e) {
            NIOUtils.closeQuietly(channel);
            out.delete();
            return 1;
        }
    }
}
