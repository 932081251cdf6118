/*
 * Four unlabelled states: invalid, added, refused, or not yet handled.
 */
package com.dm.mms.enumerate;

public enum ApplicantState {
    INVALID,
    ADDED,
    REFUSED,
    NOT_HANDLED,
}
