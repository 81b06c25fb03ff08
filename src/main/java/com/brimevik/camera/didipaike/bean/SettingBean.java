/*
 * Plain holder for one settings row with no logic: content starts null and switchStatus false
 * until the setters run.
 */
package com.brimevik.camera.didipaike.bean;

/**
 * One row of a settings list: icon, title, the current value as text, and the state of its switch.
 */
public class SettingBean {
	private int iconId;
	private int titleId;
	private String content;
	private boolean switchStatus;

	public int getIconId() {
		return iconId;
	}

	public void setIconId(int iconId) {
		this.iconId = iconId;
	}

	public int getTitleId() {
		return titleId;
	}

	public void setTitleId(int titleId) {
		this.titleId = titleId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isSwitchStatus() {
		return switchStatus;
	}

	public void setSwitchStatus(boolean switchStatus) {
		this.switchStatus = switchStatus;
	}
}
