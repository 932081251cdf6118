/*
 * Shows six ranking types for one month and opens a ranking list for the chosen type. Each entry
 * uses its string resource id as its command id. The click handler maps that id to a server
 * endpoint and an ordering field. The entries come in pairs: daily, employee and customer. Each
 * pair shares one endpoint and differs only in the field it orders by. The month given to the
 * constructor is passed on unchanged.
 */
package com.dm.mmc;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.OrderPair;

import java.util.List;

/**
 * @ClassName: StatisticsRankingListFragment
 * Description: 各项统计类型选择界面
 */
public class StatisticsRankingListFragment extends CommonListFragment {

    private String month;

	public StatisticsRankingListFragment(CommonListActivity parent, String month) {
		super(parent);
        this.month = month;
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
        // This array sets the order of the entries on screen. An id added here also needs a case
        // in onCmdItemClicked, or clicking that entry does nothing.
        final int[] strIds = new int[]{
                R.string.rank_dailyservercount,
                R.string.rank_dailyserverhours,
                R.string.rank_employeeservercount,
                R.string.rank_employeeserverhours,
                R.string.rank_costomercount,
                R.string.rank_costomerconsume,
        };
        for(int strId : strIds){
            listModel.add(new MmcListItem(strId, mActivity.getString(strId)));
        }
	}

	@Override
	public void onCmdItemClicked(CmdListItem item) {
        String url;
        OrderPair order;
        // For example, rank_employeeserverhours orders by "hours" on the employee ranking
        // endpoint, and rank_costomerconsume orders by "cost" on the customer endpoint.
        switch(item.cmdStrId){
            case R.string.rank_dailyservercount:
                order = new OrderPair("times", 1);
                url = "api/audit2/rankdaily.do";
                break;
            case R.string.rank_dailyserverhours:
                order = new OrderPair("hours", 1);
                url = "api/audit2/rankdaily.do";
                break;
            case R.string.rank_employeeservercount:
                order = new OrderPair("times", 1);
                url = "api/audit2/rankemployee.do";
                break;
            case R.string.rank_employeeserverhours:
                order = new OrderPair("hours", 1);
                url = "api/audit2/rankemployee.do";
                break;
            case R.string.rank_costomercount:
                order = new OrderPair("times", 1);
                url = "api/audit2/rankcustomer.do";
                break;
            case R.string.rank_costomerconsume:
                order = new OrderPair("cost", 1);
                url = "api/audit2/rankcustomer.do";
                break;
            // Any other command returns before navigating, so url and order are always set when
            // the ranking list is entered.
            default:
                return;
        }


		mActivity.enter(new RankingListFragment(mActivity, url, month, order));
	}

	@Override
	public String getPromptText() {
		return "流量统计类型选择界面";
	}
}
