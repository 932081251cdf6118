/*
 * Enumerates account security events such as login success or failure, password changes, device
 * binding and registration, each with a description that setDescription can overwrite
 * process-wide.
 */
package com.dm.mms.enumerate;

public enum SecureAction {

	LOGINFAIL("登录失败"), LOGIN("登录成功"), RESET("重设密码"), PASSWORD("修改密码"),
	BIND("绑定设备"), UNBIND("解除绑定设备"), UPDATE("更新账户信息"),LOGINPOLICY("修改登录策略"),
	REGISTER("注册");
	
	private String description;
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	private SecureAction(String description) {
		this.description = description;
	}
}
