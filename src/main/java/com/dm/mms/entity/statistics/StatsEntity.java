/*
 * Abstract list item whose subclasses must supply store and month.
 */
package com.dm.mms.entity.statistics;

import com.dm.mms.entity.BeanListItem;

public abstract class StatsEntity extends BeanListItem {
    public abstract int getStoreId();
    public abstract int getMonth();
}
