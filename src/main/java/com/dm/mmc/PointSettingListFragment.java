/*
 * Builds a list of points settings, writes each change to the server and copies it into MemCache
 * once the post succeeds. fillListView reads the cached flags to decide which rows appear.
 * onCmdItemClicked opens a confirm dialog for a toggle or an input dialog for a numeric value, and
 * both routes end in doPostOptions. That method posts the option, updates the matching MemCache
 * field in its success callback and calls refreshListView, so fillListView runs again and shows or
 * hides the dependent rows. MemCache is the shared state: its current value decides both what is
 * shown and what value a toggle sends.
 */
package com.dm.mmc;

import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.MemCache;
import com.dm.mms.entity.AccountOption;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class PointSettingListFragment extends CommonListFragment {
    public PointSettingListFragment(CommonListActivity activity) {
        super(activity);
    }

    /**
     * Each row uses a string resource id as both its command id and the source of its title, so
     * onCmdItemClicked can switch on the same id. The master flag gates every other row, and each
     * sub-flag gates its own exchange-value row. For example, with the master flag and the
     * stored-card charge flag on and the other two off, the list holds five rows: master, charge
     * toggle, charge value, consume toggle and score-card toggle. With the master flag off it
     * holds only one row.
     */
    @Override
    public void fillListView(List<ListItem> listModel) {
        listModel.add(new CmdListItem(R.string.vip_points_turn_on, mActivity.getString(R.string.vip_points_turn_on), getDes(MemCache.getVip_points_turn_on())));
        if (MemCache.getVip_points_turn_on()) {
            listModel.add(new CmdListItem(R.string.vip_storedcard_chargepoints_turn_on, mActivity.getString(R.string.vip_storedcard_chargepoints_turn_on), getDes(MemCache.getVip_storedcard_chargepoints_turn_on())));
            if(MemCache.getVip_storedcard_chargepoints_turn_on()){
                // The exchange value is stored as a float in MemCache and is turned into display
                // text by MMCUtil.getFloatToStr.
                listModel.add(new CmdListItem(R.string.vip_storedcard_chargepoints_exchangevalue, mActivity.getString(R.string.vip_storedcard_chargepoints_exchangevalue), MMCUtil.getFloatToStr(MemCache.getVip_storedcard_chargepoints_exchangevalue())));
            }
            listModel.add(new CmdListItem(R.string.vip_storedcard_consumepoints_turn_on, mActivity.getString(R.string.vip_storedcard_consumepoints_turn_on), getDes(MemCache.getVip_storedcard_consumepoints_turn_on())));
            if(MemCache.getVip_storedcard_consumepoints_turn_on()){
                listModel.add(new CmdListItem(R.string.vip_storedcard_consumepoints_exchangevalue, mActivity.getString(R.string.vip_storedcard_consumepoints_exchangevalue), MMCUtil.getFloatToStr(MemCache.getVip_storedcard_consumepoints_exchangevalue())));
            }
            listModel.add(new CmdListItem(R.string.vip_scorecard_consumepoints_turn_on, mActivity.getString(R.string.vip_scorecard_consumepoints_turn_on), getDes(MemCache.getVip_scorecard_consumepoints_turn_on())));
            if(MemCache.getVip_scorecard_consumepoints_turn_on()){
                listModel.add(new CmdListItem(R.string.vip_scorecard_consumepoints_exchangevalue, mActivity.getString(R.string.vip_scorecard_consumepoints_exchangevalue), MMCUtil.getFloatToStr(MemCache.getVip_scorecard_consumepoints_exchangevalue())));
            }
        }
    }

    /**
     * Returns one fixed label when the cached sign-in points are zero or negative. Otherwise it
     * returns the count formatted with %d plus a fixed suffix, so 5 becomes the digit 5 followed
     * by that suffix. Passing Locale.CHINA fixes the locale String.format uses instead of taking
     * the device default.
     */
    private String getVipCustomerPointDesc() {
        if (MemCache.vip_customer_sign_point <= 0) {
            return "\u5173\u95ed";
        }
        return String.format(Locale.CHINA, "%d\u5206", MemCache.vip_customer_sign_point);
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        // The superclass handler runs first, then the switch on cmdStrId picks the action. Ids
        // without a case do nothing more here.
        super.onCmdItemClicked(item);
        switch (item.cmdStrId) {
            case R.string.vip_points_turn_on:
                // The confirm message is built from the label of the state the flag would switch
                // to, which is the inverse of the current cached value.
                ConfirmDialog.open(mActivity, "\u786e\u5B9A\u8981\u5207\u6362\u4E3A" + getDes(!MemCache.getVip_points_turn_on()) + "\u5417\uFF1F", new FullScreenDialog.onResultListener() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            AccountOption options = new AccountOption();
                            options.setKey("vip_points_turn_on");
                            // The value sent is the string inverse of the cache as read at confirm
                            // time, so a cached true sends "false". doPostOptions later flips the
                            // cache instead of parsing this string, so the two stay in step only
                            // through this inversion.
                            options.setValue(MemCache.getVip_points_turn_on() ? "false" : "true");
                            doPostOptions(options);
                        }
                    }
                });
                break;
            case R.string.vip_storedcard_chargepoints_turn_on:
                ConfirmDialog.open(mActivity, "\u786E\u5B9A\u8981\u5207\u6362\u4E3A" + getDes(!MemCache.getVip_storedcard_chargepoints_turn_on()) + "\u5417\uFF1F", new FullScreenDialog.onResultListener() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            AccountOption options = new AccountOption();
                            options.setKey("vip_storedcard_chargepoints_turn_on");
                            options.setValue(MemCache.getVip_storedcard_chargepoints_turn_on() ? "false" : "true");
                            doPostOptions(options);
                        }
                    }
                });
                break;
            case R.string.vip_storedcard_chargepoints_exchangevalue:
                // The input type allows digits and a decimal point. The text must then pass
                // MMCUtil.getNumberInputValidator and, in onInput, a stricter regex before
                // anything is posted.
                MmcInputDialog.openInput(this, "\u8BF7\u8F93\u5165\u50A8\u503C\u5361\u5145\u503C\u5F97\u79EF\u5206\u6570\u503C", null, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, MMCUtil.getNumberInputValidator(), new InputDialog.IInputHandler() {

                    @Override
                    public void onInput(String content) {
                        // Accepts only plain digits, or digits, one dot and more digits. "12" and
                        // "3.5" pass. "5.", ".5", "-1" and an empty string fail: they show a
                        // prompt and nothing is posted.
                        if (!Pattern.compile("^\\d+$|^\\d+\\.\\d+$").matcher(content).matches()) {
                            MMCUtil.syncPrompt("\u8F93\u5165\u683C\u5F0F\u6709\u8BEF\uFF0C\u8BF7\u68C0\u67E5");
                            return;
                        }
                        AccountOption options = new AccountOption();
                        options.setKey("vip_storedcard_chargepoints_exchangevalue");
                        // The raw text is sent as the value. doPostOptions parses it with
                        // Float.parseFloat only after the server accepts it, and the regex above
                        // keeps it parseable.
                        options.setValue(content);
                        doPostOptions(options);
                    }
                });
                break;
            case R.string.vip_storedcard_consumepoints_turn_on:
                ConfirmDialog.open(mActivity, "\u786E\u5B9A\u8981\u5207\u6362\u4E3A" + getDes(!MemCache.getVip_storedcard_consumepoints_turn_on()) + "\u5417\uFF1F", new FullScreenDialog.onResultListener() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            AccountOption options = new AccountOption();
                            options.setKey("vip_storedcard_consumepoints_turn_on");
                            options.setValue(MemCache.getVip_storedcard_consumepoints_turn_on() ? "false" : "true");
                            doPostOptions(options);
                        }
                    }
                });
                break;
            case R.string.vip_storedcard_consumepoints_exchangevalue:
                // Same flow as the charge value above, applied to the stored-card consumption
                // value.
                MmcInputDialog.openInput(this, "\u8BF7\u8F93\u5165\u50A8\u503C\u5361\u6D88\u8D39\u5F97\u79EF\u5206\u6570\u503C", null, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, MMCUtil.getNumberInputValidator(), new InputDialog.IInputHandler() {
                    @Override
                    public void onInput(String content) {
                        if (!Pattern.compile("^\\d+$|^\\d+\\.\\d+$").matcher(content).matches()) {
                            MMCUtil.syncPrompt("\u8F93\u5165\u683C\u5F0F\u6709\u8BEF\uFF0C\u8BF7\u68C0\u67E5");
                            return;
                        }
                        AccountOption options = new AccountOption();
                        options.setKey("vip_storedcard_consumepoints_exchangevalue");
                        options.setValue(content);
                        doPostOptions(options);
                    }
                });
                break;
            case R.string.vip_scorecard_consumepoints_turn_on:
                ConfirmDialog.open(mActivity, "\u786E\u5B9A\u8981\u5207\u6362\u4E3A" + getDes(!MemCache.getVip_scorecard_consumepoints_turn_on()) + "\u5417\uFF1F", new FullScreenDialog.onResultListener() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            AccountOption options = new AccountOption();
                            options.setKey("vip_scorecard_consumepoints_turn_on");
                            options.setValue(MemCache.getVip_scorecard_consumepoints_turn_on() ? "false" : "true");
                            doPostOptions(options);
                        }
                    }
                });
                break;
            case R.string.vip_scorecard_consumepoints_exchangevalue:
                // Same flow again, applied to the score-card consumption value.
                MmcInputDialog.openInput(this, "\u8BF7\u8F93\u5165\u79EF\u5206\u5361\u6D88\u8D39\u5F97\u79EF\u5206\u6570\u503C", null, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, MMCUtil.getNumberInputValidator(), new InputDialog.IInputHandler() {
                    @Override
                    public void onInput(String content) {
                        if (!Pattern.compile("^\\d+$|^\\d+\\.\\d+$").matcher(content).matches()) {
                            MMCUtil.syncPrompt("\u8F93\u5165\u683C\u5F0F\u6709\u8BEF\uFF0C\u8BF7\u68C0\u67E5");
                            return;
                        }
                        AccountOption options = new AccountOption();
                        options.setKey("vip_scorecard_consumepoints_exchangevalue");
                        options.setValue(content);
                        doPostOptions(options);
                    }
                });
                break;
            case R.string.vip_customer_sign_point:
                // Sign-in points use an integer-only input type and the dialog's DefaultValidator.
                // onInput then requires the parsed value to be zero or more, so 0 is accepted and
                // posted.
                MmcInputDialog.openInput(this, "请输入签到获得积分，0表示关闭", null, InputType.TYPE_CLASS_NUMBER, MmcInputDialog.DefaultValidator, new InputDialog.IInputHandler() {
                    @Override
                    public void onInput(String content) {
                        // The check rejects only negative values.
                        boolean match = Integer.valueOf(content) >= 0;
                        if (!match) {
                            MMCUtil.syncPrompt("输入格式有误，请检查");
                            return;
                        }
                        AccountOption opt = new AccountOption();
                        // doPostOptions matches this key and writes the parsed integer to
                        // MemCache.vip_customer_sign_point.
                        opt.setKey("customer_sign_point");
                        opt.setValue(content);
                        doPostOptions(opt);
                    }
                });
                break;
        }
    }

    /**
     * Sends one option to the server and applies it locally only on success. The option carries
     * the cloud id from MemCache and travels as JSON in the "option" request header. The key is
     * captured before the request so the callback can pick which MemCache field to update.
     */
    private void doPostOptions(final AccountOption opt) {
        final String key = opt.getKey();

        MmcAsyncPostDialog postDialog = new MmcAsyncPostDialog(mActivity, null, "\u79EF\u5206\u8BBE\u7F6E");
        opt.setCloudId(MemCache.getCloudId());
        postDialog.setHeader("option", opt.toJSONString());
        postDialog.request(MMCUtil.getUrl("api/op/setoption.do"), new ApiResponseIAsyncPostTask() {
            @Override
            public boolean onSuccess() {
                MMCUtil.syncPrompt("\u8BBE\u7F6E\u6210\u529F");
                // Toggle keys are applied by flipping the cached flag, then prompting with the
                // label of the new state. Value keys parse opt's value back into a float or an
                // int. A key that matches no branch only triggers the general success prompt and a
                // refresh.
                if(key.equals("vip_points_turn_on")) {
                    MemCache.setVip_points_turn_on(!MemCache.getVip_points_turn_on());
                    MMCUtil.syncPrompt("\u5DF2\u5207\u6362\u4E3A " + getDes(MemCache.getVip_points_turn_on()));
                } else if(key.equals("vip_storedcard_chargepoints_turn_on")){
                    MemCache.setVip_storedcard_chargepoints_turn_on(!MemCache.getVip_storedcard_chargepoints_turn_on());
                    MMCUtil.syncPrompt("\u5DF2\u5207\u6362\u4E3A " + getDes(MemCache.getVip_storedcard_chargepoints_turn_on()));
                } else if(key.equals("vip_storedcard_consumepoints_turn_on")){
                    MemCache.setVip_storedcard_consumepoints_turn_on(!MemCache.getVip_storedcard_consumepoints_turn_on());
                    MMCUtil.syncPrompt("\u5DF2\u5207\u6362\u4E3A " + getDes(MemCache.getVip_storedcard_consumepoints_turn_on()));
                } else if(key.equals("vip_scorecard_consumepoints_turn_on")){
                    MemCache.setVip_scorecard_consumepoints_turn_on(!MemCache.getVip_scorecard_consumepoints_turn_on());
                    MMCUtil.syncPrompt("\u5DF2\u5207\u6362\u4E3A " + getDes(MemCache.getVip_scorecard_consumepoints_turn_on()));
                } else if(key.equals("vip_storedcard_consumepoints_exchangevalue")){
                    MemCache.setVip_storedcard_consumepoints_exchangevalue(Float.parseFloat(opt.getValue()));
                } else if(key.equals("vip_storedcard_chargepoints_exchangevalue")){
                    MemCache.setVip_storedcard_chargepoints_exchangevalue(Float.parseFloat(opt.getValue()));
                } else if(key.equals("vip_scorecard_consumepoints_exchangevalue")){
                    MemCache.setVip_scorecard_consumepoints_exchangevalue(Float.parseFloat(opt.getValue()));
                } else if(key.equals("customer_sign_point")){
                    MemCache.vip_customer_sign_point = Integer.parseInt(opt.getValue());
                }

                // Rebuilding the list runs fillListView again, so switching a flag adds or removes
                // its dependent rows and new values appear at once.
                refreshListView();
                return true;
            }
        });
    }

    /**
     * Maps a flag to one of two fixed labels. Row descriptions, confirm messages and success
     * prompts all use it.
     */
    private String getDes(boolean open) {
        return open ? "\u5F00\u542F" : "\u5173\u95ED";
    }

    @Override
    public String getPromptText() {
        // Fixed text returned to the framework as this screen's prompt.
        return "\u79EF\u5206\u8BBE\u7F6E\u754C\u9762";
    }
}
