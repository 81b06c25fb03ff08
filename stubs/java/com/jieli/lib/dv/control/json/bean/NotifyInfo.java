package com.jieli.lib.dv.control.json.bean;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in (stubs/) for the camera SDK's notification: a topic, an error type (0 = ok) and string params (never null). */
public class NotifyInfo {
	private final String topic;
	private final int errorType;
	private final Map<String, String> params;

	public NotifyInfo(String topic, int errorType, Map<String, String> params) {
		this.topic = topic;
		this.errorType = errorType;
		this.params = params == null ? new LinkedHashMap<>() : params;
	}

	public String getTopic() {
		return topic;
	}

	public int getErrorType() {
		return errorType;
	}

	public Map<String, String> getParams() {
		return params;
	}

	@Override
	public String toString() {
		return "NotifyInfo{topic=" + topic + ", errorType=" + errorType + ", params=" + params + "}";
	}
}
