/*
 * Holds one account's WeChat official-account settings as a list item. These are switches for
 * membership and the service page, the account and application identifiers with their key and
 * secret, the QR code and welcome text, and template strings for six kinds of notification. Every
 * accessor stores or returns its value unchanged.
 */
package com.dm.mms.entity;

public class WeChatOption extends BeanListItem {
	/**
	 * 主键
	 */
	private int id;
	/**
	 * 老板ID
	 */
	private int cloudId;
	/**
	 * 会员功能是否开启
	 */
	private boolean member;
	/**
	 * 微服务是否开启
	 */
	private boolean showService;
	/**
	 * 微信服务秘钥
	 */
	private String aes;
	/**
	 * 公众号ID
	 */
	private String wxid;
	/**
	 * 应用ID
	 */
	private String appId;
	/**
	 * 公众号二维码
	 */
	private String qr;
	/**
	 * 应用secret
	 */
	private String secret;
	/**
	 * 欢迎词
	 */
	private String welcome;
	/**
	 * 充值通知
	 */
	private String chargeTemplate;
	/**
	 * 消费通知
	 */
	private String consumeTemplate;
	/**
	 * 有效期通知
	 */
	private String customerValidTemplate;
	/**
	 * 余额变更通知
	 */
	private String moneyChangeTemplate;
	/**
	 * 预约取消通知
	 */
	private String reservationCancelTemplate;
	/**
	 * 预约确认通知
	 */
	private String reservationConfirmTemplate;

	/**
	 * Overrides the BeanListItem id accessors so the list item reports this record's key.
	 */
	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * cloudId is documented as the owning boss's id and is kept separate from the primary key id.
	 */
	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	/**
	 * Both switches default to false until set.
	 */
	public boolean isMember() {
		return member;
	}

	public void setMember(boolean member) {
		this.member = member;
	}

	public boolean isShowService() {
		return showService;
	}

	public void setShowService(boolean showService) {
		this.showService = showService;
	}

	/**
	 * aes and secret are plain strings; the setters do no trimming or validation, so empty or null
	 * values pass through.
	 */
	public String getAes() {
		return aes;
	}

	public void setAes(String aes) {
		this.aes = aes;
	}

	public String getWxid() {
		return wxid;
	}

	public void setWxid(String wxid) {
		this.wxid = wxid;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * qr is stored as a string; this class does not interpret its format.
	 */
	public String getQr() {
		return qr;
	}

	public void setQr(String qr) {
		this.qr = qr;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public String getWelcome() {
		return welcome;
	}

	public void setWelcome(String welcome) {
		this.welcome = welcome;
	}

	/**
	 * Each template field is an independent string; a null one stays null, as nothing here
	 * supplies defaults.
	 */
	public String getChargeTemplate() {
		return chargeTemplate;
	}

	public void setChargeTemplate(String chargeTemplate) {
		this.chargeTemplate = chargeTemplate;
	}

	public String getConsumeTemplate() {
		return consumeTemplate;
	}

	public void setConsumeTemplate(String consumeTemplate) {
		this.consumeTemplate = consumeTemplate;
	}

	public String getCustomerValidTemplate() {
		return customerValidTemplate;
	}

	public void setCustomerValidTemplate(String customerValidTemplate) {
		this.customerValidTemplate = customerValidTemplate;
	}

	public String getMoneyChangeTemplate() {
		return moneyChangeTemplate;
	}

	public void setMoneyChangeTemplate(String moneyChangeTemplate) {
		this.moneyChangeTemplate = moneyChangeTemplate;
	}

	public String getReservationCancelTemplate() {
		return reservationCancelTemplate;
	}

	public void setReservationCancelTemplate(String reservationCancelTemplate) {
		this.reservationCancelTemplate = reservationCancelTemplate;
	}

	public String getReservationConfirmTemplate() {
		return reservationConfirmTemplate;
	}

	public void setReservationConfirmTemplate(String reservationConfirmTemplate) {
		this.reservationConfirmTemplate = reservationConfirmTemplate;
	}

}
