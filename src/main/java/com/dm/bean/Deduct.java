/*
 * Holds deduction settings: a DeductType plus per-service maps keyed by Integer and all-hour
 * scalars, in fixed, ratio, RatioPair or ladder form, most repeated in Ex, Temp, Cond, AddWork and
 * Add variants. Several getters resolve defaults. The all-hour Ex, Temp and Cond getters fall back
 * to the base all-hour value when their own field is null. The per-service fixed and ratio Ex
 * getters copy the base map into their own field on first read. Other variants return null until
 * set, and the nested Ladder maps tier starts to amounts and renders them as Chinese text.
 */
package com.dm.bean;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.elvator.support.Fusion;
import com.dm.mms.enumerate.DeductType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Most fields are package-private, so other classes in com.dm.bean can read them directly and
 * bypass the fallback logic in the getters.
 */
public class Deduct {
    /**
     * Nothing in this class branches on the type; it is only stored and returned.
     */
    private DeductType type;
    /**
     * The class creates none of the per-service maps: each stays null until its setter runs,
     * except that the fixed and ratio Ex getters may fill their field from the base map.
     */
    HashMap<Integer, Ladder> perServiceLadderDeduct;
    HashMap<Integer, Float> perServiceFixedDeduct;
    HashMap<Integer, Float> perServiceRatioDeduct;
    HashMap<Integer, RatioPair> perServiceRatioPairDeduct;
    /**
     * Unlike the fixed and ratio Ex maps, this one gets no lazy copy from
     * perServiceRatioPairDeduct, so its getter returns null until set.
     */
    HashMap<Integer, RatioPair> perServiceRatioPairDeductEx;
    HashMap<Integer, Float> perServiceFixedDeductEx;
    HashMap<Integer, Float> perServiceRatioDeductEx;
    HashMap<Integer, Float> perServiceFixedDeductTemp;
    HashMap<Integer, Float> perServiceFixedDeductCond;
    HashMap<Integer, Float> perServiceRatioDeductTemp;
    HashMap<Integer, Float> perServiceRatioDeductCond;
    /**
     * The Temp and Cond maps have no fallback to the base maps, unlike the all-hour Temp and Cond
     * scalars.
     */
    HashMap<Integer, RatioPair> perServiceRatioPairDeductTemp;
    HashMap<Integer, RatioPair> perServiceRatioPairDeductCond;
       
    //附加额外的扣点设置
    HashMap<Integer, Float> perServiceFixedDeductAddWork;
    /**
     * The AddWork and Add fields, map or scalar, are returned as stored, with no fallback to any
     * base value.
     */
    HashMap<Integer, Float> perServiceFixedDeductAdd;
    HashMap<Integer, Float> perServiceRatioDeductAddWork;
    HashMap<Integer, Float> perServiceRatioDeductAdd;
    HashMap<Integer, RatioPair> perServiceRatioPairDeductAddWork;
    HashMap<Integer, RatioPair> perServiceRatioPairDeductAdd;
    
  /**
    * 此处开始为全时段的扣点模式配置变量
    */
    Ladder allHourLadderDeduct;
    /**
     * getAllHourFixedDeductEx, Temp and Cond return this base value while their own field is null,
     * so changing it also changes their results.
     */
    Float allHourFixedDeduct;
    /**
     * Base value for the Ex, Temp and Cond price-ratio getters whenever their own field is null.
     */
    Float allPriceRatioDeduct;
    Float allHourFixedDeductEx;
    Float allHourFixedDeductTemp;
    Float allHourFixedDeductCond;
    Float allPriceRatioDeductEx;
    Float allPriceRatioDeductTemp;
    Float allPriceRatioDeductCond;
    
    Float  allHourFixedDeductAddWork;
    Float allHourFixedDeductAdd;
    
    Float allPriceRatioDeductAddWork;
    Float allPriceRatioDeductAdd;
    /**
     * These flags are stored independently: setting one changes neither the other nor
     * ratioOnRealMoney.
     */
    private boolean ratioOnRealPay;
    private boolean ratioOnRealPayEx;
    

