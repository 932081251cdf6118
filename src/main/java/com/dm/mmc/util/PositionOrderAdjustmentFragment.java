/*
 * Lets the user reorder a list of BeanListItem entities and, in hide mode, hide some of them, then
 * save the resulting order. The constructor sorts the full data by a saved id order and, in hide
 * mode, moves leading unlisted items to a hidden list. Clicking a row opens a DataSelector of move
 * options that rewrites positionDataList, and a nested screen shows hidden items and can return
 * them. Both screens share positionDataList, hiddenDataList and isPositionChanged. Saving passes
 * the visible list to a DoSaveProcess, and DoSaveOrderOption stores its ids as a JSON array under
 * a store option key.
 */
package com.dm.mmc.util;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.BeanProxy;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.R;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.common.TableEnumInterface;
import com.dm.mmc.common.TableEnumSectionFragment;
import com.dm.mms.entity.BeanListItem;
import com.dm.mms.entity.StoreOption;
import com.dm.mms.enumerate.Option;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 位置调整器类，可以对传入的数据列表进行位置调整和隐藏。
 */
public class PositionOrderAdjustmentFragment<T extends BeanListItem> extends
        TableEnumSectionFragment<PositionOrderAdjustmentFragment.SectionEnum> {

    protected enum SectionEnum implements TableEnumInterface<SectionEnum> {

        /**
         * Only DATA is a data section; each of the other two sections carries one command row.
         */
        DATA {
            @Override
            public boolean sectionIsData() {
                return true;
            }
        },
        HIDE_LIST {
            @Override
            public int[] idsOfSection() {
                return new int[]{R.string.position_adjustment_hide_list};
            }
        },

        SAVE {
            @Override
            public int[] idsOfSection() {
                return new int[]{R.string.position_adjustment_save};
            }
        };

    }

    /**
     * Move choices offered in the per-row selector; optionName is their display text.
     */
    private enum PositionOptionEnum {
        TOP("移至首位"),
        UP("上移"),
        DOWN("下移"),
        BOTTOM("移至末位"),
        HIDE("隐藏");
        final String optionName;

        PositionOptionEnum(String optionName) {
            this.optionName = optionName;
        }
    }

    private final List<T> positionDataList = new ArrayList<>();   //需要位置调整的数据
    private final List<T> hiddenDataList = new ArrayList<>();     //需要隐藏的数据
    private final Set<Integer> forceShowIdSet = new HashSet<>();  //设置是否具有隐藏功能的情况下，指定所有默认展示的数据

    private final boolean hideMode; //是否具有隐藏功能

    private final Class<T> tClass;  //数据的泛型取值范围
    private final BeanProxy.Builder<T> beanProxyBuilder; //泛型的元素包装类，作用是限定元素的描述信息
    private final DoSaveProcess<T> saveProcess; //保存操作过程

    private final PositionHiddenListFragment hiddenListFragment;//隐藏列表数据展示类

    /**
     * Set by every move, hide or restore and cleared by DoSaveOrderOption after saving; it drives
     * the back confirmation and whether the save command is shown.
     */
    private boolean isPositionChanged = false;  //判断是否进行了编辑

    /**
     * 内部的表格界面入口
     * 其中，将参数定义为final防止二次赋值
     *
     * @param tClass      需要使用的数据类型
     * @param mActivity   所处的Activity
     * @param fullData    （将原始数据）全量数据，表格展示的基础（最全集）
     * @param positionData (使用存储的调整顺序或者是原始数据获取的原始索引表) 需要进行位置调整的数据列表（ID索引方式）
     * @param forceShowIdSet 需要设置该列表数据时，指定所有默认展示的数据。
     * @param hideMode : 是否具有隐藏功能
     */
    private PositionOrderAdjustmentFragment(final Class<T> tClass,
                                            final CommonListActivity mActivity,
                                            final DoSaveProcess<T> saveProcess,
                                            final List<T> fullData,
                                            final List<Integer> positionData,
                                            final Set<Integer> forceShowIdSet,
                                            final boolean hideMode) {
        super(mActivity);
        this.tClass = tClass;
        // The hidden list screen is an inner class instance, so it works on this fragment's lists
        // directly.
        this.hiddenListFragment = new PositionHiddenListFragment(mActivity);
        this.saveProcess = saveProcess;
        this.hideMode = hideMode;
        initializePositionData(fullData, positionData, forceShowIdSet);
        this.beanProxyBuilder = getBeanProxyBuilder(tClass);
    }

    /**
     * 该方法专用于位置调整
     */
    public static <T extends BeanListItem> void positionAdjustment(final Class<T> tClass,
                                                                   final CommonListActivity activity,
                                                                   final DoSaveProcess<T> saveProcess,
                                                                   final List<T> fullData,
                                                                   final List<Integer> positionData,
                                                                   final Set<Integer> forceShowIdSet,
                                                                   final boolean hideMode) {
        activity.enter(new PositionOrderAdjustmentFragment<>(tClass, activity, saveProcess, fullData, positionData, forceShowIdSet, hideMode));
    }

    public static <T extends BeanListItem> void positionAdjustment(final Class<T> tClass,
                                                                   final CommonListActivity activity,
                                                                   final DoSaveProcess<T> saveProcess,
                                                                   final List<T> fullData,
                                                                   final List<Integer> positionData) {
        // Defaults to no forced ids and no hide mode, so every item stays in the visible list.
        positionAdjustment(tClass, activity, saveProcess, fullData, positionData, new HashSet<>(), false);
    }

    public static <T extends BeanListItem> void positionAdjustment(final Class<T> tClass,
                                                                   final CommonListActivity activity,
                                                                   final List<T> fullData,
                                                                   final Option storeOption,
                                                                   final OoSaveFinished onFinished,
                                                                   final Set<Integer> forceShowIdSet,
                                                                   final boolean hideMode) {
        // Reads the saved order for the option as a JSON array of ids; a missing value, or one
        // that fails to parse, leaves the list empty.
        final String dataOrder = PreferenceCache.getStoreOption(storeOption);
        final List<Integer> positionData = new ArrayList<>();
        if (!TextUtils.isEmpty(dataOrder)) {
            try {
                positionData.addAll(JSON.parseArray(dataOrder, Integer.class));
            } catch (Exception e) {
                positionData.clear();
            }
        }
        // With no usable saved order the current data order is used, so every id is listed and
        // nothing starts hidden, even in hide mode.
        if (positionData.isEmpty()) {
            for (T data : fullData) {
                positionData.add(data.getId());
            }
        }

        // The save process stores under the option's key, and its update hook reports completion
        // through onFinished.
        positionAdjustment(tClass, activity,
                new DoSaveOrderOption<T>("数据", storeOption.getKey()) {
                    @Override
                    public void onOptionUpdate() {
                        onFinished.onSaveFinished();
                    }
                }, fullData,
                positionData, forceShowIdSet, hideMode);
    }

    /**
     * 将元数据进行初始化，设置相关内容
     *
     * @param fullData   所有数据总表
     * @param positionData 具有顺序的数据索引表，根据该表，对所有的数据列表进行排序，位置不在表内的数据将会排在开头
     */
    private void initializePositionData(final List<T> fullData,
                                        final List<Integer> positionData,
                                        final Set<Integer> forceShowIdSet) {
        this.forceShowIdSet.addAll(forceShowIdSet);
        positionDataList.addAll(fullData);
        // indexOf gives -1 for ids absent from positionData, so those sort before all listed ones
        // and keep their relative order, since the sort is stable. For example, order [5,3] over
        // ids 3, 5 and 7 gives indices 1, 0 and -1, and the result is 7, 5, 3.
        Collections.sort(positionDataList, (o1, o2) -> positionData.indexOf(o1.getId()) - positionData.indexOf(o2.getId()));
        if (!hideMode) {
            return;
        }

        // Unlisted items are all at the front, so hiding stops at the first item that is listed or
        // forced visible; with 7 unlisted and not forced, 7 moves to the hidden list and 5, 3
        // remain. An unlisted forced item at the front also stops the loop, so unlisted items
        // after it stay visible.
        while (positionDataList.size() != 0) {
            final int id = positionDataList.get(0).getId();
            if (positionData.indexOf(id) != -1 || forceShowIdSet.contains(id)) {
                break;
            }
            hiddenDataList.add(positionDataList.remove(0));
        }
    }

    /**
     * 初始化数据的真实列表格式化工具
     *
     * @param tClass 传入的泛型信息
     * @return 真实列表的格式化工具
     */
    private BeanProxy.Builder<T> getBeanProxyBuilder(final Class<T> tClass) {
        return new BeanProxy.Builder<T>(tClass) {
            @Override
            public String getItem(T t) {
                return t.getItem();
            }

            @Override
            public String getDesc(T t) {
                // The position is looked up on each render, so the numbers follow moves; an item
                // no longer in the visible list is marked as hidden instead.
                final int position = positionDataList.indexOf(t);
                if (position == -1) {
                    return "已被隐藏";
                }
                final String desc = t.getDescription();
                final String orderDesc = TextUtils.isEmpty(desc) ? "" : ("，" + desc);
                // Shown numbering is 1-based: index 2 is shown as 3, followed by the item's own
                // description after a comma when it has one.
                return "当前序号：" + (position + 1) + orderDesc;
            }
        };
    }

    @Override
    protected List<? extends ListItem> sectionData(final SectionEnum sectionEnum) {
        if (sectionEnum == SectionEnum.DATA) {
            // Data rows are proxies over the visible list; onDataItemClicked maps clicks back to
            // the data through castItem.
            return beanProxyBuilder.list(positionDataList);
        }
        return super.sectionData(sectionEnum);
    }

    @Override
    protected boolean sourceIsHide(int idOfCmd) {
        if (idOfCmd == R.string.position_adjustment_hide_list) {
            // The hidden-list command appears only in hide mode and while something is hidden, and
            // the save command only after an edit.
            return !hideMode || hiddenDataList.isEmpty();
        }
        if (idOfCmd == R.string.position_adjustment_save) {
            return !isPositionChanged;
        }
        return false;
    }

    @Override
    public boolean onBackConfirm() {
        // Returns whether there are unsaved edits; the prompt below is the text for that
        // confirmation.
        return isPositionChanged;
    }

    @Override
    public String getBackConfirmPromt() {
        return "确定要放弃您现在的修改内容吗？";
    }

    @Override
    public void onCmdItemClicked(final CmdListItem cmdListItem) {
        final int id = cmdListItem.cmdStrId;
        if (id == R.string.position_adjustment_hide_list) {
            mActivity.enter(hiddenListFragment);
        } else if (id == R.string.position_adjustment_save) {
            // The fragment must be injected before doSave, because DoSaveOrderOption uses it for
            // the store call and to reset this screen afterwards.
            if (saveProcess instanceof DoSaveOrderOption) {
                ((DoSaveOrderOption<T>) saveProcess).fragment = this;
            }
            // Only the visible list is saved, so hidden items are absent from the stored order.
            // When that order is loaded in hide mode, they sort to the front and are hidden again
            // unless forced visible.
            saveProcess.doSave(positionDataList);
        }
    }

    /**
     * 对某一条数据进行移动操作
     */
    @Override
    public void onDataItemClicked(final ListItem item) {
        final T data = beanProxyBuilder.castItem(item).getData();
        final int position = positionDataList.indexOf(data);
        // Rows not found in the visible list are ignored.
        if (position == -1) {
            return;
        }
        final List<PositionOptionEnum> optionList = new ArrayList<>();
        // Options are limited to moves that stay in range: none upward from the first row, none
        // downward from the last, and no hiding for forced ids. A single visible item with nothing
        // to hide therefore gets no selector.
        if (position > 0) {
            optionList.add(PositionOptionEnum.TOP);
            optionList.add(PositionOptionEnum.UP);
        }
        if (position < positionDataList.size() - 1) {
            optionList.add(PositionOptionEnum.DOWN);
            optionList.add(PositionOptionEnum.BOTTOM);
        }
        if (hideMode && !forceShowIdSet.contains(data.getId())) {
            optionList.add(PositionOptionEnum.HIDE);
        }
        if (optionList.size() == 0) { //无法操作的情况下，直接返回
            return;
        }
        DataSelector.enter(mActivity, optionList,
                selectItem -> {
                    // The selector is closed before the change is applied; the handler receives
                    // the enum itself because DataSelector unwraps its parser rows.
                    mActivity.back();
                    if (selectItem instanceof PositionOptionEnum) {
                        optionPosition(data, (PositionOptionEnum) selectItem);
                    }
                },
                option -> option.optionName
        );
    }

    private void optionPosition(final T data, final PositionOptionEnum option) {
        final int position = positionDataList.indexOf(data);
        if (position == -1) {
            return;
        }
        // The item is removed before the target index is used, so indices refer to the shortened
        // list: moving B down in A, B, C first gives A, C, then inserts B at index 2 to give A, C,
        // B. The range checks in onDataItemClicked keep every index valid.
        positionDataList.remove(data);
        int newPosition = position;
        switch (option) {
            case TOP:
                newPosition = 0;
                break;
            case UP:
                newPosition = position - 1;
                break;
            case DOWN:
                newPosition = position + 1;
                break;
            case BOTTOM:
                // -1 and -2 are sentinels for appending at the end and for moving to the hidden
                // list.
                newPosition = -1;
                break;
            case HIDE:
                newPosition = -2;
        }
        if (newPosition == -1) { //表明设置为末尾
            positionDataList.add(data);
        } else if (newPosition == -2) {
            hiddenDataList.add(data);
        } else {
            positionDataList.add(newPosition, data);
        }
        isPositionChanged = true;
        refreshListView();
    }

    /**
     * 内部类，展示隐藏的数据列表，提供数据回显的作用
     */
    private class PositionHiddenListFragment extends CommonListFragment {

        public PositionHiddenListFragment(CommonListActivity mActivity) {
            super(mActivity);
        }

        @Override
        public void fillListView(List<ListItem> listModel) {
            // A restore-all command row comes first, followed by the hidden items themselves.
            listModel.add(new MmcListItem(R.string.position_adjustment_back_all, mActivity));
            listModel.addAll(hiddenDataList);
        }

        @Override
        public void onCmdItemClicked(CmdListItem cmdListItem) {
            if (cmdListItem.cmdStrId == R.string.position_adjustment_back_all) {
                // Restored items are appended after the visible ones, in their hidden order.
                positionDataList.addAll(hiddenDataList);
                hiddenDataList.clear();
                isPositionChanged = true;
                backAndRefreshList();
            }
        }

        @Override
        public void onDataItemClicked(ListItem listItem) {
            try {
                // Only rows of the adjustment's element type are handled, and any exception raised
                // here is swallowed.
                if (tClass.isInstance(listItem)) {
                    final BeanListItem data = tClass.cast(listItem);
                    if (data == null) {
                        return;
                    }
                    // After confirmation the item leaves the hidden list and is appended to the
                    // end of the visible list.
                    ConfirmDialog.open(this, "确定要将" + data.getItem() + "添加回显示列表吗？", isSelect -> {
                        if (!isSelect) {
                            return;
                        }
                        //noinspection SuspiciousMethodCalls
                        hiddenDataList.remove(data);
                        positionDataList.add((T) data);
                        isPositionChanged = true;
                        backAndRefreshList();
                    });
                }
            }catch (Exception ignore) {

            }

        }

        /**
         * 返回并刷新列表的快捷方法
         */
        private void backAndRefreshList() {
            // Closes the hidden list first, then refreshes the adjustment screen so that its
            // numbering and commands reflect the change.
            mActivity.back();
            PositionOrderAdjustmentFragment.this.refreshListView();
        }
    }

    public interface DoSaveProcess<T> {
        void doSave(final List<T> listData);
    }

    /**
     * 保存列表数据的排序结果
     */
    public static abstract class DoSaveOrderOption<T extends BeanListItem> implements DoSaveProcess<T> {

        private final String title;
        private final String key;
        /**
         * Set by the adjustment screen before doSave; it is the context for the store call and the
         * screen that is reset when the callback runs.
         */
        protected CommonListFragment fragment;

        /**
         * 存储的 “序列信息” 通过提示语以及键进行限定。
         *
         * @param title      数据序号名称
         * @param key        保存数据序号时使用的键
         */
        public DoSaveOrderOption(String title, final String key) {
            this.title = title;
            this.key = key;
        }

        @Override
        public void doSave(List<T> listData) {
            // Ids are saved in list order as a JSON array; for example, visible items with ids 7,
            // 5, 3 become "[7,5,3]", the same format the Option overload reads back.
            final List<Integer> positionList = new ArrayList<>();
            for (T data : listData) {
                positionList.add(data.getId());
            }
            final String positionListStr = JSON.toJSONString(positionList);

            final StoreOption storeOption = new StoreOption();
            storeOption.setKey(key);
            storeOption.setValue(positionListStr);
            // title only forms the operation label passed to the store call, between a fixed
            // prefix and suffix.
            MMCUtil.changeStoreOption(fragment, "修改" + title + "顺序",
                    storeOption, (resFromServer) -> {
                        if (fragment instanceof PositionOrderAdjustmentFragment) {
                            final PositionOrderAdjustmentFragment<?> adjustment = (PositionOrderAdjustmentFragment<?>) fragment;
                            // Clearing the flag hides the save command and stops the back
                            // confirmation before onOptionUpdate runs.
                            adjustment.isPositionChanged = false;
                            adjustment.refreshListView();
                        }
                        onOptionUpdate();
                    });
        }

        /**
         * Called inside the store callback, after the adjustment screen has been reset.
         */
        public abstract void onOptionUpdate();
    }

    /**
     * Completion hook used by the Option overload of positionAdjustment.
     */
    public interface OoSaveFinished {
        void onSaveFinished();
    }
}
