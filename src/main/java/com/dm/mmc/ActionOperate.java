/*
 * Enum with two values, SELECT and MANAGER, describing an action mode.
 */
package com.dm.mmc;

public enum ActionOperate {
    SELECT,
    MANAGER,
}