    //是否按实付计算比例，1 表示是
    private int ratioOnRealMoney;
    
    public DeductType getType() {
        return type;
    }

    public void setType(DeductType type) {
        this.type = type;
    }

    public HashMap<Integer, Ladder> getPerServiceLadderDeduct() {
        return perServiceLadderDeduct;
    }

    public void setPerServiceLadderDeduct(HashMap<Integer, Ladder> perServiceLadderDeduct) {
        this.perServiceLadderDeduct = perServiceLadderDeduct;
    }

    public HashMap<Integer, Float> getPerServiceFixedDeduct() {
        return perServiceFixedDeduct;
    }

    public void setPerServiceFixedDeduct(HashMap<Integer, Float> perServiceFixedDeduct) {
        this.perServiceFixedDeduct = perServiceFixedDeduct;
    }

    public Ladder getAllHourLadderDeduct() {
        return allHourLadderDeduct;
    }

    public void setAllHourLadderDeduct(Ladder allHourLadderDeduct) {
        this.allHourLadderDeduct = allHourLadderDeduct;
    }

    public Float getAllHourFixedDeduct() {
        return allHourFixedDeduct;
    }

    public void setAllHourFixedDeduct(Float allHourFixedDeduct) {
        this.allHourFixedDeduct = allHourFixedDeduct;
    }

    public HashMap<Integer, Float> getPerServiceRatioDeduct() {
        return perServiceRatioDeduct;
    }

    public void setPerServiceRatioDeduct(HashMap<Integer, Float> perServiceRatioDeduct) {
        this.perServiceRatioDeduct = perServiceRatioDeduct;
    }

    public Float getAllPriceRatioDeduct() {
        return allPriceRatioDeduct;
    }

    public void setAllPriceRatioDeduct(Float allPriceRatioDeduct) {
        this.allPriceRatioDeduct = allPriceRatioDeduct;
    }

    public HashMap<Integer, RatioPair> getPerServiceRatioPairDeduct() {
        return perServiceRatioPairDeduct;
    }

    public void setPerServiceRatioPairDeduct(HashMap<Integer, RatioPair> perServiceRatioPairDeduct) {
        this.perServiceRatioPairDeduct = perServiceRatioPairDeduct;
    }

    public HashMap<Integer, RatioPair> getPerServiceRatioPairDeductEx() {
        return perServiceRatioPairDeductEx;
    }

    public void setPerServiceRatioPairDeductEx(HashMap<Integer, RatioPair> perServiceRatioPairDeductEx) {
        this.perServiceRatioPairDeductEx = perServiceRatioPairDeductEx;
    }

    public boolean isRatioOnRealPay() {
        return ratioOnRealPay;
    }

    public void setRatioOnRealPay(boolean ratioOnRealPay) {
        this.ratioOnRealPay = ratioOnRealPay;
    }

    /**
     * On a read where the Ex map is null and the base map is not, fastjson turns the base map into
     * JSON and parses it back into a new HashMap, which is kept in the field. Edits to that map
     * leave perServiceFixedDeduct untouched, and later changes to the base map are not seen.
     * Setting the Ex field to null makes the next read copy again. If both maps are null the
     * result is null.
     */
    public HashMap<Integer, Float> getPerServiceFixedDeductEx() {
        if (perServiceFixedDeductEx == null && perServiceFixedDeduct != null)//initializing
            perServiceFixedDeductEx = JSONObject.parseObject(
                    JSONObject.toJSONString(perServiceFixedDeduct), new TypeReference<HashMap<Integer, Float>>() {});
        return perServiceFixedDeductEx;
    }

    public void setPerServiceFixedDeductEx(HashMap<Integer, Float> perServiceFixedDeductEx) {
        this.perServiceFixedDeductEx = perServiceFixedDeductEx;
    }

    /**
     * Same lazy copy, from perServiceRatioDeduct: base {1: 10.0} with Ex unset yields a new map
     * {1: 10.0}, stored for later reads.
     */
    public HashMap<Integer, Float> getPerServiceRatioDeductEx() {
        if (perServiceRatioDeductEx == null && perServiceRatioDeduct != null)//initializing
            perServiceRatioDeductEx = JSONObject.parseObject(
                    JSONObject.toJSONString(perServiceRatioDeduct), new TypeReference<HashMap<Integer, Float>>() {});
        return perServiceRatioDeductEx;
    }

