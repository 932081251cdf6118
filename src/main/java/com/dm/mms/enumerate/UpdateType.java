/*
 * Enumerates the kinds of update content: PC and mobile clients, their instruction documents, and
 * the usage agreement, each with a changeable description.
 */
package com.dm.mms.enumerate;

public enum UpdateType {
	PC_CLIENT("PC客户端"), MOBILE_CLIENT("手机客户端"), PC_NOTE("PC说明文档"),
	MOBILE_NOTE("手机端说明文档"),SEVICE_POCLICY("使用协议");


	private String description;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	private UpdateType(String description) {
		this.description = description;
	}
}
