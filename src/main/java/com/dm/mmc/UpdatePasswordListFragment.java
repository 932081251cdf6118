/*
 * Changes a password through a chain of prompts. Each answer goes to checkPassWord, which uses
 * needOldPassword and first to choose the next prompt: the old password if one is required, then
 * the new password, then its confirmation. Answers come either from a typed dialog or from a
 * linkage task, and the linkage flag keeps every later prompt on the same channel. Once both new
 * entries match, the MD5 hash is posted to the customer's password or wxpassword endpoint, or,
 * with no customer, to the account's change-password URL. After the post, the hash is also written
 * into the in-memory object.
 */
package com.dm.mmc;

import android.text.InputType;

import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.linkage.LinkageTaskDialog;
import com.dm.mms.entity.Customer;
import com.dm.mms.entity.DMAccount;

public class UpdatePasswordListFragment {
    private Customer updateCustomer = null;
    private CommonListActivity mActivity = null;

    private String newpassword = null;
    /**
     * Holds the first new-password entry as typed. While it is null, the next answer is treated as
     * the first entry, not the confirmation.
     */
    private String first = null;
    /**
     * Cleared once the old password matches. That moves the flow on to asking for the new
     * password.
     */
    private boolean needOldPassword = false;
    private String oldPassword = null;

    private boolean isUpdateWxpasswd = false;

    public UpdatePasswordListFragment(CommonListActivity activity)
    {
        mActivity = activity;
        // The account path always asks for the old password.
        needOldPassword = true;
    }

    public UpdatePasswordListFragment(CommonListActivity activity, Customer customer,boolean isUpdateWxpasswd)
    {
        mActivity = activity;
        updateCustomer = customer;
        this.isUpdateWxpasswd = isUpdateWxpasswd;
        if(isUpdateWxpasswd)
        {
            // A customer is asked for the old password only when a stored hash of the chosen kind
            // is non-empty.
            needOldPassword = !Fusion.isEmpty(customer.getWxpasswd());
        }
        else
        {
            needOldPassword = !Fusion.isEmpty(customer.getPasswd());
        }
    }


    public void inputPassWord(){
        // The old-password prompt takes priority. Once first is set, the confirmation prompt is
        // shown instead.
        String hint = "请输入新密码";
        if(needOldPassword)
            hint = "请输入原密码";
        else if (first!=null)
            hint = "请再次输入新密码";
        MmcInputDialog.openInput(mActivity, hint,null, null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,true,1, MmcInputDialog.DefaultValidator,
                 inputText -> checkPassWord(inputText,false)
        );
    }

    public void linkageInputPassWord(){
        String hint = "联动获取新密码";
        if(needOldPassword)
            hint = "联动获取原密码";
        else if (first!=null)
            hint = "联动再次获取新密码";
        LinkageTaskDialog linkageTaskDialog = new LinkageTaskDialog(mActivity,null,hint);
        linkageTaskDialog.open(2, String.valueOf(-1), new LinkageTaskDialog.ILinkageTask() {
            @Override
            public boolean success(String result) {
                checkPassWord(result,true);
                return true;
            }
        });
    }

    private void checkPassWord(String inputText,boolean linkage){
        if(needOldPassword)
        {
            // The hash is compared with the stored value and is later sent as the oldpassword
            // header.
            oldPassword = MMCUtil.getMD5passwd(inputText);

            String comparePasswd = null;
            if(updateCustomer!=null)
            {
                if(isUpdateWxpasswd)
                {
                    comparePasswd = updateCustomer.getWxpasswd();
                }
                else
                {
                    comparePasswd = updateCustomer.getPasswd();
                }
            }
            else
            {
                // Without a customer, the logged-in account's stored password hash is the one
                // checked.
                comparePasswd = MemCache.getDmAccount().getPassword();
            }
            if(comparePasswd.equals(oldPassword))
            {
                needOldPassword = false;
            }
            else
            {
                // needOldPassword stays true, so the prompt below asks for the old password again.
                MMCUtil.syncForcePrompt("密码不正确");
            }
            if(linkage)
                linkageInputPassWord();
            else
                inputPassWord();
        }
        else if(first==null)
        {
            // Kept unhashed, because the confirmation is compared with it as typed.
            first = inputText;
            if(linkage)
                linkageInputPassWord();
            else
                inputPassWord();
        }
        else
        {
            if(inputText.equals(first))
            {
                newpassword = inputText;
                if(updateCustomer!=null)
                {
                    updateCustomer();
                }
                else
                {
                    updateDMAccount();
                }
            }
            else
            {
                MMCUtil.syncPrompt("新密码输入不一致,请重新输入新密码");
                // Resetting first makes the next prompt ask for a new password rather than the
                // confirmation.
                first = null;
                if(linkage)
                    linkageInputPassWord();
                else
                    inputPassWord();
            }

        }
    }

    private void updateCustomer(){
        final String password = MMCUtil.getMD5passwd(newpassword);
        MmcAsyncPostDialog postDialog = new MmcAsyncPostDialog(mActivity,null,"修改密码");
        postDialog.setHeader("id",String.valueOf(updateCustomer.getId()));
        // Sent only if an old password was entered, which happens only when the customer already
        // had one.
        if(oldPassword!=null)
            postDialog.setHeader("oldpassword",oldPassword);
        postDialog.setHeader("password",password);
        String requestUrl = isUpdateWxpasswd?"api/customer/wxpassword.do":"api/customer/password.do";
        // onUpdate writes the new hash into the in-memory customer, so a later change in this
        // session compares against it.
        postDialog.request(MMCUtil.getUrl(requestUrl),new DefaultIAsyncPostTask(updateCustomer,false){
            @Override
            public void onUpdate() {
                if(isUpdateWxpasswd)
                    updateCustomer.setWxpasswd(password);
                else
                    updateCustomer.setPasswd(password);
            }
        });
    }

    private void updateDMAccount(){
        final String newMD5password = MMCUtil.getMD5passwd(newpassword);
        final DMAccount dmAccount = MemCache.getDmAccount();
        MmcAsyncPostDialog postDialog = new MmcAsyncPostDialog(mActivity,null,"修改密码");
        postDialog.setHeader("login",dmAccount.getLogin());
        // The stored hash goes as password and the new hash as newpassword. The old password typed
        // earlier is not sent on this path.
        postDialog.setHeader("password",dmAccount.getPassword());
        postDialog.setHeader("newpassword",newMD5password);
        //加上device信息
        MMCUtil.addDeviceInfoHeaders(mActivity,postDialog);
        postDialog.request(MMCUtil.CHANGEPASSWD_URL,new DefaultIAsyncPostTask(null,false){
            @Override
            public void onUpdate() {
                dmAccount.setPassword(newMD5password);
                // Also saves the new hash with the account's name and login in PreferenceCache.
                PreferenceCache.setAccountInfo(mActivity,dmAccount.getName(),dmAccount.getLogin(),newMD5password);
            }
        });
    }

}
