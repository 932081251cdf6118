package com.dm.mms.entity;

/**
 * 小程序订单配送信息
 */
public class Delivery {
}
