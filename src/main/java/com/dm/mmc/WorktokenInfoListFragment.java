/*
 * Adds, edits or shows one hand token (手牌), whose only field is its name. The name being typed is
 * kept in worktokenName, apart from the WorkToken object, which is renamed only after the server
 * accepts an update. Adding posts the name and puts the token created by the server into the
 * cache. In CHECK mode every command click is ignored and no confirm row is shown, so the screen
 * is read-only.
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
import com.dm.bean.response.DataResponse;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.WorkToken;

import java.util.List;

public class WorktokenInfoListFragment extends CommonInfoListFragment {
  private WorkToken workToken = null;
  /**
   * Pending name: null on the add path through the one-argument constructor, otherwise the token's
   * current name when the screen opens.
   */
  private String worktokenName = null;


  public WorktokenInfoListFragment(CommonListActivity activity) {
    super(activity);
  }

  public WorktokenInfoListFragment(CommonListActivity activity, WorkToken workToken,
      InfoOperate operate) {
    super(activity, operate);
    this.workToken = workToken;
    // workToken must be non-null on this constructor, since its name is read at once.
    worktokenName = workToken.getName();
  }

  @Override
  public String getPromptText() {
    if (operate == InfoOperate.ADD) {
      return "手牌添加界面";
    }

    if (operate == InfoOperate.UPDATE) {
      return "手牌修改界面";
    }

    if (operate == InfoOperate.CHECK) {
      return "手牌查看界面";
    }
    // Any other operate value, such as DELETE, gives no prompt text.
    return null;
  }

  @Override
  public void fillListView(List<ListItem> listModel) {
    listModel.add(new MmcListItem(R.string.worktokenname, mActivity
        .getString(R.string.worktokenname), worktokenName));

    if (operate == InfoOperate.ADD) {
      listModel.add(new MmcListItem(R.string.confirmadd, mActivity.getString(R.string.confirmadd)));
    } else if (operate == InfoOperate.UPDATE) {
      listModel.add(new MmcListItem(R.string.confirmupdate, mActivity
          .getString(R.string.confirmupdate)));
    }
  }

  @Override
  public void onCmdItemClicked(final CmdListItem item) {
    if (operate == InfoOperate.CHECK) {
      return;
    }
    switch (item.cmdStrId) {
      case R.string.worktokenname:
        MmcInputDialog.openInput(mActivity, "请输入手牌名称", null, worktokenName, InputType.TYPE_CLASS_TEXT, true,
            MmcInputDialog.DefaultValidator, new InputDialog.IInputHandler() {
              @Override
              public void onInput(String text) {
                // The changed flag compares against the previous input, not the saved name;
                // entering the same text twice sets it back to false.
                changed = !text.equals(worktokenName);
                worktokenName = text;
                // The row's description is updated so the refreshed list and the spoken prompt
                // both carry the new name.
                item.cmdDes = worktokenName;
                refreshModel();
                MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
              }

            });
        break;
      case R.string.confirmadd:
        // An empty name is refused before any request is made.
        if (Fusion.isEmpty(worktokenName)) {
          MMCUtil.syncPrompt("手牌名称不能为空,请输入手牌名称");
          return;
        }
        addWorkToken();
        break;
      case R.string.confirmupdate:
        if (Fusion.isEmpty(worktokenName)) {
          MMCUtil.syncPrompt("手牌名称不能为空,请输入手牌名称");
          return;
        }

        // If the name equals the saved one, no request is sent and success is reported directly.
        if (worktokenName.equals(workToken.getName())) {
          MMCUtil.syncForcePrompt("修改成功");
          mActivity.back();
          return;
        }
        updateWorkToken();
        break;
    }
  }

  private void addWorkToken() {
    MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "添加手牌");
    dialog.setHeader("name", worktokenName);
    dialog.request(MMCUtil.getUrl("api/token/create.do"), new AsyncPostDialog.IAsyncPostTask() {
      DataResponse<WorkToken> response = null;

      // Parses the reply into response for the callbacks; a null parse or an exception returns
      // HANDLE_EXCEPTION.
      public int handleResponse(String responseStr) throws Exception {
        try {
          Log.d("add WorkToken response:" + responseStr);
          response =
              JSON.parseObject(responseStr, new TypeReference<DataResponse<WorkToken>>() {});
          if (response != null) {
            return response.getCode();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        return AsyncPostDialog.HANDLE_EXCEPTION;
      }

      public boolean onSuccess() {
        // The cache gets the token object returned by the server rather than one built locally.
        PreferenceCache.addWorktoken(response.getObject());
        mActivity.back();
        return true;
      }

      public boolean onFail() {
        // Returns false when there is no result message; otherwise it shows the message and
        // returns true.
        if (response == null || response.getResult() == null) {
          return false;
        } else {
          MMCUtil.syncForcePrompt(response.getResult());
          return true;
        }
      }
    });
  }

  private void updateWorkToken() {
    MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "修改手牌");
    // The token id and the new name go to the server as request headers.
    dialog.setHeader("id", String.valueOf(workToken.getId()));
    dialog.setHeader("name", worktokenName);
    dialog.request(MMCUtil.getUrl("api/token/update.do"), new DefaultIAsyncPostTask(workToken,
        false) {
      @Override
      public void onUpdate() {
        // The shared WorkToken object is renamed only in this callback, after the update request
        // returns.
        workToken.setName(worktokenName);
        mActivity.back();
      }
    });
  }
}
