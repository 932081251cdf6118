/*
 * Holds one service's remaining uses on a card, with counts kept in tenths and the unit price in
 * hundredths, and serializes through fastjson under the names num, newPrice, vDuration and vTime.
 * appendDetail and appendDetails merge other entries for the same service into this one. They add
 * to the total count and, once a price or expiry differs, keep a details list of distinct
 * price/expiry groups. The static helpers turn a list into filtered JSON, or into display text
 * that skips services absent from PreferenceCache and entries with zero count.
 */
package com.dm.mms.entity;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.elvator.support.Fusion;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.cache.PreferenceCache;

import java.util.ArrayList;
import java.util.List;

public class OnceCardInfo extends BeanListItem {
	
	/**
	 * These are matched against serialized property names, so renamed fields appear in their JSON
	 * form; serviceName and details are left out.
	 */
	private static final String[] fields = new String[] { "serviceId", "num", "newPrice", "vDuration", "vTime" };
	// Only the listed fields of an OnceCardInfo are serialized
	private static final PropertyFilter jsonPropertyFilter = (object, name, value) -> {
        // Objects of any other type keep all their properties.
        if (object instanceof OnceCardInfo) {
            for (String s : fields) {
                if (s.equals(name)) { return true; }
            }
            return false;
        }
        return true;
    };

	private int serviceId;
	private String serviceName;
	/**
	 * Stored in tenths: 15 reads back as 1.5 through getServiceCount.
	 */
	private int counts;
	@JSONField(name = "newPrice")
	private int unitPrice;
	private int effectiveDay;
	@JSONField(name = "vTime")
	private long expiredTime;
	
	@JSONField(deserialize = false, serialize = false)
	public List<OnceCardInfo> details =  new ArrayList<OnceCardInfo>();
	
	public int getServiceId() {
		return serviceId;
	}

	public void setServiceId(int serviceId) {
		this.serviceId = serviceId;
	}

