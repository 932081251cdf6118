/*
 * Edits one discount rule, or builds many rules at once, and hands the result to the
 * RefreshRequestHandler given by the caller. The constructor picks one of three modes: updating a
 * passed rule, adding a single new rule, or batch adding. In batch adding, services and grades are
 * multi-selected into separate lists instead of being written into the rule. In every mode, type
 * and value are set on ruleEntity. Batch save copies them into one new rule per grade and service
 * pair. Rows show the current choices and are redrawn by refreshListView or refreshModel after
 * each edit.
 */
package com.dm.mmc.discount.fragment;

import android.text.InputType;
import android.text.TextUtils;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.R;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.discount.entity.DiscountRuleEntity;
import com.dm.mmc.util.DataSelector;
import com.dm.mmc.util.MultipleSelector;
import com.dm.mms.entity.BeanListItem;
import com.dm.mms.entity.CustomerGrade;
import com.dm.mms.enumerate.CardType;

import java.util.ArrayList;
import java.util.List;

/**
 * 时间段优惠-优惠规则制定窗口
 */

public class TimePeriodRuleInfoFragment extends CommonListFragment {
    /**
     * The rule being edited. In batch mode it only carries type and value as a template for the
     * generated rules.
     */
    private final DiscountRuleEntity ruleEntity;
    /**
     * Choice lists filled once by initializeData in the constructor.
     */
    private final List<BeanListItem> allService = new ArrayList<>();
    private final List<BeanListItem> allGrades = new ArrayList<>();
    /**
     * Used only in batchAdd mode; single modes write ids straight into ruleEntity.
     */
    private final List<BeanListItem> selectedServices = new ArrayList<>();
    private final List<BeanListItem> selectedGrades = new ArrayList<>();
    private final boolean update;
    private final boolean batchAdd;

    public TimePeriodRuleInfoFragment(CommonListActivity mActivity,
                                      RefreshRequestHandler handler,
                                      DiscountRuleEntity entity,
                                      boolean batchAdd) {
        // A non-null entity forces update mode and ignores batchAdd. Null creates a blank rule and
        // honours batchAdd.
        super(mActivity, handler);
        if (entity != null) {
            this.update = true;
            this.batchAdd = false;
            this.ruleEntity = entity;
        } else {
            this.update = false;
            this.batchAdd = batchAdd;
            this.ruleEntity = new DiscountRuleEntity();
        }
        initializeData();
    }

    private void initializeData() {
        // Id 0 is placed first as a special entry covering all other services, ahead of the
        // store's own services.
        allService.add(new BeanListItem(0, "除指定服务外其他所有服务"));
        allService.addAll(PreferenceCache.serviceMemcache.getStoreServices());
        // Ids -1 and 0 come first as all-customers and all-members entries. Grades whose card type
        // is ONCE_CARD are left out.
        allGrades.add(new BeanListItem(-1, "所有顾客"));
        allGrades.add(new BeanListItem(0, "所有会员"));
        for (CustomerGrade grade : PreferenceCache.gradeMemcache.getCustomerGrades()) {
            if (grade.getCardType() == CardType.ONCE_CARD) {
                continue;
            }
            allGrades.add(grade);
        }
    }

    private String getServicesDisplay() {
        // Batch mode joins the selected names with "、", e.g. services A and B show as "A、B".
        // Single modes use the rule's own display text.
        if (batchAdd) {
            if (selectedServices.isEmpty()) {
                return "未选择";
            }
            List<String> items = new ArrayList<>();
            for (BeanListItem entity : selectedServices) {
                items.add(entity.getItem());
            }
            return String.join("、", items);
        } else {
            return ruleEntity.getServiceDisplay();
        }
    }

