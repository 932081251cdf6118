/*
 * Declares an empty public class that has no members of its own.
 */
package com.dm.mmc.discount.entity;

public class DiscountActivityEntity$DayOfWeekEnum_$$ExternalSynthetic0 {
}
