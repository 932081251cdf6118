package com.dm.mms.entity;

/**
 * 供货商
 */
public class SupplyVendor {
}