    private String getGradeDisplay() {
        if (batchAdd) {
            if (selectedGrades.isEmpty()) {
                return "未选择";
            }
            List<String> items = new ArrayList<>();
            for (BeanListItem entity : selectedGrades) {
                items.add(entity.getItem());
            }
            return String.join("、", items);
        } else {
            return ruleEntity.getGradeDisplay();
        }
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        // onCmdItemClicked switches on these string ids. The delete row exists only in update
        // mode.
        listModel.add(new MmcListItem(R.string.discount_rule_service, mActivity, getServicesDisplay()));
        listModel.add(new MmcListItem(R.string.discount_rule_grade, mActivity, getGradeDisplay()));
        listModel.add(new MmcListItem(R.string.discount_rule_type, mActivity, ruleEntity.getTypeDisplay()));
        listModel.add(new MmcListItem(R.string.discount_rule_value, mActivity, ruleEntity.getOfferDisplay()));
        listModel.add(new MmcListItem(R.string.save, update ? "保存" : "添加"));
        if (update) {
            listModel.add(new MmcListItem(R.string.delete, mActivity));
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdItem) {
        switch (cmdItem.cmdStrId) {
            case R.string.discount_rule_service:selectService();break;
            case R.string.discount_rule_grade:selectGrade();break;
            case R.string.discount_rule_type:switchType(cmdItem);break;
            case R.string.discount_rule_value:setValue(cmdItem);break;
            case R.string.save:save();break;
            case R.string.delete:delete();break;
            default:break;
        }
    }

    private void selectService() {
        if (batchAdd) {
            // The selector opens with the current selection. Its result replaces the whole list
            // rather than adding to it.
            MultipleSelector.enter(mActivity, resultObject -> {
                mActivity.back();
                selectedServices.clear();
                selectedServices.addAll(MMCUtil.parseListObject(resultObject, BeanListItem.class));
                refreshListView();
            }, allService, selectedServices, "服务项目多选窗口");
        } else {
            // Only the picked id is written into the rule. A result that is not a BeanListItem
            // leaves the rule unchanged but still closes the selector.
            DataSelector.enter(mActivity, allService, selectItem -> {
                if (selectItem instanceof BeanListItem) {
                    ruleEntity.setServiceId(((BeanListItem) selectItem).getId());
                }
                mActivity.back();
                refreshListView();
            });
        }
    }

    private void selectGrade() {
        if (batchAdd) {
            MultipleSelector.enter(mActivity, resultObject -> {
                mActivity.back();
                selectedGrades.clear();
                selectedGrades.addAll(MMCUtil.parseListObject(resultObject, BeanListItem.class));
                refreshListView();
            }, allGrades, selectedGrades, "服务项目多选窗口");
        } else {
            DataSelector.enter(mActivity, allGrades, selectItem -> {
                if (selectItem instanceof BeanListItem) {
                    ruleEntity.setGradeId(((BeanListItem) selectItem).getId());
                }
                mActivity.back();
                refreshListView();
            });
        }
    }

    private void switchType(CmdListItem cmdItem) {
        // Toggles the type between 0 and 1. The row description is updated in place and
        // refreshModel redraws it without rebuilding rows.
        ruleEntity.setType(1 - ruleEntity.getType());
        cmdItem.cmdDes = ruleEntity.getTypeDisplay();
        refreshModel();
    }

    private void setValue(CmdListItem cmdItem) {
        // The first lambda returns an error text, or null when the input is acceptable. The second
        // parses the text and stores it.
        MmcInputDialog.openInput(mActivity, "请输入优惠" + ruleEntity.getTypeDisplay(), "", ruleEntity.getValueInput(), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, text -> {
            if (TextUtils.isEmpty(text)) {
                return "输入内容不能为空！";
            }
            float value;
            try {
                value = Float.parseFloat(text);
            } catch (NumberFormatException e) {
                return "请输入正确的数值！";
            }
            // Type 1 accepts any value above 0, so 0.5 passes and 0 fails. Any other type needs 1
            // to 100 inclusive, so 0.5 fails and 100 passes.
            if (ruleEntity.getType() == 1) {
                if (value <= 0) {
                    return "优惠金额不能小于0！";
                }
            } else {
                if (value < 1 || value > 100) {
                    return "请输入镇正确的优惠折扣！范围1至100";
                }
            }
            return null;
        }, text -> {
            float value = Float.parseFloat(text);
            // The value is stored under the current type, and the value row is updated in place
            // like the type row.
            ruleEntity.setTypeValue(ruleEntity.getType(), value);
            cmdItem.cmdDes = ruleEntity.getOfferDisplay();
            refreshModel();
        });
    }

    private void save() {
        if (batchAdd) {
            // Both selections must be non-empty. The grade check runs only after the service check
            // passes.
            if (selectedServices.isEmpty()) {
                MMCUtil.syncForcePrompt("您还没有选择服务项目！");
                return;
            }
            if (selectedGrades.isEmpty()) {
                MMCUtil.syncForcePrompt("您还没有选择会员卡类型！");
                return;
            }
            // Builds the cross product, with grades outer and services inner. For example, 2
            // grades and 3 services give 6 rules, all with the template's type and value. The list
            // goes to the handler instead of a single entity.
            List<DiscountRuleEntity> entities = new ArrayList<>();
            for (BeanListItem gradeSelected : selectedGrades) {
                int gradeId = gradeSelected.getId();
                for (BeanListItem serviceSelected : selectedServices) {
                    DiscountRuleEntity rule = new DiscountRuleEntity();
                    rule.setGradeId(gradeId);
                    rule.setServiceId(serviceSelected.getId());
                    rule.setType(ruleEntity.getType());
                    rule.setValue(ruleEntity.getValue());
                    entities.add(rule);
                }
            }
            handler.onRefreshRequest(entities);
        } else {
            // Non-batch modes pass the rule object itself, already changed by the selectors and
            // value dialog.
            handler.onRefreshRequest(ruleEntity);
        }
    }

    private void delete() {
        // Delete sends null through the handler. Save never does, since ruleEntity is always set
        // and batch save sends a list.
        handler.onRefreshRequest(null);
    }

    @Override
    public String getPromptText() {
        return "时间段优惠规则数据窗口";
    }
}
