/*
 * Holds one note row and converts it between provider columns, a Cursor, and the filtered JSON
 * text used in sync files. getContentValues and fromCursor map fields to the column names cdate,
 * mdate and del. The static filter limits JSON output to the names in SerializePropertyMap. As a
 * BeanListItem it supplies a title and a last-modified line for list display, and doChecksum
 * hashes the title, category and content.
 */
package com.elvator.support.auth.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.elvator.support.Log;
import com.elvator.support.Md5;
import com.elvator.support.text.Formatter;
import com.dm.mms.entity.BeanListItem;

import java.util.ArrayList;
import java.util.List;

public class NoteBean extends BeanListItem {
	
	/**
	 * Property names the JSON filter lets through; id is not among them, so serialized notes carry
	 * no row id, and getContentValues leaves it out too.
	 */
	public static List<String> SerializePropertyMap = new ArrayList<String>() {{
		add("title");
		add("content");
		add("category");
		add("typeCode");
		add("createDate");
		add("modifyDate");
		add("delete");
	}};
	
	/**
	 * Shared fastjson filter: a property is written only if its name is in SerializePropertyMap,
	 * so exposing another field in the JSON means adding its name there as well.
	 */
	public static PropertyFilter  filter = new PropertyFilter() {
		
		@Override
		public boolean apply(Object object, String name, Object value) {
			if (SerializePropertyMap.contains(name)) {
				return true;
			}
			return false;
		}
	};

	private int id;
	private String title = "", content = "", category = "";
	/**
	 * Dates are held as whole seconds, as getDescription multiplies modifyDate by 1000 before
	 * formatting; delete maps to the del column, where NoteSync treats 0 as a live note.
	 */
	private int createDate, modifyDate, delete;
	
	/**
	 * Builds insert values without id; the keys are column names rather than property names, so
	 * cdate, mdate and del must stay in step with fromCursor.
	 */
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("title", this.title);
		cv.put("content", this.content);
		cv.put("category", this.category);
		cv.put("cdate", this.createDate);
		cv.put("mdate", this.modifyDate);
		cv.put("del", this.delete);
		return cv;
	}
	
	/**
	 * Copies every field including id, so this bean then stands for the same row as nb.
	 */
	public void copy(NoteBean nb) {
		this.id = nb.id;
		this.title = nb.title;
		this.content = nb.content;
		this.category = nb.category;
		this.createDate = nb.createDate;
		this.modifyDate =  nb.modifyDate;
		this.delete = nb.delete;	
		
	}
	
	/**
	 * Reads a full row; getColumnIndex returns -1 for an absent column, so the cursor must include
	 * all seven columns, as NoteSync.get does with a null projection.
	 */
	public static NoteBean fromCursor(Cursor cr) {
		NoteBean bean = new NoteBean();
		bean.id = cr.getInt(cr.getColumnIndex("id"));
		bean.title = cr.getString(cr.getColumnIndex("title"));
		Log.d("fromCursor :" + bean.id + "   "  + bean.title);
		bean.content = cr.getString(cr.getColumnIndex("content"));
		bean.category = cr.getString(cr.getColumnIndex("category"));
		bean.createDate = cr.getInt(cr.getColumnIndex("cdate"));
		bean.modifyDate = cr.getInt(cr.getColumnIndex("mdate"));
		bean.delete = cr.getInt(cr.getColumnIndex("del"));
		return bean;	
	}
	
	
	/**
	 * Lighter variant for lists that fills only id, title, category and mdate. Content and
	 * createDate keep their defaults (empty string and 0), so doChecksum on such a bean does not
	 * reflect the stored content.
	 */
	public static NoteBean summaryFromCursor(Cursor cr) {
		NoteBean bean = new NoteBean();
		bean.id = cr.getInt(cr.getColumnIndex("id"));
		bean.title = cr.getString(cr.getColumnIndex("title"));
		bean.category = cr.getString(cr.getColumnIndex("category"));
		bean.modifyDate = cr.getInt(cr.getColumnIndex("mdate"));
		return bean;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}


	public int getCreateDate() {
		return createDate;
	}

	public void setCreateDate(int createDate) {
		this.createDate = createDate;
	}

	public int getModifyDate() {
		return modifyDate;
	}

	public void setModifyDate(int modifyDate) {
		this.modifyDate = modifyDate;
	}

	public int getDelete() {
		return delete;
	}

	public void setDelete(int delete) {
		this.delete = delete;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
	
	/**
	 * Same filtered, pretty-printed form that NoteSync.backup writes to each .note file.
	 */
	public String toJSONString() {
		return JSON.toJSONString(this, filter, SerializerFeature.PrettyFormat);
	}

	@Override
	public String toString() {
		return "NoteBean [id=" + id + ", title=" + title + ", category=" + category + ", createDate=" + createDate
				+ ", modifyDate=" + modifyDate + ", delete=" + delete + "]";
	}

	@Override
	public String getItem() {
		return getTitle();
	}

	@Override
	public String getDescription() {
		// Seconds times 1000L gives milliseconds; the long literal keeps the product out of int
		// range limits, e.g. 1,700,000,000 s becomes 1,700,000,000,000 ms.
		return "最后修改于 " + Formatter.formatDateTime(getModifyDate() * 1000L);
	}
	
	/**
	 * Only title, category and content feed the hash; the dates, id and delete flag do not change
	 * it.
	 */
	public String doChecksum() {
		return Md5.md5(this.title + this.category + this.content);
	}
}
