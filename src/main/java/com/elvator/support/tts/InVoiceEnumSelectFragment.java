/*
 * Shows one list row per voice-setting value, labeled with the setting's name. Each row speaks the
 * value's own tagged sample string when read. Choosing a row hands the chosen setting to the
 * refresh handler and then goes back to the previous screen.
 */
package com.elvator.support.tts;

import com.elvator.common.ListItem;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class InVoiceEnumSelectFragment extends CommonListFragment {
    private final IVoiceSetting[] settingItems;
    private final String prompt;

    /**
     * 创建语音效果清单选单
     * @param parent 列表页面
     * @param settingItems 列表项目
     * @param prompt 提示文本
     * @param handler 项目切换回调
     */
    public InVoiceEnumSelectFragment(CommonListActivity parent, IVoiceSetting[] settingItems, String prompt,
                                     RefreshRequestHandler handler) {
        super(parent, handler);
        this.settingItems = settingItems;
        this.prompt = prompt;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        // vs is final so that each anonymous click handler and list item keeps its own setting.
        for (final IVoiceSetting vs : settingItems) {
            listModel.add(new CommandListItem(vs.getName(),
                    new CommandListItem.OnClickedEvent() {
                @Override
                public void onClicked(CommandListItem clickedItem) {
                    // When no handler was given, a click does nothing, not even going back.
                    // handler and mActivity are inherited.
                    if (handler != null) {
                        handler.onRefreshRequest(vs);
                        mActivity.back();
                    }
                }
            }) {
                @Override
                protected String getSpeakString() {
                    // The row is read out with its own tag, for example "[m4]宇峰（男声）" for YUFENG.
                    return vs.getSpeakingString();
                }
            });
        }
    }

    @Override
    public String getPromptText() {
        return prompt;
    }
}
