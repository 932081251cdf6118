/*
 * Form for adding, updating or viewing one room, with rows for its name, its beds, an add-bed
 * command, a remark and a confirm command. Edits are held in the name, remark and beds fields, and
 * the inherited changed flag records whether any of them differ from the start. Beds are added
 * through RoomBedInfoListFragment, whose handler appends to beds; a bed click opens an operate
 * list that either deletes the bed after confirmation or opens the bed form. Confirm builds a
 * fresh Room from the fields and posts it to the create or update endpoint; on success the cached
 * room list is cleared and the screen goes back.
 */
package com.dm.mmc;

import android.text.InputType;

import com.alibaba.fastjson.JSON;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Bed;
import com.dm.mms.entity.Room;

import java.util.ArrayList;
import java.util.List;

public class RoomInfoListFragment extends CommonInfoListFragment {

    /**
     * Set only by the edit constructor; updateRoom reads its id, so the UPDATE flow needs that
     * constructor.
     */
    private Room room = null;
    /**
     * Null in add mode until the first bed is added.
     */
    private List<Bed> beds = null;
    private String name; // 房间名称
    private String remark; // 备注

    /**
     * 添加房间使用
     *
     * @param mActivity
     */
    public RoomInfoListFragment(CommonListActivity mActivity) {
        // Add mode: name, remark and beds all start null.
        super(mActivity);
    }

    /**
     * 修改房间使用
     *
     * @param mActivity
     * @param room
     * @param operate
     */
    public RoomInfoListFragment(CommonListActivity mActivity, Room room, InfoOperate operate) {
        super(mActivity, operate);

        this.room = room;
        this.name = room.getName();
        // The JSON round trip builds new Bed objects, so deleting or editing beds here does not
        // touch the bed list of the Room passed in.
        this.beds = JSON.parseArray(JSON.toJSONString(room.getBedList()), Bed.class);
        this.remark = room.getRemark();
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        listModel.add(new MmcListItem(R.string.roomname, mActivity.getString(R.string.roomname), name));

        if (beds != null) {
            listModel.addAll(beds);
        }

        // In CHECK mode the add-bed row is left out, as no edits are allowed.
        if (operate != InfoOperate.CHECK) { // 非查看操作可以添加床位
            listModel.add(new MmcListItem(R.string.addbed, mActivity.getString(R.string.addbed)));
        }

        listModel.add(new MmcListItem(R.string.remark, mActivity.getString(R.string.remark), remark));

        if (operate == InfoOperate.ADD) {
            listModel.add(new MmcListItem(R.string.confirmadd, mActivity.getString(R.string.confirmadd)));
        } else if (operate == InfoOperate.UPDATE) {
            listModel.add(new MmcListItem(R.string.confirmupdate, mActivity.getString(R.string.confirmupdate)));
        }
    }

    @Override
    public void onCmdItemClicked(final CmdListItem item) {
        // In CHECK mode every command, including name and remark edits, is ignored.
        if (operate == InfoOperate.CHECK) { // 查看时不可进行 添加 修改 备注修改 操作
            return;
        }

        switch (item.cmdStrId) {
            case R.string.addbed:
                CommonListFragment.RefreshRequestHandler handler = new CommonListFragment.RefreshRequestHandler() {
                    @Override
                    public void onRefreshRequest(Object obj) {
                        changed = true; // 有新增床位信息

                        Bed tempBed = (Bed) obj;
                        // The list is created on first use because add mode starts with beds null.
                        if (beds == null) {
                            beds = new ArrayList<>();
                        }
                        beds.add(tempBed);
                        // Goes back once the new bed arrives, closing the bed form.
                        mActivity.back();
                    }
                };
                mActivity.enter(new RoomBedInfoListFragment(mActivity, handler));

                break;
            case R.string.confirmadd:
                // An empty name blocks the request with a prompt and the form stays open.
                if (Fusion.isEmpty(name)) {
                    MMCUtil.syncPrompt("房间名称不能为空,请输入房间名称");

                    return;
                }

                addRoom();
                break;
            case R.string.confirmupdate:
                if (Fusion.isEmpty(name)) {
                    MMCUtil.syncPrompt("房间名称不能为空,请输入房间名称");
                    return;
                } else if (!changed) { // 没有做任何改变,直接返回
                    MMCUtil.syncForcePrompt("修改成功");
                    mActivity.back();
                    return;
                }

                updateRoom();
                break;
            case R.string.roomname:
                // Entering the current name leaves changed as it was, for example name "A" with
                // input "A" keeps false, while input "B" sets it true and it stays true.
                MmcInputDialog.openInput(mActivity, "请输入房间名称", null, name, InputType.TYPE_CLASS_TEXT, MmcInputDialog.DefaultValidator, new InputDialog.IInputHandler() {
                    @Override
                    public void onInput(String input) {
                        // 保留之前已有的修改标记
                        changed = changed || !input.equals(name);

                        name = input;
                        // Writing cmdDes updates the row text before the model refresh, and the
                        // row is then spoken back.
                        item.cmdDes = name;
                        refreshModel();
                        MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
                    }
                });

                break;
            case R.string.remark:
                // The remark is opened with no validator, unlike the name.
                MmcInputDialog.openInput(mActivity, "请输入备注", null, remark, InputType.TYPE_CLASS_TEXT, null, new InputDialog.IInputHandler() {
                    @Override
                    public void onInput(String input) {
                        // Same rule as the name: changed only ever turns on here.
                        changed = changed || !input.equals(remark);

                        remark = input;
                        item.cmdDes = remark;
                        refreshModel();
                        MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
                    }
                });

                break;
            default:
                break;
        }
    }

