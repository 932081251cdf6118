/*
 * Builds a FAQ list in which each Faq becomes a CommandListItem showing its title and content.
 * Clicking an item opens a text detail containing the title and the content joined by a newline.
 */
package com.elvator.support.faq;

import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class FaqList extends CommonListFragment {
    private List<Faq> faqs;

    @Override
    public void fillListView(List<ListItem> listModel) {
        // faqs is stored as given by the constructor and must be non-null by the time the list is
        // filled.
        for (final Faq faq : faqs) {
            listModel.add(new CommandListItem(faq.getTitle(), faq.getContent(), new CommandListItem.OnClickedEvent() {
                @Override
                public void onClicked(CommandListItem item) {
                    Fusion.openTextDetail(mActivity, faq.getTitle() + "\n" + faq.getContent());
                }
            }));
        }
    }

    public FaqList(CommonListActivity parent, List<Faq> faqs) {
        super(parent);
        this.faqs = faqs;
    }

    @Override
    public String getPromptText() {
        return "常见问题列表";
    }
}
