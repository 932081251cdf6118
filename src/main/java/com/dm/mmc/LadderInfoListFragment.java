/*
 * Edits one step of a ladder map that goes from threshold to amount, either adding an entry or
 * changing an existing one. A negative step from the caller means ADD. Otherwise it means UPDATE,
 * and the current amount is loaded from the map. The two input rows change newStep and value.
 * Ensure checks both are non-zero, writes into the caller's map, returns the map through the
 * handler and leaves the screen.
 */
package com.dm.mmc;

import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;

public class LadderInfoListFragment extends CommonInfoListFragment {

  /**
   * Owned by the caller and changed in place.
   */
  private final HashMap<Integer, Float> ladder;
  /**
   * step is the threshold being edited, or negative for a new entry; newStep holds the threshold
   * as currently entered.
   */
  private final int step;
  private int newStep;

  private float value;

  private InfoOperate operate = null;
  private String unitName;

  public LadderInfoListFragment(CommonListActivity mActivity, HashMap<Integer, Float> ladder, int step,
      String unitName, CommonListFragment.RefreshRequestHandler handler) {
    super(mActivity, handler);
    operate = InfoOperate.ADD;
    this.ladder = ladder;
    this.step = step;
    newStep = step;
    if (step >= 0) {
      // For UPDATE, step must be a key in ladder, since the stored Float is unboxed into value.
      value = ladder.get(step);
      operate = InfoOperate.UPDATE;
    }
    this.unitName = unitName;
  }


  @Override
  public void fillListView(List<ListItem> listModel) {
    listModel.add(new MmcListItem(R.string.laddercondition, mActivity.getString(R.string.laddercondition), newStep < 0
        ? null
        : String.valueOf(newStep)));
    // An amount of 0 counts as unset and shows a blank row.
    listModel.add(new MmcListItem(R.string.laddervalue, mActivity.getString(R.string.laddervalue), value != 0
        ? String.valueOf(value)
        : null));
    listModel.add(new CmdListItem(R.string.ensure, mActivity.getString(R.string.ensure)));
  }

  @Override
  public void onCmdItemClicked(final CmdListItem item) {
    switch (item.cmdStrId) {
      case R.string.ensure:
        // The check is newStep <= 0, so it rejects both the unset negative threshold and an
        // entered 0.
        if (newStep <= 0) {
          MMCUtil.syncForcePrompt("阶梯条件不能为0,请输入阶梯条件");
          return;
        }
        if (value == 0) {
          MMCUtil.syncForcePrompt("提成金额不能为0,请输入提成金额");
          return;
        }
        if (operate == InfoOperate.ADD) {
          // If newStep is already a key, put replaces that step's amount instead of adding a
          // second one.
          ladder.put(newStep, value);
          // 将数据通过handler传递至上一个界面
          handler.onRefreshRequest(ladder);
          mActivity.back();
        }
        if (operate == InfoOperate.UPDATE) {
          if (step == newStep) {
            ladder.put(step, value);
          } else {
            // A changed threshold removes the old key first, so the step moves rather than
            // duplicates; for example, editing step 10 to 15 leaves only key 15.
            ladder.remove(step);
            ladder.put(newStep, value);
          }
          // 将数据通过handler传递至上一个界面
          handler.onRefreshRequest(ladder);
          mActivity.notifyBackToPreviousLevel(mActivity);
        }
        break;
      case R.string.laddercondition:
        String tile = MessageFormat.format("请输入阶梯条件，当员工服务总{0}大于等于此数值时将满足条件", unitName);
        MmcInputDialog.openInput(this, tile, newStep < 0 ? null : String.valueOf(newStep),
            InputType.TYPE_CLASS_NUMBER, MMCUtil.getNumberInputValidator(), new InputDialog.IInputHandler() {
              @Override
              public void onInput(String text) {
                // The suffix is "次" when unitName is "次数" and "个钟" for any other unit.
                item.cmdDes = text + ("次数".equals(unitName) ? "次" : "个钟");
                newStep = Integer.valueOf(text);
                // The screen counts as changed only when the entered threshold differs from the
                // original step.
                setChanged(newStep != step);
                refreshModel();
                MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
              }
            });
        break;
      case R.string.laddervalue:
        MmcInputDialog.openInput(this, "请输入该阶梯提成金额", MMCUtil.getFloatStr(value),
            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, MMCUtil.getNumberInputValidator(),
            new InputDialog.IInputHandler() {
              @Override
              public void onInput(String text) {
                item.cmdDes = text + "元";
                float oldValue = value;
                value = Float.valueOf(text);
                // The screen counts as changed only when the amount differs from the previous one.
                setChanged(value != oldValue);
                refreshModel();
                MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
              }
            });
        break;
    }
  }

  @Override
  public String getPromptText() {
    if (operate == InfoOperate.ADD) {
      return "阶梯提成增加界面";
    } else if (operate == InfoOperate.UPDATE) {
      return "阶梯提成修改界面";
    }
    return null;
  }
}
