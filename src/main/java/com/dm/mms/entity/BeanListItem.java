/*
 * Base class for list entities. It keeps an id, a key, display text (item), a description, a
 * lazily built speak string and a selection flag. toJSONString serializes through fastjson with a
 * property filter that leaves out the display-related properties listed in fieldSet.
 */
package com.dm.mms.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;

import java.util.ArrayList;
import java.util.List;

public class BeanListItem extends ListItem {

	/**
	 * Names of properties that the filter removes from JSON output.
	 */
	private static final List<String> fieldSet = new ArrayList<String>();

	static {
		fieldSet.add("commonIconId");
		fieldSet.add("multiSelected");
		fieldSet.add("transFormedCommonTitle");
		fieldSet.add("isDummy");
		fieldSet.add("itemId");
		fieldSet.add("commonTitle");
		fieldSet.add("item");
		fieldSet.add("speakString");
		fieldSet.add("description");
		fieldSet.add("commonDescription");
		fieldSet.add("getCommonDescription");
	}

	// 序列化时排除 fieldSet 中列出的属性
	protected final static PropertyFilter filter = (Object object, String name, Object value) -> {
		// Linear scan over the small list; returning false drops the property.
		for (String str : fieldSet) {
			if (str.equals(name)) {
				return false;
			}
		}
		return true;
	};

	/**
	 * @return the filter
	 */
	public static PropertyFilter getPropertyFilter() {
		return filter;
	}

	/**
	 * Subclasses such as AccountOption and AddMinusItem declare their own id and override getId.
	 */
	private int id;

	private String key;

	public BeanListItem() {
	}

	public BeanListItem(String item) {
		this.item = item;
	}

	public BeanListItem(int id, String item) {
		this(item);
		this.id = id;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	public String toJSONString() {
		// Because of the filter, item, description and speakString are not written, and only data
		// properties remain.
		String jsonString = JSON.toJSONString(this, getPropertyFilter());
		return jsonString;
	}

	/**
	 * 记录详细说明时，比如：成本：25.00 售价：26.00 库存：58 作者：--- 出版社：------
	 */
	private String description;

	/**
	 * @return the description
	 */
	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * 用于合成记录的朗读字符串，为null时由显示项和描述自动拼接。
	 */
	private String speakString;

	/**
	 * @param speakString
	 *            the speakString to set
	 */
	public void setSpeakString(String speakString) {
		this.speakString = speakString;
	}

	private String item;

	/**
	 * 使用此信息作为显示项
	 */
	public String getItem() {
		return item;
	}

	/**
	 * 显示项
	 */
	public void setItem(String item) {
		this.item = item;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * 记录是否被选中，默认未选择
	 */
	@JSONField(serialize = false)
	public boolean isSelected() {
		return selected;
	}

	/**
	 * 记录是否被选中
	 */
	@JSONField(serialize = false, deserialize = false)
	private boolean selected;

	@JSONField(deserialize = false)
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * 获取一个可以朗读的完全的记录项说明
	 */
	public String getSpeakString() {
		// Built once, when speakString is null and item or description is set, then cached. Item
		// "A" with description "B" gives "A，B"; a description alone gives "，B". A later setItem
		// changes nothing until setSpeakString(null) is called.
		if (speakString == null && (item != null || description != null)) {
			StringBuilder sb = new StringBuilder();
			if (!Fusion.isEmpty(item)) {
				sb.append(item);
			}
			if (!Fusion.isEmpty(description)) {
				sb.append("，");
				sb.append(description);
			}
			speakString = sb.toString();
		}
		return speakString;
	}

}
