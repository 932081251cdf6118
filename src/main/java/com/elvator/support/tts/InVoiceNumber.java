/*
 * Lists the ways numbers can be read, as id and name pairs. Each sample string puts the "[n<id>]"
 * tag in front of the name and adds a number, so the chosen reading can be heard.
 */
package com.elvator.support.tts;

/**
 * 语音数字
 */
public enum InVoiceNumber implements IVoiceSetting {
	
	AUTO(0, "自动判断"),
	ALPHA(1, "按号码方式读数字"),
    WORD(2, "按数值方式读数字");

    private final int id;
	private final String name;
	
	private InVoiceNumber(int id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}
	
	/**
	 * Returns null when no constant has the id.
	 */
	public static InVoiceNumber getById(int value) {
	    for (InVoiceNumber n : values()) {
			if (n.getId() == value)
				return n;
		}
		return null;
	}
	
	@Override
	public String getSpeakingString() {
		// For example, WORD gives "[n2]按数值方式读数字,123".
		return String.format("[n%d]%s,123", getId(), getName()); 
	}

}
