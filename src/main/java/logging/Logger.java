/*
 * Static entry point for all app logging. Each level method passes its priority to write. write
 * asks the installed AbstractLogger whether that priority passes, formats the message and hands
 * the text to that logger's log. init replaces the logger for every later call; until then a
 * default-config AbstractLogger is used. log and logFormat write at DEBUG, i at INFO and e at
 * ERROR.
 */
package logging;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * The app's logger. Messages with arguments are formatted with String.format; nothing is formatted or written unless
 * the installed AbstractLogger lets the priority through.
 */
public final class Logger {
	private static AbstractLogger logger = new AbstractLogger(LoggerConfig.builder().build());

	private Logger() {
	}

	public static void init(AbstractLogger abstractLogger) {
		logger = abstractLogger;
	}

	private static void write(int priority, String message, Object... args) {
		if (!logger.isLoggable(priority, logger.config.tag)) {
			return;
		}
		// String.valueOf turns a null message into the text "null" instead of failing.
		String text = String.valueOf(message);
		// A message without arguments is written unformatted, so a lone % in it stays literal.
		if (args != null && args.length > 0) {
			try {
				text = String.format(text, args);
			} catch (IllegalFormatException e) {
				text = text + " " + java.util.Arrays.toString(args);
			}
		}
		logger.log(priority, text);
	}

	public static void verbose(String message, Object... args) {
		write(Log.VERBOSE, message, args);
	}

	public static void debug(String message, Object... args) {
		write(Log.DEBUG, message, args);
	}

	public static void info(String message, Object... args) {
		write(Log.INFO, message, args);
	}

	public static void warn(String message, Object... args) {
		write(Log.WARN, message, args);
	}

	public static void error(String message, Object... args) {
		write(Log.ERROR, message, args);
	}

	public static void log(String message, Object... args) {
		write(Log.DEBUG, message, args);
	}

	public static void logFormat(String message, Object... args) {
		write(Log.DEBUG, message, args);
	}

	public static void i(String message, Object... args) {
		write(Log.INFO, message, args);
	}

	public static void e(String message, Object... args) {
		write(Log.ERROR, message, args);
	}
}
