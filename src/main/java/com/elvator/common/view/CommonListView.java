/*
 * A ListView subclass that keeps its own single selected position, apart from the platform
 * selection, and moves it from screen gestures, a simulated fling and number keys. Each move is
 * announced through SessionManager speech, sound effects and vibration. Selection changes go
 * through setSelectedPosition, which swaps row backgrounds via the CommonListAdapter, notifies an
 * OnSelectionStateListener and reads the item aloud. The public *OnScreen methods are the gesture
 * entry points, and they do nothing while key navigation is recent or a fling runs. A fling runs
 * as an AsyncTask that posts scroll steps until its time runs out, the list meets a border, or a
 * newer scroll token replaces its own; the first fully visible row is then selected.
 */
package com.elvator.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.R;
import com.elvator.common.ScreenTools;
import com.elvator.common.SessionManager;
import com.elvator.common.Util;
import com.elvator.common.Util2;
import com.elvator.common2.KeyEventObserver;

import java.util.List;

public class CommonListView extends ListView implements KeyEventObserver.OnKeyEventPressedListener {
	/**
	 * Pixel gap kept between a list edge and a row when exposeItem or turnToPage positions it with
	 * setSelectionFromTop.
	 */
	public static final int LIST_CONTENT_VER_PADIING = 3;
	/**
	 * Sentinel for no selection; withinRange accepts it only when the adapter is null or empty.
	 */
	public static final int NO_ITEM_SELECTED = -1;

	/**
	 * Results of hasScrollToBorder: no border, the top was reached, or the bottom was reached.
	 */
	private static final int NOT_TO_END = 0;
	private static final int HAS_TO_TOP = 1;
	private static final int HAS_TO_BOTTOM = 2;
	private static final Drawable TRANSPARENT_DRAWABLE = new ColorDrawable(
			Color.TRANSPARENT);
	/**
	 * isKeyFlingPossible turns true once mKeyDownCount exceeds this, that is, from the second
	 * counted key press.
	 */
	private static final int FLING_WITH_KEY_THRESHOLD = 1;
	
	/**
	 * The list's own selection index, independent of ListView's built-in selection, which init
	 * hides with a transparent selector.
	 */
	private int mSelectedPosition = NO_ITEM_SELECTED;

	/**
	 * Background the selected row had before setToSelectedView replaced it; setToUnselectedView
	 * restores it.
	 */
	private Drawable mUnselectedItemBg;
	private Drawable mSelectedItemBg;
	private Drawable mPressedItemBg;
	/**
	 * Background saved by pressItem; non-null means a row is shown pressed, so a second press
	 * keeps the first saved background.
	 */
	private Drawable mReleasedItemBg;

	private Context mContext;
	private OnItemLongClickListener mOnItemLongClickListener;
	private OnScrollToBorderListener mScrollToBorderListener;
	private OnSelectionStateListener mSelectionListener;

	private OnItemShowingListener mItemShowingListener;
	private ScrollRunnable mScroller;
	private OnListFlingStoppedListener mStopListener;
	
	/**
	 * Guards mFlingToken, which the fling's background thread reads while the UI thread replaces
	 * it.
	 */
	private final Object mFlingTokenLock = new byte[] {};
	/**
	 * Identity of the latest scroll; every updateScrollToken call makes a new object, so a
	 * ScrollRunnable whose token differs knows it was superseded.
	 */
	private Object mFlingToken;

	/**
	 * With lastKeyDownTime, isNavigateWithKey treats key navigation as active for 2000 ms after
	 * the last key-down.
	 */
	private boolean navigateWithKey = false;
	private long lastKeyDownTime = 0;
	
	// flag set while a fling is in progress
	private boolean mScrollWithFling = false;
	/**
	 * Key presses counted by scrollWithKey; redressKeyFling resets it to 0.
	 */
	private int mKeyDownCount = 0;
	
	/**
	 * Holds whatever the long-click listener returned in longPressItem.
	 */
	private boolean mKeyLongPressedConsumed = false;

	private CommonViewKeyManager mKeyManager = new CommonViewKeyManager();
	private CommonViewKeyManager.OnKeyLongPressedListener mKeyLongPressedListener;

	private KeyEventObserver keyEventObserver = new KeyEventObserver();
	
	/**
	 * Page geometry. setAdapter sets the page size to -1, and onDraw then takes the visible child
	 * count as the page size and derives the last page index and the first position of that page.
	 */
	private int mItemCountPerPage = 10;
	private int mLastPageIndex = 10;
	private int mFirPositionOfLastPage = 10;
	
	/**
	 * While true, onKeyDown returns false so the key event goes on to the hosting activity.
	 */
	private boolean isExtendsTouchFormActivity = true;
	
	/**
	 * True for a fixed set of build keys or when Util reports a keyboard device; it enables
	 * digit-key selection in onKeyTap and the spoken digit-key hint in readSelectedItem. It is
	 * evaluated once, when the class loads.
	 */
	private static final boolean isSpecialKeyBoardDevice = Util
			.getBuildKey().equals("NOAIN_NOAIN X7-C_NOAIN_X7-C")
			|| Util.getBuildKey().equals("N11_N11_N11")
			|| Util.getBuildKey().equals("alps_HT-F8_HT-F8")
			|| Util.getBuildKey().equals("alps_HT-F8_full_nx35asm")
			|| Util.getBuildKey().equals("alps_MY-2016_MY-2016")
			|| Util.getBuildKey().equals("alps_DM-2016_DM-2016")
			|| Util.getBuildKey().equals(
					"SPRD_NOAIN F2016_sp9830aef_5m_volte_cmcc")
			|| Util.isElvatorKeyboardDevice();
	