	@JSONField(serialize = false)
	public String getServiceName() {
		// The name is looked up by serviceId only while unset, and cached on success; if the cache
		// has no such service it stays as it was.
		if (TextUtils.isEmpty(serviceName)) {
			Service service = PreferenceCache.getServiceById(serviceId);
			if (service != null) {
				this.serviceName = service.getName();
			}
		}
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	@JSONField(name = "num")
	public int getCounts() {
		return this.counts;
	}

	@JSONField(name = "num")
	public void setCounts(int counts) {
		this.counts = counts;
	}
	
	@JSONField(name = "newPrice")
	public int getUnitPrice() {
		return unitPrice;
	}

	@JSONField(name = "newPrice")
	public void setUnitPrice(int unitPrice) {
		this.unitPrice = unitPrice;
	}

	@JSONField(name = "vDuration")
	public int getEffectiveDay() {
		return effectiveDay;
	}

	@JSONField(name = "vDuration")
	public void setEffectiveDay(int effectiveDay) {
		this.effectiveDay = effectiveDay;
	}
	
	@JSONField(name = "vTime")
	public long getExpiredTime() {
		return expiredTime;
	}

	@JSONField(name = "vTime")
	public void setExpiredTime(long expiredTime) {
		this.expiredTime = expiredTime;
	}
	
	@JSONField(serialize = false)
	public float getServiceCount() {
		return ((float) counts) / 10.0f;
	}
	
	@JSONField(deserialize = false)
	public void setServiceCount(float counts) {
		// Rounds to the nearest tenth: 2.46 gives 24.6 + 0.5 = 25.1, truncated to 25.
		this.counts = (int) (counts * 10.0f + 0.5f);
	}
	
	@JSONField(serialize = false)
	public float getServicePrice() {
		return ((float) unitPrice) / 100.0f;
	}
	
	@JSONField(deserialize = false)
	public void setServicePrice(float price) {
		// Rounds to the nearest hundredth: 3.456 gives 345.6 + 0.5 = 346.1, truncated to 346.
		this.unitPrice = (int) (price * 100.0f + 0.5f);
	}
	
	@JSONField(deserialize = false)
	public boolean isValid() {
		// Valid needs a positive count and either no expiry (0) or one still in the future.
		return counts > 0 && (expiredTime == 0 || expiredTime > System.currentTimeMillis());
	 }

	@Override
	public String getItem() {
		return getServiceName() + "，" + MMCUtil.getFloatToStr(getServiceCount()) + "次";
	}

	@JSONField(serialize = false)
	public int getTotalCost() {
		// Hundredths of price times tenths of count give thousandths, hence the division by 1000
		// and rounding: unitPrice 2000 and counts 15 give 30000, so 30.
		return (int) (unitPrice * counts / 1000.0f + 0.5f);
	}

	@Override
	public String getDescription() { return null; }
	
	public void appendDetail(OnceCardInfo detail) {
		// Entries for another service change nothing. Whatever branch matches, the detail's count
		// is added to the total.
		if (detail.serviceId != serviceId) {
			return;
		} else if (detail.expiredTime != expiredTime || detail.unitPrice != unitPrice) {
			// The snapshot of this object is taken before counts grows, so it records the original
			// amount.
			if (details.isEmpty()) {
				details.add(MMCUtil.copyObject(this, OnceCardInfo.class));//添加主原始数据
			}
			details.add(MMCUtil.copyObject(detail, OnceCardInfo.class));
			counts += detail.getCounts();
		} else {
			counts += detail.getCounts();
		}
		
	}
	
	public void appendDetails(String dataList) {
		// The JSON text is parsed as an array of OnceCardInfo and merged as a list.
		if (Fusion.isEmpty(dataList)) { return; }
		appendDetails(JSON.parseArray(dataList, OnceCardInfo.class));
	}
	
	public void appendDetails(List<OnceCardInfo> onceCardInfoList) {
		if (Fusion.isEmpty(onceCardInfoList)) {
			return;
		}
		for (OnceCardInfo oci : onceCardInfoList) {
			if (oci.serviceId != serviceId) {
				continue;
			}
			// Before any split this defers to appendDetail. After that, the count goes to the
			// total and to the details group with the same price and expiry. If no group matches,
			// oci itself, not a copy, is added as a new group.
			if (Fusion.isEmpty(details)) {
				appendDetail(oci);
			} else {
				counts += oci.counts;
				boolean isFound = false;
				for (OnceCardInfo info : details) {
					if (info.unitPrice == oci.unitPrice && info.expiredTime == oci.expiredTime) {
						isFound = true;
						info.counts += oci.counts;
						break;
					}
				}
				if (!isFound) {
					details.add(oci);
				}
			}
		}
	}
	
	@Override
	public String toJSONString() {
		return JSON.toJSONString(this, jsonPropertyFilter);
	}
	
	public static String toListJsonString(List<OnceCardInfo> onceCardInfoList) {
		if (Fusion.isEmpty(onceCardInfoList)) {
			// An empty list gives "[]" without calling fastjson.
			return "[]";
		}
		return JSON.toJSONString(onceCardInfoList, jsonPropertyFilter);
	}
	
	public static String toListDisplay(List<OnceCardInfo> onceCardInfoList) {
		return toListDisplay(onceCardInfoList, false);
	}
	
	/**
	 * With isPriceDisplay each entry is prefixed by its unit price; entries are joined with
	 * full-width commas.
	 */
	public static String toListDisplay(List<OnceCardInfo> onceCardInfoList, boolean isPriceDisplay) {
		if (Fusion.isEmpty(onceCardInfoList)) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		int len = onceCardInfoList.size();
		for (int i=0; i<len; i++) {
			OnceCardInfo info = onceCardInfoList.get(i);
			if (PreferenceCache.getServiceById(info.getServiceId()) == null) {
				continue;
			}
			if (info.getCounts() == 0) {
				continue;
			}
			if (sb.length() > 0) { sb.append("，"); }
			if (isPriceDisplay) {
				sb.append("价值");
				sb.append(MMCUtil.getFloatToStr(info.getServicePrice()));
				sb.append("元");
			}
			sb.append(info.getServiceName());
			sb.append(MMCUtil.getFloatToStr(info.getServiceCount()));
			sb.append("次");
			if (info.isValid() && info.getExpiredTime() > 0) {
				// Whole days are truncated and then 1 is added, so a partial day counts: 36 hours
				// left gives 1 + 1 = 2.
				int days = (int) (((info.getExpiredTime() - System.currentTimeMillis())/1000/60/60/24) + 1);
				sb.append("(有效期剩余");
				sb.append(days);
				sb.append("天)");
			} else if (info.getExpiredTime() != 0) {
				sb.append("(已过期)");
			}
		}
		return sb.toString();
	}
}
