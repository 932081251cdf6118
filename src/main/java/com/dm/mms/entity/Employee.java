/*
 * Holds one staff member's profile, status and location fields as a list bean. Derived values are
 * computed again on every call from the raw fields and are never stored. The tag text is split
 * into a list and the bindServices JSON text is parsed into an id set each time they are read.
 * getDisplayName and initItem build the text shown for the employee. initItem also looks up the
 * store through the cached login response and writes the result into the inherited item, so it
 * must be called again after the fields change.
 */
package com.dm.mms.entity;

import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.annotation.JSONField;
import com.elvator.support.Fusion;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.cache.MemCache;
import com.dm.mms.enumerate.Gender;
import com.dm.mms.enumerate.Role;
import com.dm.mms.enumerate.ValidState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 员工对象
 *
 */
public class Employee extends BeanListItem {

    private int id;
    private int cloudId;//云后台编号
    private int refId;

    private Role role;
    private Gender gender;//男 女
    private Title title;

    private String name;//员工名字
    private boolean subscribable;
    private String note;

    private String sn;//编号
    private String identity;//身份证
    private String tel;//手机号
    private String location;
    private String address;
    private String remark;//备注
    private float cash;//剩余营业款
    
    private int turnCount;//已忙次数
    private boolean busy;//正在忙
    private boolean leaved;//已下班
    private String login;
    
    private boolean online;

    
    private String tag;//员工标签，逗号分隔
    private String imId; //与员工关联的聊天ID
    private String prize;
    private ValidState vs;
    private Date cdate;
    private Date onlineDate;
    private Date ddate;

    private int storeId;//关联的门店编号
    private String latitude;//员工位置坐标
    private String longitude;

    private String iconUrl;

    private String bindServices;//绑定的服务编号，JSON数组

    private int queueState;

    private int scheduleRun;

    /**
     * 创建一个空的雇员对象
     */
    public Employee() {
        // subscribable starts true only on this path; the name-and-number constructor leaves it at
        // the Java default of false.
        this.subscribable = true;
    }

