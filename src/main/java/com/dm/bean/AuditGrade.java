/*
 * Holds card statistics for one row: counts, points and amounts, plus once-card data kept as JSON
 * text and parsed into a map on demand; Lombok generates the getters and setters.
 */
package com.dm.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.dm.mms.enumerate.CardType;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AuditGrade {

    private int id;
    private int count;                  //卡数量
    private int aboutToExpiredCount;    //即将过期数量
    private int expiredCount;           //已过期数量

    private int persistCount;//常驻卡数量
    private int points;                 //总积分

    private float bonus;                //奖励额度
    private float money;                //卡内余额
    private float owCharge;             //充值金额
    private float owConsume;            //消费金额

    private String name;
    private CardType cardType;
    private String onceCardInfos;

    /**
     * Parses the JSON on every call, so changes to the returned map never reach onceCardInfos;
     * e.g. {"3":5} yields key 3 mapped to 5.
     */
    public Map<Integer,Integer> getOnceCardInfoMap() {
        return JSON.parseObject(onceCardInfos, new TypeReference<Map<Integer, Integer>>() {});
    }
}
