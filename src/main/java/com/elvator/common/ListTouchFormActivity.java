/*
 * Drives a multi-level touch list screen: each Level bundles string resource ids, optional
 * description ids, a click listener and enter/back hooks, and is kept on mLevelList alongside the
 * mCurrentLevel counter that the enter and back paths change in step. notifyNewLevelEnter pushes a
 * level, runs its enter hook, then rebuilds the list through setData. notifyBackToPreviousLevel
 * pops levels, runs the back hook, rebuilds the list, then runs doSthAfterLoad. setData turns
 * resource ids into CmdListItem entries in mItemList and binds them to mNormalListView, so
 * onCreate must have found that view first. Two scroll listeners load placeholder (isDummy) items
 * through updateItems as they come on screen.
 */
package com.elvator.common;

import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.elvator.common.view.CommonGestureListView;
import com.elvator.common.view.CommonListView;
import com.elvator.common.view.CommonNormalListView;
import com.elvator.push.PushTask;

import java.util.ArrayList;
import java.util.List;

public abstract class ListTouchFormActivity extends TouchFormActivity {
	// 二级的内部类，实现保存一些当前级的状态
	public static class Level {
		public String enterString;
		String contextHelpString;
		/**
		 * 当这一级显示的时候，该级用于显示的所有菜单
		 */
		int[] ids;
		/**
		 * Optional description ids matched to ids by index; may be null or shorter than ids, in
		 * which case setData builds the extra items without a description.
		 */
		int[] descriptionStrIds;

		/**
		 * 此级用来响应事件的监听器
		 */
		AdapterView.OnItemClickListener listener;

		/**
		 * 返回到这一级的时候，会先调用 idsPrepareBack 的 doSomethingWithItemList()
		 */
		IdsPrepareInterface idsPrepareBack;
		/**
		 * 进入这一级的时候，会先调用 idsPrepareEnter 的 doSomethingWithItemList()
		 */
		IdsPrepareInterface idsPrepareEnter;

		/**
		 * Run by notifyBackToPreviousLevel after the list is rebuilt on return to this level; it
		 * is not run on entry.
		 */
		public DoSomethingInterface doSthAfterLoad;
		/**
		 * 用来记录该级上次被访问到列表项的索引
		 */
		int savedItemIndex;
		/**
		 * 与list最上面listitem的距离
		 */
		int savedDistanceFromTop;

		public Level(int[] ids, AdapterView.OnItemClickListener listener, IdsPrepareInterface idsPrepareEnter, IdsPrepareInterface idsPrepareBack) {
			this.ids = ids;
			this.listener = listener;
			this.idsPrepareEnter = idsPrepareEnter;
			this.idsPrepareBack = idsPrepareBack;
			savedItemIndex = -1;
			savedDistanceFromTop = -1;
		}

		public Level(int[] ids, int[] descriptionStrIds, AdapterView.OnItemClickListener listener, IdsPrepareInterface idsPrepareEnter,
				IdsPrepareInterface idsPrepareBack) {
			this.ids = ids;
			this.descriptionStrIds = descriptionStrIds;
			this.listener = listener;
			this.idsPrepareEnter = idsPrepareEnter;
			this.idsPrepareBack = idsPrepareBack;
			savedItemIndex = -1;
			savedDistanceFromTop = -1;
		}

		public void setStrings(String enterString, String contextHelpString) {
			this.enterString = enterString;
			this.contextHelpString = contextHelpString;
		}
	}

	public static interface DoSomethingInterface {
		void doSomethingAfterLoad();
	}

	public static interface IdsPrepareInterface {
		void doSomethingWithItemList();
	}

	/** 标记当前列表界面，这些变量可以取不同的值，已表示不同的情况下进行不用的操作 **/
	public static int LISTTOUCHFORMTHEME = 1;
	public static int LISTTOUCHFORMTHEME_1 = 1;
	public static int LISTTOUCHFORMTHEME_2 = 2;

	public void notifyThemeChange() {
	}

	public AdapterView.OnItemClickListener getCurrentLevelListener() {
		// mCurrentLevel counts from 1, so the current level is at index mCurrentLevel - 1; this
		// needs at least one entered level.
		return mLevelList.get(mCurrentLevel - 1).listener;
	}

	public void listReportTemplate(int currentPage, int totalPage, int countInPage, String enterString, String hintStr) {
		// Speaks enterString, then a joining character, the item count and hintStr; the page
		// arguments are not used here.
		SessionManager.getInstance().speakNowNoBindService(this, enterString + ",\u5171" + mItemList.size() + hintStr);
	}

	protected final void setmListLayout(int mListLayout) {
		this.mListLayout = mListLayout;
	}

	public void notifyBackToPreviousLevel(ListTouchFormActivity callBackActivity) {
		notifyBackToPreviousLevel(callBackActivity, 1);
	}

