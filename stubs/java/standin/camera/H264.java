package standin.camera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

/**
 * Stand-in camera (stubs/): the plainest real H.264 the GK family's decoder path can take. Each picture becomes one
 * Annex-B access unit (SPS, PPS, IDR slice) of Baseline profile whose macroblocks are all I_PCM (uncompressed samples),
 * so no encoder is needed; heights that are not a multiple of 16 are cropped in the SPS.
 */
final class H264 {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private int bits, count;
	private static int idrId;

	static byte[] encode(BufferedImage img) {
		int w = img.getWidth(), h = img.getHeight(), mbw = (w + 15) / 16, mbh = (h + 15) / 16;
		H264 e = new H264();
		e.nal(0x67);
		e.u(8, 66).u(8, 0).u(8, 30).ue(0).ue(0).ue(2).ue(1).u(1, 0).ue(mbw - 1).ue(mbh - 1).u(1, 1).u(1, 1);
		int cropRight = (mbw * 16 - w) / 2, cropBottom = (mbh * 16 - h) / 2;
		e.u(1, 1).ue(0).ue(cropRight).ue(0).ue(cropBottom).u(1, 0).trailing();
		e.nal(0x68);
		e.ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0).se(0).se(0).se(0).u(1, 1).u(1, 0).u(1, 0).trailing();
		e.nal(0x65);
		e.ue(0).ue(7).ue(0).u(4, 0).ue(idrId++ & 1).u(1, 0).u(1, 0).se(0).ue(1);
		for (int my = 0; my < mbh; my++) {
			for (int mx = 0; mx < mbw; mx++) {
				e.ue(25);
				while (e.count != 0) e.u(1, 0);
				int[] y = new int[256], cb = new int[64], cr = new int[64];
				for (int j = 0; j < 16; j++) {
					for (int i = 0; i < 16; i++) {
						int rgb = img.getRGB(Math.min(w - 1, mx * 16 + i), Math.min(h - 1, my * 16 + j));
						int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
						y[j * 16 + i] = (66 * r + 129 * g + 25 * b + 128 >> 8) + 16;
						int c = j / 2 * 8 + i / 2;
						cb[c] += (-38 * r - 74 * g + 112 * b + 128 >> 8) + 128;
						cr[c] += (112 * r - 94 * g - 18 * b + 128 >> 8) + 128;
					}
				}
				for (int v : y) e.u(8, Math.max(1, v));
				for (int v : cb) e.u(8, Math.max(1, v / 4));
				for (int v : cr) e.u(8, Math.max(1, v / 4));
			}
		}
		e.trailing();
		return e.out.toByteArray();
	}

	/** Starts a NAL unit: start code and header byte. */
	private void nal(int header) {
		out.write(0);
		out.write(0);
		out.write(0);
		out.write(1);
		out.write(header);
		zeros = 0;
	}

	private int zeros;

	private H264 u(int n, int v) {
		for (int i = n - 1; i >= 0; i--) {
			bits = bits << 1 | (v >> i & 1);
			if (++count == 8) {
				if (zeros >= 2 && (bits & 0xff) <= 3) {
					out.write(3);
					zeros = 0;
				}
				out.write(bits);
				zeros = bits == 0 ? zeros + 1 : 0;
				bits = count = 0;
			}
		}
		return this;
	}

	private H264 ue(int v) {
		int len = 32 - Integer.numberOfLeadingZeros(v + 1);
		return u(len - 1, 0).u(len, v + 1);
	}

	private H264 se(int v) {
		return ue(v <= 0 ? -2 * v : 2 * v - 1);
	}

	private void trailing() {
		u(1, 1);
		while (count != 0) u(1, 0);
	}
}