    public void setPerServiceRatioDeductEx(HashMap<Integer, Float> perServiceRatioDeductEx) {
        this.perServiceRatioDeductEx = perServiceRatioDeductEx;
    }

    /**
     * Base 5.0 with Ex null gives 5.0, and Ex 3.0 gives 3.0. Nothing is stored, so later changes
     * to the base keep showing through while Ex stays null.
     */
    public Float getAllHourFixedDeductEx() {
        return allHourFixedDeductEx == null ? allHourFixedDeduct : allHourFixedDeductEx;
    }

    public void setAllHourFixedDeductEx(Float allHourFixedDeductEx) {
        this.allHourFixedDeductEx = allHourFixedDeductEx;
    }

    /**
     * Same null fallback, to allPriceRatioDeduct.
     */
    public Float getAllPriceRatioDeductEx() {
        return allPriceRatioDeductEx == null ? allPriceRatioDeduct : allPriceRatioDeductEx;
    }

    public void setAllPriceRatioDeductEx(Float allPriceRatioDeductEx) {
        this.allPriceRatioDeductEx = allPriceRatioDeductEx;
    }

    /**
     * Returned as stored, possibly null; no copy from perServiceFixedDeduct happens for Temp or
     * Cond maps.
     */
    public HashMap<Integer, Float> getPerServiceFixedDeductTemp() {
        return perServiceFixedDeductTemp;
    }

    public HashMap<Integer, Float> getPerServiceFixedDeductCond() {
        return perServiceFixedDeductCond;
    }

    public HashMap<Integer, Float> getPerServiceRatioDeductTemp() {
        return perServiceRatioDeductTemp;
    }

    public HashMap<Integer, Float> getPerServiceRatioDeductCond() {
        return perServiceRatioDeductCond;
    }

    /**
     * The Temp and Cond all-hour getters use the same fallback to allHourFixedDeduct or
     * allPriceRatioDeduct; if both values are null the result is null.
     */
    public Float getAllHourFixedDeductTemp() {
        return allHourFixedDeductTemp == null ? allHourFixedDeduct : allHourFixedDeductTemp;
    }

    public Float getAllHourFixedDeductCond() {
        return allHourFixedDeductCond == null ? allHourFixedDeduct : allHourFixedDeductCond;
    }

    public Float getAllPriceRatioDeductTemp() {
        return allPriceRatioDeductTemp == null ? allPriceRatioDeduct : allPriceRatioDeductTemp;
    }

    public Float getAllPriceRatioDeductCond() {
        return allPriceRatioDeductCond == null ? allPriceRatioDeduct : allPriceRatioDeductCond;
    }

    public HashMap<Integer, RatioPair> getPerServiceRatioPairDeductTemp() {
        return perServiceRatioPairDeductTemp;
    }

    public HashMap<Integer, RatioPair> getPerServiceRatioPairDeductCond() {
        return perServiceRatioPairDeductCond;
    }

    public void setPerServiceFixedDeductTemp(HashMap<Integer, Float> perServiceFixedDeductTemp) {
        this.perServiceFixedDeductTemp = perServiceFixedDeductTemp;
    }

    public void setPerServiceFixedDeductCond(HashMap<Integer, Float> perServiceFixedDeductCond) {
        this.perServiceFixedDeductCond = perServiceFixedDeductCond;
    }

    public void setPerServiceRatioDeductTemp(HashMap<Integer, Float> perServiceRatioDeductTemp) {
        this.perServiceRatioDeductTemp = perServiceRatioDeductTemp;
    }

    public void setPerServiceRatioDeductCond(HashMap<Integer, Float> perServiceRatioDeductCond) {
        this.perServiceRatioDeductCond = perServiceRatioDeductCond;
    }

    public void setAllHourFixedDeductTemp(Float allHourFixedDeductTemp) {
        this.allHourFixedDeductTemp = allHourFixedDeductTemp;
    }

