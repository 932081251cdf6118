/*
 * Defines three word-reading modes, each with a numeric id that is stored in preferences and a
 * display name. The ids 0 to 2 follow declaration order.
 */
package com.elvator.support.tts;

public enum InVoiceWord implements IVoiceSetting{
    AUTO(0, "自动判断"),
    ALPHA(1, "字母发音方式"),
    WORD(2, "单词发音方式");

    private final int id;
    private final String name;

    InVoiceWord(int id, String name) {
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
     * Linear scan that returns null for an unknown id; callers fall back to AUTO.
     */
    public static InVoiceWord getById(int id) {
        for (InVoiceWord word : InVoiceWord.values()) {
            if (word.getId() == id) {
                return word;
            }
        }
        return null;
    }

    @Override
    public String getSpeakingString() {
        // Builds "[h" + id + "]" + name + ",hello"; for example, ALPHA gives "[h1]字母发音方式,hello".
        return String.format("[h%d]%s,hello", getId(), getName());
    }
}
