/*
 * Collects an applicant's details for joining a store on a list screen and submits them as a join
 * request. fillListView builds one row per field from the fragment's stored values.
 * onCmdItemClicked opens a text input or a child selection fragment for each row, writes the
 * result back into those fields and marks the screen changed. The confirm row requires a name and
 * a phone number and asks for confirmation. joinInfoSubmit then posts an Applicant and, on
 * success, records the application in the cached login response and switches to the waiting
 * screen.
 */
package com.dm.mmc;

import android.content.Intent;
import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.LoginResponse;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.data.Address;
import com.dm.mms.entity.Applicant;
import com.dm.mms.entity.Store;
import com.dm.mms.enumerate.Gender;
import com.dm.ui.activity.DMFragmentActivity;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class JoinStoreListFragment extends CommonInfoListFragment {
  private Store store;
  /**
   * Values entered so far; null means the field is unfilled and its row shows no description.
   */
  private String verification = null, fullname = null, tel = null, ID = null;
  private Gender mGender = null;
  private Address addr = null;

  public JoinStoreListFragment(CommonListActivity mActivity, Store store) {
    super(mActivity);
    this.store = store;
  }

  @Override
  public void fillListView(List<ListItem> listModel) {
    // strIdArr and strArr are parallel arrays of seven entries: label strIdArr[i] is shown with
    // value strArr[i], so both must keep the same order, and the final confirmjoin row has no
    // value.
    int[] strIdArr = new int[] { R.string.verification, R.string.fullname, R.string.tel, R.string.id,
      R.string.gender, R.string.homeaddress, R.string.confirmjoin };
    String strAddr = null != addr ? addr.getFullAddress() : null;
    String[] strArr =
        new String[] { verification, fullname, tel, ID, null != mGender ? mGender.getDescription() : null, strAddr,
          null };
    for (int i = 0; i < strIdArr.length; i++) {
      final int strId = strIdArr[i];
      listModel.add(new MmcListItem(strId, mActivity.getString(strId), strArr[i]));
    }
  }

  @Override
  public void onCmdItemClicked(final CmdListItem item) {
    final String title;
    String msg;
    // Text rows set both the field and item.cmdDes, so the tapped row shows the new text as soon
    // as refreshModel redraws, and the new row is then spoken.
    switch (item.cmdStrId) {
      case R.string.verification:
        title = "请输入验证信息";
        // Verification is opened with a null validator, while name and phone pass a validator to
        // the dialog.
        MmcInputDialog.openInput(this, title, verification, InputType.TYPE_CLASS_TEXT, null,
            new InputDialog.IInputHandler() {
              @Override
              public void onInput(String text) {
                setChanged(true);
                verification = text;
                item.cmdDes = verification;
                refreshModel();
                MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
              }
            });
        break;
      case R.string.fullname:
        title = "请输入姓名";
        MmcInputDialog.openInput(this, title, fullname, InputType.TYPE_CLASS_TEXT,
            MmcInputDialog.DefaultValidator, new InputDialog.IInputHandler() {
              @Override
              public void onInput(String text) {
                setChanged(true);
                fullname = text;
                item.cmdDes = fullname;
                refreshModel();
                MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
              }
            });
        break;
      case R.string.tel:
        title = "请输入电话号码";
        MmcInputDialog.openInput(this, title, tel, InputType.TYPE_CLASS_PHONE, MMCUtil.getPhoneInputValidator(),
            new InputDialog.IInputHandler() {
              @Override
              public void onInput(String text) {
                setChanged(true);
                tel = text;
                item.cmdDes = tel;
                refreshModel();
                MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
              }
            });
        break;
      case R.string.id:
        title = "请输入身份证号";
        MmcInputDialog.openInput(this, title, ID, 32,
            true, null, new InputDialog.IInputHandler() {
              @Override
              public void onInput(String text) {
                setChanged(true);
                ID = text;
                item.cmdDes = ID;
                refreshModel();
                MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
              }
            });
        break;
      case R.string.gender:
        // Gender and address come from child fragments; their handlers cast the returned object,
        // store it, mark the screen changed and call back() to return here.
        mActivity.enter(new GenderSelectListFragment(mActivity, new CommonListFragment.RefreshRequestHandler() {
          @Override
          public void onRefreshRequest(Object obj) {
            setChanged(true);
            mGender = (Gender) obj;
            mActivity.back();
          }
        }));
        break;
      case R.string.homeaddress:
        CommonListFragment.RefreshRequestHandler addressHandler = new CommonListFragment.RefreshRequestHandler() {

          @Override
          public void onRefreshRequest(Object obj) {
            setChanged(true);
            addr = (Address) obj;
            mActivity.back();
          }
        };
        mActivity.enter(new LocationSetListFragment(mActivity, addressHandler));
        break;

      case R.string.confirmjoin:
        // Only name and phone are checked; verification, ID, gender and address may still be null
        // when submitted.
        if (Fusion.isEmpty(fullname)) {
          MMCUtil.syncForcePrompt("姓名不能为空,请输入姓名");
          return;
        }

        if (Fusion.isEmpty(tel)) {
          MMCUtil.syncForcePrompt("电话号码不能为空,请输入电话号码");
          return;
        }

        // The store's item text is used as the store name in the confirmation question.
        msg = String.format(Locale.ENGLISH, "确定要申请加入%s吗？", store.getItem());
        ConfirmDialog.open(mActivity, msg, new FullScreenDialog.onResultListener() {
          @Override
          public void onResult(boolean confirmed) {
            if (confirmed) {
              joinInfoSubmit();
            }
          }
        });
        break;
    }
  }

  private void joinInfoSubmit() {
    Applicant an = new Applicant();
    an.setRemark(verification);
    an.setName(fullname);
    an.setIdentity(ID);
    an.setTel(tel);
    an.setGender(mGender);

    // Address is optional; without one, the applicant carries no address or location.
    if (null != addr) {
      an.setAddress(addr.getAddress());
      an.setLocation(addr.getFullLocation());
    }

    an.setStoreId(store.getId());

    final AsyncPostDialog dlg = new AsyncPostDialog(mActivity, null, "提交加入申请");
    // The applicant travels as JSON in a request header, together with the cached token and the
    // store id.
    dlg.setHeader("token", MemCache.getToken());
    dlg.setHeader("storeid", String.valueOf(store.getId()));
    dlg.setHeader("applicant", an.toJSONString());
    dlg.request(MMCUtil.getUrl("api/applicant/create.do"), new DefaultIAsyncPostTask(an, true) {
      @Override
      public boolean onSuccess() {
        MMCUtil.syncForcePrompt("已向老板发出加入申请,请耐心等待老板回复！");
        // At this point `response` still refers to the task's inherited field, because the local
        // variable of the same name is declared only on the next line.
        setItemInfo(response.getObject());
        // Updating the cached login response lets other screens see the pending application and
        // its store, stamped locally with the current time.
        LoginResponse response = MemCache.getLoginResponse();
        an.setCdate(new Date());
        response.setApplicantSent(an);
        store.setShopName(store.getItem());
        response.setStore(store);

        // 进入加入门店等待页面
        Intent intent = new Intent(getActivity(), DMFragmentActivity.class);
        intent.putExtra("KEY_FRAGMENT_ID", R.id.wait_join_store);
        // Finishing this activity after starting DMFragmentActivity on the wait_join_store
        // fragment means Back does not return to this form.
        getActivity().startActivity(intent);
        getActivity().finish();
        return true;
      }

      @Override
      public void onUpdate() {
      }
    });
  }

  @Override
  public String getPromptText() {
    return "加入申请信息设置界面";
  }
}
