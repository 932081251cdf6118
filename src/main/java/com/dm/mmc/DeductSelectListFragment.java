/*
 * Offers the seven deduction types as a list and, when one is tapped, prepares a Deduct to edit
 * and sends the user to the matching editor. The stored deduction arrives as JSON in data and is
 * reused only when its type matches the tapped one; otherwise a blank Deduct of that type is
 * started. Per-service, ratio-per-service and ratio-pair types open
 * FixedDeductPerServiceListFragment, and the two ladder types open their own ladder fragments.
 * Per-hour fixed and ratio-for-price amounts are edited here instead, through a chain of six input
 * dialogs that fill currentDeduct, pass it to the refresh handler and go back.
 */
package com.dm.mmc;

import android.text.InputType;

import com.alibaba.fastjson.JSON;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.Deduct;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mms.enumerate.AssignType;
import com.dm.mms.enumerate.DeductType;

import java.text.MessageFormat;
import java.util.List;

public class DeductSelectListFragment extends CommonListFragment {
    /**
     * Set on every tap in onCmdItemClicked, then read and mutated by each step of the
     * setDeductPerHour dialog chain.
     */
    private Deduct currentDeduct = null;
    /**
     * JSON of the deduction being edited; may be null, in which case every tap starts from a blank
     * Deduct.
     */
    private final String data;

    public DeductSelectListFragment(CommonListActivity parent, String data, RefreshRequestHandler handler) {
        super(parent, handler);
        this.data = data;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        // Each item id is the enum ordinal, which onCmdItemClicked turns back into a type through
        // DeductType.values(), so ids must stay ordinals.
        listModel.add(new CmdListItem(DeductType.FIXED_DEDUCT_PER_SERVICE.ordinal(), DeductType.FIXED_DEDUCT_PER_SERVICE.getDescription()));
        listModel.add(new CmdListItem(DeductType.FIXED_DEDUCT_PER_HOUR.ordinal(), DeductType.FIXED_DEDUCT_PER_HOUR.getDescription()));
        listModel.add(new CmdListItem(DeductType.RATIO_DEDUCT_PER_SERVICE.ordinal(), DeductType.RATIO_DEDUCT_PER_SERVICE.getDescription()));
        listModel.add(new CmdListItem(DeductType.RATIO_DEDUCT_FOR_PRICE.ordinal(), DeductType.RATIO_DEDUCT_FOR_PRICE.getDescription()));
        listModel.add(new CmdListItem(DeductType.LADDER_DEDUCT_PER_SERVICE.ordinal(), DeductType.LADDER_DEDUCT_PER_SERVICE.getDescription()));
        listModel.add(new CmdListItem(DeductType.LADDER_DEDUCT_FOR_HOURS.ordinal(), DeductType.LADDER_DEDUCT_FOR_HOURS.getDescription()));
        listModel.add(new CmdListItem(DeductType.RATIO_PAIR_DEDUCT_FOR_PRICE.ordinal(), DeductType.RATIO_PAIR_DEDUCT_FOR_PRICE.getDescription()));
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        int cmdStrId = item.cmdStrId;
        // Ordinal lookup that inverts fillListView; an id outside the enum's range would throw
        // ArrayIndexOutOfBoundsException.
        DeductType type = DeductType.values()[cmdStrId];
        Deduct deduct = null;

        // Parsed again on every tap, so an edit left unfinished after an earlier tap is thrown
        // away, and the next editor starts from the stored JSON.
        if(data != null) deduct = JSON.parseObject(data, Deduct.class);

        currentDeduct = null;
        // A type change discards the stored values: stored FIXED_DEDUCT_PER_HOUR plus a tap on
        // LADDER_DEDUCT_PER_SERVICE yields a new Deduct holding only the ladder type.
        if(deduct == null || deduct.getType() != type) {
            currentDeduct = new Deduct();
            currentDeduct.setType(type);
        } else  {
            currentDeduct = deduct;
        }

        if(type == DeductType.FIXED_DEDUCT_PER_SERVICE ||
                type == DeductType.RATIO_DEDUCT_PER_SERVICE ||
                type == DeductType.RATIO_PAIR_DEDUCT_FOR_PRICE) {
            mActivity.enter(new FixedDeductPerServiceListFragment(mActivity, currentDeduct, handler));
            return;
        }

        if(type == DeductType.FIXED_DEDUCT_PER_HOUR || type == DeductType.RATIO_DEDUCT_FOR_PRICE) {
            // Starts the inline chain at the first assign slot, position 0.
            setDeductPerHour(type, 0, false);
            return;
        }

        if(type == DeductType.LADDER_DEDUCT_PER_SERVICE) {
            mActivity.enter(new LadderDeductPerServiceListFragment(mActivity, currentDeduct, handler));
            return;
        }

        if(type == DeductType.LADDER_DEDUCT_FOR_HOURS) {
            mActivity.enter(new LadderListFragment(mActivity,currentDeduct,handler));
        }
    }

