/*
 * Holds one service's counts and hours for a store and month, split into appointment and queue
 * service, matching the service fields of RankDaily. It extends nothing, so unlike the other
 * statistics classes it cannot be used where a BeanListItem is expected. It has no display method
 * and is a plain holder.
 */
package com.dm.mms.entity.statistics;

public class RankService {

    /**
     * id identifies this record, while serviceId names which service it counts; the two are set
     * independently.
     */
    private int id;
    private int serviceId;
    private int storeId;
    private int month;
    private String name;
    private float serviceCount;
    private float serviceHour;
    private float appointServiceCount;
    private float appointServiceHour;
    private float queueServiceCount;
    private float queueServiceHour;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getStoreId() {
        return storeId;
    }

    public void setStoreId(int storeId) {
        this.storeId = storeId;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getServiceCount() {
        return serviceCount;
    }

    /**
     * Counts are floats, so fractional values pass through unchanged.
     */
    public void setServiceCount(float serviceCount) {
        this.serviceCount = serviceCount;
    }

    public float getServiceHour() {
        return serviceHour;
    }

    public void setServiceHour(float serviceHour) {
        this.serviceHour = serviceHour;
    }

    public float getAppointServiceCount() {
        return appointServiceCount;
    }

    public void setAppointServiceCount(float appointServiceCount) {
        this.appointServiceCount = appointServiceCount;
    }

    public float getAppointServiceHour() {
        return appointServiceHour;
    }

    public void setAppointServiceHour(float appointServiceHour) {
        this.appointServiceHour = appointServiceHour;
    }

    public float getQueueServiceCount() {
        return queueServiceCount;
    }

    public void setQueueServiceCount(float queueServiceCount) {
        this.queueServiceCount = queueServiceCount;
    }

    public float getQueueServiceHour() {
        return queueServiceHour;
    }

    public void setQueueServiceHour(float queueServiceHour) {
        this.queueServiceHour = queueServiceHour;
    }

    public int getServiceId() {
        return serviceId;
    }

    /**
     * Setter for the serviceId field declared near the top; it is placed last among the accessors.
     */
    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }
}
