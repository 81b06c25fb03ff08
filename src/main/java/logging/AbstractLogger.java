/*
 * Each log line is built from the optional thread name, then up to config.methodCount caller
 * frames from a fresh stack trace, then the message, and is written with Log.println under
 * config.tag. isLoggable is checked before any of this work, and Logger checks it too.
 */
package logging;

import android.util.Log;

/**
 * Writes the logger's messages to logcat under the configured tag. Subclasses decide which messages pass through
 * isLoggable.
 */
public class AbstractLogger {
	public final LoggerConfig config;

	public AbstractLogger(LoggerConfig config) {
		this.config = config;
	}

	public boolean isLoggable(int priority, String tag) {
		return true;
	}

	public void log(int priority, String message) {
		if (!isLoggable(priority, config.tag)) {
			return;
		}
		StringBuilder text = new StringBuilder();
		if (config.showThreadInfo) {
			text.append('[').append(Thread.currentThread().getName()).append("] ");
		}
		StackTraceElement[] trace = new Throwable().getStackTrace();
		// Frames 0-2 are this method and Logger's; the caller frames follow.
		for (int i = 3; i < Math.min(trace.length, 3 + config.methodCount); i++) {
			text.append(trace[i].getClassName()).append('.').append(trace[i].getMethodName()).append(' ');
		}
		Log.println(priority, config.tag, text.append(message).toString());
	}
}