	public void notifyNewLevelEnter(ListTouchFormActivity callBackActivity, Level level) {
		notifyNewLevelEnter(callBackActivity, level, null);
	}

	public void notifyNewLevelEnter(ListTouchFormActivity callBackActivity, Level level, CmdListItem.TouchActionInterface iTouchAction) {
		// The counter is raised and the level appended before the hook runs, so an enter hook
		// already sees the new level as current.
		mCurrentLevel++;
		mLevelList.add(level);

		if (level.idsPrepareEnter != null) {
			level.idsPrepareEnter.doSomethingWithItemList();
		}

		// With null ids setData keeps mItemList as it stands, for example as filled by the enter
		// hook, and only rebinds it with the listener.
		if (level.ids != null) {
			callBackActivity.setData(callBackActivity.mContext, level.ids, level.descriptionStrIds, level.listener, iTouchAction);
		} else {
			callBackActivity.setData(callBackActivity.mContext, null, null, level.listener, iTouchAction);
		}
	}

	/**
	 * Pops num levels and shows the one below. Example: three levels, num 1, the loop removes
	 * index 2 and the level at index 1 is shown. If mCurrentLevel equals num the activity finishes
	 * instead; if it is lower, nothing happens.
	 */
	public void notifyBackToPreviousLevel(ListTouchFormActivity callBackActivity, int num) {
		if (mCurrentLevel == num) {
			finish();
			return;
		} else if (mCurrentLevel < num + 1) {
			return;
		} else {
			// Decrementing first makes mCurrentLevel the index of the top level, so remove(int)
			// drops exactly that level.
			for (int i = 0; i < num; i++) {
				mCurrentLevel--;
				mLevelList.remove(mCurrentLevel);
			}

			Level level = mLevelList.get(mCurrentLevel - 1);

			if (level.idsPrepareBack != null) {
				level.idsPrepareBack.doSomethingWithItemList();
			}

			if (level.ids != null) {
				// This path passes no touch action, so items rebuilt on return carry none even if
				// they had one on entry.
				callBackActivity.setData(callBackActivity.mContext, level.ids, level.descriptionStrIds, level.listener);
			} else {
				callBackActivity.setData(callBackActivity.mContext, null, null, level.listener);
			}

			// Runs after setData so the hook sees the rebuilt list.
			if (level.doSthAfterLoad != null) {
				level.doSthAfterLoad.doSomethingAfterLoad();
			}
		}
	}

	public BaseAdapter mListAdapter;
	private int mListLayout = R.layout.list;
	/** 全局列表 **/
	public CommonGestureListView mListView; // 选项列表
	public CommonNormalListView mNormalListView;
	/**
	 * Backing list for mNormalListView; setData refills it, and the scroll listeners index into it
	 * by list position.
	 */
	public List<ListItem> mItemList = new ArrayList<ListItem>(); // 选项列表项
	/** 全局手势监听器 **/
	public Util.OnGestureListener gestureListener = null;

