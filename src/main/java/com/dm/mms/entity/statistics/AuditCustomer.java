/*
 * Carries customer audit totals, each behind a plain getter and setter. They cover a headcount,
 * per-grade counts, money and bonus amounts, owed amounts and headcounts split by expiry state.
 * Nothing is computed here; numbers read 0 and lists read null until set.
 */
package com.dm.mms.entity.statistics;

import com.dm.bean.AuditGrade;
import com.dm.bean.IdNameValue;
import com.dm.mms.entity.BeanListItem;

import java.util.List;

public class AuditCustomer extends BeanListItem {

    /**
     * count and the three expiry counts are long while the money fields are float; the class does
     * not check that the expiry counts add up to count.
     */
    private long count;

    /**
     * gradeCount and auditGrade are separate lists with different element types, each null until
     * its setter runs.
     */
    private List<IdNameValue> gradeCount;

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public List<IdNameValue> getGradeCount() {
        return gradeCount;
    }

    public void setGradeCount(List<IdNameValue> gradeCount) {
        this.gradeCount = gradeCount;
    }

    private float money;

    private float bonus;

    private float chargeOwe;

    private float consumeOwe;

    private List<AuditGrade> auditGrade;

	private long persistCount; // 永久有效，人数
	private long aboutToExpiredCount; // 即将到期，人数
	private long expiredCount; // 到期

    public float getMoney() {
        return money;
    }

    public void setMoney(float money) {
        this.money = money;
    }

    public float getBonus() {
        return bonus;
    }

    public void setBonus(float bonus) {
        this.bonus = bonus;
    }

    public float getChargeOwe() {
        return chargeOwe;
    }

    public void setChargeOwe(float chargeOwe) {
        this.chargeOwe = chargeOwe;
    }

    public float getConsumeOwe() {
        return consumeOwe;
    }

    public void setConsumeOwe(float consumeOwe) {
        this.consumeOwe = consumeOwe;
    }

    /**
     * The long count is returned as a long, matching the setter.
     */
    public long getExpiredCount() {
        return expiredCount;
    }

	public long getPersistCount() {
		return persistCount;
	}

	public void setPersistCount(long persistCount) {
		this.persistCount = persistCount;
	}

	public long getAboutToExpiredCount() {
		return aboutToExpiredCount;
	}

	public void setAboutToExpiredCount(long aboutToExpiredCount) {
		this.aboutToExpiredCount = aboutToExpiredCount;
	}

	public void setExpiredCount(long expiredCount) {
        this.expiredCount = expiredCount;
    }

    /**
     * Returns the stored list itself, so edits made through it change this record.
     */
    public List<AuditGrade> getAuditGrade() {
        return auditGrade;
    }

    public void setAuditGrade(List<AuditGrade> auditGrade) {
        this.auditGrade = auditGrade;
    }
}
