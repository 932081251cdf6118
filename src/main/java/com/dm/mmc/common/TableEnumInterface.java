/*
 * Per-constant section hooks: row ids or a data flag; defaults give neither.
 */
package com.dm.mmc.common;

public interface TableEnumInterface<T extends Enum<T>> {

    default int[] idsOfSection() {
        return null;
    }

    default boolean sectionIsData() {
        return false;
    }


}