	/**
	 * Defers exposure, clicks and selection updates to later messages on the thread that created
	 * the view.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Adapter currently watched; kept so setAdapter can unregister the old observer before it
	 * registers a new one.
	 */
	private BaseAdapter mObservedAdapter;
	private DataSetObserver mDataSetObserver;

	public CommonListView(Context ct) {
		super(ct);
		init(ct, null);
	}

	public CommonListView(Context ct, AttributeSet attrs) {
		super(ct, attrs);
		init(ct, attrs);
	}

	public CommonListView(Context ct, AttributeSet attrs, int defStyle) {
		super(ct, attrs, defStyle);
		init(ct, attrs);
	}

	// 播报开关
	private boolean enterPromtEnabled = true; // 是否进入播报

	public boolean isEnterPromtEnabled() {
		return enterPromtEnabled;
	}
	public void setEnterPromtEnabled(boolean enterPromtEnabled) {
		this.enterPromtEnabled = enterPromtEnabled;
	}
	
	/**
	 * Shared by all constructors. Styled attributes are read only when attrs is given, so a view
	 * built in code leaves mSelectedItemBg and mPressedItemBg null.
	 */
	private void init(Context ct, AttributeSet attrs) {
		mContext = ct;

		// Key long presses from mKeyManager go to the inner listener, which offers them to the
		// external listener first.
		mKeyManager.setOnKeyLongPressedListener(new CommonListOnKeyLongPressedlistener());
		keyEventObserver.setOnKeyLongPressedListener(this);

		if(attrs!=null){
			TypedArray array = ct.obtainStyledAttributes(attrs,
					R.styleable.CommonListView);
			Resources resources = getResources();
	
			setSelectedItemBgbyTheme();
			mPressedItemBg = array
					.getDrawable(R.styleable.CommonListView_pressed_item_bg);
			// Falls back to the resource pressed color when the attribute is absent.
			mPressedItemBg = mPressedItemBg == null ? new ColorDrawable(resources
					.getColor(R.color.common_list_item_bg_pressed)) : mPressedItemBg;
			array.recycle();
		}

		// clear when item clicked
		this.setSelector(new ColorDrawable(getResources().getColor(R.color.transparent)));
	}
	
