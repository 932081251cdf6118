/*
 * Declares an empty public class with no fields or methods.
 */
package com.dm.mmc.discount.fragment;

public class TimePeriodBatchEnableFragment {
}
