package com.dm.mms.entity.statistics;

/**
 * 某月员工服务排行: the same figures as the daily ranking, one row per employee.
 */
public class EmployeeServe extends DailyServe {
}
