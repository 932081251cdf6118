package com.dm.mms.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.elvator.support.Fusion;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.cache.MemCache;
import com.dm.mms.enumerate.CardType;
import com.dm.mms.enumerate.MemberState;
import com.dm.mms.enumerate.ReChargeType;
import com.dm.support.CriteriaUtil;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 会员对象
 */
public class Customer extends BeanListItem {

    private String name;//会员姓名
    private String serial;//卡号
    private String tel;//手机号
    private String passwd;//会员密码(MD5)
    private String wxpasswd;//微信绑定密码(MD5)
    private String identity;//身份证
    private String address;
    private String organization;//单位名称
    private String remark;//备注

    private CustomerGrade grade;//会员卡类型
    private MemberState vs;
    private ReChargeType reChargeType;

    private float money;//本金余额
    private float bonus;//赠金余额
    private float totalMoney;//累计本金
    private float totalBonus;//累计赠金
    private float owCharge;//充值欠费
    private float owConsume;//消费欠费
    private float refund;//可退金额
    private int points;//剩余积分

    /**
     * 0 means the customer receives no SMS, 255 means all SMS are received.
     */
    private int smsPolicy;
    private int month;//生日月份
    private int day;//生日日期
    private boolean lunar;//农历生日

    private boolean wx;//已绑定微信
    private boolean expired;//已过期
    private boolean existGiveOnceCard;//存在赠送的服务次数
    private boolean canGetCardCommission;//可获得办卡提成

    private String onceCardInfos;//剩余服务次数，OnceCardInfo 的 JSON 数组

    private Date vdate;//有效期，null 表示永久有效
    private Date cdate;

    /**
     * Set while creating the customer: no charge commission is paid for this recharge.
     */
    @JSONField(serialize = false, deserialize = false)
    public boolean ignoreChargeCommission;

    /**
     * 把输入的卡号、姓名、姓名首字母或电话号码转换为会员查询条件。精确搜索时按相等匹配，模糊搜索时按包含匹配；
     * 模糊搜索时空输入不加条件，返回 null。
     */
    public static String wildcard(String input) {
        if (isFuzzy()) {
            if (Fusion.isEmpty(input)) {
                return null;
            }
            return CriteriaUtil.or(CriteriaUtil.like("serial", input), CriteriaUtil.like("name", input),
                    CriteriaUtil.like("tel", input));
        }
        return CriteriaUtil.or(CriteriaUtil.eq("serial", input), CriteriaUtil.eq("name", input),
                CriteriaUtil.eq("tel", input));
    }

