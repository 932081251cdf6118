package com.dm.mms.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.cache.PreferenceCache;

/**
 * 支付方式对某个服务的定制价格
 */
public class PaymentPrice extends BeanListItem {

    /**
     * Only serviceId and price are written, as stored in Payment.prices.
     */
    public static final PropertyFilter filter = (object, name, value) ->
            !(object instanceof PaymentPrice) || "serviceId".equals(name) || "price".equals(name);

    private int serviceId;
    private String serviceName;
    /**
     * 价格，单位为分
     */
    private int price;

    public int getServiceId() {
        return serviceId;
    }

    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }

    /**
     * Filled from the cached service when only the id was stored.
     */
    public String getServiceName() {
        if (serviceName == null) {
            Service service = PreferenceCache.getServiceById(serviceId);
            if (service != null) {
                serviceName = service.getName();
            }
        }
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    /**
     * 价格，单位为元
     */
    @JSONField(serialize = false)
    public float getShowPrice() {
        return price / 100f;
    }

    @Override
    public String getItem() {
        return getServiceName();
    }

    @Override
    public String getDescription() {
        return MMCUtil.getFloatToStr(getShowPrice()) + "元";
    }
}
