/*
 * Empty marker classes naming single-object and list query views.
 */
package com.dm.bean;

public class MMSJsonView {
	 /**
     * 查询单个对象时使用的视图类型
     */
    public static class Query {}

    /**
     * 查询多个对象时使用的视图类型
     */
    public static class QueryList {}
}
