/*
 * Three unlabelled card kinds: normal, points-based, and once card.
 */
package com.dm.mms.enumerate;

public enum CardType {
    NORMAL,
    POINTS,
    ONCE_CARD;
}
