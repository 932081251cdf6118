/*
 * Holds a menu value and its order value as two public int fields.
 */
package com.dm.mms.bean;

public class SortMenuItem {

	public int menu;

	public int order;
}
