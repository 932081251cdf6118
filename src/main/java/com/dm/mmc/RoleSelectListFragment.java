/*
 * Offers staff roles to choose from, then returns the chosen Role to the handler. BOSS, UNKNOWN,
 * ACCOUNTING and GOODMANAGER are never listed, and neither is the role passed to the constructor.
 * MANAGER is also hidden when the cached current role is MANAGER.
 */
package com.dm.mmc;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.cache.MemCache;
import com.dm.mms.enumerate.Role;

import java.util.List;

public class RoleSelectListFragment extends CommonListFragment {
    
    private Role role;
    
    public RoleSelectListFragment(CommonListActivity mActivity,
            RefreshRequestHandler handler) {
        super(mActivity, handler);
    }
    
    public RoleSelectListFragment(CommonListActivity mActivity,Role role,
            RefreshRequestHandler handler) {
        super(mActivity, handler);
        this.role = role;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        Role r = MemCache.getRole();
        for(Role item : Role.values()) {  
            if(item == Role.BOSS || item == Role.UNKNOWN || item == Role.ACCOUNTING || item== Role.GOODMANAGER) {
                continue;
            }
            if(this.role == item || (r == Role.MANAGER && item == Role.MANAGER)){
                continue;
            }
            // The enum ordinal serves as the command id, and onCmdItemClicked turns it back into a
            // Role through Role.values().
            listModel.add(new MmcListItem(item.ordinal(), item.getDescription()));
        }
    }
    
    @Override
    public void onCmdItemClicked(CmdListItem item) {
        int cmdStrId = item.cmdStrId;
        Role role = Role.values()[cmdStrId];
        // The screen goes back before the handler receives the role.
        mActivity.back();
        handler.onRefreshRequest(role);
    }

    @Override
    public String getPromptText() {
        return "员工角色选择界面";
    }

}
