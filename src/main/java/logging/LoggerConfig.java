/*
 * Immutable logger settings, made only through Builder. build copies the builder's current values,
 * so later builder calls don't change a config already built. Values never set stay at tag LOGGER,
 * thread shown and two caller frames.
 */
package logging;

/**
 * Settings of the app's logger: its tag, whether the thread is shown, and how many caller frames are shown.
 */
public final class LoggerConfig {
	public final String tag;
	public final boolean showThreadInfo;
	public final int methodCount;

	private LoggerConfig(Builder builder) {
		this.tag = builder.tag;
		this.showThreadInfo = builder.showThreadInfo;
		this.methodCount = builder.methodCount;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {
		private String tag = "LOGGER";
		private boolean showThreadInfo = true;
		private int methodCount = 2;

		public Builder setTag(String tag) {
			this.tag = tag;
			return this;
		}

		public Builder setShowThreadInfo(boolean showThreadInfo) {
			this.showThreadInfo = showThreadInfo;
			return this;
		}

		/**
		 * There is no range check here: 0 or a negative count shows no caller frames in
		 * AbstractLogger.log.
		 */
		public Builder setMethodCount(int methodCount) {
			this.methodCount = methodCount;
			return this;
		}

		public LoggerConfig build() {
			return new LoggerConfig(this);
		}
	}
}
