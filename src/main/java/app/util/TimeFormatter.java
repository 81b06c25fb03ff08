/*
 * Formats millisecond durations such as "+1h2m3s4ms" into a shared static char buffer;
 * printDuration holds LOCK while formatting and copying it out. Zero prints as "0", and negative
 * values get '-'. A non-zero width left-pads with spaces and zero-fills every unit after the
 * first.
 */
package app.util;

import java.io.PrintWriter;

public final class TimeFormatter {
	public static final Object LOCK = new Object();
	public static char[] buffer = new char[24];

	/**
	 * always forces at least one digit, and with width 3 or 2 it forces leading zeros. Once a
	 * hundreds digit is written, the tens digit is forced too, so 105 gives "105" rather than
	 * "15". The return value is the next free position.
	 */
	public static int appendUnit(char[] buffer, int value, char unit, int pos, boolean always, int width) {
		if (always || value > 0) {
			final int startPos = pos;

			if ((always && width >= 3) || value > 99) {
				int n = value / 100;
				buffer[pos++] = (char) (n + '0');
				value -= n * 100;
			}

			if ((always && width >= 2) || value > 9 || startPos != pos) {
				int n = value / 10;
				buffer[pos++] = (char) (n + '0');
				value -= n * 10;
			}
			buffer[pos++] = (char) (value + '0');
			buffer[pos++] = unit;
		}
		return pos;
	}

	/**
	 * Uses appendUnit's digit rules; suffixLength is 2 for "ms".
	 */
	public static int unitLength(int value, int suffixLength, boolean always, int width) {
		if (value > 99 || ((always && width >= 3))) {
			return suffixLength + 3;
		} else if ((value > 9 || (always && width >= 2))) {
			return suffixLength + 2;
		} else if (always || value > 0) {
			return suffixLength + 1;
		} else {
			return 0;
		}
	}

	/**
	 * Thresholds use a strict '>', so 60000 ms gives "+60s0ms" and 3600000 ms gives "+60m0s0ms".
	 * For 3723004 ms: ms=4, s=3723, hours=1 leaving 123, minutes=2 leaving 3, giving "+1h2m3s4ms".
	 * The buffer grows when width exceeds it but never shrinks.
	 */
	public static int formatDuration(long duration, int width) {
		if (buffer.length < width) {
			buffer = new char[width];
		}
		char[] buffer = TimeFormatter.buffer;

		if (duration == 0) {
			// pad with spaces so the zero ends the field
			int pos = 0;
			width -= 1;
			while (pos < width) {
				buffer[pos++] = ' ';
			}
			buffer[pos] = '0';
			return pos + 1;
		}

		int pos = 0;
		int sign;
		if (duration > 0) {
			sign = '+';
		} else {
			sign = '-';
			duration = -duration;
		}

		int ms = (int) (duration % 1000);
		int s = (int) Math.floor(duration / 1000);

		int days = 0, hours = 0, minutes = 0;
		if (s > 60 * 60 * 24) {
			days = s / (60 * 60 * 24);
			s -= days * (60 * 60 * 24);
		}
		if (s > 60 * 60) {
			hours = s / (60 * 60);
			s -= hours * (60 * 60);
		}
		if (s > 60) {
			minutes = s / 60;
			s -= minutes * 60;
		}

		if (width != 0) {
			// For 1500 ms with width 10, this yields s "1s" (2) plus ms "500ms" (5) plus the sign
			// (1), so len is 8 and two spaces are added: "  +1s500ms".
			int len = 0;
			len += unitLength(days, 1, false, 0);
			len += unitLength(hours, 1, len > 0, 2);
			len += unitLength(minutes, 1, len > 0, 2);
			len += unitLength(s, 1, len > 0, 2);
			len += unitLength(ms, 2, true, len > 0 ? 3 : 0) + 1;

			while (len < width) {
				buffer[pos++] = ' ';
				len++;
			}
		}

		buffer[pos++] = (char) sign;

		final int start = pos;
		final boolean fillzero = width != 0;
		// Days never zero-fill; each later unit becomes mandatory once any earlier unit was
		// written.
		pos = appendUnit(buffer, days, 'd', pos, false, 0);
		pos = appendUnit(buffer, hours, 'h', pos, pos != start, fillzero ? 2 : 0);
		pos = appendUnit(buffer, minutes, 'm', pos, pos != start, fillzero ? 2 : 0);
		pos = appendUnit(buffer, s, 's', pos, pos != start, fillzero ? 2 : 0);
		pos = appendUnit(buffer, ms, 'm', pos, true, fillzero && pos != start ? 3 : 0);
		buffer[pos++] = 's';

		return pos;
	}

	public static void printDuration(long time, PrintWriter writer, int width) {
		
		synchronized (LOCK) {
			int len = formatDuration(time, width);
			writer.print(new String(buffer, 0, len));
		}
	}

	public static void printDuration(long time, PrintWriter writer) {
		printDuration(time, writer, 0);

	}

	/**
	 * A value of 0 prints "--"; any other value prints the signed difference value - now.
	 */
	public static void printElapsed(long value, long now, PrintWriter writer) {
		if (value == 0) {
			writer.print("--");
		} else {
			printDuration(value - now, writer, 0);
		}

	}
}
