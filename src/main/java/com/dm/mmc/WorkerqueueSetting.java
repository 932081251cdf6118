/*
 * Lets the user arrange, submit and store the day's reference employee queue (排钟) as an ordered
 * list. The first fillListView with a cached queue makes a private copy in workerqueue. Later
 * refreshes show that copy, so moves and removals made in the per-employee submenu stay on screen.
 * When the cache holds nothing, the queue is fetched from the server, cached, and the list is
 * refreshed. Confirm sends the employee ids in list order and, on success, caches the queue the
 * server returns.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Employee;
import com.dm.ui.activity.HomeActivity;

import java.util.ArrayList;
import java.util.List;

public class WorkerqueueSetting extends CommonListFragment {
  /**
   * Working list shown and edited on this screen; it stays null until fillListView first finds a
   * cached queue, and from then on the cache is not read again by this fragment.
   */
  private List<Employee> workerqueue = null;

  public WorkerqueueSetting(CommonListActivity activity) {
    super(activity);
  }

  @Override
  public String getPromptText() {
    return "排钟员工设置界面";
  }

  @Override
  public void fillListView(List<ListItem> listModel) {
    List<Employee> list = PreferenceCache.getWorkerqueue();
    // A null cache means no queue has been loaded, so this pass shows only the two command rows;
    // the fetch refreshes the list once it succeeds.
    if (list == null) {
      syncWorkerqueue();
    } else {
      // Copy only once, so a refresh after a move or removal keeps the edited order instead of
      // reverting to the cached one.
      if (workerqueue == null) {
        workerqueue = copyWorkerqueue(list);
        listModel.addAll(workerqueue);
      } else {
        listModel.addAll(workerqueue);
      }
    }

    listModel.add(new MmcListItem(R.string.addemployee, mActivity.getString(R.string.addemployee)));
    listModel
        .add(new MmcListItem(R.string.comfirmsubmit, mActivity.getString(R.string.comfirmsubmit)));
  }

  @Override
  public void onCmdItemClicked(CmdListItem item) {
    switch (item.cmdStrId) {
      case R.string.addemployee:
        // The picker is given the same list instance this screen edits and submits, not a copy.
        new MultipleSelEmployeeListFragment(mActivity, workerqueue).enterSelEmployee(this);
        break;
      case R.string.comfirmsubmit:
        // Only ids are sent, and their order is the position in workerqueue, so reordering here
        // changes the submitted queue.
        List<Integer> list = new ArrayList<Integer>();
        for (Employee worker : workerqueue) {
          list.add(worker.getId());
        }
        submitQueue(list);
        break;
    }
  }

  @Override
  public void onDataItemClicked(ListItem item) {
    if (item instanceof Employee) {
      final Employee employee = (Employee) item;
      // Both flags are fixed when the submenu opens; with three entries the first gets move down
      // and remove, the last gets move up and remove, the middle gets all three.
      final boolean canMoveup = workerqueue.indexOf(employee) > 0;
      final boolean canMovedown = workerqueue.indexOf(employee) < workerqueue.size() - 1;
      mActivity.enter(new CommonListFragment(mActivity) {
        @Override
        public String getPromptText() {
          return "员工操作界面";
        }

        @Override
        public void fillListView(List<ListItem> listModel) {
          if (canMoveup) {
            listModel.add(new MmcListItem(R.string.moveup, mActivity.getString(R.string.moveup)));
          }
          if (canMovedown) {
            listModel
                .add(new MmcListItem(R.string.movedown, mActivity.getString(R.string.movedown)));
          }
          listModel.add(new MmcListItem(R.string.remove, mActivity.getString(R.string.remove)));
        }

        @Override
        public void onCmdItemClicked(CmdListItem item) {
          // The position is looked up again at click time; e.g. in [A,B,C] moving B down removes
          // it to give [A,C], then inserting at 2 gives [A,C,B].
          int index = workerqueue.indexOf(employee);
          switch (item.cmdStrId) {
            case R.string.moveup:
              workerqueue.remove(index);
              workerqueue.add(index - 1, employee);
              MMCUtil.syncForcePrompt("上移成功");
              break;
            case R.string.movedown:
              workerqueue.remove(index);
              workerqueue.add(index + 1, employee);
              MMCUtil.syncForcePrompt("下移成功");
              break;
            case R.string.remove:
              workerqueue.remove(index);
              MMCUtil.syncForcePrompt("移除成功");
              break;
          }
          // Every command closes the submenu and returns to the queue list.
          mActivity.back();
        }
      });
    }
  }

  // Deep copy through a JSON round trip so edits don't touch the cached queue
  private List<Employee> copyWorkerqueue(List<Employee> source) {
    return JSON.parseObject(JSON.toJSONString(source, false), new TypeReference<List<Employee>>() {});
  }

  /**
   * Loads the reference queue into the cache; refreshListView then re-runs fillListView, which now
   * finds the cache and makes the working copy.
   */
  private void syncWorkerqueue() {
    new MmcAsyncPostDialog(mActivity, null, "获取今日基准排钟信息").request(MMCUtil.getUrl("api/queue2/getrefqueue.do"), new AsyncPostDialog.IAsyncPostTask() {
      QueryResponse<Employee> response = null;

      public boolean onSuccess() {
        PreferenceCache.saveWorkerqueue(response.getItems());
        refreshListView();
        return true;
      }

      public boolean onFail() {
        // An empty-list result is taken as a valid empty queue: both the working list and the
        // cache become empty, so later refreshes do not fetch again.
        if (MMCUtil.isListEmptyCode(response)) {
          workerqueue = new ArrayList<Employee>();
          PreferenceCache.saveWorkerqueue(new ArrayList<Employee>());
          return true;
        }

        // For any other failure the finally block leaves this screen, whether or not there is a
        // result message to show.
        try {
          if (response == null || response.getResult() == null) {
            return false;
          } else {
            MMCUtil.syncForcePrompt(response.getResult());
          }
        } finally {
          mActivity.back();
        }
        return true;
      }

      // Parses the body into response, which onSuccess and onFail read later; a null parse or an
      // exception yields HANDLE_EXCEPTION instead of a server code.
      public int handleResponse(String responseStr) throws Exception {
        try {
          Log.d("----------employee queue response:" + responseStr);
          response = JSON.parseObject(responseStr, new TypeReference<QueryResponse<Employee>>() {});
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

  private void submitQueue(List<Integer> queue) {
    MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "提交基准排钟列表");
    // The ids travel as a JSON array in a header; e.g. employees with ids 3 and 1 in that order
    // send "[3,1]".
    dialog.setHeader("queue", JSON.toJSONString(queue, false));
    dialog.request(MMCUtil.getUrl("api/queue/setreferqueue.do"), new AsyncPostDialog.IAsyncPostTask() {
      QueryResponse<Employee> response = null;

      public boolean onSuccess() {
        // After a successful submit, the cache is replaced with the queue returned by the server,
        // not with the local list.
        HomeActivity.notifyEmployeeChange();
        MMCUtil.syncForcePrompt("提交成功");
        PreferenceCache.saveWorkerqueue(response.getItems());
        mActivity.back();
        return true;
      }

      public boolean onFail() {
        if (response == null || response.getResult() == null) {
          return false;
        } else {
          MMCUtil.syncForcePrompt(response.getResult());
          return true;
        }
      }

      public int handleResponse(String responseStr) throws Exception {
        try {
          Log.d("----------submit queue response:" + responseStr);
          response = JSON.parseObject(responseStr, new TypeReference<QueryResponse<Employee>>() {});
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
}
