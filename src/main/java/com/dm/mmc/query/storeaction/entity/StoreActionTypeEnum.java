/*
 * Operation types for store action logs, identified by ordinal; getByTypeId maps an id back, and
 * any unmatched id such as -1 or 9 falls back to OTHER.
 */
package com.dm.mmc.query.storeaction.entity;

public enum StoreActionTypeEnum {
    CREATE("创建"),
    MODIFY("修改"),
    DELETE("删除"),
    OTHER("其他");

    public final String displayName;


    StoreActionTypeEnum(String displayName) {
        this.displayName = displayName;
    }

    public static StoreActionTypeEnum getByTypeId(int typeId) {
        for (StoreActionTypeEnum sate : StoreActionTypeEnum.values()) {
            if (sate.ordinal() == typeId) {
                return sate;
            }
        }
        return OTHER;
    }
}
