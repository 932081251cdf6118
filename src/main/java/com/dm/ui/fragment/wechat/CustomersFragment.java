/*
 * Shows the paged list of WeChat users fetched from the server and lets the operator open a chat
 * with a user or delete it. Paging goes through an activity-scoped WeChatCustomerServerViewModel:
 * each page number posted to its syncPage LiveData triggers syncUserList. That method runs an HTTP
 * POST on a worker thread and hands the parsed JSON or an error text to a main-looper Handler. The
 * handler stores the pagination in the view model, appends users to both allUserList and the
 * adapter, and toggles the empty-state views. Resuming and a successful delete both call
 * resetSyncPage.
 */
package com.dm.ui.fragment.wechat;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.navigation.Navigation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.github.kevinsawicki.http.HttpRequest;
import com.dm.bean.Pagination;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mmc.R;
import com.dm.mmc.WXCSFragment;
import com.dm.mmc.cache.MemCache;
import com.dm.mms.entity.WxMpUser;
import com.dm.ui.activity.model.WeChatCustomerServerViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomersFragment extends Fragment implements CustomerRecyclerAdapter.OnWeChatUserSelectedListener{

    private CustomerRecyclerAdapter adapter;
    private RecyclerView recyclerView;
    private View contentView;
    WeChatCustomerServerViewModel viewModel;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is built once and kept. On later calls it is first detached from its previous
        // parent, because Android refuses to add a view that already has a parent, so initialize
        // runs only on the first call.
        if (contentView != null) {
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null) {
                parent.removeView(contentView);
            }
        } else {
            adapter = new CustomerRecyclerAdapter();
            contentView = inflater.inflate(R.layout.fragment_wx_customers, container, false);
            recyclerView = contentView.findViewById(R.id.recycler_customers);
            initialize();
        }
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // viewModel is assigned in initialize, which onCreateView runs before onResume.
        viewModel.resetSyncPage();
    }

    private void initialize() {
        adapter.setListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        // The view model is scoped to the activity, so it and its user list are shared with the
        // activity's other fragments and outlive this fragment's view. allUserList is emptied here
        // so a newly built view starts without users from an earlier one.
        viewModel = ViewModelProviders.of(getActivity()).get(WeChatCustomerServerViewModel.class);
        if (viewModel.allUserList == null) {
            viewModel.allUserList = new ArrayList<>();
        }
        viewModel.allUserList.clear();
        viewModel.getSyncPage().observe(this, i -> {
            if (i == null) return;
            // page 0 means a fresh reload: drop what is shown before syncing
            if (i == 0) {
                if (adapter != null) adapter.clearUsers();
                if (viewModel.allUserList != null) viewModel.allUserList.clear();
            }
            syncUserList(i);
        });
    }

    @Override
    public void onUserSelected(WxMpUser user) {
        Bundle args = new Bundle();
        // The chat destination receives the user as a JSON string under "user". The same user is
        // also stored in the view model as the selected user and as curCustomer.
        args.putString("user", JSON.toJSONString(user));
        Navigation.findNavController(contentView).navigate(R.id.action_show_chat, args);
        viewModel.selectedUser(user);
        viewModel.curCustomer = user;
    }

    @Override
    public void onDeleteChat(WxMpUser user) {
        ConfirmDialog.open(getActivity(), "确认要删除与该客户的聊天记录吗？", b -> {
            if (b) {
                // Runs only after the operator confirms. On success resetSyncPage is called; on
                // failure the server's message is shown.
                deleteChat(user, new WXCSFragment.OnDeleteChatListener() {
                    @Override
                    public void OnSuccess() {
                        viewModel.resetSyncPage();
                    }

                    @Override
                    public void OnFail(String message) {
                        MMCUtil.syncForcePrompt(message);
                    }
                });
            }
        });
    }

    private void syncUserList(int curPage) {
        // The request runs off the main thread, and each path through the try and catch sends one
        // message to getUserListHandler. If both the HTTP status and the body's code are 200, the
        // message carries the whole JSON object. If only the code differs, it carries the body's
        // result text. A non-200 status, a null body, a timeout or a parse failure all give a
        // fixed network-error text.
        new Thread(() -> {
            Message message = new Message();
            try {
                HttpRequest request = HttpRequest.post(MMCUtil.WXCS_QUERYUSERLIST);
                request.connectTimeout(10000);
                request.readTimeout(10000);
                Map<String, String> sendMap = new HashMap<>();
                sendMap.put("token", MemCache.getToken());
                sendMap.put("page", String.valueOf(curPage));
                request.form(sendMap);
                int httpResponseCode = request.ok() ? 200 : request.code();
                if (httpResponseCode == 200) {
                    String sb = request.body();
                    if (sb != null) {
                        JSONObject jsonObject = JSON.parseObject(sb);
                        int retCode = jsonObject.getIntValue("code");
                        if (retCode == 200) {
                            message.obj = jsonObject;
                        } else {
                            message.obj = jsonObject.getString("result");
                        }
                    } else {
                        throw new Exception("response is null!");
                    }
                } else {
                    throw new Exception("retCode is not 200");
                }
            } catch (Exception e) {
                Log.d("DM_DEBUG", e.toString(), e);
                message.obj = "网络连接错误！";
            }
            getUserListHandler.sendMessage(message);
        }).start();
    }

    /**
     * Bound to the main looper, so adapter and view updates run on the UI thread whichever thread
     * sends the message.
     */
    private Handler getUserListHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            if (msg.obj instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) msg.obj;
                // The pagination is stored even when the page has no items; an empty or missing
                // items array changes neither allUserList nor the adapter.
                viewModel.page = JSON.parseObject(jsonObject.getString("page"), Pagination.class);
                List<WxMpUser> userList = JSON.parseArray(jsonObject.getString("items"), WxMpUser.class);
                if (userList != null && userList.size() > 0) {
                    if (viewModel.allUserList == null) viewModel.allUserList = new ArrayList<>();
                    viewModel.allUserList.addAll(userList);
                    if (adapter != null) {
                        // When the server reports page 1, existing rows are dropped before
                        // appending, so that page replaces the list instead of extending it. For
                        // example, a page 2 of 10 users after a 20-user page 1 leaves 30 rows.
                        if (viewModel.page.getPage() == 1) adapter.clearUsers();
                        adapter.loadMoreUsers(userList);
                    }
                }
            } else if (msg.obj instanceof String) {
                MMCUtil.syncForcePrompt((String) msg.obj);
            }
            // With no rows, the list is hidden and the ic_none and text_none placeholders are
            // shown; any row reverses this. The check also runs after an error message.
            if (adapter != null) {
                recyclerView.setVisibility(adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
                contentView.findViewById(R.id.ic_none).setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                contentView.findViewById(R.id.text_none).setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
        }
    };

    private void deleteChat(WxMpUser user, WXCSFragment.OnDeleteChatListener listener) {
        MmcAsyncPostDialog asyncPostDialog = new MmcAsyncPostDialog(getActivity(), null, "删除微信聊天记录");
        // The chat to delete is named by the user's open id, sent as an "openid" header.
        asyncPostDialog.setHeader("openid", String.valueOf(user.getOpenId()));
        asyncPostDialog.request(MMCUtil.WXCS_DELETECHAT, new AsyncPostDialog.IAsyncPostTask() {
            JSONObject responseJson;
            @Override
            public int handleResponse(String response) {
                responseJson = JSON.parseObject(response);
                return responseJson.getIntValue("code");
            }

            @Override
            public boolean onSuccess() {
                if (listener != null) listener.OnSuccess();
                return true;
            }
            @Override
            public boolean onFail() {
                if (listener != null) listener.OnFail(responseJson.getString("result"));
                return true;
            }
        });
    }
}
