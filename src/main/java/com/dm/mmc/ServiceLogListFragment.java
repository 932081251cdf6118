/*
 * Lists the service records that match a criteria string, with totals for main and secondary
 * items. fillListView works in stages: it first makes sure store options are cached, then fetches
 * the records once through syncServiceLog, and on a later fill builds rows from the cached
 * records. The request's success callback stores the items and refreshes the list. That refresh is
 * what drives the list back into fillListView for the row-building pass. Tapping a record narrows
 * the criteria to that service and opens its detail list.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.ListItem;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.OrderPair;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.ConsumeDetail;
import com.dm.mms.enumerate.Option;
import com.dm.support.CriteriaUtil;

import java.util.List;

public class ServiceLogListFragment extends CommonListFragment
{
	/**
	 * Null means not fetched yet; fillListView uses this to choose between requesting and building
	 * rows.
	 */
	private List<ConsumeDetail> consumeDetails = null;
	private final String criteria;

	public ServiceLogListFragment(CommonListActivity activity, String criteria)
	{
		super(activity);
		this.criteria = criteria;
	}
	
	@Override
	public void fillListView(List<ListItem> listModel)
	{
		// Without cached store options the totals flag below can't be read, so this pass only
		// starts the sync and adds no rows.
		if(PreferenceCache.getStoreOption() == null)
		{
			MMCUtil.syncStoreOption(this);
			return;
		}
		if (consumeDetails == null)
		{
			syncServiceLog();
		}
		else
		{
			// Floats are used because hours and amounts can be fractional. For example, two main
			// records with 1.5 and 2 hours give mainHours 3.5.
			float mainServiceCount = 0, mainHours = 0, mainShouldPay = 0, mainRealPay = 0; 
			float subServiceCount = 0, subHours = 0, subShouldPay = 0, subRealPay = 0; 
			for (ConsumeDetail consumeDetail : consumeDetails)
			{
				consumeDetail.initItem("api/query/queryservicelist.do", false);
				if(consumeDetail.isMainCate())
				{
					mainServiceCount += consumeDetail.getServiceCount();
					mainHours += consumeDetail.getHours();
					mainShouldPay += consumeDetail.getShouldPay();
					mainRealPay += consumeDetail.getRealPay();
				}
				else
				{
					subServiceCount += consumeDetail.getServiceCount();
					subHours += consumeDetail.getHours();
					subShouldPay += consumeDetail.getShouldPay();
					subRealPay += consumeDetail.getRealPay();
				}
				listModel.add(consumeDetail);
			}
			// Boolean.valueOf returns true only for the text "true", ignoring case. A missing or
			// other option value therefore leaves out both summary rows, while the record rows
			// stay.
			if(Boolean.valueOf(PreferenceCache.getStoreOption(Option.ENABLE_SERVICE_FLAG)))
			{
				String mainCountStr = MMCUtil.getFloatToStr(mainServiceCount);
				String mainHoursStr = MMCUtil.getFloatToStr(mainHours);
				StringBuilder mainPriceDesc = new StringBuilder("");
				mainPriceDesc.append("总应收" + MMCUtil.getFloatToStr(mainShouldPay) + "元，");
				mainPriceDesc.append("总实收" + MMCUtil.getFloatToStr(mainRealPay) + "元");
				listModel.add(new MmcListItem(0, "主项总计" + mainCountStr + "次" + mainHoursStr + "钟", mainPriceDesc.toString()));

				String subCountStr = MMCUtil.getFloatToStr(subServiceCount);
				String subHoursStr = MMCUtil.getFloatToStr(subHours);		
				StringBuilder subPriceDesc = new StringBuilder("");
				subPriceDesc.append("总应收" + MMCUtil.getFloatToStr(subShouldPay) + "元，");
				subPriceDesc.append("总实收" + MMCUtil.getFloatToStr(subRealPay) + "元");
				listModel.add(new MmcListItem(0, "副项总计" + subCountStr + "次" + subHoursStr + "钟", subPriceDesc.toString()));
			}
		}
	}
	
	private void syncServiceLog()
	{
		// The query runs with the fragment's criteria and an order pair on cdate, both sent as
		// headers; the order pair is serialized to JSON.
		MmcAsyncPostDialog apd = new MmcAsyncPostDialog(mActivity, null, "获取服务记录");
		apd.setHeader("criteria", criteria);
		apd.setHeader("order", JSON.toJSONString(new OrderPair("cdate", 1)));
		apd.request(MMCUtil.getUrl("api/query/queryservicelist.do"), new AsyncPostDialog.IAsyncPostTask()
		{
			QueryResponse<ConsumeDetail> response = null;

			@Override
			public boolean onSuccess()
			{
				// Once this is non-null, later fills build rows instead of requesting again.
				consumeDetails = response.getItems();
				refreshListView();
				return true;
			}
			
			@Override
			public boolean onFail()
			{
				// The finally block always leaves this screen, including when a server message was
				// shown and true is returned.
				try
				{
					if(response != null && response.getResult() != null)
					{
						MMCUtil.syncForcePrompt(response.getResult());
						return true;
					}
				}
				finally
				{
					mActivity.back();
				}
				return false;
			}
			
			@Override
			public int handleResponse(String responseStr) throws Exception
			{
				// A parse error or a null parse result both come back as HANDLE_EXCEPTION;
				// otherwise the server's own code decides success or failure.
				try
				{
					Log.d("query service response:" + responseStr);
					response = JSON.parseObject(responseStr,
							new TypeReference<QueryResponse<ConsumeDetail>>() {});
					if (response != null)
					{
						return response.getCode();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				return AsyncPostDialog.HANDLE_EXCEPTION;
			}
		});
	}


	
	@Override
	public void onDataItemClicked(ListItem item)
	{
		if(item instanceof ConsumeDetail)
		{
			ConsumeDetail selectedItem = (ConsumeDetail) item;
			// Adds a serviceid condition to the existing criteria, so the detail list keeps the
			// same filters for one service. The record's employee id is passed along as well.
			String currentCriteria = CriteriaUtil.and(criteria, CriteriaUtil.eq("serviceid", selectedItem.getServiceId()));
			mActivity.enter(new ServiceDetailLogListFragment(mActivity, currentCriteria, selectedItem.getEmployeeId()));
		}
	}

	@Override
	public String getPromptText()
	{
		return "服务记录列表界面";
	}


}
