/*
 * Lets the user enter a start number, name prefix, name suffix and count for new work tokens, then
 * asks the server to create them all in one request. Each setting row opens an input dialog, and
 * that dialog's handler writes the answer into the matching field, marks the fragment changed when
 * the value differs, refreshes the list and speaks the row. The confirm row checks that start and
 * count are filled and that count is within the store's batch limit, and only then calls
 * WorkTokenBatchCreate. A successful request clears the cached token list and returns to the
 * previous screen.
 */
package com.dm.mmc;

import android.text.InputType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.dm.bean.response.QueryResponse;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.WorkToken;
import com.dm.mms.enumerate.Option;

import java.text.MessageFormat;
import java.util.List;

//批量创建手牌操作界面
public class WorkTokenBatchBuildListFragment extends CommonInfoListFragment {

    /**
     * The four settings are kept as the raw strings typed in the dialogs; each stays null until
     * its dialog is first answered, and fillListView shows them as the row values.
     */
    private String prefix;
    private String suffix;
    private String start;
    private String count;

    public WorkTokenBatchBuildListFragment(CommonListActivity activity) {
        super(activity);
    }

    @Override
    public void fillListView(List<ListItem> model) {
        // Each row uses the same string resource id as its label and as its command id, and
        // onCmdItemClicked switches on that id to pick the dialog to open.
        model.add(new MmcListItem(R.string.startnumer, mActivity.getString(R.string.startnumer), start));
        model.add(new MmcListItem(R.string.prefix, mActivity.getString(R.string.prefix), prefix));
        model.add(new MmcListItem(R.string.suffix, mActivity.getString(R.string.suffix), suffix));
        model.add(new MmcListItem(R.string.count, mActivity.getString(R.string.count), count));
        // The confirm row carries no value; clicking it runs the validation below and not a
        // dialog.
        model.add(new MmcListItem(R.string.confirmadd, "确定生成"));
    }


    @Override
    public void onCmdItemClicked(final CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.confirmadd:
                if (Fusion.isEmpty(start)) {
                    MMCUtil.syncForcePrompt("开始号码不能为空,请输入开始号码");
                    break;
                }
                if (Fusion.isEmpty(count)) {
                    MMCUtil.syncForcePrompt("数量不能为空,请输入数量");
                    break;
                }
                // The limit is read from the store option on every confirm, so a changed option
                // takes effect at once; with a limit of 50, a count of 50 passes and 51 is
                // refused.
                int max = Integer.valueOf(PreferenceCache.getStoreOption(Option.BATCH_TOKEN_MAX));
                // Count is known to be non-empty here because of the check above, and its dialog
                // uses a number input type with a number validator.
                if (Integer.valueOf(count) > max) {
                    MMCUtil.syncPrompt(MessageFormat.format("数量不能超过{0},请重新输入数量", max));
                    break;
                }
                WorkTokenBatchCreate();
                break;
            case R.string.count:
                MmcInputDialog.openInput(mActivity, "请输入数量", null, count, InputType.TYPE_CLASS_NUMBER, MMCUtil.getNumberInputValidator(), new InputDialog.IInputHandler() {
                    @Override
                    public void onInput(String input) {
                        // Since the field starts as null, the first answer always counts as a
                        // change; entering the same value again does not.
                        WorkTokenBatchBuildListFragment.this.setChanged(!input.equals(count));
                        count = input;
                        // The clicked item's description is updated along with the field, so the
                        // row and its spoken text carry the new value.
                        item.cmdDes = input;
                        refreshModel();
                        MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
                    }
                });
                break;
            case R.string.prefix:
                MmcInputDialog.openInput(mActivity, "请输入手牌名称前缀", null, prefix, InputType.TYPE_CLASS_TEXT, null, new InputDialog.IInputHandler() {
                    @Override
                    public void onInput(String input) {
                        WorkTokenBatchBuildListFragment.this.setChanged(!input.equals(prefix));
                        prefix = input;
                        item.cmdDes = input;
                        refreshModel();
                        MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
                    }
                });
                break;
            case R.string.startnumer:
                MmcInputDialog.openInput(mActivity, "请输入开始号码", null, start, InputType.TYPE_CLASS_NUMBER, MMCUtil.getNumberInputValidator(), new InputDialog.IInputHandler() {
                    @Override
                    public void onInput(String input) {
                        WorkTokenBatchBuildListFragment.this.setChanged(!input.equals(start));
                        start = input;
                        item.cmdDes = input;
                        refreshModel();
                        MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
                    }
                });
                break;

            case R.string.suffix:
                MmcInputDialog.openInput(mActivity, "请输入手牌名称后缀", null, suffix, InputType.TYPE_CLASS_TEXT, null, new InputDialog.IInputHandler() {
                    @Override
                    public void onInput(String input) {
                        WorkTokenBatchBuildListFragment.this.setChanged(!input.equals(suffix));
                        suffix = input;
                        item.cmdDes = input;
                        refreshModel();
                        MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
                    }
                });
                break;
        }
    }

    /**
     *  批量创建手牌 属性：prefix 名称前缀,suffix 名称后辍 [属性 start 开始序号,count 数量]
     */
    private void WorkTokenBatchCreate() {
        // All four values travel as request headers, and prefix and suffix may still be null when
        // the user never filled them in.
        MmcAsyncPostDialog postDialog = new MmcAsyncPostDialog(mActivity, null, "批量生成手牌");
        postDialog.setHeader("prefix", prefix);
        postDialog.setHeader("suffix", suffix);
        postDialog.setHeader("start", start);
        postDialog.setHeader("count", count);
        postDialog.request(MMCUtil.getUrl("api/token/createarray.do"), new AsyncPostDialog.IAsyncPostTask() {
            // Shared by the callbacks: handleResponse fills it, and onFail reads it to choose the
            // message to show.
            QueryResponse<WorkToken> response = null;

            @Override
            public boolean onSuccess() {
                MMCUtil.syncForcePrompt("生成成功");
                //清空缓存列表
                PreferenceCache.saveWorktokenList(null);
                mActivity.back();
                return true;
            }

            @Override
            public boolean onFail() {
                // Returns false when parsing failed or the server sent no result text, so no
                // message of its own is shown in that case.
                if (response != null && response.getResult() != null) {
                    MMCUtil.syncForcePrompt(response.getResult());
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public int handleResponse(String responseText) throws Exception {
                // The server's code from the parsed body becomes the return value; a parse
                // exception or a null parse returns HANDLE_EXCEPTION instead.
                try {
                    Log.d("add batch WorkToken response:" + responseText);
                    response = JSON.parseObject(responseText, new TypeReference<QueryResponse<WorkToken>>() {
                    });
                    if (response != null) {
                        return response.getCode();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return AsyncPostDialog.HANDLE_EXCEPTION;
            }
        });
    }

    @Override
    public String getPromptText() {
        return "批量生成手牌界面";
    }
}
