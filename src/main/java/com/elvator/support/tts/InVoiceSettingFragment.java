/*
 * Presents a spoken list of eight voice settings, loads each from the default SharedPreferences,
 * and lets the user change them. The five enum settings (role, number, word, style, effect) are
 * edited by pushing an InVoiceEnumSelectFragment whose RefreshRequestHandler callback receives the
 * choice. The speed, volume and pitch settings are edited in a SelectorWidget activity started for
 * a result, and the value comes back through onActivityResult matched on its request code. Every
 * accepted change follows the same order: commit the preference, call InVoiceHelper.reloadPrefix
 * with those preferences, update the list item's cmdDes text, then refreshModel so the list shows
 * the new value.
 */
package com.elvator.support.tts;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.common.SelectorWidget;
import com.elvator.common.SessionManager;
import com.elvator.support.R;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class InVoiceSettingFragment extends CommonListFragment {

    /**
     * Request codes passed to startActivityForResult by the speed, volume and pitch handlers and
     * switched on in onActivityResult. They must stay distinct, or onActivityResult could not tell
     * which setting a result belongs to.
     */
    public static final int GET_VOICE_VOLUME_VALUE_RESULT = 4;
    public static final int GET_VOICE_SPEED_VALUE_RESULT = 5;
    public static final int GET_VOICE_PITCH_VALUE_RESULT = 6;

    /**
     * Current enum selections, resolved from stored ids in the constructor and reassigned by the
     * selection callbacks below.
     */
    private InVoiceRoler role;
    private InVoiceNumber number;
    private InVoiceWord word;
    private InVoiceStyle style;
    private InVoiceEffect effect;
    private final SharedPreferences preference;

    private final CmdListItem roleItem;
    private final CmdListItem numbericItem;
    private final CmdListItem wordItem;
    private final CmdListItem styleItem;
    private final CmdListItem effectItem;

    private int speed, volume, pitch;
    /**
     * Items whose description text shows the stored numeric value; onActivityResult rewrites that
     * text after each accepted change.
     */
    private final CmdListItem speedItem, volumeItem, pitchItem;

    public InVoiceSettingFragment(CommonListActivity activity) {
        super(activity);
        this.preference = PreferenceManager.getDefaultSharedPreferences(activity);
        // Defaults are speed 4, volume 8 and pitch 5. The same defaults are repeated in the click
        // handlers and in onActivityResult, so changing one default means changing each of those
        // places.
        this.speed = preference.getInt("speed", 4);
        this.volume = preference.getInt("volume", 8);
        this.pitch = preference.getInt("pitch", 5);

        // Stored ids are mapped back to constants with getById, which returns null for an id that
        // no constant has. Each null is replaced by a fallback constant. For example, the style
        // default of 1 resolves to InVoiceStyle.AUTO, because AUTO carries id 1.
        this.role = InVoiceRoler.getById(preference.getInt("role", 4));
        if (this.role == null) this.role = InVoiceRoler.YUFENG;
        this.number = InVoiceNumber.getById(preference.getInt("number", 0));
        if (this.number == null) this.number = InVoiceNumber.AUTO;
        this.word = InVoiceWord.getById(preference.getInt("word", 0));
        if (this.word == null) this.word = InVoiceWord.AUTO;
        this.style = InVoiceStyle.getById(preference.getInt("style", 1));
        if (this.style == null) this.style = InVoiceStyle.AUTO;
        this.effect = InVoiceEffect.getById(preference.getInt("effect", 0));
        if (this.effect == null) this.effect = InVoiceEffect.AUTO;

        // The handler fields such as roleEvent are instance initializers, so they are assigned
        // after super(activity) returns and before this body runs. The enum fields must be
        // resolved first, because getName is read here for the initial description.
        this.roleItem = new CommandListItem(activity.getString(R.string.list_item_voice_role), this.role.getName(), roleEvent);
        this.numbericItem = new CommandListItem(activity.getString(R.string.list_item_voice_numberic), this.number.getName(), numbericEvent);
        this.wordItem = new CommandListItem(activity.getString(R.string.list_item_voice_word), this.word.getName(), wordEvent);
        this.styleItem = new CommandListItem(activity.getString(R.string.list_item_voice_style), this.style.getName(), styleEvent);
        this.effectItem = new CommandListItem(activity.getString(R.string.list_item_voice_effect), this.effect.getName(), effectEvent);
        this.speedItem = new CommandListItem(activity.getString(R.string.list_item_voice_speed), String.valueOf(speed), speedEvent);
        this.volumeItem = new CommandListItem(activity.getString(R.string.list_item_voice_volume), String.valueOf(volume), volumeEvent);
        this.pitchItem = new CommandListItem(activity.getString(R.string.list_item_voice_pitch), String.valueOf(pitch), pitchEvent);

    }

    /**
     * Opens SelectorWidget with a single selector over 0 to 10 for speed, while volume and pitch
     * start at 1. The current value comes from the stored preference, and the result returns under
     * GET_VOICE_SPEED_VALUE_RESULT.
     */
    CommandListItem.OnClickedEvent speedEvent = new CommandListItem.OnClickedEvent() {
        @Override
        public void onClicked(CommandListItem item) {
            final Intent intent = new Intent(mActivity, SelectorWidget.class);
            intent.putExtra("Selectors", 1);
            intent.putExtra("StartValue1", 0);
            intent.putExtra("SpecialForVoiceSpeed", true);
            intent.putExtra("EndValue1", 10);
            intent.putExtra("CurrentValue1", preference.getInt("speed", 4));
            intent.putExtra("CounterPrompt1", ",请设置发音速度 ");
            intent.putExtra("NextValueWithLimit", true);
            mActivity.startActivityForResult(intent, GET_VOICE_SPEED_VALUE_RESULT);
        }
    };

    /**
     * Same selector setup as speed, but over 1 to 10 and with the volume flag. The starting value
     * is the stored volume, and the result returns under GET_VOICE_VOLUME_VALUE_RESULT.
     */
    CommandListItem.OnClickedEvent volumeEvent = new CommandListItem.OnClickedEvent() {
        @Override
        public void onClicked(CommandListItem item) {
            final Intent intent = new Intent(mActivity, SelectorWidget.class);
            intent.putExtra("Selectors", 1);
            intent.putExtra("StartValue1", 1);
            intent.putExtra("EndValue1", 10);
            intent.putExtra("CurrentValue1", preference.getInt("volume", 8));
            intent.putExtra("CounterPrompt1", ",请设置发音音量 ");
            intent.putExtra("SpecialForVoiceVolume", true);
            intent.putExtra("NextValueWithLimit", true);
            mActivity.startActivityForResult(intent, GET_VOICE_VOLUME_VALUE_RESULT);
        }
    };

    /**
     * Same selector setup over 1 to 10 with the pitch flag. The result returns under
     * GET_VOICE_PITCH_VALUE_RESULT.
     */
    CommandListItem.OnClickedEvent pitchEvent = new CommandListItem.OnClickedEvent() {
        @Override
        public void onClicked(CommandListItem item) {
            final Intent intent = new Intent(mActivity, SelectorWidget.class);
            intent.putExtra("Selectors", 1);
            intent.putExtra("StartValue1", 1);
            intent.putExtra("EndValue1", 10);
            intent.putExtra("CurrentValue1", preference.getInt("pitch", 5));
            intent.putExtra("CounterPrompt1", ",请设置发音音调 ");
            intent.putExtra("SpecialForVoicePitch", true);
            intent.putExtra("NextValueWithLimit", true);
            mActivity.startActivityForResult(intent, GET_VOICE_PITCH_VALUE_RESULT);
        }
    };

    /**
     * Pushes a selection fragment over every InVoiceRoler constant. The callback ignores any
     * selection that is not an IVoiceSetting, resolves the chosen id back to a constant, and only
     * writes and refreshes when that id is known. The clicked item is roleItem, so setting its
     * cmdDes updates the row that was tapped.
     */
    CommandListItem.OnClickedEvent roleEvent = new CommandListItem.OnClickedEvent() {
        @Override
        public void onClicked(final CommandListItem item) {
            mActivity.enter(new InVoiceEnumSelectFragment(mActivity, InVoiceRoler.values(), mActivity.getString(R.string.list_item_voice_role_prompt), new RefreshRequestHandler() {
                @Override
                public void onRefreshRequest(Object selectedItem) {
                    if (selectedItem instanceof IVoiceSetting) {
                        int id = ((IVoiceSetting) selectedItem).getId();
                        role = InVoiceRoler.getById(id);
                        if (role != null) {
                            // The value is committed before reloadPrefix is called, so the helper
                            // reads the new role from the same preferences object.
                            preference.edit().putInt("role", role.getId()).commit();
                            InVoiceHelper.reloadPrefix(preference);
                            item.cmdDes = role.getName();
                            refreshModel();
                        }
                    }
                }
            }));
        }
    };

    /**
     * Same flow as the role handler, applied to InVoiceNumber and the "number" preference key.
     */
    CommandListItem.OnClickedEvent numbericEvent = new CommandListItem.OnClickedEvent() {
        @Override
        public void onClicked(final CommandListItem item) {
            mActivity.enter(new InVoiceEnumSelectFragment(mActivity, InVoiceNumber.values(), mActivity.getString(R.string.list_item_voice_numberic_prompt), new RefreshRequestHandler() {
                @Override
                public void onRefreshRequest(Object selectedItem) {
                    if (selectedItem instanceof IVoiceSetting) {
                        int id = ((IVoiceSetting) selectedItem).getId();
                        number = InVoiceNumber.getById(id);
                        if (number != null) {
                            preference.edit().putInt("number", number.getId()).commit();
                            InVoiceHelper.reloadPrefix(preference);
                            item.cmdDes = number.getName();
                            refreshModel();
                        }
                    }
                }
            }));
        }
    };

    /**
     * Same flow as the role handler, applied to InVoiceWord and the "word" preference key.
     */
    CommandListItem.OnClickedEvent wordEvent = new CommandListItem.OnClickedEvent() {
        @Override
        public void onClicked(final CommandListItem item) {
            mActivity.enter(new InVoiceEnumSelectFragment(mActivity, InVoiceWord.values(), mActivity.getString(R.string.list_item_voice_word_prompt), new RefreshRequestHandler() {
                @Override
                public void onRefreshRequest(Object selectedItem) {
                    if (selectedItem instanceof IVoiceSetting) {
                        int id = ((IVoiceSetting) selectedItem).getId();
                        word = InVoiceWord.getById(id);
                        if (word != null) {
                            preference.edit().putInt("word", word.getId()).commit();
                            InVoiceHelper.reloadPrefix(preference);
                            item.cmdDes = word.getName();
                            refreshModel();
                        }
                    }
                }
            }));
        }
    };

    /**
     * Same flow as the role handler, applied to InVoiceStyle and the "style" preference key.
     */
    CommandListItem.OnClickedEvent styleEvent = new CommandListItem.OnClickedEvent() {
        @Override
        public void onClicked(final CommandListItem item) {
            mActivity.enter(new InVoiceEnumSelectFragment(mActivity, InVoiceStyle.values(), mActivity.getString(R.string.list_item_voice_style_prompt), new RefreshRequestHandler() {
                @Override
                public void onRefreshRequest(Object selectedItem) {
                    if (selectedItem instanceof IVoiceSetting) {
                        int id = ((IVoiceSetting) selectedItem).getId();
                        style = InVoiceStyle.getById(id);
                        if (style != null) {
                            preference.edit().putInt("style", style.getId()).commit();
                            InVoiceHelper.reloadPrefix(preference);
                            item.cmdDes = style.getName();
                            refreshModel();
                        }
                    }
                }
            }));
        }
    };

    /**
     * Same flow as the role handler, applied to InVoiceEffect and the "effect" preference key.
     */
    CommandListItem.OnClickedEvent effectEvent = new CommandListItem.OnClickedEvent() {
        @Override
        public void onClicked(final CommandListItem item) {
            mActivity.enter(new InVoiceEnumSelectFragment(mActivity, InVoiceEffect.values(), mActivity.getString(R.string.list_item_voice_effect_prompt), new RefreshRequestHandler() {
                @Override
                public void onRefreshRequest(Object selectedItem) {
                    if (selectedItem instanceof IVoiceSetting) {
                        int id = ((IVoiceSetting) selectedItem).getId();
                        effect = InVoiceEffect.getById(id);
                        if (effect != null) {
                            preference.edit().putInt("effect", effect.getId()).commit();
                            InVoiceHelper.reloadPrefix(preference);
                            item.cmdDes = effect.getName();
                            refreshModel();
                        }
                    }
                }
            }));
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each of the three request codes follows one pattern. On RESULT_OK it reads
        // "SelectResult1", stores the value, reloads the helper, speaks a confirmation and updates
        // the matching item. Any other result code speaks a cancellation through speakNowToEnd.
        // Request codes not listed here are ignored.
        switch (requestCode) {
            case GET_VOICE_VOLUME_VALUE_RESULT:
                if (resultCode == Activity.RESULT_OK) {
                    // The stored volume is the fallback. If the widget returns no "SelectResult1",
                    // value equals the current setting (8 when never set), and writing it back
                    // leaves the preference unchanged.
                    int value = data.getIntExtra("SelectResult1", preference.getInt("volume", 8));
                    preference.edit().putInt("volume", value).commit();
                    InVoiceHelper.reloadPrefix(preference);
                    SessionManager.getInstance().speakNow("音量设置成功");
                    // The text is read back from the preference just written, so it matches the
                    // value committed above.
                    volumeItem.cmdDes = String.valueOf(preference.getInt("volume", 8));
                    refreshModel();
                } else {
                    SessionManager.getInstance().speakNowToEnd("取消设置");
                }
                break;
            case GET_VOICE_SPEED_VALUE_RESULT:
                if (resultCode == Activity.RESULT_OK) {
                    // The fallback is the stored speed, default 4, so a result without
                    // "SelectResult1" keeps the current speed.
                    int value = data.getIntExtra("SelectResult1", preference.getInt("speed", 4));
                    preference.edit().putInt("speed", value).commit();
                    InVoiceHelper.reloadPrefix(preference);
                    SessionManager.getInstance().speakNow("语速设置成功");
                    speedItem.cmdDes = String.valueOf(preference.getInt("speed", 4));
                    refreshModel();
                } else {
                    SessionManager.getInstance().speakNowToEnd("取消设置");
                }
                break;
            case GET_VOICE_PITCH_VALUE_RESULT:
                if (resultCode == Activity.RESULT_OK) {
                    // The fallback is the stored pitch, default 5, so a result without
                    // "SelectResult1" keeps the current pitch.
                    int value = data.getIntExtra("SelectResult1", preference.getInt("pitch", 5));
                    preference.edit().putInt("pitch", value).commit();
                    InVoiceHelper.reloadPrefix(preference);
                    SessionManager.getInstance().speakNow("音调设置成功");
                    pitchItem.cmdDes = String.valueOf(preference.getInt("pitch", 5));
                    refreshModel();
                } else {
                    SessionManager.getInstance().speakNowToEnd("取消设置");
                }
                break;
        }
    }

    @Override
    public String getPromptText() {
        return "独立语音设置";
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        listModel.add(roleItem);
        listModel.add(speedItem);
        listModel.add(volumeItem);
        listModel.add(pitchItem);
        listModel.add(numbericItem);
        listModel.add(wordItem);
        listModel.add(styleItem);
        listModel.add(effectItem);
    }
}
