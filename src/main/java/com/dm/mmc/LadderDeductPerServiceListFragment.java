/*
 * Lists the current store's services from the local cache, each labelled with its ladder deduction
 * from the shared Deduct, and opens LadderListFragment to edit one service's ladder. Rows can be
 * edited only when a handler is present, which marks the screen as a child window with an ensure
 * row. Ensure checks that every cached service has a ladder, asks for confirmation if some do not,
 * then passes the Deduct to the handler and goes back two levels. If the service list is not
 * cached yet, a sync is started instead of adding service rows.
 */
package com.dm.mmc;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.Deduct;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Service;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LadderDeductPerServiceListFragment extends CommonInfoListFragment {
  /**
   * Edits made in LadderListFragment land directly in this object's per-service map, keyed by
   * service id.
   */
  private final Deduct deduct;// 阶梯提成设置信息

  public LadderDeductPerServiceListFragment(CommonListActivity mActivity, Deduct deduct) {
    super(mActivity);
    this.deduct = deduct;
  }

  public LadderDeductPerServiceListFragment(CommonListActivity mActivity, Deduct deduct,
      CommonListFragment.RefreshRequestHandler handler) {
    super(mActivity, handler);
    this.deduct = deduct;
  }

  @Override
  public void fillListView(List<ListItem> listModel) {
    // 从本地缓存拿的时候不需要与服务器同步
    int storeId = PreferenceCache.getCurrentStoreId(mActivity);
    List<Service> list = PreferenceCache.getStoreServices(storeId);
    if (null == list) {
      // With nothing cached, a sync is started and no service rows are added this time.
      MMCUtil.syncServiceList(this, false, storeId);
    } else {
      for (Service srv : list) {
        // A new Service is built for each row instead of adding the cached one, so the description
        // and speak string set here leave the cache untouched.
        Service serviceItem = new Service();
        serviceItem.setId(srv.getId());
        serviceItem.setItem(srv.getName());
        serviceItem.setSpeakString(serviceItem.getItem());
        HashMap<Integer, Deduct.Ladder> map = deduct.getPerServiceLadderDeduct();
        if (null != map) {
          Deduct.Ladder ladder = map.get(srv.getId());
          if (null != ladder) {
            serviceItem.setDescription(ladder.toString());
            serviceItem.setSpeakString(String.format(Locale.ENGLISH, "%s,%s", serviceItem.getItem(), serviceItem.getDescription()));
          }
        }
        listModel.add(serviceItem);
      }
    }
    // 如果这一层作为子窗口则添加一个确定按钮
    if (null != handler) {
      listModel.add(new CmdListItem(R.string.ensure, mActivity.getString(R.string.ensure)));
    }
  }

  @Override
  public void onCmdItemClicked(CmdListItem item) {
    switch (item.cmdStrId) {
      case R.string.ensure:
        // checkPerService returns true only when every service has a ladder; in the other case it
        // may finish through its own confirm dialog, so nothing more is needed here.
        if (checkPerService()) {
          handler.onRefreshRequest(deduct);
          // 直接返回上两级
          mActivity.notifyBackToPreviousLevel(mActivity, 2);
        }
    }
  }

  /**
   * 检查逐项设置
   */
  private boolean checkPerService() {
    boolean ret = true;
    HashMap<Integer, Deduct.Ladder> map = deduct.getPerServiceLadderDeduct();
    // A null map blocks completion outright, with no confirm dialog to accept zero deductions.
    if (null == map) {
      MMCUtil.syncForcePrompt("还没有设置任何服务提成");
      return false;
    } else {
      int storeId = PreferenceCache.getCurrentStoreId(mActivity);
      List<Service> list = PreferenceCache.getStoreServices(storeId);
      if (null == list) {
        // When services are not cached, a sync starts and false is returned, so the user has to
        // press ensure again.
        MMCUtil.syncServiceList(this, false, storeId);
        return false;
      }
      StringBuilder sb = new StringBuilder();
      for (Service srv : list) {
        // Services without a ladder are collected by name; for example, services A and B missing
        // yield "A,B," followed by the question.
        if (null == map.get(srv.getId())) {
          ret = false;
          sb.append(srv.getName()).append(",");
        }
      }
      if (!ret) {
        sb.append("还没设置提成，如果不设置系统将认为服务提成为0，确定要完成项目提成设置吗？");
        ConfirmDialog.open(mActivity, sb.toString(), new FullScreenDialog.onResultListener() {
          @Override
          public void onResult(boolean confirmed) {
            if (confirmed) {
              // Confirming completes exactly as the ensure branch does, with unset services left
              // out of the map.
              handler.onRefreshRequest(deduct);
              // 直接返回上两级
              mActivity.notifyBackToPreviousLevel(mActivity, 2);
            }

          }
        });
      }
    }
    return ret;
  }

  @Override
  public void onDataItemClicked(ListItem data) {
    // Without a handler the list is display-only and taps are ignored.
    if (null == handler) {
      return;
    }
    if (data instanceof Service) {
      int serviceId = ((Service) data).getId();
      CommonListFragment.RefreshRequestHandler handler = new CommonListFragment.RefreshRequestHandler() {
        @Override
        public void onRefreshRequest(Object obj) {
          // The child screen edits deduct in place, so this handler only has to mark the screen
          // changed.
          setChanged(true);
        }
      };
      mActivity.enter(new LadderListFragment(mActivity, deduct, serviceId, handler));
    }
  }

  @Override
  public String getPromptText() {
    return "服务项目提成设置界面";
  }
}
