/*
 * Edits a tiered commission setting for one service, or for the all-hour deduction, and works on a
 * JSON deep copy of the given Deduct. Nothing reaches the caller's object until the ensure command
 * passes its checks. The ladder's map keeps the base amount at key 0, and every other key is a
 * threshold mapped to its commission amount. Threshold edits go through LadderInfoListFragment,
 * which shares that same map. Deletes rebuild the list in place, and ensure writes the copied
 * ladder back and hands the Deduct to the refresh handler.
 */
package com.dm.mmc;

import android.text.InputType;

import com.alibaba.fastjson.JSON;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.Deduct;
import com.dm.bean.Deduct.Ladder;
import com.dm.dmbtspp.MmcInputDialog;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;

public class LadderListFragment extends CommonInfoListFragment
{
	/**
	 * Maps each threshold to its amount, with key 0 kept in step with firstLadder; it is passed by
	 * reference to LadderInfoListFragment, so that screen's edits land here.
	 */
	private final HashMap<Integer, Float> ladderMap;
	private final Ladder ladder;
	/**
	 * The caller's object, written only when ensure succeeds.
	 */
	private final Deduct deduct;
	/**
	 * Holds the per-service ladders from the copy; it is null in the all-hour constructor, and
	 * only the serviceId != -1 branch of ensure reads it.
	 */
	private final HashMap<Integer, Ladder> serviceMap;
	/**
	 * A value of -1 marks the all-hour mode; it decides the unit name and how ensure writes back
	 * and navigates.
	 */
	private final int serviceId;
	private float firstLadder = 0;
	
	public LadderListFragment(CommonListActivity mActivity, final Deduct deduct, int serviceId, RefreshRequestHandler refreshRequestHandler)
	{
		super(mActivity, refreshRequestHandler);
		this.deduct = deduct;
		// Serializing and reparsing gives a detached copy, so toggling the mode or editing
		// thresholds and then backing out leaves the caller's Deduct as it was.
		Deduct d = JSON.parseObject(JSON.toJSONString(deduct, false), Deduct.class);
		HashMap<Integer, Ladder> perServiceLadderDeduct = d.getPerServiceLadderDeduct();
		// Missing maps are replaced by empty ones, so later get and put calls never meet null.
		serviceMap = perServiceLadderDeduct == null ? new HashMap<Integer, Ladder>() : perServiceLadderDeduct;
		Ladder ladder = serviceMap.get(serviceId);
		this.ladder = ladder == null ? new Ladder() : ladder;
		this.serviceId = serviceId;
		HashMap<Integer, Float> ladders = this.ladder.getLadders();
		ladderMap = ladders == null ? new HashMap<Integer, Float>() : ladders;
		// A missing key 0 reads as 0, which ensure treats as no base amount entered.
		Float value = ladderMap.get(0);
		firstLadder = value == null ? 0 : value;
	}
	
	public LadderListFragment(CommonListActivity mActivity, final Deduct deduct, RefreshRequestHandler refreshRequestHandler)
	{
		super(mActivity, refreshRequestHandler);
		this.deduct = deduct;
		Deduct d = JSON.parseObject(JSON.toJSONString(deduct, false), Deduct.class);
		Ladder ladder = d.getAllHourLadderDeduct();
		this.ladder = ladder == null ? new Ladder() : ladder;
		serviceId = -1;
		HashMap<Integer, Float> ladders = this.ladder.getLadders();
		ladderMap = ladders == null ? new HashMap<Integer, Float>() : ladders;
		serviceMap = null;
		Float value = ladderMap.get(0);
		firstLadder = value == null ? 0 : value;
	}
	
