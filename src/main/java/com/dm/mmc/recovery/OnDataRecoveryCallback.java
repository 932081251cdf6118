/*
 * Lets a recovery helper deliver the loaded list and each recovery's outcome to its screen.
 */
package com.dm.mmc.recovery;

import com.dm.mms.entity.BeanListItem;

import java.util.List;

public interface OnDataRecoveryCallback<T extends BeanListItem> {
    void onGetInvalidDataList(List<DataRecoveryItem<T>> invalidDataList);
    void onRecoveryResult(boolean success, String message);
}
