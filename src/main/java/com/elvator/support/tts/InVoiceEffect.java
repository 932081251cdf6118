/*
 * Lists voice effects as id and display-name pairs for the voice settings list. getById maps a
 * stored id back to its constant. The speaking string puts the same "[e<id>]" tag that
 * InVoiceHelper builds from the "effect" preference in front of the name.
 */
package com.elvator.support.tts;

/**
 * 语音效果
 */
public enum InVoiceEffect implements IVoiceSetting {

    AUTO(0, "关闭"),
	WANDER(1, "忽远忽近"),
	ECHO(2, "回声"),
	ROBOT(3, "机器人"),
	CHROUS(4, "合唱"),
	UNDERWATER(5, "水下"),
	REVERB(6, "混响"),
    ECCENTRIC(7, "阴阳怪气");

    private final int id;
	private final String name;
	
	private InVoiceEffect(int id, String name) {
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
	 * A linear scan that returns null when no constant has the id.
	 */
	public static InVoiceEffect getById(int value) {
	    for (InVoiceEffect e : values()) {
			if (e.getId() == value)
				return e;
		}
		return null;
	}
	
	@Override
	public String getSpeakingString() {
		// For example, ECHO gives "[e2]回声".
		return String.format("[e%d]%s", getId(), getName()); 
	}

}