    /**
     * Runs one step of the per-hour chain: position 0 to 5 picks both the AssignType label shown
     * in the prompt and which Deduct field is read and written. Each accepted input stores its
     * value and calls this with position + 1, and after slot 5 the call passes isOK true to
     * finish. For FIXED_DEDUCT_PER_HOUR the order is AllHourFixedDeduct, Ex, Cond, Temp, AddWork,
     * Add. AssignType must have at least six values, since position indexes AssignType.values().
     */
    private void setDeductPerHour(final DeductType deductType, final int position, boolean isOK) {
        if(isOK) {
            // With no handler the edited Deduct goes nowhere, but the fragment still goes back.
            if(handler != null) handler.onRefreshRequest(currentDeduct);
            mActivity.back();
            return;
        }

        String promptText = null;
        // Final so the dialog lambda can capture it and choose between the hour-fixed setters and
        // the price-ratio setters.
        final boolean isFixed;

        Float value = null;
        // Every other type takes the ratio branch; from a tap, only RATIO_DEDUCT_FOR_PRICE reaches
        // it.
        if(deductType == DeductType.FIXED_DEDUCT_PER_HOUR) {
            isFixed = true;
            promptText = MessageFormat.format("请输入一个钟的{0}提成金额", AssignType.values()[position].getDescription());

            // Prefills the dialog with the slot's current value; a null getter result leaves the
            // input empty.
            if(position == 0) {
                value = currentDeduct.getAllHourFixedDeduct();
            } else if(position == 1) {
                value = currentDeduct.getAllHourFixedDeductEx();
            } else if(position == 2) {
                value = currentDeduct.getAllHourFixedDeductCond();
            } else if(position == 3) {
                value = currentDeduct.getAllHourFixedDeductTemp();
            } else if(position == 4) {
                value = currentDeduct.getAllHourFixedDeductAddWork();
            } else if(position == 5) {
                value = currentDeduct.getAllHourFixedDeductAdd();
            }
        } else {
            isFixed = false;
            promptText = MessageFormat.format("请输入一个钟的{0}提成百分比", AssignType.values()[position].getDescription());

            if(position == 0) {
                value = currentDeduct.getAllPriceRatioDeduct();
            } else if(position == 1) {
                value = currentDeduct.getAllPriceRatioDeductEx();
            } else if(position == 2) {
                value = currentDeduct.getAllPriceRatioDeductCond();
            } else if(position == 3) {
                value = currentDeduct.getAllPriceRatioDeductTemp();
            } else if(position == 4) {
                value = currentDeduct.getAllPriceRatioDeductAddWork();
            } else if(position == 5) {
                value = currentDeduct.getAllPriceRatioDeductAdd();
            }
        }


        // Opens a decimal-number input, prefilled through MMCUtil.getFloatStr when a value exists;
        // the lambda runs once the text passes DefaultValidator and moves the chain one slot
        // forward.
        MmcInputDialog.openInput(this, promptText, (value != null ? MMCUtil.getFloatStr(value) : null), InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER, MmcInputDialog.DefaultValidator,
                (String data) -> {
                    // The lambda parameter data shadows the JSON field, so this parses the typed
                    // text.
                    float deductAmount = Float.parseFloat(data);

                    if (position == 0) {
                        if(isFixed) {
                            currentDeduct.setAllHourFixedDeduct(deductAmount);
                        } else {
                            currentDeduct.setAllPriceRatioDeduct(deductAmount);
                        }
                        setDeductPerHour(deductType, 1, false);
                    } else if (position == 1) {
                        if(isFixed) {
                            currentDeduct.setAllHourFixedDeductEx(deductAmount);
                        } else {
                            currentDeduct.setAllPriceRatioDeductEx(deductAmount);
                        }
                        setDeductPerHour(deductType, 2, false);
                    } else if (position == 2) {
                        if(isFixed) {
                            currentDeduct.setAllHourFixedDeductCond(deductAmount);
                        } else {
                            currentDeduct.setAllPriceRatioDeductCond(deductAmount);
                        }
                        setDeductPerHour(deductType, 3, false);
                    } else if (position == 3) {
                        if(isFixed) {
                            currentDeduct.setAllHourFixedDeductTemp(deductAmount);
                        } else {
                            currentDeduct.setAllPriceRatioDeductTemp(deductAmount);
                        }
                        setDeductPerHour(deductType, 4, false);
                    } else if (position == 4) {
                        if(isFixed) {
                            currentDeduct.setAllHourFixedDeductAddWork(deductAmount);
                        } else {
                            currentDeduct.setAllPriceRatioDeductAddWork(deductAmount);
                        }
                        setDeductPerHour(deductType, 5, false);
                    } else if (position == 5) {
                        if(isFixed) {
                            currentDeduct.setAllHourFixedDeductAdd(deductAmount);
                        } else {
                            currentDeduct.setAllPriceRatioDeductAdd(deductAmount);
                        }
                        // Final slot: isOK true makes the next call report currentDeduct and go
                        // back instead of opening a seventh dialog.
                        setDeductPerHour(deductType, 6, true);
                    }
                });
    }

    @Override
    public String getPromptText() {
        // Spoken or shown prompt naming this screen as the deduction scheme selector.
        return "提成方案选择界面";
    }
}
