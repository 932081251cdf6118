/*
 * Drives a bottom navigation bar of five tabs held in one content view, which is either passed in
 * or inflated here. Each tab is a ConstraintLayout with an icon and a title. A click on a tab
 * repaints the selected tab's icon and title in a fixed highlight colour and every other tab in a
 * theme-dependent colour, then reports the clicked view id to an optional listener. The only
 * shared state is the id of the currently highlighted tab, which makes repeated selection of the
 * same tab a no-op.
 */
package com.dm.ui.view;

import android.content.Context;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dm.mmc.R;
import com.dm.mmc.cache.PreferenceCache;

public class SiNavigationButton implements View.OnClickListener {

    private ConstraintLayout mainButton;
    private ImageView mainIcon;
    private TextView mainTitle;

    private ConstraintLayout queueButton;
    private ImageView queueIcon;
    private TextView queueTitle;

    private ConstraintLayout queryButton;
    private ImageView queryIcon;
    private TextView queryTitle;

    private ConstraintLayout statisticButton;
    private ImageView statisticIcon;
    private TextView statisticTitle;

    private ConstraintLayout settingButton;
    private ImageView settingIcon;
    private TextView settingTitle;

    /**
     * Id of the highlighted tab; it starts at 0, so the first setSelected call from initialize
     * always repaints.
     */
    private int selectedId;

    private int unselectedColor;
    /**
     * Opaque ARGB colour applied as both the icon colour filter and the title text colour of the
     * selected tab.
     */
    private static final int selectedColor = 0xFF1296DB;

    private View contentView;
    private OnNavigationButtonSelectedListener listener;

    public SiNavigationButton(View view) {
        this.contentView = view;
        initialize();
    }

    /**
     * The layout is inflated with attachToRoot false, so the caller must add getContentView() to a
     * parent itself.
     */
    public SiNavigationButton(Context content, ViewGroup container) {
        this.contentView = LayoutInflater.from(content).inflate(R.layout.item_navigation_button, container, false);
        initialize();
    }

    public void setListener(OnNavigationButtonSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * The order matters: unselectedColor must be set before setSelected runs, because
     * resetSelectStatus paints with it, and all views must be looked up before the listeners are
     * attached.
     */
    private void initialize() {
        // Theme value 1 gives 0xFFFFFFFF for unselected tabs; every other value gives 0xFF000000.
        unselectedColor = PreferenceCache.getThemeInfo(contentView.getContext()) == 1 ? 0xFFFFFFFF : 0xFF000000;

        mainButton = contentView.findViewById(R.id.button_main);
        mainIcon = contentView.findViewById(R.id.icon_main);
        mainTitle = contentView.findViewById(R.id.title_main);

        queueButton = contentView.findViewById(R.id.button_queue);
        queueIcon = contentView.findViewById(R.id.icon_queue);
        queueTitle = contentView.findViewById(R.id.title_queue);

        queryButton = contentView.findViewById(R.id.button_query);
        queryIcon = contentView.findViewById(R.id.icon_query);
        queryTitle = contentView.findViewById(R.id.title_query);

        statisticButton = contentView.findViewById(R.id.button_statistic);
        statisticIcon = contentView.findViewById(R.id.icon_statistic);
        statisticTitle = contentView.findViewById(R.id.title_statistic);

        settingButton = contentView.findViewById(R.id.button_settings);
        settingIcon = contentView.findViewById(R.id.icon_settings);
        settingTitle = contentView.findViewById(R.id.title_settings);

        resetAccessibilityInfo();
        // Starts with the main tab highlighted; this does not notify the listener, since only
        // onClick does.
        setSelected(R.id.button_main);
    }

    /**
     * Registers this object as the click listener of the five tab containers. On JELLY_BEAN and
     * later it also marks each container important for accessibility and its icon and title
     * unimportant, so accessibility services treat each tab as one unit instead of three.
     */
    private void resetAccessibilityInfo() {
        // Below JELLY_BEAN only the click listeners are registered, since the accessibility
        // setters need JELLY_BEAN.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mainButton.setOnClickListener(this);
            queueButton.setOnClickListener(this);
            queryButton.setOnClickListener(this);
            statisticButton.setOnClickListener(this);
            settingButton.setOnClickListener(this);
            return;
        }

        mainButton.setOnClickListener(this);
        mainButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        mainIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mainTitle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        queueButton.setOnClickListener(this);
        queueButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        queueIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        queueTitle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        queryButton.setOnClickListener(this);
        queryButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        queryIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        queryTitle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        statisticButton.setOnClickListener(this);
        statisticButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        statisticIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        statisticTitle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        settingButton.setOnClickListener(this);
        settingButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        settingIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        settingTitle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Paints all five tabs in unselectedColor, so setSelected only has to recolour the chosen one
     * afterwards.
     */
    private void resetSelectStatus() {
        mainIcon.setColorFilter(unselectedColor);
        mainTitle.setTextColor(unselectedColor);

        queueIcon.setColorFilter(unselectedColor);
        queueTitle.setTextColor(unselectedColor);

        queryIcon.setColorFilter(unselectedColor);
        queryTitle.setTextColor(unselectedColor);

        statisticIcon.setColorFilter(unselectedColor);
        statisticTitle.setTextColor(unselectedColor);

        settingIcon.setColorFilter(unselectedColor);
        settingTitle.setTextColor(unselectedColor);
    }

    /**
     * Returns at once when id is already selected. Otherwise it clears all highlights and
     * highlights the matching tab. An id that matches no case leaves every tab unhighlighted, but
     * it is still stored as selectedId.
     */
    public synchronized void setSelected(int id) {
        if (this.selectedId == id) {
            return;
        }

        resetSelectStatus();

        switch (id) {
            case R.id.button_main:
                this.mainIcon.setColorFilter(selectedColor);
                this.mainTitle.setTextColor(selectedColor);
                break;
            case R.id.button_queue:
                this.queueIcon.setColorFilter(selectedColor);
                this.queueTitle.setTextColor(selectedColor);
                break;
            case R.id.button_query:
                this.queryIcon.setColorFilter(selectedColor);
                this.queryTitle.setTextColor(selectedColor);
                break;
            case R.id.button_statistic:
                this.statisticIcon.setColorFilter(selectedColor);
                this.statisticTitle.setTextColor(selectedColor);
                break;
            case R.id.button_settings:
                this.settingIcon.setColorFilter(selectedColor);
                this.settingTitle.setTextColor(selectedColor);
                break;
        }

        selectedId = id;
    }

    /**
     * Updates the highlight before notifying. The listener is called with the view id on every
     * click, even when setSelected returned early because that tab was already selected.
     */
    @Override
    public void onClick(View view) {
        setSelected(view.getId());

        if (listener != null) {
            listener.onSelected(view.getId());
        }
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * Callback receiving the view id of the clicked tab, one of the five button ids.
     */
    public interface OnNavigationButtonSelectedListener {
        void onSelected(int id);
    }
}
