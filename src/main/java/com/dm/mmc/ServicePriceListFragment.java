/*
 * Shows how many points each service needs, and lets the user edit those points when a refresh
 * handler is supplied. poinstMap maps each service id to its points. Each fill rebuilds the map,
 * and each edit updates both the price object and the map. The confirm command hands the map to
 * the handler and goes back. Without a handler the screen is read-only and has no confirm row.
 */
package com.dm.mmc;

import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mms.entity.ServicePrice;

import java.util.HashMap;
import java.util.List;

public class ServicePriceListFragment extends CommonListFragment
{

	private List<ServicePrice> servicePrices = null;

	/**
	 * If two prices share a service id, the one filled or edited last wins.
	 */
	private HashMap<Integer, Integer> poinstMap = new HashMap<Integer, Integer>();

	public ServicePriceListFragment(CommonListActivity activity, List<ServicePrice> servicePrices)
	{
		super(activity);
		this.servicePrices = servicePrices;
	}
	
	public ServicePriceListFragment(CommonListActivity activity, List<ServicePrice> servicePrice, RefreshRequestHandler handler)
	{
		super(activity, handler);
		this.servicePrices = servicePrice;
	}
	
	@Override
	public void fillListView(List<ListItem> listModel)
	{
		for (ServicePrice price : servicePrices)
		{
			// The map is filled while the rows are built, so confirming without any edit still
			// returns every service's current points.
			poinstMap.put(price.getService().getId(), price.getPoints());
			listModel.add(new ServicePriceList(price));
		}
		// The confirm command only appears in edit mode, that is, when a handler was given.
		if (handler != null)
		{
			listModel.add(new CmdListItem(R.string.confirmadd, mActivity.getString(R.string.confirmadd)));
		}
	}
	
	@Override
	public void onCmdItemClicked(CmdListItem item)
	{
		super.onCmdItemClicked(item);
		if(item.cmdStrId == R.string.confirmadd)
		{
			handler.onRefreshRequest(poinstMap);
			mActivity.back();
		}
	}
	
	@Override
	public void onDataItemClicked(ListItem item)
	{
		if (handler == null)
		{
			// Read-only mode: taps are ignored.
			return;
		}
		final ServicePrice servicePrice = ((ServicePriceList)item).getService();
		MmcInputDialog.openInput(this, "请输入积分数额", null, InputType.TYPE_CLASS_NUMBER, MMCUtil.getNumberInputValidator(), new InputDialog.IInputHandler()
		{	
			@Override
			public void onInput(String s)
			{
				int index = servicePrices.indexOf(servicePrice);
				// The input dialog uses a number input type and a number validator before this
				// parse. The map entry is then updated from the stored points, so the map and the
				// row agree.
				servicePrice.setPoints(Integer.parseInt(s));
				servicePrices.set(index, servicePrice);
				poinstMap.put(servicePrice.getService().getId(), servicePrice.getPoints());
				// Rebuilds the rows so the edited price's description shows the new points.
				refreshModel();
			}
		});
	}

	@Override
	public String getPromptText()
	{
		return "各服务所需积分界面";
	}

	/**
	 * Wraps one ServicePrice as a list row: the title is the item name and the description is the
	 * points. The spoken text is the name, then a comma and the description when the description
	 * is not empty.
	 */
	class ServicePriceList extends ListItem
	{
		public ServicePriceList(ServicePrice service)
		{
			this.service = service;
		}

		private ServicePrice service;

		@Override
		protected String getDescription()
		{
			return "所需积分: " + this.service.getPoints();
		}

		@Override
		protected String getItem()
		{
			return this.service.getItem();
		}

		@Override
		protected String getSpeakString()
		{
			StringBuilder desc = new StringBuilder(this.getItem());
			String description = this.getDescription();
			if(!Fusion.isEmpty(description))
			{
				desc.append(",");
				desc.append(description);
			}
			return desc.toString();
		}

		public ServicePrice getService()
		{
			return service;
		}

		public void setService(ServicePrice service)
		{
			this.service = service;
		}
	}
}
