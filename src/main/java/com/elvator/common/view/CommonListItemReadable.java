/*
 * Readable that returns a stored speak string; setSpeakString turns null into an empty string, so
 * the getter never returns null.
 */
package com.elvator.common.view;

import com.elvator.common.speaker.Readable;

public class CommonListItemReadable implements Readable {
	private String speakString;
	
	public CommonListItemReadable(String speakString) {
		setSpeakString(speakString);
	}
	@Override
	public String getSpeakStringToRead() {
		
		return speakString;
	}

	public void setSpeakString(String speakString) {
		this.speakString = speakString == null ? "" : speakString;
	}
}