	/** 语音播报 **/
	protected String mPrefixStr = null; // 列表项前缀
	protected String mSuffixStr = null; // 列表项后缀
	public boolean ifPlayEnterStringOnResume = true;

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume; the base implementation does nothing.
		notifyThemeChange();
	}

	/**
	 * 设置列表项信息
	 * 
	 * @param context
	 *            上下文
	 * @param cmdStrIdArr
	 *            列表项字符串资源数组
	 * @param listener
	 *            列表项点击监听器
	 */
	protected void setData(Context context, int[] cmdStrIdArr, AdapterView.OnItemClickListener listener) {
		setData(context, cmdStrIdArr, null, listener);
	}

	/**
	 * 设置列表项信息
	 * 
	 * @param context
	 *            上下文
	 * @param cmdStrIdArr
	 *            列表项字符串资源数组
	 * @param descriptionStrIds
	 *            每个列表向对应的概要信息
	 * @param listener
	 *            点击事件
	 */
	protected void setData(Context context, int[] cmdStrIdArr, int[] descriptionStrIds, AdapterView.OnItemClickListener listener) {
		setData(context, cmdStrIdArr, descriptionStrIds, listener, null);
	}

	/**
	 * Rebuilds mItemList only when cmdStrIdArr is non-null, one CmdListItem per id with that id's
	 * string as text; a description is added only where descriptionStrIds reaches that index.
	 * Example: 3 ids with 2 description ids give two items with descriptions and a third without.
	 * When iTouchAction is given it is set on every item.
	 */
	protected void setData(Context context, int[] cmdStrIdArr, int[] descriptionStrIds, AdapterView.OnItemClickListener listener,
			CmdListItem.TouchActionInterface iTouchAction) {
		// 如果外面的ids不为空，那么给itemList赋值
		if (cmdStrIdArr != null) {
			// Drops the previous level's items; with null ids this is skipped and the old items
			// remain.
			mItemList.clear();

			// 对于每个标签显示的列表项，长按功能暂时全部相同
			if (descriptionStrIds != null) {
				for (int i = 0; i < cmdStrIdArr.length; ++i) {
					if (iTouchAction == null) {
						if (i < descriptionStrIds.length) {
							mItemList.add(new CmdListItem(cmdStrIdArr[i], context.getString(cmdStrIdArr[i]), context
									.getString(descriptionStrIds[i])));
						} else {
							mItemList.add(new CmdListItem(cmdStrIdArr[i], context.getString(cmdStrIdArr[i])));
						}
					} else {
						CmdListItem cmdListItem;
						if (i < descriptionStrIds.length) {
							cmdListItem = new CmdListItem(cmdStrIdArr[i], context.getString(cmdStrIdArr[i]), context
									.getString(descriptionStrIds[i]));
						} else {
							cmdListItem = new CmdListItem(cmdStrIdArr[i], context.getString(cmdStrIdArr[i]));
						}
						cmdListItem.iTouchAction = iTouchAction;
						mItemList.add(cmdListItem);
					}
				}
			} else {
				if (iTouchAction == null) {
					for (int i = 0; i < cmdStrIdArr.length; ++i) {
						mItemList.add(new CmdListItem(cmdStrIdArr[i], context.getString(cmdStrIdArr[i])));
					}
				} else {
					for (int i = 0; i < cmdStrIdArr.length; ++i) {
						CmdListItem cmdListItem = new CmdListItem(cmdStrIdArr[i], context.getString(cmdStrIdArr[i]));
						cmdListItem.iTouchAction = iTouchAction;
						mItemList.add(cmdListItem);
					}
				}
			}
		}

		// Runs even when ids are null; mListAdapter is taken from the view after binding, so it is
		// the adapter the fling listener notifies.
		mNormalListView.setItemsData(mItemList);
		mListAdapter = (BaseAdapter) mNormalListView.getAdapter();
		// 定义列表项监听器
		mNormalListView.setOnItemClickListener(listener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view must be set before findViewById below, and mNormalListView must exist
		// before any setData call.
		setContentView(R.layout.normal_list);
		mCurrentListTouchFormTheme = LISTTOUCHFORMTHEME_1;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		// Starts with no level entered, so the first notifyNewLevelEnter makes mCurrentLevel 1.
		mCurrentLevel = 0;
		mEnterStrList.clear();
		mContextHelpStrList.clear();

		mNormalListView = (CommonNormalListView) findViewById(R.id.list);
		// 去掉列表边缘渐变
		mNormalListView.setFadingEdgeLength(0);
		mNormalListView.setVerticalFadingEdgeEnabled(true);

		PushTask.start(this);

	}

	/**
	 * The base does nothing; the scroll listeners below call it with a start position and a count
	 * of 1.
	 */
	protected void updateItems(int firstVisibleItem, int visibleItemCount) {

	}

	private int mCurrentListTouchFormTheme = LISTTOUCHFORMTHEME_1;

	@Override
	protected String getContextHelpString() {
		// The list level supplies no context help text.
		return "";
	}

	public int mCurrentLevel = 0;
	protected ArrayList<String> mEnterStrList = new ArrayList<String>();
	protected ArrayList<String> mContextHelpStrList = new ArrayList<String>();
	protected ArrayList<Level> mLevelList = new ArrayList<Level>();

	CommonListView.OnItemShowingListener onItemShowingListener = new CommonListView.OnItemShowingListener() {

		@Override
		public void onItemShowing(int position, boolean isFling) {
			// 非滑动状态下显示到占位项时，加载该项
			if (!isFling && mItemList.get(position).isDummy) {
				updateItems(position, 1);
			}
		}
	};

	CommonListView.OnListFlingStoppedListener onListFlingStopedListener = new CommonListView.OnListFlingStoppedListener() {

		@Override
		public void onListFlingStopped(int firstItemPosOnScreen, int lastItemPosOnScreen) {
			boolean isChanged = false;
			// Walks every on-screen position, skips any outside mItemList's range, and loads each
			// placeholder one at a time.
			for (; firstItemPosOnScreen <= lastItemPosOnScreen; ++firstItemPosOnScreen) {
				if (firstItemPosOnScreen >= 0 && firstItemPosOnScreen < mItemList.size()
						&& mItemList.get(firstItemPosOnScreen).isDummy) {
					updateItems(firstItemPosOnScreen, 1);
					isChanged = true;
				}
			}
			// The adapter is notified once, and only if at least one item was loaded.
			if (isChanged) {
				mListAdapter.notifyDataSetChanged();
			}

		}
	};

}
