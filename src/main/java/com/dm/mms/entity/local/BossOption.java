/*
 * Plain holder of one option as public key and value strings tagged with a cloud id; the empty
 * constructor leaves cloudId 0 and both strings null.
 */
package com.dm.mms.entity.local;

/**
 * 老板模式选项配置的本地缓存
 */
public class BossOption {
    public int cloudId;
    public String key;
    public String value;

    public BossOption() {
    }

    public BossOption(int cloudId, String key, String value) {
        this.cloudId = cloudId;
        this.key = key;
        this.value = value;
    }
}
