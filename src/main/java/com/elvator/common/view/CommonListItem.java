package com.elvator.common.view;

import android.content.Context;

import com.elvator.common.speaker.Readable;

/**
 * Supplies the text spoken for a list row. A custom Readable, if set, replaces the default text.
 */
public abstract class CommonListItem {
	// To get custom display speak string
	private Readable custSpeaker = null;
	// if set to true the item is not to report length and index information
	private boolean notToReportSerialNum = false;

	/**
	 * Subclasses return the text used when no custom speaker is set.
	 */
	protected abstract String getDfCommonSpeakString(Context ct);
	
	/**
	 * The speaker may be null, in which case the default text is spoken.
	 */
	public CommonListItem(Readable speaker) {
		setCustSpeaker(speaker);
	}
	
	public CommonListItem() {
		this(null);
	}

	public void setCustSpeaker(Readable speaker) {
		custSpeaker = speaker;
	}
	
	public Readable getCustSpeaker() {
		return custSpeaker;
	}
	
	public final String getCommonSpeakString(Context ct) {
		String speakString;
		
		// When a custom speaker is set, the context is not used.
		if (custSpeaker != null) {
			speakString = custSpeaker.getSpeakStringToRead();
		} else {
			speakString = getDfCommonSpeakString(ct);
		}
		
		return speakString;
	}
	
	/**
	 * Sets whether the item tells serial number information to user.
	 * 
	 * @param setting To set the item not to report serial number, set @c setting to true.
	 */
	public void setNotToReportSerialNum(boolean setting) {
		this.notToReportSerialNum = setting;
	}

	/**
	 * Returns whether the item has set dont tell item serial number.
	 * 
	 * @return @c true if the item does not to tell serial number information to user
	 *         @c false is item has been set to report serial number 
	 */
	public boolean notToReportSerialNum() {
		return notToReportSerialNum;
	}
}
