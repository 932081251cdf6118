/*
 * Edits a bed's name and remark, in add, update or check mode. The name and remark fields hold the
 * edits until confirm. Add builds a new Bed and passes it to the handler. Update writes into the
 * Bed given to the constructor and goes back. Check mode shows no confirm row and ignores every
 * click. setBedInfo fills the Bed's fields and its display and speak text.
 */
package com.dm.mmc;

import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mms.entity.Bed;

import java.text.MessageFormat;
import java.util.List;

public class RoomBedInfoListFragment extends CommonInfoListFragment {

    private String name = null;
    private String remark = null;
    private Bed bed = null;

    public RoomBedInfoListFragment(CommonListActivity mActivity,
            RefreshRequestHandler handler) {
        super(mActivity, handler);
    }
    
    /**
     * Copies the current values so the inputs are prefilled and untouched fields keep their values
     * on update.
     */
    public RoomBedInfoListFragment(CommonListActivity mActivity,
            Bed bed,InfoOperate operate) {
        super(mActivity, operate);
        this.bed = bed;
        this.name = bed.getName();
        this.remark = bed.getRemark();
    }

    @Override
    public void fillListView(List<ListItem> listModel) {

        listModel.add(new MmcListItem(R.string.bedname, mActivity.getString(R.string.bedname), name));
        listModel.add(new MmcListItem(R.string.remark, mActivity.getString(R.string.remark), remark));

        // Only ADD and UPDATE get a confirm row; any other mode shows just the two fields.
        if (this.operate == InfoOperate.ADD) {
            listModel.add(new MmcListItem(R.string.confirmadd, mActivity.getString(R.string.confirmadd)));
        } else if (this.operate == InfoOperate.UPDATE) {
            listModel.add(new MmcListItem(R.string.confirmupdate, mActivity.getString(R.string.confirmupdate)));
        }
    }

    @Override
    public void onCmdItemClicked(final CmdListItem item) {

        if (this.operate == InfoOperate.CHECK)
            return;
        
        switch (item.cmdStrId) {
            case R.string.bedname:
                MmcInputDialog.openInput(mActivity, "请输入床位名称", null, name, InputType.TYPE_CLASS_TEXT, true, MmcInputDialog.DefaultValidator,
                        new InputDialog.IInputHandler() {
                            @Override
                            public void onInput(String input) {
                                // Each input sets changed only from its own comparison, so the
                                // flag shows the latest edit. Example: renaming the bed and then
                                // re-entering the same remark leaves changed false.
                                changed = !input.equals(name);
                                name = input;
                                item.cmdDes = input;
                                refreshModel();
                                MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
                            }
                        });
                break;
            case R.string.remark:
                MmcInputDialog.openInput(mActivity, "请输入备注", null, remark, InputType.TYPE_CLASS_TEXT, null,
                        new InputDialog.IInputHandler() {
                            @Override
                            public void onInput(String input) {
                                changed = !input.equals(remark);
                                remark = input;
                                item.cmdDes = input;
                                refreshModel();
                                MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
                            }
                        });
                break;
            case R.string.confirmadd:
                // An empty name blocks both add and update before the Bed is touched.
                if (Fusion.isEmpty(name)) {
                    MMCUtil.syncPrompt("床位名称不能为空,请输入床位名称");
                    return;
                }
                // A fresh Bed is created here, and this branch does not go back; the handler
                // receives the filled Bed.
                bed = new Bed();
                setBedInfo();
                handler.onRefreshRequest(bed);

                break;
            case R.string.confirmupdate:
                if (Fusion.isEmpty(name)) {
                    MMCUtil.syncPrompt("床位名称不能为空,请输入床位名称");
                    return;
                }
                // Writes the edits into the Bed passed to the constructor, in place.
                setBedInfo();
                mActivity.back();
                MMCUtil.syncForcePrompt("修改成功");

                break;

        }

    }

    private void setBedInfo() {
        bed.setName(name);
        bed.setRemark(remark);
        // Example: name "A1" with remark "window" gives the speak string "床位：A1，window"; with a
        // null remark the speak string equals the item text "床位：A1".
        bed.setItem("床位：" + name);
        bed.setDescription(remark);
        if (remark != null) {
            bed.setSpeakString(MessageFormat.format("床位：{0}，{1}", name, remark));
        } else {
            bed.setSpeakString(bed.getItem());
        }

    }

    @Override
    public String getPromptText() {
        if (this.operate == InfoOperate.ADD) {
            return "床位添加界面";
        } else if (this.operate == InfoOperate.UPDATE) {
            return "床位修改界面";
        } else if (this.operate == InfoOperate.CHECK) {
            return "床位查看界面";
        }
        // Returned for any operate value other than the three modes.
        return null;
    }

}
