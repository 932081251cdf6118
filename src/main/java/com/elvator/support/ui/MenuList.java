/*
 * Shows a fixed list of CommandListItem rows as a menu and reports the chosen row to a
 * SelectionHandler.
 */
package com.elvator.support.ui;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;

import java.util.List;

public class MenuList extends CommonListFragment {

	public interface SelectionHandler {
		public void onSelect(CommandListItem item);
	}

	private final List<CommandListItem> staticItems;

	private final SelectionHandler handler;

	private final String promptText;

	public MenuList(CommonListActivity activity, String prompt, List<CommandListItem> items, SelectionHandler handler) {
		super(activity);
		this.handler = handler;
		this.staticItems = items;
		promptText = prompt;
	}

	@Override
	public void fillListView(List<ListItem> list) {
		if (!Fusion.isEmpty(staticItems)) {
			// The same item objects are added on each fill; an empty list leaves the page blank.
			list.addAll(staticItems);
		}
	}

	@Override
	public void onCmdItemClicked(CmdListItem item) {
		if (item instanceof CommandListItem && handler != null) {
			// The menu level is left before onSelect runs. With no handler a click does nothing,
			// and rows with their own event never reach this method.
			mActivity.back();
			handler.onSelect((CommandListItem) item);
		}
	}

	@Override
	public String getPromptText() {
		return promptText;
	}
}