    public void setAllHourFixedDeductCond(Float allHourFixedDeductCond) {
        this.allHourFixedDeductCond = allHourFixedDeductCond;
    }

    public void setAllPriceRatioDeductTemp(Float allPriceRatioDeductTemp) {
        this.allPriceRatioDeductTemp = allPriceRatioDeductTemp;
    }

    public void setAllPriceRatioDeductCond(Float allPriceRatioDeductCond) {
        this.allPriceRatioDeductCond = allPriceRatioDeductCond;
    }

    public void setPerServiceRatioPairDeductTemp(HashMap<Integer, RatioPair> perServiceRatioPairDeductTemp) {
        this.perServiceRatioPairDeductTemp = perServiceRatioPairDeductTemp;
    }

    public void setPerServiceRatioPairDeductCond(HashMap<Integer, RatioPair> perServiceRatioPairDeductCond) {
        this.perServiceRatioPairDeductCond = perServiceRatioPairDeductCond;
    }

    public HashMap<Integer, Float> getPerServiceFixedDeductAddWork() {
        return perServiceFixedDeductAddWork;
    }

    public void setPerServiceFixedDeductAddWork(HashMap<Integer, Float> perServiceFixedDeductAddWork) {
        this.perServiceFixedDeductAddWork = perServiceFixedDeductAddWork;
    }

    public HashMap<Integer, Float> getPerServiceFixedDeductAdd() {
        return perServiceFixedDeductAdd;
    }

    public void setPerServiceFixedDeductAdd(HashMap<Integer, Float> perServiceFixedDeductAdd) {
        this.perServiceFixedDeductAdd = perServiceFixedDeductAdd;
    }

    public HashMap<Integer, Float> getPerServiceRatioDeductAddWork() {
        return perServiceRatioDeductAddWork;
    }

    public void setPerServiceRatioDeductAddWork(HashMap<Integer, Float> perServiceRatioDeductAddWork) {
        this.perServiceRatioDeductAddWork = perServiceRatioDeductAddWork;
    }

    public HashMap<Integer, Float> getPerServiceRatioDeductAdd() {
        return perServiceRatioDeductAdd;
    }

    public void setPerServiceRatioDeductAdd(HashMap<Integer, Float> perServiceRatioDeductAdd) {
        this.perServiceRatioDeductAdd = perServiceRatioDeductAdd;
    }

    /**
     * No fallback here: returns null until set, even when allHourFixedDeduct has a value.
     */
    public Float getAllHourFixedDeductAddWork() {
        return allHourFixedDeductAddWork;
    }

    public void setAllHourFixedDeductAddWork(Float allHourFixedDeductAddWork) {
        this.allHourFixedDeductAddWork = allHourFixedDeductAddWork;
    }

    public Float getAllHourFixedDeductAdd() {
        return allHourFixedDeductAdd;
    }

    public void setAllHourFixedDeductAdd(Float allHourFixedDeductAdd) {
        this.allHourFixedDeductAdd = allHourFixedDeductAdd;
    }

    public Float getAllPriceRatioDeductAddWork() {
        return allPriceRatioDeductAddWork;
    }

    public void setAllPriceRatioDeductAddWork(Float allPriceRatioDeductAddWork) {
        this.allPriceRatioDeductAddWork = allPriceRatioDeductAddWork;
    }

    public Float getAllPriceRatioDeductAdd() {
        return allPriceRatioDeductAdd;
    }

    public void setAllPriceRatioDeductAdd(Float allPriceRatioDeductAdd) {
        this.allPriceRatioDeductAdd = allPriceRatioDeductAdd;
    }

    public HashMap<Integer, RatioPair> getPerServiceRatioPairDeductAddWork() {
        return perServiceRatioPairDeductAddWork;
    }

    public void setPerServiceRatioPairDeductAddWork(HashMap<Integer, RatioPair> perServiceRatioPairDeductAddWork) {
        this.perServiceRatioPairDeductAddWork = perServiceRatioPairDeductAddWork;
    }