    @Override
    public void onDataItemClicked(ListItem listItem) {
        if (operate == InfoOperate.CHECK) { // 查看操作不可进行
            return;
        }

        if (listItem instanceof Bed) {
            final Bed bed = (Bed) listItem;

            CommonListFragment.RefreshRequestHandler refreshHandler = new CommonListFragment.RefreshRequestHandler() {
                @Override
                public void onRefreshRequest(Object data) {
                    // Going back first closes the operate list before the chosen action runs.
                    mActivity.back();

                    // This local operate is the action picked for the bed and shadows the form's
                    // own operate field.
                    InfoOperate operate = (InfoOperate) data;
                    if (operate == InfoOperate.DELETE) {
                        ConfirmDialog.open(mActivity, "确定要删除该床位吗？", new FullScreenDialog.onResultListener() {
                            @Override
                            public void onResult(boolean isOk) {
                                if (isOk) {
                                    changed = true;
                                    // Removes the clicked Bed object from beds, the same list the
                                    // row was filled from.
                                    beds.remove(bed);
                                    refreshListView();
                                }
                            }
                        });
                    } else {
                        if (operate == InfoOperate.UPDATE) {
                            // changed is set before the bed form opens because no handler is
                            // passed to report edits back.
                            changed = true; // 将进行修改操作
                        }
                        // Any operate other than DELETE opens the bed form with that operate.
                        mActivity.enter(new RoomBedInfoListFragment(mActivity, bed, operate));
                    }
                }
            };
            mActivity.enter(new CommonOperateListFragment(mActivity, "床位操作界面", refreshHandler));
        }
    }

    /**
     * 添加房间
     */
    private void addRoom() {
        // A new Room is built from the edited fields rather than sending the original object.
        Room room = new Room();
        room.setName(name);
        room.setRemark(remark);
        room.setBedList(beds);

        MmcAsyncPostDialog apDialog = new MmcAsyncPostDialog(mActivity, null, "添加房间");
        // The whole room, beds included, travels as JSON in a request header.
        apDialog.setHeader("room", room.toJSONString());
        apDialog.request(MMCUtil.getUrl("api/room/create.do"), new DefaultIAsyncPostTask(room, true) {
            @Override
            public void onUpdate() {
                PreferenceCache.saveRoomList(null); // 清除存储的房间信息

                mActivity.back();
            }
        });
    }

    /**
     * 修改房间
     */
    private void updateRoom() {
        Room room = new Room();
        room.setName(name);
        room.setRemark(remark);
        room.setBedList(beds);

        MmcAsyncPostDialog apDialog = new MmcAsyncPostDialog(mActivity, null, "修改房间");
        // The id comes from the original room, since the new Room built above has none.
        apDialog.setHeader("id", String.valueOf(this.room.getId()));
        apDialog.setHeader("room", room.toJSONString());
        apDialog.request(MMCUtil.getUrl("api/room/update.do"), new DefaultIAsyncPostTask(this.room, false) {
            @Override
            public void onUpdate() {
                PreferenceCache.saveRoomList(null); // 清除存储的房间信息

                mActivity.back();
            }
        });
    }

    @Override
    public String getPromptText() {

        // The prompt text names the screen for ADD, UPDATE or CHECK, and is null for any other
        // operate.
        if (operate == InfoOperate.ADD) {
            return "房间添加界面";
        } else if (operate == InfoOperate.UPDATE) {
            return "房间修改界面";
        } else if (operate == InfoOperate.CHECK) {
            return "房间查看界面";
        }

        return null;
    }

}
