/*
 * Lists the speaker voices as id and name pairs. The ids are not contiguous (3, 4, 15, 51 to 56),
 * so lookups go by id through getById rather than by ordinal. The sample string puts the "[m<id>]"
 * role tag in front of the name.
 */
package com.elvator.support.tts;

/**
 * 语音角色
 */
public enum InVoiceRoler implements IVoiceSetting {

	XIAOYAN(3, "晓燕（女声）"),
	YUFENG(4, "宇峰（男声）"),
	JIUXU(51, "许久（男声）"),
	DUOXU(52, "许多（男声）"),
	XIAOPING(53, "晓萍（女声）"),
	DONALDDUCK(54, "唐老鸭"),
	BABYXU(55, "许宝宝（童声）"),
    XIAOMEI(15, "晓美（女声）"),
    DALONG(56, "大龙（男声）");
	
	private final int id;
	private final String name;

    InVoiceRoler(int id, String name) {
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
	 * Returns null for an id that no constant has.
	 */
	public static InVoiceRoler getById(int value) {
        for (InVoiceRoler r : values()) {
			if (r.getId() == value)
				return r;
		}
		return null;
	}

	@Override
	public String getSpeakingString() {
		// For example, YUFENG gives "[m4]宇峰（男声）". Its id 4 is also reloadPrefix's default role.
		return String.format("[m%d]%s", getId(), getName());
	}

}
