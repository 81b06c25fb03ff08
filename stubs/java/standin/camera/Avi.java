package standin.camera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in camera (stubs/): writes and reads the camera's video files, RIFF AVI 1.0 with an MJPEG video stream ("00dc")
 * and an 8000 Hz mono 16-bit PCM audio stream ("01wb"), interleaved one audio chunk after each video frame, with an
 * idx1 index. The reader understands what the writer writes.
 */
final class Avi {
	int width, height, fps, frames;
	final List<byte[]> video = new ArrayList<>();
	final List<byte[]> audio = new ArrayList<>();

	int durationMs() {
		return fps <= 0 ? 0 : frames * 1000 / fps;
	}

	static void write(File file, int w, int h, int fps, List<byte[]> jpegs, byte[] pcm) throws IOException {
		// Audio bytes per frame: at 10 fps, 8000 × 2 / 10 = 1600 bytes (800 samples); the last
		// frames get a shorter or empty slice once pcm runs out.
		int n = jpegs.size(), perFrame = 8000 * 2 / fps;
		ByteArrayOutputStream movi = new ByteArrayOutputStream();
		ByteBuffer idx = le(n * 32);
		for (int i = 0; i < n; i++) {
			chunk(movi, idx, "00dc", jpegs.get(i), 0x10);
			int from = Math.min(pcm.length, i * perFrame), to = Math.min(pcm.length, from + perFrame);
			chunk(movi, idx, "01wb", java.util.Arrays.copyOfRange(pcm, from, to), 0x10);
		}
		ByteBuffer hdrl = le(4 + 64 + 12 + 64 + 48 + 12 + 64 + 26);
		hdrl.put(ascii("hdrl")).put(ascii("avih")).putInt(56).putInt(1000000 / fps).putInt(0).putInt(0).putInt(0x10)
				.putInt(n).putInt(0).putInt(2).putInt(0).putInt(w).putInt(h).putLong(0).putLong(0);
		hdrl.put(ascii("LIST")).putInt(4 + 64 + 48).put(ascii("strl"));
		strh(hdrl, "vids", "MJPG", 1, fps, n, 0);
		hdrl.put(ascii("strf")).putInt(40).putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24)
				.put(ascii("MJPG")).putInt(w * h * 3).putInt(0).putInt(0).putInt(0).putInt(0);
		hdrl.put(ascii("LIST")).putInt(4 + 64 + 26).put(ascii("strl"));
		strh(hdrl, "auds", "\0\0\0\0", 2, 16000, pcm.length / 2, 2);
		hdrl.put(ascii("strf")).putInt(18).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
				.putShort((short) 2).putShort((short) 16).putShort((short) 0);
		byte[] movis = movi.toByteArray();
		ByteBuffer out = le(12 + 8 + hdrl.position() + 12 + movis.length + 8 + idx.position());
		out.put(ascii("RIFF")).putInt(out.capacity() - 8).put(ascii("AVI "));
		out.put(ascii("LIST")).putInt(hdrl.position()).put(hdrl.array(), 0, hdrl.position());
		out.put(ascii("LIST")).putInt(4 + movis.length).put(ascii("movi")).put(movis);
		out.put(ascii("idx1")).putInt(idx.position()).put(idx.array(), 0, idx.position());
		Files.write(file.toPath(), out.array());
	}

	private static void strh(ByteBuffer b, String type, String handler, int scale, int rate, int length, int sampleSize) {
		b.put(ascii("strh")).putInt(56).put(ascii(type)).put(ascii(handler)).putInt(0).putInt(0).putInt(0)
				.putInt(scale).putInt(rate).putInt(0).putInt(length).putInt(0).putInt(-1).putInt(sampleSize).putLong(0);
	}

	private static void chunk(ByteArrayOutputStream movi, ByteBuffer idx, String id, byte[] data, int flags) {
		idx.put(ascii(id)).putInt(flags).putInt(4 + movi.size()).putInt(data.length);
		ByteBuffer head = le(8).put(ascii(id)).putInt(data.length);
		movi.write(head.array(), 0, 8);
		movi.write(data, 0, data.length);
		if ((data.length & 1) != 0) movi.write(0);
	}

	/** Reads the main header only: width, height, fps, frames. */
	static Avi info(File file) {
		Avi a = new Avi();
		try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
			byte[] head = new byte[88];
			f.readFully(head);
			a.header(le(head), 32);
		} catch (IOException | RuntimeException e) {
			return null;
		}
		return a;
	}

	private void header(ByteBuffer b, int avih) {
		int us = b.getInt(avih);
		fps = us > 0 ? Math.round(1000000f / us) : 0;
		frames = b.getInt(avih + 16);
		width = b.getInt(avih + 32);
		height = b.getInt(avih + 36);
	}

	/** Reads the whole file: header and the chunks of both streams in file order. */
	static Avi read(File file) throws IOException {
		ByteBuffer b = le(Files.readAllBytes(file.toPath()));
		Avi a = new Avi();
		a.header(b, 32);
		int at = 12;
		while (at + 12 <= b.limit()) {
			String id = fourcc(b, at);
			int size = b.getInt(at + 4);
			if (id.equals("LIST") && fourcc(b, at + 8).equals("movi")) {
				for (int p = at + 12; p + 8 <= at + 8 + size; ) {
					int n = b.getInt(p + 4);
					byte[] d = new byte[n];
					b.position(p + 8);
					b.get(d);
					String c = fourcc(b, p);
					if (c.endsWith("dc")) a.video.add(d);
					else if (c.endsWith("wb")) a.audio.add(d);
					p += 8 + n + (n & 1);
				}
			}
			at += 8 + size + (size & 1);
		}
		return a;
	}

	private static String fourcc(ByteBuffer b, int at) {
		return new String(new byte[] {b.get(at), b.get(at + 1), b.get(at + 2), b.get(at + 3)});
	}

	private static byte[] ascii(String s) {
		return s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	private static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static ByteBuffer le(byte[] data) {
		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}
}
