package com.dm.mms.entity;

/**
 * 员工收入中的派工项
 */
public class AssignItem {
}
