/*
 * A push message kept in the local list and displayed through ListItem. getItem supplies the
 * content, and getDescription an unread or urgent tag followed by the creation time.
 * getSpeakString joins both after a fixed prefix.
 */
package com.elvator.push;

import com.elvator.common.ListItem;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PushMessage extends ListItem {
	private int id;
	private String content;
	private boolean readed;
	private Date cdate;
	private MessageAlert ma;
	private MessageType mt;
	/**
	 * Formats month, day, hour, minute and second with Chinese unit characters and no year; one
	 * formatter is shared by every message.
	 */
	private static final SimpleDateFormat formatter = new SimpleDateFormat(
			"MM月dd日HH点mm分ss秒");

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isReaded() {
		return readed;
	}

	public void setReaded(boolean readed) {
		this.readed = readed;
	}

	public Date getCdate() {
		return cdate;
	}

	public void setCdate(Date cdate) {
		this.cdate = cdate;
	}

	public MessageAlert getMa() {
		return ma;
	}

	public void setMa(MessageAlert ma) {
		this.ma = ma;
	}

	public MessageType getMt() {
		return mt;
	}

	public void setMt(MessageType mt) {
		this.mt = mt;
	}

	@Override
	protected String getItem() {
		return content;
	}

	@Override
	protected String getDescription() {
		StringBuilder sb = new StringBuilder();
		// Unread is tested first, so an unread urgent message shows (未读)(重要) before the time.
		if (this.isReaded() == false) {
			sb.append("(未读)");
		}
		if (this.ma == MessageAlert.URGENT) {
			sb.append("(重要)");
		}
		// cdate must be set, since formatting a null date throws.
		sb.append(formatter.format(cdate));
		return sb.toString();
	}

	@Override
	protected String getSpeakString() {
		// Prefixes a fixed [n0] marker, then the content, a comma, and the same description text
		// shown in the list.
		return "[n0]" + content + "," + getDescription();
	}
}