	/**
	 * Chooses the selected background from the global theme constant; any other theme value leaves
	 * mSelectedItemBg unchanged.
	 */
	public void setSelectedItemBgbyTheme(){
		if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_1)
			mSelectedItemBg = new ColorDrawable(getResources().getColor(
					R.color.common_list_item_bg_selected));
		else if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_2)
			mSelectedItemBg = new ColorDrawable(getResources().getColor(
					R.color.common_list_item_bg_selected_2));		
	}
	
	/**
	 * Wraps the items in the default adapter; setAdapter then clears the selection.
	 */
	public void setItemsData(List<? extends ListItem> items) {
		setAdapter(new CommonListDfAdapter(getContext(), items));
	}

	public void setItemsData(int[] tResouceIds) {
		setAdapter(new CommonListDfAdapter(getContext(), tResouceIds));
	}

	public int getSelectedPosition() {
		return mSelectedPosition;
	}

	/**
	 * Null when nothing is selected or the selected row is off screen, because getChildAt returns
	 * null for an index outside the visible children.
	 */
	public View getSelectedView() {
		return getItemView(mSelectedPosition);
	}

	public boolean isFling() {
		return mScrollWithFling;
	}
	
	public void setSelectedPosition(final int pos) {
		setSelectedPosition(pos, true, true);
	}

	/**
	 * Central selection path: unhighlight and report the old row, store the new index, highlight
	 * and report the new row, then play sound and read the item.
	 */
	public void setSelectedPosition(final int pos, boolean readItem, boolean withSoundEff) {
		int lastPos = mSelectedPosition;
		// Fling state and listener are captured before any callback runs, so the highlight
		// decision below uses the state at entry.
		boolean scrollWithFling = mScrollWithFling;
		OnSelectionStateListener listener = mSelectionListener;
		
		// Vibrates on every call, even when the position is rejected or unchanged.
		Util.notifyVibrate(mContext);
		
		// Out-of-range positions are ignored without sound or speech.
		if(withinRange(pos)){
			// Re-selecting the same index skips the background swap and listeners, but still plays
			// the sound and reads the item.
			if(mSelectedPosition!=pos){
				if(mSelectedPosition != NO_ITEM_SELECTED){
					// The old row must be fetched before mSelectedPosition changes, because
					// getMySelectedView looks it up through that field.
					View lastView = getMySelectedView();
					setToUnselectedView(lastView);
					if(listener!=null){
						listener.onSelectionLosted(this, lastPos, lastView, mScrollWithFling);
					}
				}
				
				mSelectedPosition = pos;
				
				if(pos!=NO_ITEM_SELECTED){
					View selectedView  = getMySelectedView();
					
					// During a touch fling, rows sweeping past are not highlighted; during a key
					// fling they are, once the key threshold is passed.
					if(!scrollWithFling || isKeyFlingPossible()){
						setToSelectedView(selectedView);	
					}
					
					if(listener!=null){
						listener.onSelectionGot(this, pos, selectedView, mScrollWithFling);
					}
				}
			}
			
			// speak the content of item selected
			if(withSoundEff){
				Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
			}
			// Reading is suppressed during a fling; both redress methods reselect when the fling
			// ends, and that reselect reads the final row.
			if(readItem && !mScrollWithFling){
				readSelectedItem();
			}
		}
	}

	/**
	 * With 5 items, 0 to 4 pass and 5 fails; -1 passes only when the adapter is null or empty, so
	 * clearing the selection of a non-empty list through setSelectedPosition is rejected.
	 */
	private boolean withinRange(int pos){
		Adapter adapter = getAdapter();
		return (adapter==null&&pos==NO_ITEM_SELECTED)
				||(adapter!=null&&pos>=0&&pos<adapter.getCount())
				||(adapter!=null&&adapter.getCount()==0&&pos==NO_ITEM_SELECTED);
	}
	
	/**
	 * A CmdListItem with an iTouchAction runs that action instead of being spoken.
	 */
	public void readSelectedItem() {
		boolean actionDone = false;
		ListItem listItem = getSelectedListItem();
		if(listItem!=null&&listItem instanceof CmdListItem&&((CmdListItem)listItem).iTouchAction!=null){
			((CmdListItem)listItem).iTouchAction.doSomething(((CmdListItem)listItem));
			actionDone = true;
		}
		
		if(!actionDone){
			String speakString = getSelectedItemSpeakString();
			
			if (speakString != null) {
				if (SessionManager.getInstance().GBool(
						"AllowReportOperateTipInfo", true)) {
					if (isEnterPromtEnabled()) {
						// On digit-key devices, each of the first ten rows gets a hint naming the
						// key that opens it, after the "[p2000]" tag: row 0 gives 1, row 8 gives
						// 9, row 9 gives 0, matching onKeyTap. Every other branch speaks the text
						// alone.
						if (isSpecialKeyBoardDevice&&mSelectedPosition < 10) {
							int next = mSelectedPosition != 9 ? (mSelectedPosition + 1) : 0;
							SessionManager
									.getInstance()
									.speakNow(
											speakString + "[p2000]"
													+ "按数字" + next + "键打开");
						} else {
							SessionManager.getInstance().speakNow(speakString);
						}
					} else {
						SessionManager.getInstance().speakNow(speakString);
					}
				} else {
					SessionManager.getInstance().speakNow(speakString);
				}
			}
		}
	}
	
	/**
	 * Returns "" when nothing is selected and null when the item yields null. Otherwise it returns
	 * the item's text, optionally joined with a serial phrase formatted from the one-based
	 * position and the total (the third of 12 items formats 3 and 12). The adapter must be a
	 * CommonListAdapter.
	 */
	public String getSelectedItemSpeakString(){
		CommonListItem selectedItem;
		String speakString = "";
		
		if (mSelectedPosition != NO_ITEM_SELECTED) {
			
			boolean isToSpeakSerialNum = SessionManager.getInstance()
					.getConfigSerialPromptEnabled();// 是否启用顺序号播报
			boolean isSerialNumFirst = SessionManager.getInstance()
					.getConfigPromptAtFirst();
			int position = mSelectedPosition;
			CommonListAdapter adapter = (CommonListAdapter) getAdapter();
			int total = adapter.getCount();
			selectedItem = adapter.getItem(mSelectedPosition);
			Resources res = getContext().getResources();
			
			String serialNumString = String
					.format(res.getString(R.string.clv_serial_num_report),
							position + 1, total);
			serialNumString = res
					.getString(R.string.num_report_mode_value)
					+ serialNumString;
	
			// An item can opt out of the serial phrase whatever the configuration says.
			isToSpeakSerialNum = selectedItem.notToReportSerialNum() ? false
					: isToSpeakSerialNum;
	
			speakString = selectedItem.getCommonSpeakString(getContext());
			if (speakString == null) {
				return speakString;
			}

			String autoReportPhrase = res.getString(R.string.num_report_mode_auto);
			// The auto-report phrase is added only together with the serial phrase: serial,
			// phrase, text when the serial comes first, otherwise phrase, text, serial.
			if (isToSpeakSerialNum) {
				if (isSerialNumFirst) {
					speakString = serialNumString + autoReportPhrase + speakString;
				} else {
					speakString = autoReportPhrase + speakString + serialNumString;
				}
			}
		}
		return speakString;
	}
	
	/**
	 * Null when nothing is selected or the index lies past the adapter's count.
	 */
	public ListItem getSelectedListItem() {
		CommonListAdapter adapter = (CommonListAdapter) getAdapter();
		if (mSelectedPosition >= 0 && mSelectedPosition < adapter.getCount()) {
			return (ListItem) adapter.getItem(mSelectedPosition);
		} else {
			return null;
		}
	}

	/**
	 * 获取当前选中项的帮助命令
	 * @return int
	 */
	public int getSelectedHelperId() {
		// Returns the cmdStrId of a selected CmdListItem, otherwise 0.
		CommonListAdapter adapter = (CommonListAdapter) getAdapter();
		if (mSelectedPosition >= 0 && mSelectedPosition < adapter.getCount()) {
			ListItem item = (ListItem) adapter.getItem(mSelectedPosition);
			if (item instanceof CmdListItem)
				return ((CmdListItem) item).cmdStrId;
		}
		return 0;
	}
	
	/**
	 * The adapter restyles the row first. The row's current background is then saved, with a
	 * transparent placeholder when it has none, for setToUnselectedView to restore. The adapter is
	 * notified even when v is null because the row is off screen.
	 */
	void setToSelectedView(View v) {
		((CommonListAdapter) getAdapter()).setToSelectedRow(getContext(),
				mSelectedPosition, v);
		if (v != null) {
			mUnselectedItemBg = v.getBackground();
			mUnselectedItemBg = mUnselectedItemBg == null ? TRANSPARENT_DRAWABLE
					: mUnselectedItemBg;
			v.setBackgroundDrawable(mSelectedItemBg);
		}
	}

	/**
	 * Must run while mSelectedPosition still names the old row, because the adapter is told that
	 * index.
	 */
	void setToUnselectedView(View v) {
		if (v != null && mUnselectedItemBg != null) {
			v.setBackgroundDrawable(mUnselectedItemBg);
		}
		mUnselectedItemBg = null;
		((CommonListAdapter) getAdapter()).setToUnselectedRow(getContext(),
				mSelectedPosition, v);
	}

	/**
	 * Pitch rises with position: index 0 of 10 gives 0.5 and index 9 gives 1.4.
	 */
	private void playScrollSound() {
		float pitch = (float) mSelectedPosition / getAdapter().getCount() + 0.5f;
		SessionManager.getInstance().soundNow(
				Util2.EffectType.EFFECT_TYPE_TB_VIEW_SCROLLED_TONE, 1.0f,
				pitch, true);
	}

	/**
	 * Returns true when the list has items; when it is empty, it clears the selection (which also
	 * vibrates) and returns false.
	 */
	private boolean reportIfListIsEmpty() {
		if (getAdapter().getCount() > 0) {
			return true;
		}
		this.setSelectedPosition(NO_ITEM_SELECTED);
		return false;
	}

	/**
	 * Blocks a new spoken border message until the previous one has finished speaking.
	 */
	private boolean hasToBorderReportFinished = true;
	/**
	 * Cleared during a fling after the first border announcement; reset when the fling ends, so
	 * each fling speaks a border at most once.
	 */
	private boolean shouldSpeakToBorder = true;
	private void reportScrollToBorder(boolean toTop, boolean playEffect, String extra){
		// sound effect no matter it is allowed to speak or not
		if(toTop){
			SessionManager.getInstance().soundNow(Util2.EffectType.EFFECT_TYPE_TB_CHIME_UP, true);
		}else{
			SessionManager.getInstance().soundNow(Util2.EffectType.EFFECT_TYPE_TB_CHIME_DOWN, true);
		}

		if(shouldSpeakToBorder && hasToBorderReportFinished){
			hasToBorderReportFinished = false;

			if(extra!=null){
				SessionManager.getInstance().speakNowToEndWithRunnable(extra, new Runnable(){
					public void run(){
						hasToBorderReportFinished = true;
					}
				});
			}else{
				hasToBorderReportFinished = true;
			}
			
			if(mScrollWithFling){
				// speak to border enabled after fling stop
				shouldSpeakToBorder = false;			
			}
		}
	}
	
	/**
	 * The listener may return extra text to speak at the border; it receives the adapter's item
	 * count.
	 */
	private void onScrollToBorder(boolean toTop, boolean playEffect) {
		OnScrollToBorderListener l = mScrollToBorderListener;
		String extra = null;
		if (l != null) {
			extra = l.onScrollToEnd(this, toTop, getAdapter().getCount());
		}
		reportScrollToBorder(toTop, playEffect, extra);
	}

	/**
	 * Exposure is posted so it runs after the selection work finishes.
	 */
	private void selectItem(int pos){
		this.setSelectedPosition(pos);
		exposeItemLater(mSelectedPosition);
	}

	/**
	 * Like every *OnScreen entry point, this ignores input while keys were pressed recently or a
	 * fling is running.
	 */
	public void selectItemOnScreen(int pos){
		if (!isNavigateWithKey() && !mScrollWithFling) {
			selectItem(pos);
		}
	}
	
	/**
	 * Wraps around: on the last of 5 items (index 4), next is (4+1)%5=0, and a border report with
	 * toTop true is made before the move. With no selection (-1), next is 0.
	 */
	private boolean selectNextItem(){
		if(reportIfListIsEmpty()){
			int count = getAdapter().getCount();
			int next = (mSelectedPosition + 1)%count;
			
			if (mSelectedPosition == count - 1) {
				onScrollToBorder(true, false);
			}
			this.selectItem(next);
			
			return true;
		}else{
			return false;
		}
	}
	
	public boolean selectNextItemOnScreen() {
		if (!isNavigateWithKey() && !mScrollWithFling) {
			return selectNextItem();
		} else {
			return false;
		}
	}
	
	/**
	 * Moves back with wrap-around: from 0 to count-1, and from no selection to 0. The wrap itself
	 * gives no border report.
	 */
	private boolean selectLastItem(){
		if (!reportIfListIsEmpty()) {
			return false;
		}

		int count = getAdapter().getCount();
		
		int next;
		if(mSelectedPosition == 0){
			next = count - 1;
		}else if(mSelectedPosition > 0){
			next = mSelectedPosition - 1;
		}else{
			next = 0;
		}

		this.selectItem(next);
		
		return true;
	}
	
	public boolean selectLastItemOnScreen() {
		if (!isNavigateWithKey() && !mScrollWithFling) {
			return selectLastItem();
		} else {
			return false;
		}
	}

	/**
	 * With 10 rows per page: position 25 gives page 1 and selects 10; position 5 gives -1, reports
	 * the top border and goes to page 0; position 0 reports the border and stays.
	 */
	private void pageUp(){
		int upperPageIndex = mSelectedPosition/mItemCountPerPage - 1;
		if(upperPageIndex<0){
			onScrollToBorder(true,false);
			upperPageIndex = mSelectedPosition!=0?0:upperPageIndex;
		}
		
		if(upperPageIndex>=0){
			turnToPage(upperPageIndex);
		}
	}
	
	public void pageUpOnScreen(){
		if (!isNavigateWithKey() && !mScrollWithFling
				&& mSelectedPosition != NO_ITEM_SELECTED) {
			pageUp();
		}
	}

	/**
	 * With 10 per page and 35 items (last page 3, its first row 30): position 25 goes to 30;
	 * position 32 computes page 4, reports the bottom border and falls back to page 3 (30);
	 * position 30 reports the border and stays.
	 */
	private void pageDown(){
		int nextPageIndex = mSelectedPosition/mItemCountPerPage + 1;
		if(nextPageIndex > mLastPageIndex){
			onScrollToBorder(false,false);
			nextPageIndex = mSelectedPosition!=mFirPositionOfLastPage?mLastPageIndex:nextPageIndex;
		}
		
		if(nextPageIndex<=mLastPageIndex){
			turnToPage(nextPageIndex);
		}		
	}
	
	/**
	 * Selects the page's first row and scrolls that row to the top offset.
	 */
	private void turnToPage(int pageIndex){
		this.setSelectedPosition(pageIndex * mItemCountPerPage,true,true);
		setSelectionFromTop(mSelectedPosition, LIST_CONTENT_VER_PADIING);
	}
	
	public void pageDownOnScreen(){
		if (!isNavigateWithKey() && !mScrollWithFling
				&& mSelectedPosition != NO_ITEM_SELECTED) {
			pageDown();
		}
	}
	
	/**
	 * The background is saved only when no press is already shown, so nested presses restore the
	 * original.
	 */
	private void pressItem(){
		View selectedView = getMySelectedView();
		
		if (selectedView != null && mReleasedItemBg == null) {
			mReleasedItemBg = selectedView.getBackground();
			mReleasedItemBg = mReleasedItemBg == null ? TRANSPARENT_DRAWABLE : mReleasedItemBg;
			selectedView.setBackgroundDrawable(mPressedItemBg);
		}
	}
	
	public void pressItemOnScreen(){
		if (!isNavigateWithKey() && !mScrollWithFling
				&& mSelectedPosition != NO_ITEM_SELECTED) {
			pressItem();
		}
	}
	
	private void releaseItem(){
		View selectedView = getMySelectedView();
		if (selectedView != null && mReleasedItemBg != null) {
			selectedView.setBackgroundDrawable(mReleasedItemBg);
		}
		mReleasedItemBg = null;
	}

	public void releaseItemOnScreen(){
		if (!isNavigateWithKey() && !mScrollWithFling
				&& mSelectedPosition != NO_ITEM_SELECTED) {
			releaseItem();
		}
	}
	
	/**
	 * When nothing is selected, a no-selection message is spoken. Otherwise the click sound plays
	 * and the listener is called; without a listener, only the sound plays.
	 */
	private void clickItem(){
		if (mSelectedPosition == NO_ITEM_SELECTED) {
			SessionManager.getInstance().speakNow("没有选中项");
			return;
		}

		Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_TB_VIEW_CLICKED);
		OnItemClickListener lsn = getOnItemClickListener();
		if (lsn != null) {
			lsn.onItemClick(this, getMySelectedView(), mSelectedPosition,
					getAdapter().getItemId(mSelectedPosition));

			exposeItemLater(mSelectedPosition);
		}
	}

	/**
	 * The pressed look is shown for 100 ms; the click is posted separately so it runs after the
	 * release.
	 */
	public void clickItemOnScreen(){
		if (!isNavigateWithKey() && !mScrollWithFling
				&& reportIfListIsEmpty()) {
			pressItem();
			mHandler.postDelayed(new Runnable() {
				public void run() {
					releaseAndClickItem();
				}
			}, 100);
		}	
	}
	private void releaseAndClickItem(){
		releaseItem();
		mHandler.post(new Runnable(){
			public void run() {
				clickItem();
			}
		});
	}
	
	
	/**
	 * The listener receives the row view, which is null when the row is off screen.
	 */
	private void longPressItem(){
		if (mOnItemLongClickListener != null) {
			mKeyLongPressedConsumed = mOnItemLongClickListener
					.onItemLongClick(this, getMySelectedView(),
							mSelectedPosition, getAdapter().getItemId(
									mSelectedPosition));
		}
	}
	
	/**
	 * Clears any pressed look before posting the long press.
	 */
	public void longPressItemOnScreen() {
		if (!isNavigateWithKey() && !mScrollWithFling
				&& reportIfListIsEmpty()) {
			releaseItem();
			mHandler.post(new Runnable() {
				public void run() {
					longPressItem();
				}
			});
		}
	}
	
	public View getMySelectedView() {
		return getItemView(mSelectedPosition);
	}

	/**
	 * Maps an adapter position to a child index: with first visible 20, position 23 is child 3.
	 */
	private View getItemView(int pos) {
		return getChildAt(pos - getFirstVisiblePosition());
	}

	public void setExtendsTouchFormActivity(boolean extendsTouchFormActivity){
		isExtendsTouchFormActivity = extendsTouchFormActivity;
	}
	
	/**
	 * When hosted as a touch-form activity, returns false so the activity handles the key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (!isExtendsTouchFormActivity) {
			return onKeyDownEvent(keyCode, event);
		} else {
			return false;
		}
	}

	/**
	 * For one build key, DPAD_CENTER is forwarded to a hosting ListTouchFormActivity, or otherwise
	 * handled by onKeyUpEvent.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (!isExtendsTouchFormActivity) {
			return onKeyUpEvent(keyCode, event);
		} else {
			if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
					&& "SPRD_NOAIN F2016_sp9830aef_5m_volte_cmcc"
							.equals(Util.getBuildKey())
					&& mContext instanceof ListTouchFormActivity) {
				((ListTouchFormActivity) mContext).onKeyUp(keyCode,
						event);
				return false;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
					&& "SPRD_NOAIN F2016_sp9830aef_5m_volte_cmcc"
							.equals(Util.getBuildKey()))
				return onKeyUpEvent(keyCode, event);
		}
		return false;
	}

	/**
	 * Acts only on digit-key devices and returns true only for digit keys; KEYCODE_3 gives
	 * position 2.
	 */
	public boolean onKeyTap(int keyCode) {
		int ret = -1;
		if (!isSpecialKeyBoardDevice) {
			return false;
		}

		// Key 1 opens position 0, key 9 opens position 8 and key 0 opens position 9.
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			ret = keyCode == KeyEvent.KEYCODE_0 ? 9 : keyCode - KeyEvent.KEYCODE_1;
			clickItem(ret);
		}

		return ret != -1;
	}

	/**
	 * Key navigation counts as active only within 2000 ms of the last key-down; Math.abs also
	 * covers a clock that moved backwards.
	 */
	private boolean isNavigateWithKey(){
		return navigateWithKey && Math.abs(System.currentTimeMillis()-lastKeyDownTime) < 2000;
	}
	
	/**
	 * The second counted press starts a key fling and drops queued speech.
	 */
	private void scrollWithKey(){
		if(mSelectedPosition != NO_ITEM_SELECTED){
			mKeyDownCount += 1;

			if(!mScrollWithFling && isKeyFlingPossible()){
				mScrollWithFling = true;

				SessionManager.getInstance().clearRemainSpeakItems();
			}	
		}
	}
	
	private boolean isKeyFlingPossible(){
		return mKeyDownCount > FLING_WITH_KEY_THRESHOLD;
	}
	
	/**
	 * The click happens only if the selection landed on pos; an out-of-range pos leaves the
	 * selection unchanged and skips the click.
	 */
	private void clickItem(int pos){
		this.selectItem(pos);		

		if(this.mSelectedPosition == pos){
			this.clickItem();
		}	
	}

	/**
	 * Ends a key fling: re-enables border speech, snaps to the page start or reselects the current
	 * row so it is read, and notifies the stop listener. The counter resets in either case.
	 */
	private void redressKeyFling(boolean pageToLastByFling){
		if(mScrollWithFling){
			mScrollWithFling = false;
			shouldSpeakToBorder = true;
			
			if(pageToLastByFling){
				turnToPage(mSelectedPosition/mItemCountPerPage);
			}else{
				this.setSelectedPosition(mSelectedPosition);
			}
			
			OnListFlingStoppedListener l = mStopListener;
			if(l!=null){
				l.onListFlingStopped(getFirstVisiblePosition(), this.getLastVisiblePosition());
			}
		}

		mKeyDownCount = 0;		
	}

	/**
	 * A negative page size means the geometry is pending after setAdapter. The first draw with
	 * children fixes it: 8 children and 30 items give last page 3, first row 24.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(mItemCountPerPage<0&&getChildCount()>0){
			mItemCountPerPage  = getChildCount();
			
			int count = getAdapter().getCount();
			mLastPageIndex = (count-1)/mItemCountPerPage;
			mFirPositionOfLastPage = mLastPageIndex*mItemCountPerPage;
			
		}
	}
	
	/**
	 * Only CommonListAdapter is accepted; any other type throws IllegalArgumentException. The new
	 * token stops any running fling.
	 */
	@Override
	public final void setAdapter(final ListAdapter adapter){
		// check adapter
		if(adapter != null && !(adapter instanceof CommonListAdapter)){
			throw new IllegalArgumentException();
		}
		updateScrollToken();
		super.setAdapter(adapter);
		
		// reset members
		mItemCountPerPage = -1;
		// Cleared directly, because withinRange rejects -1 on a non-empty adapter.
		mSelectedPosition = NO_ITEM_SELECTED;
		
		if(mObservedAdapter!=null){
			mObservedAdapter.unregisterDataSetObserver(mDataSetObserver);
			mObservedAdapter = null;
		}
		// change selection
		if(adapter!=null){
			this.setSelectedPosition(NO_ITEM_SELECTED);
			// Cast to BaseAdapter for observer registration; a CommonListAdapter that is not a
			// BaseAdapter throws ClassCastException here.
			mObservedAdapter = (BaseAdapter) adapter;
			mDataSetObserver = new DataSetObserver(){
				public void onChanged(){
					int count = adapter.getCount();
					
					// update scrolling params
					mLastPageIndex = (count-1)/mItemCountPerPage;
					mFirPositionOfLastPage = mLastPageIndex*mItemCountPerPage;
					
					// update selection
					if(count==0){
						// The field is cleared before the call so setSelectedPosition skips
						// unhighlighting a row that may no longer exist; a shrink past the
						// selection then silently selects row 0.
						mSelectedPosition = NO_ITEM_SELECTED;
						CommonListView.this.setSelectedPosition(NO_ITEM_SELECTED);
					}else if(mSelectedPosition>(count-1)){
						mSelectedPosition = NO_ITEM_SELECTED;
						CommonListView.this.setSelectedPosition(0, false, false);
					}
				}
			};
			mObservedAdapter.registerDataSetObserver(mDataSetObserver);
		}else{
			this.setSelectedPosition(NO_ITEM_SELECTED);
		}
	}
	
	/**
	 * Scrolls yDis pixels by re-anchoring a visible row: a positive yDis moves the first visible
	 * row's top down, a negative one moves the last visible row. Nothing happens when that row has
	 * no view.
	 */
	protected void scroll(int yDis) {
		int idx = yDis > 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
		if (getItemView(idx) != null) {
			setSelectionFromTop(idx, getItemView(idx).getTop() + yDis);
		}
		
	}

	/**
	 * At a border it does not scroll and returns false; the border is announced only when the
	 * motion is mostly vertical.
	 */
	protected boolean scrollWithBorderChecking(int xDis, int yDis){
		boolean ret = true;
		int toEnd = hasScrollToBorder(yDis);
		if (toEnd != NOT_TO_END) {
			if(Math.abs(yDis) > Math.abs(xDis)){
				onScrollToBorder(toEnd == HAS_TO_TOP, true);
			}
			ret = false;
		} else {
			scroll(yDis);
		}
		return ret;	
	}
	
	/**
	 * Selects row 0 first when nothing is selected; the new token stops a running fling. Returns
	 * whether it scrolled.
	 */
	public boolean scrollOnScreen(int xDis, int yDis){
		boolean ret = false;
		if(mSelectedPosition == NO_ITEM_SELECTED && getAdapter().getCount() > 0){
			selectItem(0);
		}
		
		if(!isNavigateWithKey() && yDis != 0){
			updateScrollToken();

			ret = scrollWithBorderChecking(xDis, yDis);
			
			onScrollingOnScreen(true);
		}
		
		return ret;
	}

	
	/**
	 * Bottom: the last adapter row is visible, its bottom fits the view, and yDis is negative.
	 * Top: row 0's top is at or below 0 and yDis is positive.
	 */
	private int hasScrollToBorder(int yDis) {
		if (getLastVisiblePosition() == getAdapter().getCount() - 1) {
			View itemView = getChildAt(getChildCount() - 1);
			if (itemView != null && itemView.getBottom() <= getHeight()
					&& yDis < 0) {
				return HAS_TO_BOTTOM;
			}
		}
		if (getFirstVisiblePosition() == 0) {
			View itemView = getChildAt(0);
			if (itemView != null && itemView.getTop() >= 0 && yDis > 0) {
				return HAS_TO_TOP;
			}
		}
		return NOT_TO_END;
	}

	/**
	 * The velocity is converted to dp. Building a new ScrollRunnable issues a fresh token, which
	 * stops any earlier fling.
	 */
	public void flingOnScreen(float velocityY) {
		if(mSelectedPosition == NO_ITEM_SELECTED && getAdapter().getCount() > 0){
			selectItem(0);
		}
		if (!isNavigateWithKey()) {
			mScrollWithFling = true;
			SessionManager.getInstance().clearRemainSpeakItems();
			int velocityDP = ScreenTools.pixToDp(getContext(),
					(int) velocityY);
			mScroller = new ScrollRunnable();
			mScroller.execute(velocityDP);
		}
	}

	@Override
	public void setOnItemLongClickListener(OnItemLongClickListener l) {
		mOnItemLongClickListener = l;
	}

	@Override
	public void setOnKeyListener(OnKeyListener l){
		mKeyManager.setOnKeyListener(l);
	}
	
	public void setOnKeyLongPressedListener(CommonViewKeyManager.OnKeyLongPressedListener l){
		mKeyLongPressedListener = l;
	}
	
	private Object updateScrollToken() {
		synchronized (mFlingTokenLock) {
			return (mFlingToken = new byte[0]);
		}
		
	}
	
	/**
	 * Selects the first fully visible row. If that row was already selected, it is cleared first
	 * so the full path runs: the highlight skipped during the fling is applied and the listeners
	 * fire.
	 */
	private void redressFingerFling() {
		if (mScrollWithFling) {
			mScrollWithFling = false;
			int selected = getFirstFullyVisiblePosition();
			if(selected == this.mSelectedPosition){
				setToUnselectedView(getMySelectedView());
				this.mSelectedPosition = NO_ITEM_SELECTED;
			}
			setSelectedPosition(selected);
			OnListFlingStoppedListener l = mStopListener;
			if(l!=null){
				l.onListFlingStopped(getFirstVisiblePosition(), this.getLastVisiblePosition());
			}
		}
	}
	/**
	 * The token is taken when the task is constructed on the UI thread, superseding earlier
	 * flings.
	 */
	private class ScrollRunnable extends AsyncTask<Integer, Integer, Boolean> {
		Object token = updateScrollToken();

		private volatile boolean reachedBorder = false;

		@Override
		protected Boolean doInBackground(Integer... params) {
			// Example: 4200 dp gives time (2200)/4+500 = 1050 ms and step 2200/1100+5 = 7, squared
			// to 49 px every 10 ms. 800 dp gives 200 ms and step -1+5 = 4, squared to 16. The time
			// is capped at 2000 ms and the step at 64.
			int totalDis = params[0];
			int forward = totalDis > 0 ? 1 : -1;
			int duration = Math.abs(totalDis);
			int time = (duration - 2000) / 4 + 500;
			time = Math.min(time, 2000);

			int step = (duration - 2000) / 1100 + 5;
			step = forward * (int) Math.pow(Math.min(8, step), 2);

			int totalTime = 0;
			while (totalTime < time) {
				synchronized (mFlingTokenLock) {
					// A superseded task returns true only while it is still mScroller, so only the
					// current task reselects in onPostExecute.
					if (token != mFlingToken) {
						// token invalid
						return mScroller == this;
					}
				}

				// Set on the UI thread in onProgressUpdate; volatile so this loop sees it.
				if (reachedBorder) {
					break;
				}

				publishProgress(step, totalDis);

				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				totalTime += 10;
			}

			return true;
		}

		/**
		 * Runs on the UI thread and rechecks the token, because updates queued before a newer
		 * scroll may arrive after it.
		 */
		protected void onProgressUpdate(Integer... yDis) {
			synchronized (mFlingTokenLock) {
				if (token == mFlingToken && !reachedBorder) {
					int hasToEnd = hasScrollToBorder(yDis[1]);
					if (hasToEnd != NOT_TO_END) {
						reachedBorder = true;
						onScrollToBorder(hasToEnd == HAS_TO_TOP, true);
					} else {
						scroll(yDis[0]);
						onScrollingOnScreen(false);
					}
				}
			}
		
		}

		/**
		 * Border speech is re-enabled however the task ended.
		 */
		protected void onPostExecute(Boolean result) {
			if(result){
				redressFingerFling();
			}
			shouldSpeakToBorder = true;
		}
	}

	/**
	 * Posted so the scroll is applied before the first fully visible row is measured. Inside the
	 * branch, the reading flag is always true, but setSelectedPosition still withholds reading
	 * during a fling.
	 */
	private void onScrollingOnScreen(final boolean isFromTouch) {
		mHandler.post(new Runnable() {
			public void run() {
				int first = getFirstFullyVisiblePosition();
				if (first != mSelectedPosition) {
					playScrollSound();
					CommonListView.this.setSelectedPosition(first,
							!(first == mSelectedPosition), false);
				}
			}
		});
	}
	
	/**
	 * Returns -1 when nothing is selected; otherwise the first visible row if its top is at or
	 * below 0, else the row after it.
	 */
	private int getFirstFullyVisiblePosition() {
		if (mSelectedPosition == NO_ITEM_SELECTED) {
			return NO_ITEM_SELECTED;
		}
		int first = getFirstVisiblePosition();
		View firstItemView = getItemView(first);
		if (firstItemView != null && firstItemView.getTop() >= 0) {
			// first position is fully visible
			return first;
		} else {
			// next position is fully visible
			return first + 1;
		}
	}
	
	public OnItemShowingListener getOnItemShowingListener() {
		return mItemShowingListener;
	}

	public void setOnItemShowingListener(OnItemShowingListener itemShowingListener) {
		this.mItemShowingListener = itemShowingListener;
	}
	
	/**
	 * Rows strictly between the first and last visible are left alone. Rows above, or rows clipped
	 * at the top or taller than the space, are aligned to the top boundary; rows below are aligned
	 * to the bottom boundary; a visible row clipped at the bottom is shifted up to fit.
	 */
	private void exposeItem(int position){
		
		int first = getFirstVisiblePosition();
		int last = getLastVisiblePosition();
		if(!withinRange(position)){
			return;
		}
		
		if(position > first && position < last){
			// if it is exposed, do nothing
			return;
		}
		View itemView = this.getItemView(position);
		int topBoundary = getPaddingTop() + LIST_CONTENT_VER_PADIING;
		int bottomBoundary = getHeight() - LIST_CONTENT_VER_PADIING
				- getPaddingBottom();
		if (position < first
				|| (itemView != null && (itemView.getTop() < topBoundary || itemView
						.getHeight() > bottomBoundary - getPaddingTop()))) {
			setSelectionFromTop(position, topBoundary);
		} else if (position > last) {
			setSelectionFromTop(position, bottomBoundary);
			// Runs again later, because only after layout does the row have a view to measure.
			exposeItemLater(position);
		} else {
			if (itemView.getBottom() > bottomBoundary) {
				setSelectionFromTop(position, bottomBoundary
						- itemView.getHeight());
			}
		}
	}
	
	private void exposeItemLater(final int position){
		mHandler.post(new Runnable(){
			public void run() {
				exposeItem(position);
			}
		});
	}

	private class CommonListOnKeyLongPressedlistener implements CommonViewKeyManager.OnKeyLongPressedListener{
		/**
		 * Returns false even after the internal long press, so the caller treats that case as
		 * unhandled.
		 */
		public boolean onKeyLongPress(int keyCode,KeyEvent event){
			// 对于按键按住一段时间后的动作，先调用监听者执行，如果监听者未处理，再调用CommonListView内部的处理
			boolean handled = false;
			if(mKeyLongPressedListener!=null){
				handled = mKeyLongPressedListener.onKeyLongPress(keyCode, event);
				if(handled){
					return true;
				}
			}

			if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER||keyCode == KeyEvent.KEYCODE_ENTER) {
				if (mSelectedPosition != NO_ITEM_SELECTED) {
					longPressItem();
				}
			}
			
			return false;
		}
	}

	
	public interface OnItemShowingListener {
		void onItemShowing(int position, boolean isFling);
	}

	public interface OnSelectionStateListener{
		void onSelectionLosted(CommonListView listView,int pos,View v,boolean isScrollWithFling);
		void onSelectionGot(CommonListView listView,int pos,View v,boolean isScrollWithFling);
	}
	
	public interface OnListFlingStoppedListener {
		void onListFlingStopped(int firstVisiblePosition, int lastVisiblePosition);
	}

	public interface OnScrollToBorderListener{
		/**
		 * Returns text to speak at the border, or null for none.
		 */
		String onScrollToEnd(CommonListView listView, boolean toTop,int totalCount);
	}

	public void setOnSelectionStateListener(OnSelectionStateListener l){
		this.mSelectionListener = l;
	}

	public void setOnListFlingStopedListener(OnListFlingStoppedListener l) {
		this.mStopListener = l;
	}

	public void setOnScrollToEndListener(OnScrollToBorderListener l) {
		this.mScrollToBorderListener = l;
	}

	/**
	 * Always returns true without acting, so onKeyDown and onKeyUp report the key as consumed
	 * whenever they delegate here.
	 */
	public final boolean onKeyDownEvent(final int keyCode, final KeyEvent event) {
		return true;
	}
	
	public final boolean onKeyUpEvent(int keyCode, KeyEvent event) {
		return true;
	}
 
}
