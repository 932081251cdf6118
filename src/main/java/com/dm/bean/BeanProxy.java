/*
 * Wraps a list bean so a list shows a custom title and description while the wrapped object stays
 * reachable through getData. A Builder subclass supplies the title, optionally a description and a
 * filter, then single or list creates proxies; castItem turns a selected list item back into a
 * typed proxy.
 */
package com.dm.bean;

import com.elvator.common.ListItem;
import com.dm.mms.entity.BeanListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 包装一个BeanListItem，使用自定义的标题和描述显示
 * @param <T>
 */
public class BeanProxy<T extends BeanListItem> extends BeanListItem{
    private final T data;
    private final String customItem;
    private final String customDesc;

    private BeanProxy(T data, String customItem, String customDesc) {
        this.data = data;
        this.customItem = customItem;
        this.customDesc = customDesc;
    }

    @Override
    public String getItem() {
        return customItem;
    }

    @Override
    public String getDescription() {
        return customDesc;
    }

    public T getData() {
        return data;
    }

    public abstract static class Builder<T extends BeanListItem>{

        private final Class<T> clazz;

        public Builder(Class<T> clazz) {
            this.clazz = clazz;
        }

        public abstract String getItem(T data);
        public String getDesc(T data){
            return null;
        }

        /**
         * 返回true时该数据不生成代理，list中会被跳过
         */
        public boolean invalidCheck(T data){
            return false;
        }

        /**
         * Returns null when invalidCheck rejects the data, so callers of single must handle a null
         * result.
         */
        public final BeanProxy<T> single(T data){
            if (invalidCheck(data)){
                return null;
            }

            return new BeanProxy<>(data, getItem(data), getDesc(data));
        }

        /**
         * Rejected items are dropped rather than kept as nulls, so the result can be shorter than
         * the input.
         */
        public final List<BeanProxy<T>> list(List<T> list){
            List<BeanProxy<T>> proxyList = new ArrayList<>();
            for (T data : list) {
                if (invalidCheck(data)){
                    continue;
                }

                proxyList.add(single(data));
            }
            return proxyList;
        }

        public final BeanProxy<T> castItem(ListItem item){
            if (item instanceof BeanProxy){
                BeanProxy<?> proxy = (BeanProxy<?>) item;
                // Tests the wrapped object against the stored Class token, because generic type
                // arguments are erased and the cast below cannot check them.
                if (clazz.isInstance(proxy.data)){
                    return (BeanProxy<T>) proxy;
                }
            }
            return null;
        }

    }
}
