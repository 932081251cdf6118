/*
 * Main hand-token management screen. It shows the enable switch read from the store option, the
 * batch-build and add entries, the cached token list and a help entry. When the token cache is
 * null, the list is fetched, cached and redrawn. Clicking a token opens a generic operation menu;
 * its handler closes that menu and then either confirms a deletion or opens the detail screen in
 * the chosen mode. Toggling the switch needs a non-empty cached token list and a confirmation, and
 * the change is applied through MMCUtil.changeStoreOption.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.StoreOption;
import com.dm.mms.entity.WorkToken;
import com.dm.mms.enumerate.Option;

import java.text.MessageFormat;
import java.util.List;

public class WorktokenSettingListFragment extends CommonListFragment {
  /**
   * Re-read from the store option on every fillListView, so it always matches the label shown; the
   * toggle sends its negation.
   */
  private boolean useWorktoken;

  public WorktokenSettingListFragment(CommonListActivity activity) {
    super(activity);
  }

  @Override
  public String getPromptText() {
    return "手牌管理界面";
  }

  @Override
  public void fillListView(List<ListItem> listModel) {
    // Boolean.valueOf(String) is true only for "true", ignoring case; a null or any other value
    // counts as disabled.
    useWorktoken = Boolean.valueOf(PreferenceCache.getStoreOption(Option.ENABLE_TOKEN));
    listModel.add(new MmcListItem(R.string.useworktoken, mActivity.getString(R.string.useworktoken),
        useWorktoken ? "启用" : "禁用"));

    listModel.add(new MmcListItem(R.string.buildbatchworktoken, mActivity
        .getString(R.string.buildbatchworktoken)));

    listModel.add(new MmcListItem(R.string.addworktoken, mActivity.getString(R.string.addworktoken)));

    List<WorkToken> list = PreferenceCache.getWorktokenList();
    // Only a null cache triggers a fetch; an empty cached list just adds no token rows.
    if (list == null) {
      syncWorktokens();
    } else {
      listModel.addAll(list);
    }

    UseInstructionsListFragment.getInstance(mActivity).addHelpItem(listModel);
  }

  @Override
  public void onCmdItemClicked(CmdListItem item) {
    switch (item.cmdStrId) {
      case R.string.useworktoken:
        // The switch is refused in both directions while Fusion.isEmpty reports the cached token
        // list as empty.
        if (Fusion.isEmpty(PreferenceCache.getWorktokenList())) {
          MMCUtil.syncPrompt("您还没有添加任何手牌，请添加手牌后再启用手牌");
          return;
        }

        // The same operation text is used in the confirmation question and passed on to
        // changeStoreOption.
        final String operation = !useWorktoken ? "启用手牌" : "禁用手牌";
        ConfirmDialog.open(mActivity, MessageFormat.format("确定要{0}吗？", operation),
            new FullScreenDialog.onResultListener() {
              @Override
              public void onResult(boolean result) {
                if (result) {
                  StoreOption option = new StoreOption();
                  option.setKey(Option.ENABLE_TOKEN.getKey());
                  // The value sent is the opposite of the displayed state; e.g. shown as 启用
                  // (true), it sends "false".
                  option.setValue(String.valueOf(!useWorktoken));
                  MMCUtil.changeStoreOption(WorktokenSettingListFragment.this, operation, option);
                }
              }
            });
        break;
      case R.string.buildbatchworktoken:
        mActivity.enter(new WorkTokenBatchBuildListFragment(mActivity));
        break;
      case R.string.addworktoken:
        mActivity.enter(new WorktokenInfoListFragment(mActivity));
        break;
      default:
        // Any other command id, including the help row added in fillListView, goes to the help
        // handler for this screen's topic.
        UseInstructionsListFragment.getInstance(mActivity).helpItemOnClick(mActivity, item.cmdStrId,
            "H_TOKENMANAGER");
        break;
    }
  }

  @Override
  public void onDataItemClicked(ListItem item) {
    if (item instanceof WorkToken) {
      final WorkToken worktoken = (WorkToken) item;
      RefreshRequestHandler handler = new RefreshRequestHandler() {
        @Override
        public void onRefreshRequest(Object obj) {
          // The operation menu is closed first, so the confirm dialog or the detail screen opens
          // on top of this list.
          mActivity.back();
          // The handler expects an InfoOperate; any other object makes the cast throw
          // ClassCastException.
          InfoOperate operate = (InfoOperate) obj;
          if (operate == InfoOperate.DELETE) {
            ConfirmDialog.open(mActivity, "确定要删除该手牌吗？", new FullScreenDialog.onResultListener() {
              @Override
              public void onResult(boolean result) {
                if (result) {
                  deleteWorktokens(worktoken);
                }
              }
            });
          } else {
            mActivity.enter(new WorktokenInfoListFragment(mActivity, worktoken, operate));
          }
        }
      };
      mActivity.enter(new CommonOperateListFragment(mActivity, "手牌操作界面", handler));
    }
  }

  /**
   * Loads all tokens into the cache; refreshListView then re-runs fillListView, which now adds the
   * cached rows.
   */
  private void syncWorktokens() {
    MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "加载手牌列表");
    // -1 requests the whole list without paging
    dialog.setHeader("page", String.valueOf(-1));
    dialog.request(MMCUtil.getUrl("api/token/querylist.do"), new AsyncPostDialog.IAsyncPostTask() {
      QueryResponse<WorkToken> response = null;

      public boolean onSuccess() {
        PreferenceCache.saveWorktokenList(response.getItems());
        refreshListView();
        return true;
      }

      public boolean onFail() {
        // An empty-list result shows no error and keeps the screen open, and the cache is left
        // unset.
        if (MMCUtil.isListEmptyCode(response)) {
          return true;
        }
        try {
          if (response == null || response.getResult() == null) {
            return false;
          } else {
            MMCUtil.syncForcePrompt(response.getResult());
          }
        } finally {
          // For other failures the finally block leaves this screen, even when no message is
          // shown.
          mActivity.back();
        }
        return true;
      }

      // Parses the reply into response for the callbacks; a null parse or an exception returns
      // HANDLE_EXCEPTION.
      public int handleResponse(String responseStr) throws Exception {
        try {
          Log.d("----------WorkTokens response:" + responseStr);
          response =
              JSON.parseObject(responseStr, new TypeReference<QueryResponse<WorkToken>>() {});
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

  private void deleteWorktokens(final WorkToken worktoken) {
    MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "删除手牌");
    // The token is deleted on the server by its id, sent in a header.
    dialog.setHeader("id", String.valueOf(worktoken.getId()));
    dialog.request(MMCUtil.getUrl("api/token/delete.do"), new AsyncPostDialog.IAsyncPostTask() {
      DataResponse<WorkToken> response = null;

      public int handleResponse(String responseStr) throws Exception {
        try {
          Log.d("delete WorkToken response:" + responseStr);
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
        MMCUtil.syncForcePrompt("删除成功");
        // On success the token is removed from the cache and the list is redrawn, so its row
        // disappears without a new fetch.
        PreferenceCache.deleteWorktoken(worktoken);
        refreshListView();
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
}
