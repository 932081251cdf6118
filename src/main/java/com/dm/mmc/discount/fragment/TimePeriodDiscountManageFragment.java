/*
 * Lists time-period discount activities held in a shared memcache and routes every user action on
 * them through that cache. fillListView either starts a reload or shows two command rows followed
 * by the cached activities. One command opens TimePeriodDiscountInfoFragment to create an
 * activity. The other opens a multi-select that enables a set of activities in one request.
 * Tapping an activity reloads it by id, then offers view, modify, enable/disable and delete. Each
 * cache operation reports back with a code and a message, and the list is refreshed only when the
 * code is 200.
 */
package com.dm.mmc.discount.fragment;

import com.alibaba.fastjson.JSON;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.SimpleConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.R;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.cache.inf.OnMemcacheDataUpdateOverListener;
import com.dm.mmc.cache.model.DiscountActivityMemcache;
import com.dm.mmc.common.OptionalSelectedFragment;
import com.dm.mmc.discount.entity.DiscountActivityEntity;
import com.dm.mmc.util.MultipleSelector;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TimePeriodDiscountManageFragment extends CommonListFragment {
    /**
     * Same instance as PreferenceCache.offerMemcache, not a copy; every read and write below goes
     * through it.
     */
    private final DiscountActivityMemcache cache;

    public TimePeriodDiscountManageFragment(CommonListActivity mActivity) {
        super(mActivity);
        cache = PreferenceCache.offerMemcache;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        // When the cache is stale, this pass adds no rows. reloadActivities gets refreshListView
        // as its callback, which re-enters this method once data is loaded.
        if (cache.isNeedUpdateData()) {
            cache.reloadActivities(mActivity, this::refreshListView);
        } else {
            listModel.add(new MmcListItem(R.string.discount_activity_create, mActivity));
            listModel.add(new MmcListItem(R.string.discount_activity_batch_enable, mActivity));
            listModel.addAll(cache.getActivities());
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdItem) {
        if (cmdItem.cmdStrId == R.string.discount_activity_create) {
            // The callback closes the info screen and refreshes. The user is asked whether to
            // enable the activity only when the result is a DiscountActivityEntity.
            mActivity.enter(new TimePeriodDiscountInfoFragment(mActivity, object -> {
                mActivity.back();
                refreshListView();
                if (object instanceof DiscountActivityEntity) {
                    askAndSwitchActivity((DiscountActivityEntity) object, false);
                }
            }));
        } else if (cmdItem.cmdStrId == R.string.discount_activity_batch_enable) {
            List<DiscountActivityEntity> options = cache.getActivities();
            // Ids of already enabled activities are pre-selected, so the selector opens on the
            // current state and the later comparison can detect an unchanged choice.
            Set<Integer> choice = new HashSet<>();
            for (DiscountActivityEntity entity : options) {
                if (entity.isEnable()) {
                    choice.add(entity.getId());
                }
            }
            MultipleSelector.enter(mActivity, resultObject -> {
                List<DiscountActivityEntity> result = MMCUtil.parseListObject(resultObject, DiscountActivityEntity.class);
                Set<Integer> selectedKeys = new HashSet<>();
                for (DiscountActivityEntity entity : result) {
                    selectedKeys.add(entity.getId());
                }
                // An unchanged selection sends no request and just closes the selector.
                if (MMCUtil.setEquals(choice, selectedKeys)) {
                    mActivity.back();
                    return;
                }
                // The whole selected set is sent, not the difference; e.g. ids {3, 7} serialize to
                // a JSON array such as [3,7].
                cache.batchEnable(mActivity, JSON.toJSONString(selectedKeys), (code, promptText) -> {
                    SimpleConfirmDialog dialog = new SimpleConfirmDialog(mActivity, flag -> {
                        // The returned text is shown for any code. Only on 200 does closing the
                        // dialog also close the selector and refresh; otherwise the selector stays
                        // open.
                        if (code != 200) {
                            return;
                        }
                        mActivity.back();
                        refreshListView();
                    });
                    dialog.setContent(promptText);
                    dialog.setCancelString("");
                    dialog.show();
                });
            }, options, choice, "请选择需要启用的优惠活动");
        }
    }

    @Override
    public void onDataItemClicked(ListItem listItem) {
        if (listItem instanceof DiscountActivityEntity) {
            // The activity is fetched again by id rather than taken from the row. A null result
            // means the load failed, and only a prompt is shown.
            cache.safeLoadActivity(((DiscountActivityEntity) listItem).getId(), entity -> {
                if (entity == null) {
                    MMCUtil.syncForcePrompt("优惠信息获取失败！请稍后再试！");
                } else {
                    discountOption(entity);
                }
            });
        }
    }

    private void discountOption(final DiscountActivityEntity entity) {
        OptionalSelectedFragment.enter(mActivity, object -> {
            // Closes the option screen first, so the screens and confirm dialogs opened below
            // replace it.
            mActivity.back();
            if (object instanceof Integer) {
                // Keys match the builder below: 0 view, 1 modify, 2 toggle enable, 3 delete. Any
                // other value does nothing.
                switch ((int) object) {
                    case 0:check(entity, false);break;
                    case 1:check(entity, true);break;
                    case 2:ConfirmDialog.open(mActivity,"确认要" + (entity.isEnable() ? "关闭" : "启用") + "该优惠规则吗？", "取消", flag -> {
                        if (flag) {
                            switchEnable(entity);
                        }
                    });break;
                    case 3:ConfirmDialog.open(mActivity,"确认要删除该优惠规则吗？", "取消", flag -> {
                        if (flag) {
                            delete(entity);
                        }
                    });break;
                    default:break;
                }
            }
        }, "优惠活动操作窗口", OptionalSelectedFragment.OptionalItemBuilder.newInstance().put(0,"查看").put(1,"修改").put(2,entity.isEnable() ? "关闭优惠活动" : "启用优惠活动").put(3,"删除").build());
    }

    private void check(DiscountActivityEntity entity, boolean modify) {
        mActivity.enter(new TimePeriodDiscountInfoFragment(mActivity, modify, entity, object -> {
            mActivity.back();
            refreshListView();
            // Only a modify result offers enabling; viewing never does.
            if (object instanceof DiscountActivityEntity && modify) {
                askAndSwitchActivity((DiscountActivityEntity) object, true);
            }
        }));
    }

    private void askAndSwitchActivity(DiscountActivityEntity entity, boolean modify) {
        // Already enabled activities need no prompt. Otherwise a confirmed dialog calls
        // switchEnable, which enables it.
        if (entity.isEnable()) {
            return;
        }
        ConfirmDialog.open(mActivity, String.format(Locale.CHINA, "%s成功！是否立即启用该优惠活动？", modify ? "修改" : "创建"), "不启用", flag -> {
            if (flag) {
                switchEnable(entity);
            }
        });
    }

    private void switchEnable(DiscountActivityEntity entity) {
        OnMemcacheDataUpdateOverListener listener = (code, msg) -> {
            MMCUtil.syncForcePrompt(msg);
            if (code == 200) {
                refreshListView();
            }
        };
        // An enabled activity goes to cache.enable with false. A disabled one goes through
        // appendEnable, which takes only the id.
        if (entity.isEnable()) {
            cache.enable(mActivity, entity.getId(), !entity.isEnable(), listener);
        } else {
            cache.appendEnable(mActivity, entity.getId(), listener);
        }
    }

    private void delete(DiscountActivityEntity entity) {
        // As in switchEnable, the message is shown for any code and the list is refreshed only on
        // 200.
        cache.delete(mActivity, entity.getId(), (code, msg) -> {
            MMCUtil.syncForcePrompt(msg);
            if (code == 200) {
                refreshListView();
            }
        });
    }

    @Override
    public String getPromptText() {
        return "时间段优惠活动管理窗口";
    }
}
