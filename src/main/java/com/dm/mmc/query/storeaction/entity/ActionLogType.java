/*
 * Names the three kinds of operation log that can be queried, and each constant builds the type
 * choices for its own kind. Every call returns a new list. Its first item is id -1 for all,
 * followed by one item per constant of the kind's enum, with the ordinal as id. These ids become
 * typeId in the query criteria.
 */
package com.dm.mmc.query.storeaction.entity;

import com.dm.mmc.MmcListItem;

import java.util.ArrayList;
import java.util.List;

public enum ActionLogType {
    //门店内的基本操作，实体改变之类的
    STORE_ACTION {
        @Override
        public List<MmcListItem> getTypesContent() {
            List<MmcListItem> itemList = new ArrayList<>();
            itemList.add(new MmcListItem(-1, "全部"));
            for (StoreActionTypeEnum sate : StoreActionTypeEnum.values()) {
                itemList.add(new MmcListItem(sate.ordinal(), sate.displayName));
            }
            return itemList;
        }
    },
    //工单操作，创建删除修改等
    WORK_ORDER_LOG {
        @Override
        public List<MmcListItem> getTypesContent() {
            List<MmcListItem> itemList = new ArrayList<>();
            itemList.add(new MmcListItem(-1, "全部"));
            // Example: this list runs -1 for all, then 0 for create through 7 for merge_order.
            for (WorkOrderAction action : WorkOrderAction.values()) {
                itemList.add(new MmcListItem(action.ordinal(), action.mean));
            }
            return itemList;
        }
    },
    //排钟状态变更日志，点请加钟切换等等
    QUEUE_CHANGE_LOG {
        @Override
        public List<MmcListItem> getTypesContent() {
            List<MmcListItem> itemList = new ArrayList<>();
            itemList.add(new MmcListItem(-1, "全部"));
            for (QueueActionEnum qae : QueueActionEnum.values()) {
                itemList.add(new MmcListItem(qae.ordinal(), qae.actionName));
            }
            return itemList;
        }
    };

    /**
     * 可供选择的操作类型列表项，首项为全部
     */
    public abstract List<MmcListItem> getTypesContent();
}
