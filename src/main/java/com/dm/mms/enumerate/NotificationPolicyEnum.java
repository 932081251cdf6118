/*
 * Three notification policies, each with a numeric id and display name.
 */
package com.dm.mms.enumerate;

public enum NotificationPolicyEnum {
    DIRECT(0, "直接发送"),
    ASK(1, "询问"),
    DISABLE(2, "不发送");

    public int policyId;
    public String display;

    NotificationPolicyEnum(int id, String name) {
        this.policyId = id;
        this.display = name;
    }

    /**
     * Linear scan over values(); an unmatched id such as 5 returns ASK, never null.
     */
    public static NotificationPolicyEnum parser(int policyId) {
        for (NotificationPolicyEnum npe : values()) {
            if (npe.policyId == policyId) {
                return npe;
            }
        }
        return ASK;
    }
}
