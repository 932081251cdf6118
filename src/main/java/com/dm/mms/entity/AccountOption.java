/*
 * Holds a key/value account option and turns it into list display text. initItem maps each known
 * key to a label. For on/off keys, the description is chosen by whether the value is exactly
 * "true"; for exchange-value keys, the raw value is shown. Unknown keys keep the current item and
 * get a null description.
 */
package com.dm.mms.entity;

public class AccountOption extends BeanListItem {

	private int id;

	private int cloudId;

	private String key;
	private String value;

	public AccountOption() {
		super();
	}

	public AccountOption(String key, String value) {
		super();
		this.key = key;
		this.value = value;
	}

	/**
	 * Returns this class's own id field rather than the base class's id.
	 */
	@Override
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * key and value must be non-null, because equals is called on them. Any value other than
	 * exactly "true", such as "TRUE", gives the off text.
	 */
	public void initItem() {
		String item = null;
		String description = null;
		if (key.equals("vip_points_turn_on")) {
			item = "启用积分";
			if (value.equals("true")) {
				description = "开启";
			} else {
				description = "关闭";
			}
		} else if (key.equals("vip_storedcard_chargepoints_turn_on")) {
			item = "储值卡充值得积分开关";
			if (value.equals("true")) {
				description = "开启";
			} else {
				description = "关闭";
			}
		} else if (key.equals("vip_storedcard_chargepoints_exchangevalue")) {
			item = "储值卡充值得积分兑换值";
			description = value;
		} else if (key.equals("vip_storedcard_consumepoints_turn_on")) {
			item = "储值卡消费得积分开关";
			if (value.equals("true")) {
				description = "开启";
			} else {
				description = "关闭";
			}
		} else if (key.equals("vip_storedcard_consumepoints_exchangevalue")) {
			item = "储值卡消费得积分兑换值";
			description = value;
		} else if (key.equals("vip_scorecard_consumepoints_turn_on")) {
			item = "积分卡消费得积分开关";
			if (value.equals("true")) {
				description = "开启";
			} else {
				description = "关闭";
			}
		} else if (key.equals("vip_scorecard_consumepoints_exchangevalue")) {
			item = "积分卡消费得积分兑换值";
			description = value;
		} else if (key.equals("wx_message_show_customer_name")) {
			item = "公众号消息是否显示客户姓名";
			if (value.equals("true")) {
				description = "显示";
			} else {
				description = "不显示";
			}
		}
		// For an unrecognised key the item is left as it was.
		if (item != null) {
			setItem(item);
		}
		setDescription(description);
		// Clearing the cached speak string makes the base getSpeakString rebuild it from the new
		// item and description.
		setSpeakString(null);
	}
}
