/*
 * Lets the user pick one store, either from a list handed in by the caller or, when none is given,
 * by asking for the boss's phone number and fetching that boss's stores from the server. The fetch
 * is a chain: inputStoreTel stores the number, getByLogin looks up the account and switches
 * MMCUtil.SERVERURL to the account's server, and queryStoreByPhone loads the stores whose cloudId
 * matches the account id. The fetched list goes into storelist, and refreshListView then redraws
 * the list from it. If either request fails, the phone prompt opens again. A tapped store is
 * passed back to the handler or, without a handler, opens FastJoinStoreListFragment.
 */
package com.dm.mmc;

import android.text.InputType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.ListItem;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.QueryResponse;
import com.dm.dmbtspp.SimpleInputDialog;
import com.dm.mmc.cache.MemCache;
import com.dm.mms.entity.DMAccount;
import com.dm.mms.entity.Store;
import com.dm.support.CriteriaUtil;

import java.util.List;

/**
 * 从循环用户的店列表中选择一个店
 *
 */
public class StoreSelectListFragment extends CommonListFragment{
    /**
     * A null value means the stores must be fetched by phone number. It is replaced by the query
     * result.
     */
    private List<Store> storelist;
    private String storeTel = null;
    private boolean inputToQuery = false;
    /**
     * A null handler makes a tapped store open the fast-join screen instead of being returned to
     * the caller.
     */
    public StoreSelectListFragment(CommonListActivity activity,List<Store> storelist,RefreshRequestHandler handler) {
        super(activity,handler);
        this.storelist = storelist;
    }

    public StoreSelectListFragment(CommonListActivity activity)
    {
        this(activity,null,null);
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        // While storelist is null the list stays empty and the phone dialog opens instead. After
        // queryStoreByPhone fills storelist, the redraw comes back here and adds the stores.
        if(storelist==null)
        {
            inputStoreTel();
        }
        else
        {
            listModel.addAll(storelist);
        }
    }

    private void inputStoreTel(){
        inputToQuery = false;
        // The hint repeats the last number entered, so a prompt reopened after a failed lookup
        // shows what was typed before.
        new SimpleInputDialog.Builder(getActivity())
                .title("请输入老板的电话号码")
                .hint(storeTel==null?"":storeTel)
                .validator(MMCUtil.getPhoneInputValidator())
                .inputType(InputType.TYPE_CLASS_PHONE)
                .resultCallBack(result -> {
                    // Set before getByLogin because that method reads storeTel for its login
                    // header.
                    storeTel = result;
                    getByLogin();
                })
                .cancelCallBack(mActivity::back)
                .build().show();
        MMCUtil.syncForcePrompt("请输入老板的电话号码");
    }

    private void getByLogin(){
        MmcAsyncPostDialog postDialog = new MmcAsyncPostDialog(mActivity,null,"查找老板");
        postDialog.setHeader("login",storeTel);
        postDialog.request(MMCUtil.GETBYLOGIN_URL, new AsyncPostDialog.IAsyncPostTask() {
            DataResponse<DMAccount> response = null;
            @Override
            public boolean onSuccess() {

                DMAccount dmAccount = response.getObject();
                int uid = dmAccount.getId();
                // Switches the global server URL to the looked-up account's server before the
                // store query is issued.
                MMCUtil.SERVERURL = dmAccount.getServer().getUrl();
                queryStoreByPhone(uid);
                return true;
            }

            @Override
            public boolean onFail() {
                // The finally block reopens the phone prompt on every failure. It returns false
                // when there is no response or no result message, and true after showing the
                // server's message.
                try {
                    if (response == null || response.getResult() == null)
                        return false;
                    MMCUtil.syncForcePrompt(response.getResult());
                    return true;
                } finally {
                    inputStoreTel();
                }
            }

            @Override
            public int handleResponse(String entity) throws Exception {
                try {
                    Log.d("--------------------getbylogin response:"+entity);
                    // The parsed response is kept in the task's field so onSuccess and onFail can
                    // read it. A parse error or a null result returns HANDLE_EXCEPTION instead of
                    // a server code.
                    response = JSON.parseObject(entity, new TypeReference<DataResponse<DMAccount>>() {});
                    if (response != null)
                        return response.getCode();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return AsyncPostDialog.HANDLE_EXCEPTION;
            }
        });
    }

    private void queryStoreByPhone(int cloudId){
        AsyncPostDialog asyncPostDialog = new AsyncPostDialog(mActivity,null,"查找相关店面");
        asyncPostDialog.setHeader("token", MemCache.getToken());
        asyncPostDialog.setHeader("page", "-1");
        // Limits the query to stores whose cloudId equals the account id found by getByLogin.
        asyncPostDialog.setHeader("criteria", CriteriaUtil.eq("cloudId",cloudId));
        asyncPostDialog.request(MMCUtil.getUrl("api/store/querylist.do"), new AsyncPostDialog.IAsyncPostTask() {
            QueryResponse<Store> response = null;
            @Override
            public boolean onSuccess() {
                // Once storelist is no longer null, later calls to fillListView list these stores
                // instead of prompting again.
                storelist = response.getItems();
                refreshListView();
                return true;
            }

            @Override
            public boolean onFail() {
                try {
                    if (response == null || response.getResult() == null)
                        return false;
                    MMCUtil.syncForcePrompt(response.getResult());
                    return true;
                } finally {
                    inputStoreTel();
                }
            }

            @Override
            public int handleResponse(String entity) throws Exception {
                try {
                    Log.d("------queryStoreByPhone responce:"+entity);
                    response = JSON.parseObject(entity, new TypeReference<QueryResponse<Store>>(){});
                    if (response != null)
                        return response.getCode();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return AsyncPostDialog.HANDLE_EXCEPTION;
            }
        });
    }


    @Override
    public void onDataItemClicked(ListItem item) {
        if(item instanceof Store)
        {
            Store selectstore = (Store) item;
            // Without a handler, this fragment is a starting point, so the chosen store opens the
            // next screen.
            if(handler==null)
            {
                mActivity.enter(new FastJoinStoreListFragment(mActivity,selectstore));
            }
            else
            {
                //返回上级界面
                mActivity.back();
                // Runs after back(), so the caller receives the store once this list has been
                // left.
                handler.onRefreshRequest(selectstore);
            }
        }
    }

    @Override
    public String getHelpText() {
        return "请选择进入的店";
    }

    @Override
    public String getPromptText() {
        return "店选择界面";
    }
}
