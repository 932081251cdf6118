package com.dm.ui.activity;

import android.os.Handler;
import android.text.InputType;

import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;

import java.util.List;

class DMFragmentActivity$13 extends CommonListFragment {
    final DMFragmentActivity outerActivity;
    private boolean on_key_ok = false;

    DMFragmentActivity$13(final DMFragmentActivity outerActivity, CommonListActivity activity) {
        super(activity);
        this.outerActivity = outerActivity;
    }

    @Override
    public void fillListView(List<ListItem> list) {
        // The password dialog opens 100 ms later instead of directly inside fillListView.
        new Handler().postDelayed(() -> {
            MmcInputDialog.openInput(mActivity, "清除所有会员积分需要通过验证才能操作！请输入老板密码", "", null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, MmcInputDialog.DefaultValidator, true,
                    text -> {
                // Set before the request so the dismiss handler below does not also call back()
                // after a confirmed entry.
                on_key_ok = true;
                MmcAsyncPostDialog dlg = new MmcAsyncPostDialog(mActivity, null, "清除积分");
                // The typed password is sent only as the digest from getMD5passwd, in the
                // "password" header.
                dlg.setHeader("password", MMCUtil.getMD5passwd(text));
                dlg.request(MMCUtil.getUrl("api/customer/resetpoints.do"), new DMFragmentActivity$13$1(this, null, "积分清除成功"));
            }, dialog -> {
                // A dismissal without confirming leaves the screen; after a confirm, the post
                // callback leaves instead.
                if (!on_key_ok) mActivity.back();
            });
        }, 100);
    }

    @Override
    public String getPromptText() {
        return "";
    }
}
