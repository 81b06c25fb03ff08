package standin.camera;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in camera (stubs/, not a vendor class): the ONE media frame format of every media stream of the stand-in camera
 * and of the local relays. Pure JDK, shared by the camera and the client replacements.
 *
 * <pre>
 * A stream is a sequence of frames; a frame is a 24-byte header and a payload. Integers are big-endian.
 *   offset size field
 *   0      4    magic "CAMF" (0x43 0x41 0x4D 0x46)
 *   4      1    type     1 AUDIO, 2 VIDEO, 3 PHOTO (still), 4 THUMB (cover of a file), 5 INFO (text), 6 END (no payload)
 *   5      1    codec    0 JPEG, 1 H.264 (one Annex-B access unit: SPS, PPS, IDR slice), 2 PCM (signed 16-bit little-endian),
 *                        3 TEXT (UTF-8 lines "key=value\n")
 *   6      1    channel  1 front camera, 2 rear camera, 0 none
 *   7      1    flags    bit 0 key frame (every VIDEO frame is one), bit 1 last frame of the stream
 *   8      2    VIDEO/PHOTO/THUMB: width in pixels;  AUDIO: sample rate in Hz (8000)
 *   10     2    VIDEO/PHOTO/THUMB: height in pixels; AUDIO: channel count (1)
 *   12     4    sequence number, from 0 per stream and per type
 *   16     4    timestamp in ms: live streams from the stream's start, playback streams the position in the file
 *   20     4    payload length n
 *   24     n    payload
 * INFO keys: path (the file as its family names it), duration (s), fps, rate (audio Hz), width, height.
 * </pre>
 *
 * What each stream carries (who listens: see StandInCamera):
 * <ul>
 * <li>live (mode 1 AVPlayer on 2224; mode 3 RealtimeStream on 2224/2225/2229): VIDEO JPEG 320x180 at 10 fps, channel 1
 * (2225: channel 2), and AUDIO PCM 8000 Hz mono, 100 ms per frame, until the stream is closed;</li>
 * <li>playback (2223; 2226 in dv12 browsing mode 2; mode 3 PlaybackStream on 2223): INFO (path, duration, fps, rate,
 * width, height), then the file's VIDEO JPEG frames and AUDIO at their positions, then END. Played in real time, a dv12
 * download ("0043" third parameter "1") four times faster;</li>
 * <li>thumbnails (mode 3 VideoThumbnail on 2226): per requested path INFO (path) then THUMB JPEG (the file's first frame
 * or the photo scaled down), then END with flag "last";</li>
 * <li>GK (mode 0) live and playback streams: as above, but VIDEO is H.264 (I_PCM macroblocks, 320x180).</li>
 * </ul>
 * The local relay from RealtimeStream/PlaybackStream to the app's LiveStreamer is UDP: each datagram holds exactly one
 * frame in this format, sent from 127.0.0.1:&lt;peer port&gt; (1234) to 127.0.0.1:&lt;local port&gt; (6666) as given to
 * {@code configure(6666, 1234)}; the LiveStreamer writes the frames unchanged to its TCP client (6789 live, 5678 playback).
 * A LiveStreamer should bind its UDP port with SO_REUSEADDR ({@code new DatagramSocket(null)}, {@code setReuseAddress(true)},
 * {@code bind}): on Linux the socket bound last receives, so a playback LiveStreamer takes the relay over from a live one
 * while it runs, and the live one gets it back when it closes.
 */
public final class MediaFrame {
	public static final int HEADER = 24;
	public static final int AUDIO = 1, VIDEO = 2, PHOTO = 3, THUMB = 4, INFO = 5, END = 6;
	public static final int JPEG = 0, H264 = 1, PCM = 2, TEXT = 3;
	public static final int FLAG_KEY = 1, FLAG_LAST = 2;

	public int type, codec, channel, flags, width, height, seq, time;
	public byte[] data = new byte[0];

	public MediaFrame() {
	}

	public MediaFrame(int type, int codec, int channel, int width, int height, int seq, int time, byte[] data) {
		this.type = type;
		this.codec = codec;
		this.channel = channel;
		this.width = width;
		this.height = height;
		this.seq = seq;
		this.time = time;
		this.data = data == null ? new byte[0] : data;
		if (type == VIDEO) flags = FLAG_KEY;
	}

	public static MediaFrame info(String text) {
		return new MediaFrame(INFO, TEXT, 0, 0, 0, 0, 0, text.getBytes(StandardCharsets.UTF_8));
	}

	public static MediaFrame end(int time) {
		MediaFrame f = new MediaFrame(END, TEXT, 0, 0, 0, 0, time, null);
		f.flags = FLAG_LAST;
		return f;
	}

	public String text() {
		return new String(data, StandardCharsets.UTF_8);
	}

	/** The value of one INFO key, or null. */
	public String get(String key) {
		for (String line : text().split("\n")) {
			if (line.startsWith(key + "=")) return line.substring(key.length() + 1);
		}
		return null;
	}

	public byte[] toBytes() {
		ByteBuffer b = ByteBuffer.allocate(HEADER + data.length);
		b.put(new byte[] {'C', 'A', 'M', 'F'}).put((byte) type).put((byte) codec).put((byte) channel).put((byte) flags);
		b.putShort((short) width).putShort((short) height).putInt(seq).putInt(time).putInt(data.length).put(data);
		return b.array();
	}

	public void write(OutputStream out) throws IOException {
		out.write(toBytes());
		out.flush();
	}

	/** Reads one frame; throws EOFException at the end of the stream. */
	public static MediaFrame read(DataInputStream in) throws IOException {
		byte[] head = new byte[HEADER];
		in.readFully(head);
		ByteBuffer b = ByteBuffer.wrap(head);
		if (b.getInt() != 0x43414D46) throw new IOException("not a media frame");
		MediaFrame f = new MediaFrame();
		f.type = b.get();
		f.codec = b.get();
		f.channel = b.get();
		f.flags = b.get();
		f.width = b.getShort() & 0xffff;
		f.height = b.getShort() & 0xffff;
		f.seq = b.getInt();
		f.time = b.getInt();
		int n = b.getInt();
		if (n < 0 || n > 16 << 20) throw new IOException("bad frame length " + n);
		f.data = new byte[n];
		in.readFully(f.data);
		return f;
	}
}
