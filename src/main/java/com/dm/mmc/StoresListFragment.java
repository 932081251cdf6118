/*
 * Lists the current user's stores from MemCache and falls back to the single current store when
 * the cache holds none. There are two modes. In MANAGER mode a tapped store opens
 * StoreOperateListFragment, and an open-store command is offered while there are fewer than 10
 * stores. In SELECT mode, set by the handler constructors, a tapped store goes to the handler, and
 * the current store can be left out of the list.
 */
package com.dm.mmc;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Store;

import java.util.ArrayList;
import java.util.List;

/**
 * 展示当前用户的所有店的列表
 *
 */
public class StoresListFragment extends CommonListFragment {

    /**
     * Only the constructors that take a handler switch this to SELECT.
     */
    private ActionOperate operate = ActionOperate.MANAGER;
    /**
     * Forwarded to StoreOperateListFragment when a store is opened.
     */
    private boolean bossEnter = false;
    private boolean exceptCurrentStore = false;
    public StoresListFragment(CommonListActivity activity)
    {
        super(activity);
        this.operate = ActionOperate.MANAGER;
    }

    public StoresListFragment(CommonListActivity activity,
                              RefreshRequestHandler handler,
                              boolean exceptCurrentStore)
    {
        super(activity,handler);
        this.operate = ActionOperate.SELECT;
        this.exceptCurrentStore = exceptCurrentStore;
    }

    public StoresListFragment(CommonListActivity activity,
                              boolean bossEnter) {
        this(activity);
        this.bossEnter = bossEnter;
    }

    public StoresListFragment(CommonListActivity activity, RefreshRequestHandler handler) {
        this(activity,handler,false);
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        List<Store> stores = MemCache.getStores();
        // With no cached list, the current store alone is shown, if there is one. Otherwise the
        // list is empty.
        if(stores==null)
        {
            stores = new ArrayList<>();
            Store fastStore = AsyncMemCacheUtils.getCurrentStore();
            if(fastStore!=null)
            {
                //构造快速入店模拟店展示
                stores.add(fastStore);
            }
        }
        if(exceptCurrentStore)
        {
            // Skips the store whose id matches the saved current id. For example, with stores 1, 3
            // and 5 and a current id of 3, only 1 and 5 are listed.
            int currentStoreId = PreferenceCache.getCurrentStoreId(mActivity);
            for(Store store:stores)
            {
                if(store.getId()!=currentStoreId)
                {
                    listModel.add(store);
                }
            }
        }
        else
        {
            listModel.addAll(stores);
        }
        // The count uses every store, before the current one is filtered out. So 9 stores still
        // show the open-store command, and 10 hide it.
        if(operate != ActionOperate.SELECT && stores.size() < 10 ){ //选择店时,或已建店达到10个店,不用显示建店了
            listModel.add(new CmdListItem(R.string.openstore,mActivity.getString(R.string.openstore)));
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        if(item.cmdStrId == R.string.openstore){
            mActivity.enter(new StoreInfoListFragment(mActivity));
        }
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        if(item instanceof Store)
        {
            Store store = (Store) item;
            if(operate == ActionOperate.SELECT){
                handler.onRefreshRequest(store);
            }
            else
            {
                mActivity.enter(new StoreOperateListFragment(mActivity,store,bossEnter));
            }
        }
    }

    @Override
    public String getPromptText() {
        return "店面列表界面";
    }
}
