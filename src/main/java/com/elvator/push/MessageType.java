package com.elvator.push;

/**
 * Category of a push message; messages without one are shown under OTH.
 */
public enum MessageType {
	SYS("系统通知"),
	UPD("更新提醒"),
	OTH("其他消息");

	private final String name;

	MessageType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
