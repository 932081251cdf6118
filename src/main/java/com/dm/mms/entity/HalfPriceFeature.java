/*
 * One row of the half-time table: a member level id paired with the extra points and extra price
 * that HalfPrice returns for that level.
 */
package com.dm.mms.entity;

/**
 * 会员等级及对应价格的封装.
 */

public class HalfPriceFeature {
    /**
     * 会员等级ID.
     */
    int memberTypeId;

    /**
     * 附加的小轮会员的积分.
     */
    int integration;

    /**
     * 附加的小轮会员的上钟价格.
     */
    float halfTimePrice;

    /**
     * The fields have package access, which lets HalfPrice read them directly without going
     * through these accessors.
     */
    public int getMemberTypeId() {
        return memberTypeId;
    }

    public void setMemberTypeId(int memberTypeId) {
        this.memberTypeId = memberTypeId;
    }

    public int getIntegration() {
        return integration;
    }

    public void setIntegration(int integration) {
        this.integration = integration;
    }

    public float getHalfTimePrice() {
        return halfTimePrice;
    }

    public void setHalfTimePrice(float halfTimePrice) {
        this.halfTimePrice = halfTimePrice;
    }
}
