package com.dm.mms.enumerate;

/**
 * 性别。Declaration order is the order offered in the gender picker.
 */
public enum Gender {
    MALE("男"),
    FEMALE("女"),
    SECRET("保密");

    private final String description;

    Gender(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
