/*
 * A Writer that logs text with Log.d one line at a time. Characters are buffered until '\n', which
 * emits them as one entry and is not itself logged. Empty lines log nothing, and flush or close
 * emits a pending partial line.
 */
package app.util;

import android.util.Log;

import java.io.Writer;

@Deprecated
public class LogWriter  extends Writer {
	public StringBuilder buffer = new StringBuilder(128);
	public final String tag;

	public LogWriter(String tag) {
		this.tag = tag;
	}

	public final void flushBuffer() {
		if (buffer.length() > 0) {
			Log.d(tag, buffer.toString());
			buffer.delete(0, buffer.length());
		}
	}

	@Override
	public void close() {
		flushBuffer();
	}

	@Override
	public void flush() {
		flushBuffer();
	}

	@Override
	public void write(char[] chars, int start, int length) {
		for (int i = 0; i < length; i++) {
			char c = chars[start + i];
			if (c == '\n') {
				flushBuffer();
			} else {
				buffer.append(c);
			}
		}
	}

}
