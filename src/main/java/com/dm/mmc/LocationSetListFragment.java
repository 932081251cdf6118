/*
 * Walks the user through a province, city and area choice, then a street entry, and fills one
 * static Address shared by every level. Each level is a new fragment whose LocationType is the
 * next enum constant. It fetches its list from that type's URL and sends the parent item's code as
 * a header. Choosing at the last level, or getting an empty list, opens the street input. That
 * input completes the Address and hands it to the handler carried down from the first level.
 */
package com.dm.mmc;

import android.text.InputType;

import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.data.Address;
import com.dm.mmc.data.LocationItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationSetListFragment extends CommonListFragment
{
	private List<LocationItem> locationItems = null;
	private final LocationType locationType;
	private final String code;
	/**
	 * Static so that every level of one walk fills the same object; only the two-argument
	 * constructor resets it, so a walk must start there.
	 */
	private static Address addr;

	/**
	 * The constant order defines the walk, from ordinal 0 to 2, and the last constant ends the
	 * choosing.
	 */
	private static enum LocationType
	{
		PROVINCES("省份", MMCUtil.LOCATION_PROVINCES),
		CITYS("城市", MMCUtil.LOCATION_CITIES), 
		LOCTIONS("地区", MMCUtil.LOCATION_LOCATIONS); 

		private String description;
		private String url;

		private LocationType(String description, String url)
		{
			this.description = description;
			this.url = url;
		}

		public String getDescription()
		{
			return description;
		}

		public String getUrl()
		{
			return url;
		}
	};

	public LocationSetListFragment(CommonListActivity parent, RefreshRequestHandler refreshHandler)
	{
		this(parent, refreshHandler, LocationType.PROVINCES, null);
		addr = new Address();
	}

	public LocationSetListFragment(CommonListActivity parent, RefreshRequestHandler refreshHandler, LocationType locationType, String code)
	{
		super(parent, refreshHandler);
		this.locationType = locationType;
		this.code = code;
	}

	@Override
	public void fillListView(List<ListItem> listModel)
	{
		// Once loaded, the list is reused on later refreshes instead of being fetched again.
		if (locationItems != null)
		{
			listModel.addAll(locationItems);
		}
		else
		{
			AsyncPostDialog dialog = new AsyncPostDialog(mActivity, null, "加载" + locationType.getDescription());
			if (code != null) dialog.setHeader("code", code);
			dialog.request(locationType.getUrl(), new AsyncPostDialog.IAsyncPostTask()
			{
				@Override
				public boolean onSuccess()
				{
					// An empty list means there is nothing to choose at this level, so this level
					// is popped and the street input opens at once.
					if (Fusion.isEmpty(locationItems))
					{
						mActivity.back();
						enterAddressInput();
					}
					else
					{
						refreshListView();
					}
					return true;
				}

				@Override
				public boolean onFail()
				{
					mActivity.back();
					return false;
				}

				@Override
				public int handleResponse(String result) throws Exception
				{
					try
					{
						Log.d("---------------locations:" + result);
						JSONArray array = new JSONArray(result);
						locationItems = new ArrayList<LocationItem>(array.length());
						for (int i = 0; i < array.length(); i++)
						{
							JSONObject jsonObject = array.getJSONObject(i);
							String name = jsonObject.getString("name");
							String code = jsonObject.getString("code");
							locationItems.add(new LocationItem(name, code));
						}
						// Returns 200 for a fully parsed list; any parse failure falls through to
						// HANDLE_EXCEPTION.
						return 200;
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					return AsyncPostDialog.HANDLE_EXCEPTION;
				}
			});
		}
	}

	@Override
	public void onDataItemClicked(ListItem item)
	{
		final LocationItem locationItem = (LocationItem) item;
		String name = locationItem.getName();
		if (locationType == LocationType.PROVINCES)
		{
			addr.setProvince(name);
		}
		else if (locationType == LocationType.CITYS)
		{
			addr.setCity(name);
		}
		else
		{
			addr.setLocation(name);
		}

		LocationType[] values = LocationType.values();
		int typeIndex = locationType.ordinal();
		// Before the last level this pushes the next type with the chosen item's code; after it,
		// the street input follows.
		if (typeIndex < values.length - 1)
		{
			final LocationSetListFragment fragment = new LocationSetListFragment(mActivity, handler, values[++typeIndex], locationItem.getCode());
			mActivity.enter(fragment);
		}
		else
		{
			enterAddressInput();
		}
	}
	
	private void enterAddressInput()
	{
		MmcInputDialog.openInput(this, "请输入街道地址", null, InputType.TYPE_CLASS_TEXT, null, new InputDialog.IInputHandler() 
		{
			@Override
			public void onInput(String address)
			{
				addr.setAddress(address);
				handler.onRefreshRequest(addr);
				// This level's ordinal is passed as the level count, less one when the empty-list
				// path has already popped this level. A pick at the area level (2) passes 2; an
				// empty city list gives 1 - 1 = 0, so no call is made.
				int typeIndex = locationType.ordinal();
				if (Fusion.isEmpty(locationItems)) typeIndex --;
				if (typeIndex > 0)
				{
					mActivity.notifyBackToPreviousLevel(mActivity, typeIndex);
				}
			}
		});
	}

	@Override
	public String getPromptText()
	{
		return locationType.getDescription() + "选择界面";
	}
}
