/*
 * Shows the store's rooms from the room status endpoint and lets the user pick a room or go on to
 * pick one of its beds. The one-argument constructor puts the screen in MANAGER mode; the
 * constructor taking a handler puts it in SELECT mode and reports picks through that handler. The
 * room list loads lazily: the first fillListView call finds rooms null and starts syncRooms, whose
 * success callback stores the rooms and calls refreshListView so they can be added. A room click
 * either returns the room at once or opens an inner list of that room's beds, depending on the
 * mode and the bed store option.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Bed;
import com.dm.mms.entity.Room;
import com.dm.mms.enumerate.Option;

import java.util.List;

public class RoomBedStateListFragment extends CommonListFragment {

    /**
     * Null until syncRooms succeeds; the fetched list lives only in this fragment and is not
     * written to PreferenceCache.
     */
    private List<Room> rooms = null;
    /**
     * Set once by the constructor and read by this screen and by the inner bed list.
     */
    private ActionOperate operate = null; // 操作类型

    public RoomBedStateListFragment(CommonListActivity mActivity) {
        super(mActivity);

        operate = ActionOperate.MANAGER;
    }

    public RoomBedStateListFragment(CommonListActivity mActivity, RefreshRequestHandler handler) {
        super(mActivity, handler);

        operate = ActionOperate.SELECT;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        if (rooms == null) {
            syncRooms();
        } else {
            listModel.addAll(rooms);
        }
    }

    @Override
    public void onDataItemClicked(ListItem listItem) {
        if (listItem instanceof Room) {
            final Room room = (Room) listItem;
            List<Bed> beds = room.getBedList();

            boolean usesBed = Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.ENABLE_BED));  // 启用床位
            // The room itself is returned, with no bed list, only in SELECT mode with a handler,
            // when the mini program flag is 1 or beds are disabled; for example an ENABLE_BED
            // value of "false" makes usesBed false, since parseBoolean is true only for "true"
            // ignoring case.
            if ((MemCache.getMiniProgram() == 1 || !usesBed) && (operate == ActionOperate.SELECT && handler != null)) {
                handler.onRefreshRequest(room);
            } else {
                // A room with no beds ends here with a prompt and no bed list is opened.
                if (Fusion.isEmpty(beds)) {
                    MMCUtil.syncForcePrompt("该房间内没有床位,请在房间管理添加后再试！");
                    return;
                }
                // In SELECT mode the handler hears of the room before the bed list opens, so a bed
                // pick there follows a room pick.
                if (operate == ActionOperate.SELECT) {
                    handler.onRefreshRequest(room);
                }

                enterBedListFragment(room);
            }
        }
    }

    /**
     * 进入到床位列表
     *
     * @param room
     */
    private void enterBedListFragment(final Room room) {
        // The inner fragment shares this fragment's handler and reads the outer operate field for
        // its own behaviour.
        mActivity.enter(new CommonListFragment(mActivity, handler) {
            @Override
            public void fillListView(List<ListItem> listModel) {
                listModel.addAll(room.getBedList());
            }

            @Override
            public void onDataItemClicked(ListItem listItem) {
                if (listItem instanceof Bed) {
                    final Bed bed = (Bed) listItem;
                    if (operate == ActionOperate.MANAGER) {
                        ConfirmDialog.open(mActivity, "确定要将该床位（置忙/置闲）吗？", isOk -> {

                        });
                    } else if (operate == ActionOperate.SELECT) {
                        // The picked bed goes to the same handler that may already have received
                        // its room.
                        handler.onRefreshRequest(bed);
                    }
                }
            }

            @Override
            public String getPromptText() {
                if (operate == ActionOperate.MANAGER) {
                    return "床位状态界面";
                } else if (operate == ActionOperate.SELECT) {
                    return "床位选择界面";
                } else {
                    return null;
                }
            }
        });
    }

    private void syncRooms() {
        MmcAsyncPostDialog apDialog = new MmcAsyncPostDialog(mActivity, null, "加载房间列表");
        apDialog.setHeader("page", String.valueOf(-1));
        apDialog.request(MMCUtil.getUrl("api/room/querystatuslist.do"), new AsyncPostDialog.IAsyncPostTask() {
            // handleResponse fills this field; onSuccess and onFail read it.
            QueryResponse<Room> response = null;

            @SuppressWarnings("unchecked")
            @Override
            public boolean onSuccess() {
                rooms = response.getItems();

                refreshListView();

                return true;
            }

            @Override
            public boolean onFail() {
                try {
                    // An empty-list code is turned into a message telling the user the store has
                    // no rooms.
                    if (MMCUtil.isListEmptyCode(response)) {
                        response.setResult("店内没有任何房间,请添加房间后再试");
                    }

                    if (response != null && response.getResult() != null) {
                        MMCUtil.syncForcePrompt(response.getResult());

                        return true;
                    }

                    return false;
                } finally {
                    // The finally block leaves this screen after a failed load whether or not a
                    // message was shown.
                    mActivity.back();
                }
            }

            @Override
            public int handleResponse(String response) throws Exception {
                try {
                    Log.d("----------Rooms response:" + response);

                    // The TypeReference keeps the generic Room type so the items parse as Room
                    // objects.
                    this.response = JSON.parseObject(response, new TypeReference<QueryResponse<Room>>() {
                    });

                    // The server's code is returned; a null parse result or any exception falls
                    // through to HANDLE_EXCEPTION.
                    if (this.response != null) {
                        return this.response.getCode();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return AsyncPostDialog.HANDLE_EXCEPTION;
            }

        });

    }

    @Override
    public String getPromptText() {
        // The prompt text names the screen by mode: room status for MANAGER, room selection for
        // SELECT, null otherwise.
        if (operate == ActionOperate.MANAGER) {
            return "房间状态界面";
        } else if (operate == ActionOperate.SELECT) {
            return "房间选择界面";
        }

        return null;
    }

}
