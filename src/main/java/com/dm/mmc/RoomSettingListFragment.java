/*
 * Room management menu: toggles for the room and bed store options, the rooms from
 * PreferenceCache, an add-room command and help items. When the cache holds no list, fillListView
 * starts syncRooms, which saves the server's list into the cache and calls refreshListView. A room
 * click opens an operate list; DELETE asks for confirmation and calls the delete endpoint, and
 * other operates open RoomInfoListFragment. Each toggle reads the current option, confirms, and
 * sends the opposite value through MMCUtil.changeStoreOption.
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
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Room;
import com.dm.mms.entity.StoreOption;
import com.dm.mms.enumerate.Option;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;

public class RoomSettingListFragment extends CommonListFragment {

    public RoomSettingListFragment(CommonListActivity mActivity) {
        super(mActivity);
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        listModel.add(new MmcListItem(R.string.useroom, mActivity.getString(R.string.useroom), isUsesRoom() ? "启用" : "禁用"));
        listModel.add(new MmcListItem(R.string.uses_bed, mActivity, !isUsesBed() ? "禁用" : "启用"));

        List<Room> rooms = PreferenceCache.getRoomList();
        // While the load runs, the list shows only the toggles, the add-room row and help items.
        if (rooms == null) {
            syncRooms();
        } else {
            listModel.addAll(rooms);
        }

        listModel.add(new MmcListItem(R.string.addroom, mActivity.getString(R.string.addroom)));
        UseInstructionsListFragment.getInstance(mActivity).addHelpItem(listModel);
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.addroom:
                mActivity.enter(new RoomInfoListFragment(mActivity));

                break;
            case R.string.useroom:
                List<Room> rooms = PreferenceCache.getRoomList();

                // Enabling and disabling rooms are both refused while the cached room list is
                // empty.
                if (Fusion.isEmpty(rooms)) { // 没有房间信息,禁用操作
                    MMCUtil.syncPrompt("您还没有添加任何房间，请添加房间后再启用房间");
                } else {
                    // The current value is captured before the dialog so the stored value is its
                    // negation; for example, rooms enabled gives a disable action and the value
                    // "false".
                    final boolean usesRoom = isUsesRoom(); // 启用房间
                    final String actionText = usesRoom ? "禁用房间" : "启用房间";
                    ConfirmDialog.open(mActivity, MessageFormat.format("确定要{0}吗？", actionText), isOk -> {
                        if (isOk) {
                            StoreOption option = new StoreOption();
                            option.setKey(Option.ENABLE_ROOM.getKey());
                            option.setValue(String.valueOf(!usesRoom));

                            MMCUtil.changeStoreOption(RoomSettingListFragment.this, actionText, option);
                        }
                    });
                }

                break;
            case R.string.uses_bed:
                // Unlike the room toggle, the bed toggle does not check for existing rooms.
                final boolean usesBed = isUsesBed();
                final String actionText = usesBed ? "禁用床位" : "启用床位";
                ConfirmDialog.open(mActivity, String.format(Locale.CHINA, "确定要%s吗？", actionText), isOk -> {
                    if (!isOk) {
                        return;
                    }

                    StoreOption option = new StoreOption();
                    option.setKey(Option.ENABLE_BED.getKey());
                    option.setValue(String.valueOf(!usesBed));

                    MMCUtil.changeStoreOption(RoomSettingListFragment.this, actionText, option);
                });

                break;
            default:
                // Any other command goes to the help handler under the room manager help key.
                UseInstructionsListFragment.getInstance(mActivity).helpItemOnClick(mActivity, item.cmdStrId, "H_ROOMMANAGER");
        }
    }

    @Override
    public void onDataItemClicked(ListItem listItem) {
        if (listItem instanceof Room) {
            final Room room = (Room) listItem;

            // The operate list is closed first, then the chosen operate decides between delete and
            // the room form.
            RefreshRequestHandler handler = data -> {
                mActivity.back();

                InfoOperate operate = (InfoOperate) data;
                if (operate == InfoOperate.DELETE) {
                    ConfirmDialog.open(mActivity, "确定要删除该房间吗？", isOk -> {
                        if (isOk) {
                            deleteRooms(room);
                        }
                    });
                } else {
                    mActivity.enter(new RoomInfoListFragment(mActivity, room, operate));
                }
            };
            mActivity.enter(new CommonOperateListFragment(mActivity, "房间操作界面", handler));
        }
    }

    private void syncRooms() {
        MmcAsyncPostDialog apDialog = new MmcAsyncPostDialog(mActivity, null, "加载房间列表");
        apDialog.setHeader("page", String.valueOf(-1));
        apDialog.request(MMCUtil.getUrl("api/room/querylist.do"), new AsyncPostDialog.IAsyncPostTask() {
            // handleResponse fills this field; onSuccess and onFail read it.
            QueryResponse<Room> response = null;

            @SuppressWarnings("unchecked")
            @Override
            public boolean onSuccess() {
                // The fetched list is saved to the cache, so later fills use it without another
                // request.
                PreferenceCache.saveRoomList(response.getItems());

                refreshListView();

                return true;
            }

            @Override
            public boolean onFail() {
                // An empty-list code counts as handled with no prompt and no back, because it
                // returns before the try; the cache stays unset, so the next fill requests the
                // list again.
                if (MMCUtil.isListEmptyCode(this.response)) {
                    return true;
                }

                try {
                    if (this.response != null && this.response.getResult() != null) {
                        MMCUtil.syncForcePrompt(this.response.getResult());

                        return true;
                    }

                    return false;
                } finally {
                    // Other failures leave the screen whether or not a server message was shown.
                    mActivity.back();
                }
            }

            @Override
            public int handleResponse(String response) {
                try {
                    Log.d("----------Rooms response:" + response);

                    this.response = JSON.parseObject(response, new TypeReference<QueryResponse<Room>>() {
                    });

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

    /**
     * Deletes a room on the server; on success the room is removed from the cached list, not
     * fetched again, and the list is refreshed.
     */
    private void deleteRooms(final Room room) {
        MmcAsyncPostDialog apDialog = new MmcAsyncPostDialog(mActivity, null, "删除房间");
        apDialog.setHeader("id", String.valueOf(room.getId()));
        apDialog.request(MMCUtil.getUrl("api/room/delete.do"), new AsyncPostDialog.IAsyncPostTask() {
            DataResponse<Room> response = null;

            @Override
            public boolean onSuccess() {
                MMCUtil.syncForcePrompt("删除成功");
                PreferenceCache.deleteRoom(room);

                refreshListView();

                return true;
            }

            @Override
            public boolean onFail() {
                // On failure the server's message is shown if present and the screen stays open.
                if (this.response != null && this.response.getResult() != null) {
                    MMCUtil.syncForcePrompt(this.response.getResult());

                    return true;
                }

                return false;
            }

            @Override
            public int handleResponse(String response) {
                try {
                    Log.d("delete Room response:" + response);

                    // The response parses as DataResponse of Room; a null result or any exception
                    // yields HANDLE_EXCEPTION.
                    this.response = JSON.parseObject(response, new TypeReference<DataResponse<Room>>() {
                    });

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

    /**
     * 是否启用房间
     *
     * @return
     */
    private boolean isUsesRoom() {
        // Reads the room flag from store options through PreferenceCache.
        return PreferenceCache.getBooleanStoreOption(Option.ENABLE_ROOM);
    }

    private boolean isUsesBed() {
        // Reads the bed flag the same way; the bed toggle row and its click handler both use it.
        return PreferenceCache.getBooleanStoreOption(Option.ENABLE_BED);
    }

    @Override
    public String getPromptText() {
        return "房间管理界面";
    }

}
