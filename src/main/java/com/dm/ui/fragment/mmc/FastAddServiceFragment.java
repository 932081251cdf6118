/*
 * A list fragment whose constructor only forwards to CommonListFragment; it returns no prompt text
 * and its fillListView adds nothing, so it contributes no list items.
 */
package com.dm.ui.fragment.mmc;

import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class FastAddServiceFragment extends CommonListFragment {
	public FastAddServiceFragment(CommonListActivity activity, RefreshRequestHandler requestHandler) {
		super(activity, requestHandler);
	}

	@Override
	public String getPromptText() {
		return null;
	}

	@Override
	public void fillListView(List<ListItem> listModel) {

	}

}