    public HashMap<Integer, RatioPair> getPerServiceRatioPairDeductAdd() {
        return perServiceRatioPairDeductAdd;
    }

    public void setPerServiceRatioPairDeductAdd(HashMap<Integer, RatioPair> perServiceRatioPairDeductAdd) {
        this.perServiceRatioPairDeductAdd = perServiceRatioPairDeductAdd;
    }

	/**
	 * True only when the stored int is exactly 1. A value such as 2, set through the int setter,
	 * reads as false here while getRatioOnRealMoney still returns 2.
	 */
	public boolean isRatioOnRealMoney() {
		return ratioOnRealMoney == 1;
	}

	/**
	 * Writes 1 or 0, so the boolean and int accessors agree after this call.
	 */
	public void setRatioOnRealMoney(boolean ratioOnRealMoney) {
		this.ratioOnRealMoney = ratioOnRealMoney ? 1 
				: 0 ;
	}

	public boolean isRatioOnRealPayEx() {
		return ratioOnRealPayEx;
	}

	public void setRatioOnRealPayEx(boolean ratioOnRealPayEx) {
		this.ratioOnRealPayEx = ratioOnRealPayEx;
	}

	/**
	 * Raw stored value; the boolean and int setter overloads both write this one field.
	 */
	public int getRatioOnRealMoney() {
		return ratioOnRealMoney;
	}

	public void setRatioOnRealMoney(int ratioOnRealMoney) {
		this.ratioOnRealMoney = ratioOnRealMoney;
	}
	
    /**
     * Tiered amounts keyed by each tier's start. The HashMap is unordered, so any ordering comes
     * from sorting, as toString does.
     */
    public static class Ladder {
        /**
         * Set through newInstance or the setter; nothing inside Ladder reads it.
         */
        private boolean aggressive;
        HashMap<Integer, Float> ladders;

        public boolean isAggressive() {
            return aggressive;
        }

        public void setAggressive(boolean aggressive) {
            this.aggressive = aggressive;
        }

        public HashMap<Integer, Float> getLadders() {
            return ladders;
        }

        public void setLadders(HashMap<Integer, Float> ladders) {
            this.ladders = ladders;
        }

        /**
         * Creates the map on first use; putting a start that is already present replaces the
         * earlier amount.
         */
        public void put(int start, float deduct) {
            if (ladders == null) {
                ladders = new HashMap<>();
            }
            ladders.put(start, deduct);
        }

        /**
         * The returned ladder's map stays null until put or setLadders is called.
         */
        public static Ladder newInstance(boolean aggressive) {
            Ladder ladder = new Ladder();
            ladder.setAggressive(aggressive);
            return ladder;
        }

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            // When Fusion.isEmpty reports the map as empty, returns the text 未设置 before any
            // sorting.
            if (Fusion.isEmpty(ladders))
                return "未设置";
            List<Map.Entry<Integer, Float>> list = new ArrayList<>(ladders.entrySet());
            // Sorts tiers by ascending start, so the output does not depend on HashMap iteration
            // order.
            Collections.sort(list, (o1, o2) -> o1.getKey() - o2.getKey());
            // A single tier prints only its amount, never its start: {0: 8.0} gives 每个钟提成8.0元.
            if (ladders.size() == 1) {
                return "每个钟提成" + list.get(0).getValue() + "元";
            }
            // Each adjacent pair forms a range labelled with the lower tier's amount: {0: 10.0, 5:
            // 15.0, 10: 20.0} appends 0~5提成10.0元， then 5~10提成15.0元，.
            for (int i = 1; i < list.size(); i++) {
                result.append(list.get(i - 1).getKey())
                        .append("~")
                        .append(list.get(i).getKey())
                        .append("提成")
                        .append(list.get(i - 1).getValue())
                        .append("元，");
            }
            // The highest start is open-ended, finishing the example with 10以上提成20.0元; list and
            // map have the same size, so either gives the last index.
            return result.append(list.get(ladders.size() - 1).getKey())
                    .append("以上提成")
                    .append(list.get(ladders.size() - 1).getValue())
                    .append("元")
                    .toString();
        }
    }
}
