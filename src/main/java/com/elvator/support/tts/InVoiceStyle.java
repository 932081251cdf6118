/*
 * Defines the two speaking styles, each with a numeric id that is stored in preferences and a
 * display name. Ids do not follow declaration order: AUTO is 1 and ALPHA is 0.
 */
package com.elvator.support.tts;

public enum InVoiceStyle implements IVoiceSetting{
    AUTO(1, "平铺直叙"),
    ALPHA(0, "一字一顿");

    private final int id;
    private final String name;

    InVoiceStyle(int id, String name) {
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
     * Linear scan over the constants that returns null when no constant has the id, so callers
     * must supply a fallback.
     */
    public static InVoiceStyle getById(int id) {
        for (InVoiceStyle style : InVoiceStyle.values()) {
            if (style.getId() == id) {
                return style;
            }
        }
        return null;
    }

    @Override
    public String getSpeakingString() {
        // Builds "[f" + id + "]" + name; for example, AUTO gives "[f1]平铺直叙".
        return String.format("[f%d]%s", getId(), getName());
    }
}
