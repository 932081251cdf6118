/*
 * Screen that gathers the filters for a balance-log query: a log type and a date range. It
 * combines them into one criteria string and opens `BalanceSummaryListFragment`. The query needs a
 * date, and choosing a date runs the query at once. The type is picked from an inline list whose
 * row ids are positions in `LogType.values()`.
 */
package com.dm.mmc;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mms.enumerate.BalanceType;
import com.dm.support.CriteriaUtil;

import java.util.List;

public class BalanceLogQueryConditionListFragment extends CommonListFragment {
	public static enum LogType {
		/**
		 * `ALL` has no `BalanceType` and adds no criteria; the other two wrap the matching type.
		 */
		ALL(null, "全部"), RECEIPT(BalanceType.RECEIPT, BalanceType.RECEIPT.getDescription()), EXPENSE(
				BalanceType.EXPENSE, BalanceType.EXPENSE.getDescription());

		private BalanceType type;
		private String description;

		private LogType(BalanceType type, String description) {
			this.type = type;
			this.description = description;
		}

		public String getCriteria() {
			if (this == ALL) {
				return null;
			}
			// Filters on the enum ordinal, so the query value depends on the declaration order of
			// `BalanceType`.
			return CriteriaUtil.eq("type", type.ordinal());
		}

		public String getDescription() {
			return description;
		}

		public BalanceType getType() {
			return type;
		}
	}

	private LogType logType = LogType.ALL;
	/**
	 * Stays null until the date picker returns, and `query` refuses to run while it is null.
	 */
	private String dateCriteria = null;

	public BalanceLogQueryConditionListFragment(CommonListActivity mActivity) {
		super(mActivity);
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		listModel.add(new MmcListItem(R.string.type, "收支类型", logType.getDescription()));
		listModel.add(new MmcListItem(R.string.date, mActivity, dateCriteria == null ? null
				: P3A4DateListFragment.getDateDes(mActivity)));
		listModel.add(new MmcListItem(R.string.query, "查询"));
	}

	@Override
	public void onCmdItemClicked(CmdListItem item) {
		switch (item.cmdStrId) {
		case R.string.type:
			enterLogtypeSel();
			break;
		case R.string.date:
			mActivity.enter(new P3A4DateListFragment(mActivity, true, new CommonListFragment.RefreshRequestHandler() {
				@Override
				public void onRefreshRequest(Object data) {
					// Picking a date stores its criteria, closes the picker and runs the query
					// straight away.
					dateCriteria = (String) data;
					mActivity.back();
					query();
				}
			}));
			break;
		case R.string.query:
			query();
			break;
		default:
			break;
		}
	}

	private void query() {
		String criteria = dateCriteria;
		if (criteria == null) {
			MMCUtil.syncPrompt("查询的时间不能为空");
			return;
		}

		// For `ALL` only the date criteria is used; for `EXPENSE`, for example, the date is
		// combined with `eq("type", EXPENSE.ordinal())`.
		if (logType.getCriteria() != null) {
			criteria = CriteriaUtil.and(criteria, logType.getCriteria());
		}

		// For `ALL` the summary screen receives a null type.
		mActivity.enter(new BalanceSummaryListFragment(mActivity, logType.getType(), criteria));
	}

	private void enterLogtypeSel() {
		mActivity.enter(new CommonListFragment(mActivity) {
			private LogType[] logTypes = LogType.values();

			@Override
			public void fillListView(List<ListItem> listModel) {
				// The array index is used as the command id, so the click handler maps it back
				// with `logTypes[item.cmdStrId]`.
				for (int i = 0; i < logTypes.length; i++)
					listModel.add(new MmcListItem(i, logTypes[i].getDescription()));
			}

			@Override
			public void onCmdItemClicked(CmdListItem item) {
				logType = logTypes[item.cmdStrId];
				mActivity.back();
			}

			@Override
			public String getPromptText() {
				return "记录类型选择界面";
			}
		});
	}

	@Override
	public String getPromptText() {
		return "收支记录查询条件设置界面";
	}
}
