/*
 * Wraps a deleted record as a list row. The id, title and description come from the record. When
 * the record has a public getDdate method returning a Date, found by reflection, the description
 * is prefixed with the formatted deletion time.
 */
package com.dm.mmc.recovery;

import android.text.TextUtils;

import com.elvator.common.ListItem;
import com.dm.mmc.MMCUtil;
import com.dm.mms.entity.BeanListItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

public abstract class DataRecoveryItem<T extends BeanListItem> extends ListItem {
    protected final T data;

    public DataRecoveryItem(T data) {
        this.data = data;
    }

    public int getId() {
        return data.getId();
    }

    public T getData() {
        return data;
    }

    @Override
    protected String getItem() {
        return data.getItem();
    }

    @Override
    protected String getDescription() {
        String deleteTime = getDeleteTimeDisplay();
        // Records without a usable deletion date show their own description unchanged.
        if (TextUtils.isEmpty(deleteTime)) {
            return data.getDescription();
        }
        return "删除时间：" + deleteTime + "，" + data.getDescription();
    }

    private String getDeleteTimeDisplay() {
        Class<?> cls = data.getClass();
        try {
            // getMethod finds only public methods, inherited ones included. A missing or failing
            // method gives null.
            Method method = cls.getMethod("getDdate");
            Object dataObj = method.invoke(data);
            // A null or non-Date value also gives null, so no prefix is added.
            if (dataObj instanceof Date) {
                return MMCUtil.formatResTime((Date) dataObj);
            }
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException ignore) {
            return null;
        }
        return null;
    }
}