    /**
     * 创建雇员对象，需要指定名字和编号
     *
     * @param name 雇员姓名
     * @param sn   编号
     */
    public Employee(String name, String sn) {
        this.name = name;
        this.sn = sn;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    public int getCloudId() {
        return cloudId;
    }

    public void setCloudId(int cloudId) {
        this.cloudId = cloudId;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Joins sn and name with no separator, so sn 8 and name A give 8A. Unlike getDisplayName,
     * string concatenation turns a null sn or name into the text null.
     */
    public String getNameBySn() {
        return sn + name;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }


    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Date getCdate() {
        return cdate;
    }

    public void setCdate(Date cdate) {
        this.cdate = cdate;
    }

    public ValidState getVs() {
        return vs;
    }

    public void setVs(ValidState vs) {
        this.vs = vs;
    }

    public int getStoreId() {
        return storeId;
    }

    public void setStoreId(int storeId) {
        this.storeId = storeId;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public Title getTitle() {
        return title;
    }

    public void setTitle(Title title) {
        this.title = title;
    }

    public int getRefId() {
        return refId;
    }

    public void setRefId(int refId) {
        this.refId = refId;
    }

    public float getCash() {
        return cash;
    }

    public void setCash(float cash) {
        this.cash = cash;
    }

    public int getTurnCount() {
        return turnCount;
    }

    public void setTurnCount(int turnCount) {
        this.turnCount = turnCount;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public boolean isLeaved() {
        return leaved;
    }

    public void setLeaved(boolean leaved) {
        this.leaved = leaved;
    }

    /**
     * getImid/setImid and getImId/setImId below read and write the same imId field, so both pairs
     * always agree.
     */
    public String getImid() {
        return imId;
    }

    public void setImid(String imid) {
        this.imId = imid;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public boolean isSubscribable() {
        return subscribable;
    }

    public void setSubscribable(boolean subscribable) {
        this.subscribable = subscribable;
    }

    public int getQueueState() {
        return queueState;
    }

    public void setQueueState(int queueState) {
        this.queueState = queueState;
    }    
    public int getScheduleRun() {
        return scheduleRun;
    }

    public void setScheduleRun(int scheduleRun) {
        this.scheduleRun = scheduleRun;
    }   

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getImId() {
        return imId;
    }

    public void setImId(String imId) {
        this.imId = imId;
    }

    public String getPrize() {
        return prize;
    }

    public void setPrize(String prize) {
        this.prize = prize;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * Excluded from JSON serialization. The value is built only from sn and name. For example, sn
     * "8" with name "A" gives "8号A", and an empty or missing sn with name "A" gives just "A".
     */
    @JSONField(serialize = false)
    public String getDisplayName() {
        String displayName = sn == null ? "" : sn;
        // The check runs on the copied value, so the 号 suffix is added only when sn has at least
        // one character.
        if (!TextUtils.isEmpty(displayName)) {
            displayName += "号";
        }
        if (!TextUtils.isEmpty(name)) {
            displayName += name;
        }
        return displayName;
    }

    public Date getOnlineDate() {
        return onlineDate;
    }

    public void setOnlineDate(Date onlineDate) {
        this.onlineDate = onlineDate;
    }

    /**
     * The annotations on both accessors map iconUrl to the JSON key icon in both directions, so
     * payloads carry it as icon.
     */
    @JSONField(name = "icon")
    public String getIconUrl() {
        return iconUrl;
    }

    @JSONField(name = "icon")
    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public Date getDdate() {
        return ddate;
    }

    public void setDdate(Date ddate) {
        this.ddate = ddate;
    }

    /**
     * Splits on every comma without trimming. String.split keeps inner empty pieces but drops
     * trailing ones, so a,,b gives [a, , b] and a,b, gives [a, b]. A new mutable list is returned
     * on each call, and changing it leaves tag untouched.
     */
    public List<String> getTagList() {
        if (TextUtils.isEmpty(tag)) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(tag.split(",")));
    }

    public String getBindServices() {
        return bindServices;
    }

    public void setBindServices(String bindServices) {
        this.bindServices = bindServices;
    }

    /**
     * Parses bindServices with fastjson into a fresh set on each call, and duplicates collapse, so
     * [3,5,3] yields {3,5}. Empty text returns early with an empty set. Text that fails to parse,
     * or elements that cannot be stored into an Integer array, land in the catch and also give an
     * empty set instead of an exception.
     */
    public Set<Integer> getBindServiceIdList() {
        if (TextUtils.isEmpty(bindServices)) {
            return new ArraySet<>();
        }
        try {
            JSONArray array = JSON.parseArray(bindServices);
            return new ArraySet<>(Arrays.asList(array.toArray(new Integer[0])));
        } catch (Exception ignored) {
            return new ArraySet<>();
        }
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Builds the list text as the name, an optional role label, the remaining takings and the
     * store label, each followed by a full-width comma. Only CASHIER and MANAGER get a role label;
     * any other role, or a null role, adds nothing. For a manager named A with cash 12.5, the text
     * is A，店长，剩余营业款, then MMCUtil's rendering of 12.5, then 元，, then the matching store's item.
     */
    public void initItem() {
        StringBuilder builder = new StringBuilder();
        // 名字
        builder.append(name);
        builder.append("，");
        // 角色名称
        String roleName = role == Role.CASHIER ? "收银员" :
                role == Role.MANAGER ? "店长"
                        : null;
        if (roleName != null) {
            builder.append(roleName);
            builder.append("，");
        }
        builder.append("剩余营业款");
        builder.append(MMCUtil.getFloatToStr(cash));
        builder.append("元，");
        // 员工所属门店名称
        List<Store> storeList = MemCache.getLoginResponse().getStores();
        if (!Fusion.isEmpty(storeList)) {
            for (Store store : storeList) {
                if (this.storeId == store.getId()) {
                    builder.append(store.getItem());
                    break;
                }
            }
        }
        // Description and speak text are cleared, so only the item text built here is shown for
        // this entry.
        setItem(builder.toString());
        setDescription(null);
        setSpeakString(null);
    }
}