    /**
     * True when the store searches customers fuzzily (the exact option is off or the last-four
     * option is on).
     */
    public static boolean isFuzzy() {
        return MemCache.isSearchFuzzyLastFour() || !MemCache.isSearch_customer_exact();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getPasswd() {
        return passwd;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    public String getWxpasswd() {
        return wxpasswd;
    }

    public void setWxpasswd(String wxpasswd) {
        this.wxpasswd = wxpasswd;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public CustomerGrade getGrade() {
        return grade;
    }

    public void setGrade(CustomerGrade grade) {
        this.grade = grade;
    }

    public MemberState getVs() {
        return vs;
    }

    public void setVs(MemberState vs) {
        this.vs = vs;
    }

    public ReChargeType getReChargeType() {
        return reChargeType;
    }

    public void setReChargeType(ReChargeType reChargeType) {
        this.reChargeType = reChargeType;
    }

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

    /**
     * 卡内余额：本金加赠金
     */
    @JSONField(serialize = false)
    public float getBalance() {
        return money + bonus;
    }

    public float getTotalMoney() {
        return totalMoney;
    }

    public void setTotalMoney(float totalMoney) {
        this.totalMoney = totalMoney;
    }

    public float getTotalBonus() {
        return totalBonus;
    }

    public void setTotalBonus(float totalBonus) {
        this.totalBonus = totalBonus;
    }

    public float getOwCharge() {
        return owCharge;
    }

    public void setOwCharge(float owCharge) {
        this.owCharge = owCharge;
    }

    public float getOwConsume() {
        return owConsume;
    }

    public void setOwConsume(float owConsume) {
        this.owConsume = owConsume;
    }

    public float getRefund() {
        return refund;
    }

    public void setRefund(float refund) {
        this.refund = refund;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public int getSmsPolicy() {
        return smsPolicy;
    }

    public void setSmsPolicy(int smsPolicy) {
        this.smsPolicy = smsPolicy;
    }

    /**
     * 会员是否接收短信
     */
    @JSONField(serialize = false)
    public boolean isReceiveSms() {
        return smsPolicy != 0;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public boolean isLunar() {
        return lunar;
    }

    public void setLunar(boolean lunar) {
        this.lunar = lunar;
    }

    public boolean isWx() {
        return wx;
    }

    public void setWx(boolean wx) {
        this.wx = wx;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public boolean isExistGiveOnceCard() {
        return existGiveOnceCard;
    }

    public void setExistGiveOnceCard(boolean existGiveOnceCard) {
        this.existGiveOnceCard = existGiveOnceCard;
    }

    public boolean isCanGetCardCommission() {
        return canGetCardCommission;
    }

    public void setCanGetCardCommission(boolean canGetCardCommission) {
        this.canGetCardCommission = canGetCardCommission;
    }

    public String getOnceCardInfos() {
        return onceCardInfos;
    }

    public void setOnceCardInfos(String onceCardInfos) {
        this.onceCardInfos = onceCardInfos;
    }

    public Date getVdate() {
        return vdate;
    }

    public void setVdate(Date vdate) {
        this.vdate = vdate;
    }

    public Date getCdate() {
        return cdate;
    }

    public void setCdate(Date cdate) {
        this.cdate = cdate;
    }

    /**
     * 次卡
     */
    @JSONField(serialize = false)
    public boolean isCountsCard() {
        return grade != null && grade.getCardType() == CardType.ONCE_CARD;
    }

    /**
     * 积分卡
     */
    @JSONField(serialize = false)
    public boolean isPointsCard() {
        return grade != null && grade.getCardType() == CardType.POINTS;
    }

    /**
     * 储值卡
     */
    @JSONField(serialize = false)
    public boolean isStoredValueCard() {
        return grade != null && grade.getCardType() == CardType.NORMAL;
    }

    /**
     * 会员卡类型允许充值时才可充值
     */
    public boolean enableRecharge() {
        return grade != null && grade.enableRecharge();
    }

    /**
     * Remaining service counts keyed by service id; entries of one service are merged. Parsed
     * afresh on every call, never null.
     */
    @JSONField(serialize = false)
    public Map<Integer, OnceCardInfo> getRemainCountsMap() {
        Map<Integer, OnceCardInfo> map = new LinkedHashMap<>();
        if (Fusion.isEmpty(onceCardInfos)) {
            return map;
        }
        List<OnceCardInfo> infos = JSON.parseArray(onceCardInfos, OnceCardInfo.class);
        if (infos == null) {
            return map;
        }
        for (OnceCardInfo info : infos) {
            OnceCardInfo exist = map.get(info.getServiceId());
            if (exist == null) {
                map.put(info.getServiceId(), info);
            } else {
                exist.appendDetail(info);
            }
        }
        return map;
    }

    /**
     * 剩余服务次数说明，附带价值
     */
    @JSONField(serialize = false)
    public String getOnceContent() {
        return getOnceContent(true);
    }

    /**
     * 剩余服务次数说明
     *
     * @param isPriceDisplay 是否显示每项的价值
     */
    public String getOnceContent(boolean isPriceDisplay) {
        return OnceCardInfo.toListDisplay(new java.util.ArrayList<>(getRemainCountsMap().values()), isPriceDisplay);
    }

    /**
     * 卡号，姓名，卡类型，余额或剩余次数，需要时附带积分
     */
    private String buildItem(boolean isShowPoint) {
        StringBuilder sb = new StringBuilder();
        if (!Fusion.isEmpty(serial)) {
            sb.append(serial);
            sb.append("，");
        }
        sb.append(name);
        if (grade != null) {
            sb.append("，");
            sb.append(grade.getName());
        }
        if (isCountsCard()) {
            sb.append("，剩余：");
            sb.append(getOnceContent(false));
        } else {
            sb.append("，余额");
            sb.append(MMCUtil.getFloatToStr(getBalance()));
            sb.append("元");
        }
        if (isShowPoint) {
            sb.append("，积分");
            sb.append(points);
        }
        if (vs == MemberState.LOSS) {
            sb.append("，已挂失");
        }
        if (expired) {
            sb.append("，已过期");
        }
        return sb.toString();
    }

    /**
     * The item set last, or the full text with points when none was set.
     */
    @Override
    public String getItem() {
        String item = super.getItem();
        return item == null ? buildItem(true) : item;
    }

    @Override
    public String getSpeakString() {
        // The row's text, whether set or built.
        return getItem();
    }

    /**
     * 重建显示项，isShowPoint 为真时附带积分
     */
    public void resetDes(boolean isShowPoint) {
        setItem(buildItem(isShowPoint));
        setDescription(null);
        setSpeakString(null);
    }

    /**
     * 按当前数据重建显示项
     */
    public void initItem() {
        resetDes(true);
    }

    /**
     * 结账或转账后更新余额与积分。余额先扣本金，本金不足时再扣赠金。
     */
    public void updateItem(float balance, int points) {
        float newMoney = balance - bonus;
        if (newMoney < 0) {
            bonus += newMoney;
            newMoney = 0;
        }
        this.money = newMoney;
        this.points = points;
        initItem();
    }

    /**
     * 会员信息的一行说明
     */
    @JSONField(serialize = false)
    public String getCustomerInfo() {
        return buildItem(true);
    }
}
