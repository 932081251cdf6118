/*
 * Two-valued validity flag; by ordinal INVALID is 0 and VALID is 1.
 */
package com.dm.mms.enumerate;

public enum ValidState {
	INVALID, VALID;
}