	@Override
	public void fillListView(final List<ListItem> listModel)
	{
		listModel.add(new MmcListItem(R.string.laddermode, mActivity.getString(R.string.laddermode), getLadderModeDes()));
		listModel.add(new MmcListItem(R.string.basevalue, mActivity.getString(R.string.basevalue), firstLadder > 0 ? MessageFormat.format("{0}元", firstLadder) : null));
		// Rows follow HashMap key order, which is not guaranteed to be ascending; key 0 is skipped
		// because the base row above already shows it.
		for (int step : ladderMap.keySet())
		{
			if (step == 0) continue;
			final int fStep = step;
			final float value = ladderMap.get(fStep);
			listModel.add(new CommandListItem(MessageFormat.format("{0}达到{1}", getUnitName(), fStep),
					MessageFormat.format("提成{0}元", value), new CommandListItem.OnClickedEvent()
					{
						@Override
						public void onClicked(CommandListItem item)
						{
							RefreshRequestHandler o = new RefreshRequestHandler()
							{
								@Override
								public void onRefreshRequest(Object o)
								{
									// Pops the operate screen before acting on the chosen
									// operation.
									mActivity.back();
									InfoOperate op = (InfoOperate) o;
									if (op == InfoOperate.UPDATE)
									{
										RefreshRequestHandler updateHandler = new RefreshRequestHandler()
										{
											@Override
											public void onRefreshRequest(Object o)
											{
												setChanged(true);
											}
										};
										// Hands over the live map and this threshold, so the edit
										// changes ladderMap directly; the handler only flags the
										// change.
										mActivity.enter(new LadderInfoListFragment(mActivity, ladderMap, fStep, getUnitName(), updateHandler));
									}
									else if (op == InfoOperate.DELETE)
									{
										ConfirmDialog.open(mActivity, "确定要删除该阶梯吗？", new FullScreenDialog.onResultListener()
										{
											@Override
											public void onResult(boolean success)
											{
												if (success)
												{
													ladderMap.remove(fStep);
													// Clearing first and then refilling from ladderMap
													// drops the removed row without duplicating the
													// fixed rows.
													listModel.clear();
													fillListView(listModel);
													refreshModel();
													setChanged(true);
													MMCUtil.syncPrompt("删除成功！");
												}
											}
										});
									}
								}
							};
							mActivity.enter(new CommonOperateListFragment(mActivity, "阶梯提成操作界面", o, CommonOperateListFragment.ForSpecial.forDeductLadder));
						}
					}
			));
		}
		
		listModel.add(new MmcListItem(R.string.addladder, mActivity.getString(R.string.addladder)));
		listModel.add(new MmcListItem(R.string.ensure, mActivity.getString(R.string.ensure)));
	}

	@Override
	public void onCmdItemClicked(final CmdListItem item)
	{
		switch (item.cmdStrId) 
		{
		case R.string.addladder:
			RefreshRequestHandler o = new RefreshRequestHandler()
			{
				@Override
				public void onRefreshRequest(Object object)
				{
					setChanged(true);
				}
			};
			mActivity.enter(new LadderInfoListFragment(mActivity, ladderMap, -1, getUnitName(), o));
			break;
		case R.string.basevalue:
			MmcInputDialog.openInput(LadderListFragment.this, "请输入基本提成金额", MMCUtil.getFloatStr(firstLadder),
					InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER, 
					MMCUtil.getNumberInputValidator(), new InputDialog.IInputHandler()
			{
				@Override
				public void onInput(String str)
				{
					setChanged(true);
					// Stored both in the field and at key 0, so the ensure check and the saved
					// ladder both see the new base amount.
					firstLadder = Float.valueOf(str);
					item.cmdDes = MessageFormat.format("{0}元", firstLadder);
					ladderMap.put(0, firstLadder);
					refreshModel();
					MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
				}
			});
			break;
		case R.string.laddermode:
			setChanged(true);
			// Flips only the copied ladder's flag; per the description strings, one mode pays all
			// units at the reached tier's rate, the other pays each tier's units at that tier's
			// rate.
			ladder.setAggressive(!ladder.isAggressive());
			item.cmdDes = getLadderModeDes();
			MMCUtil.syncForcePrompt("切换为："+getLadderModeDes());
			refreshModel();
			break;
		case R.string.ensure:
			// The base amount is checked before the tiers, and at least one key other than 0 is
			// needed: {0:5} gives 1 - 1 = 0 and prompts that no tiers exist, while {0:5, 10:2}
			// passes.
			if (firstLadder == 0)
			{
				MMCUtil.syncForcePrompt("基本提成金额不能为空,请输入基本提成金额！");
			}
			else if (ladderMap.size() - (ladderMap.containsKey(0) ? 1 : 0) == 0)
			{
				MMCUtil.syncForcePrompt("您还没有添加任何阶梯提成！");
			}
			else
			{
				if (serviceId == -1)
				{
					// All-hour mode stores the copied ladder in the original Deduct and passes 2
					// as the level count to notifyBackToPreviousLevel.
					deduct.setAllHourLadderDeduct(ladder);
					ladder.setLadders(ladderMap);
					handler.onRefreshRequest(deduct);
					mActivity.notifyBackToPreviousLevel(mActivity, 2);
				}
				else 
				{
					// Service mode puts the whole copied per-service map back, with this service's
					// ladder under serviceId, then goes back one screen.
					deduct.setPerServiceLadderDeduct(serviceMap);
					serviceMap.put(serviceId, ladder);
					ladder.setLadders(ladderMap);
					handler.onRefreshRequest(deduct);
					mActivity.back();
				}
			}
			break;
		}
	}
	
	private String getLadderModeDes()
	{
		return MessageFormat.format(ladder.isAggressive()?"所有的{0}按达到的阶梯提成计算":"每个阶梯{0}按该阶梯提成计算", getUnitName());
	}
	
	private String getUnitName()
	{
		// Only positive service ids get the count unit; the all-hour mode (-1) gets the clock
		// unit.
		return serviceId > 0 ? "次数" : "钟数";
	}

	@Override
	public String getPromptText()
	{
		return "阶梯式提成设置界面";
	}
}
