/*
 * Shows and edits one supply good as a list screen: its name, a price row per customer grade,
 * commission mode and amount, a points entry, a description and a confirm command, and then posts
 * the result to the server. The fields hold the working values. fillListView rebuilds the rows
 * from them, while the click handlers update them through input dialogs, mark the screen changed
 * and refresh it. pricesMap and pointsMap are keyed by grade id and sent as JSON with the create
 * or the update request. In CHECK mode both click handlers return at once, so the screen stays
 * read-only.
 */
package com.dm.mmc;

import android.text.InputType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.QueryResponse;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.CustomerGrade;
import com.dm.mms.entity.SupplyGood;
import com.dm.mms.entity.SupplyGoodPrice;
import com.dm.mms.enumerate.CardType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class CommodityInfoListFragment extends CommonInfoListFragment {
	
	/** 商品名称 */
	private String commodityName = null;
	/** 商品描述 */
	private String commodityDescription = null;
	/** 兑换积分的值 */
	private HashMap<Integer, Integer> pointsMap = new HashMap<Integer, Integer>();
	/** 各客户等级对应的商品价格 */
	private HashMap<Integer, Float> pricesMap = new HashMap<Integer, Float>();
	/** 提成模式 */
	private int commType = 0;
	/** 提成额度 */
	private float commissionCredit;
	/** 是否是百分比 */
	private boolean isPercentage = false;
	/** 选中的商品实体 */
	private SupplyGood supplyGood = null;
	/** 客户等级下对应的商品价格列表 */
	private List<SupplyGoodPrice> goodPrices = null;

	/**
	 * 添加商品构造方法
	 */
	public CommodityInfoListFragment(CommonListActivity activity) {
		super(activity);
	}

	/**
	 * 共用构造方法
	 * @param supplyGood 选中的商品实体
	 * @param operate 操作的类型
	 */
	public CommodityInfoListFragment(CommonListActivity activity, SupplyGood supplyGood,
			InfoOperate operate) {
		super(activity, operate);
		// View and update screens start from the good's stored values. The per-grade prices are
		// not read here; fillListView fetches them later.
		this.supplyGood = supplyGood;
		commodityName = supplyGood.getName();
		commodityDescription = supplyGood.getRemark();
		commType = supplyGood.getCommType();
		this.commissionCredit = supplyGood.getCommission();
		// isPercentage mirrors commType == 1, which is the value the legality check and the mode
		// toggle treat as the percentage mode.
		this.isPercentage = (commType == 1) ? true : false;
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		/** 商品名称 */
		listModel.add(new MmcListItem(R.string.commodityname, mActivity.getString(R.string.commodityname), commodityName));
		/** 各客户等级的价格 */
		List<CustomerGrade> customerGradeList = PreferenceCache.getCustomerGradeList();
		// With no cached grades, the grade rows are left out and a grade sync is started with this
		// fragment, but the other rows are still added.
		if (customerGradeList == null) {
			MMCUtil.syncCustomerGrades(this);
		} else {
			List<ListItem> tempList = new ArrayList<ListItem>();
			for (CustomerGrade customerGrade : customerGradeList) {
				// Rows are built from the results of MMCUtil.copyObject, so initItem below is
				// called on these results and not on the entries returned by PreferenceCache.
				tempList.add(MMCUtil.copyObject(customerGrade, CustomerGrade.class));
			}
 
			// 添加
			if (operate == InfoOperate.ADD) {
				for (ListItem item : tempList) {
					CustomerGrade customerGrade = (CustomerGrade) item;
					
					// 添加对应的商品价格
					Float price = pricesMap.get(customerGrade.getId());
					// Only ids not yet in the maps get a default of 0 price and 0 points, so
					// values the user already entered survive when fillListView runs again, as it
					// does after a commission-mode switch. This runs for every grade, including
					// ONCE_CARD grades that are never shown, so their zero entries still go into
					// the create request.
					if (price == null) {
						price = 0f;
						pricesMap.put(customerGrade.getId(), price);
					}
					if (pointsMap.get(customerGrade.getId()) == null) {
						pointsMap.put(customerGrade.getId(), 0);
					}
					// 初始化客户等级
					customerGrade.initItem(price);
				}
			} else { // 查看或是修改
				
				// On the first pass in view or update mode, the good's prices are fetched, stored
				// in goodPrices and the list is refreshed. Until then no grade row has its price
				// set.
				if (this.goodPrices == null){
					MMCUtil.syncCommodityPriceById(this, supplyGood.getId(), object -> {
						goodPrices	= MMCUtil.parseListObject(object, SupplyGoodPrice.class);
						refreshListView();
					});
				} else {
					// 根据goodPrices初始化各客户等级的价格和积分
					boolean isCheck = operate == InfoOperate.CHECK;
					// Each stored price is matched to a grade by id. The maps are filled only for
					// ids not already present, so values edited on this screen are kept when the
					// list is rebuilt. A grade with no stored price gets neither map entry nor an
					// initItem call.
					for (SupplyGoodPrice price : goodPrices) {  
						int gradeId = price.getGrade().getId();
						for (int i = 0; i < tempList.size(); i++) {
							CustomerGrade customerGrade = (CustomerGrade) tempList
									.get(i);
							if(gradeId == customerGrade.getId()){
								if (pointsMap.get(gradeId) == null) {
									pointsMap.put(gradeId, price.getPoints());
								}
								if (pricesMap.get(gradeId) == null) {
									pricesMap.put(gradeId, price.getPrice());
								}
								customerGrade.initItem(price.getPrice(), price.getPoints(), isCheck);
								break;
							}
						}

					}
				}

			}
			
			for (ListItem item : tempList) {
				CustomerGrade customerGrade = (CustomerGrade) item;
				// ONCE_CARD grades are hidden from the list, but in ADD mode they still carry
				// entries in both maps.
				if(customerGrade.getCardType() == CardType.ONCE_CARD) continue;
				listModel.add(item);
			}
			
		}
		
		/** 提点模式 */
		listModel.add(new MmcListItem(R.string.commissionmodel, mActivity.getString(R.string.commissionmodel),
				getCommissionModelToStr(commType)));
		/** 提点额度 */
		listModel.add(new MmcListItem(R.string.commissioncredit, mActivity.getString(R.string.commissioncredit),
				getCommissionCreditToStr(commissionCredit, isPercentage)));
		// The points entry leads to another screen, so it is left out in CHECK mode.
		if (operate != InfoOperate.CHECK)
			listModel.add(new MmcListItem(R.string.needintegral, mActivity.getString(R.string.needintegral)));
		/** 商品描述 */
		listModel.add(new MmcListItem(R.string.commoditydescription, mActivity.getString(R.string.commoditydescription),
				commodityDescription));
		/** 确认添加或确认修改 */
		if (operate == InfoOperate.ADD)
			listModel.add(new MmcListItem(R.string.confirmadd, mActivity.getString(R.string.confirmadd)));
		else if (operate == InfoOperate.UPDATE) {
			listModel.add(new MmcListItem(R.string.confirmupdate, mActivity.getString(R.string.confirmupdate)));
		}
	}

	@Override
	public void onCmdItemClicked(final CmdListItem item) {
		
		if(operate == InfoOperate.CHECK ) return;
		
		switch (item.cmdStrId) {
		/** 商品名称 */
		case R.string.commodityname:
			MmcInputDialog.openInput(this, "请输入商品名称",
				commodityName, InputType.TYPE_CLASS_TEXT,
				MmcInputDialog.DefaultValidator,
				commodityName -> {
					
					item.cmdDes = commodityName;
					setChanged(!commodityName
							.equals(CommodityInfoListFragment.this.commodityName));
					
					CommodityInfoListFragment.this.commodityName = commodityName;
					refreshModel();
					MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
				});
			break;
			
		/** 提成模式 */
		case R.string.commissionmodel:

			// The question names the mode being switched to: with commType 1 it asks about 按固定提点,
			// and confirming sets commType to 0. The toggle only ever produces 0 or 1, and it
			// rebuilds the whole list model so the credit row is redrawn with the new % or 元
			// suffix.
			ConfirmDialog.open(mActivity, MessageFormat.format("确定要切换为{0}吗？",
					(commType == 1) ? "按固定提点" : "按百分比提点"),
					result -> {
						if (result) {
							changed = true;
							if (commType == 1) {
								commType = 0;
								isPercentage = false;
							} else {
								commType = 1;
								isPercentage = true;
							}
							item.cmdDes = getCommissionModelToStr(commType);
							List<ListItem> listModel = getListModel();
							listModel.clear();
							fillListView(listModel);
							MMCUtil.syncForcePrompt("已切换为"
									+ getCommissionModelToStr(commType));
							refreshModel();
						}
					});
			break;
		/** 提点额度 */
		case R.string.commissioncredit:
			// The credit keeps its number across a mode switch and only the suffix changes. For
			// example, 30 fixed becomes 30%, and it must then pass the 0 to 100 check on confirm.
			MmcInputDialog.openInput(mActivity,
					"请输入提成额度", null,
					MMCUtil.getFloatToStr(commissionCredit),
					InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL,
					MMCUtil.getNumberInputValidator(), 
					valueResult -> {
						float tempCommissionCredit = Float
								.parseFloat(valueResult);
						item.cmdDes = getCommissionCreditToStr(
								tempCommissionCredit, isPercentage);
						setChanged(tempCommissionCredit != commissionCredit);
						commissionCredit = tempCommissionCredit;
						refreshModel();
						MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
					});
			break;
		//项: 需要积分
		case R.string.needintegral:
			// The points screen receives the current map and hands back a replacement through the
			// callback. The callback marks this screen changed, stores the map and closes the
			// points screen.
			mActivity.enter(new CustomerGradePointSettingListFragment(mActivity, operate,pointsMap, object -> {
				// 更新pointsMap数据,并返回
				setChanged(true);
				pointsMap = (HashMap<Integer, Integer>)object;
				mActivity.back();
			}));
			break;
		/** 商品描述 */
		case R.string.commoditydescription:
			MmcInputDialog.openInput(this, "请输入商品说明",
				commodityDescription, InputType.TYPE_CLASS_TEXT,
				MmcInputDialog.DefaultValidator,
				commodityDescription -> {
					
					item.cmdDes = commodityDescription;
					setChanged(!commodityDescription
							.equals(CommodityInfoListFragment.this.commodityDescription));
					
					CommodityInfoListFragment.this.commodityDescription = commodityDescription;
					refreshModel();
					MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
				});
			break;
		/** 确认添加 */
		case R.string.confirmadd:
			if (checkCommodityLegality())
				commitCommodityInfo();
			break;
		/** 确认修改 */
		case R.string.confirmupdate:
			// On update with nothing changed, the screen just closes without sending a request.
			if (!changed) {
				mActivity.back();
			} else {
				updateCommodityInfo();
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onDataItemClicked(final ListItem item) {
		
		if(operate == InfoOperate.CHECK ) return;
		
		if (item instanceof CustomerGrade) {
			final CustomerGrade customerGrade = (CustomerGrade) item;
			String price = null;
			if (pricesMap != null) {
				Float priceFloat = pricesMap.get(customerGrade.getId());
				if (priceFloat != null) {
					price = MMCUtil.getFloatStr(priceFloat);
				}
			}
			MmcInputDialog.openInput(mActivity,
					"请输入对于该会员卡类型的价格", null, price,
					InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL,
					MMCUtil.getNumberInputValidator(),
					valueResult -> {
						// 验证
						if(Pattern.compile("^\\d+$|^\\d+\\.\\d+$").matcher(valueResult).matches() == false){
							MMCUtil.syncPrompt("输入格式有误，请检查");
							return;
						}
						// The screen is marked changed even when the same price is entered again.
						setChanged(true);
						float tempPrice = Float.parseFloat(valueResult);
						pricesMap.put(customerGrade.getId(), tempPrice);
						customerGrade.initItem(tempPrice);
						refreshModel();
						MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
					});
		}
		
		
	}

	/**
	 * Appends "%" in percentage mode and "元" otherwise to the number formatted by
	 * MMCUtil.getFloatToStr.
	 */
	private String getCommissionCreditToStr(float commissionCredit, boolean isPercentage) {
		return isPercentage ? MMCUtil.getFloatToStr(commissionCredit) + "%" : MMCUtil.getFloatToStr(commissionCredit) + "元";
	}

	private String getCommissionModelToStr(int type) {
		return type == 0 ? "按固定提点" : "按百分比提点";
	}

	/**
	 * 商品属性值合法性检测
	 */
	private boolean checkCommodityLegality() {
		// Only a null name is rejected here. The percentage mode accepts 0 to 100 inclusive, so
		// 120 fails, while the fixed mode accepts any non-negative amount.
		if (commodityName == null) {
			MMCUtil.syncForcePrompt("商品名称不能为空,请检查!");
			return false;
		} 
		
		if (commType == 1) {// 百分比提点
			if (commissionCredit > 100 || commissionCredit < 0) {
				MMCUtil.syncForcePrompt("提成额度格式非法,请检查!");
				return false;
			}
		} else {// 按金额提点
			if (commissionCredit < 0) {
				MMCUtil.syncForcePrompt("提成额度格式非法,请检查!");
				return false;
			}
		}
		return true;
	}

	private void commitCommodityInfo() {
		// The new good travels as JSON in the "good" header, and the points and price maps travel
		// as JSON objects keyed by grade id.
		MmcAsyncPostDialog d = new MmcAsyncPostDialog(mActivity, null, "添加商品");
		SupplyGood supplyGood = new SupplyGood();
		supplyGood.setName(commodityName);
		if (commodityDescription != null)
			supplyGood.setRemark(commodityDescription);
		supplyGood.setCommission(commissionCredit);

		supplyGood.setCommType(commType);
		d.setHeader("good", JSON.toJSONString(supplyGood));
		
		d.setHeader("points", JSON.toJSONString(pointsMap, false));
		d.setHeader("price", JSON.toJSONString(pricesMap, false));

		d.request(MMCUtil.getUrl("api/good/create.do"), new AsyncPostDialog.IAsyncPostTask() {
			QueryResponse<SupplyGood> response = null;
			
			@Override
			public boolean onSuccess() {

				MMCUtil.syncForcePrompt("商品添加成功!");
				// Both supply-good caches are cleared so the manager list loads again. The screen
				// closes only after the full list sync calls back.
				PreferenceCache.setSupplyGoods(null);
				PreferenceCache.removeStoreSupplyGoods();
				MMCUtil.syncAllCommodityList(mActivity,
						object -> mActivity.back());
				return true;
			}
			
			@Override
			public boolean onFail() {
				
				// A list-empty code counts as handled. Otherwise the finally block closes the
				// screen on every path, including the return false taken when there is no response
				// or no result text.
				if (MMCUtil.isListEmptyCode(response))
					return true;
				
				try {
					if(response == null || response.getResult() == null) {
						return false;
					}
					MMCUtil.syncForcePrompt(response.getResult());
				}finally {
					mActivity.back();
				}
				
				return true;
			}
			
			@Override
			public int handleResponse(String result) {
				// Returns the server's code, or HANDLE_EXCEPTION when the text parses to null or
				// parsing throws.
				try {
					response = JSON.parseObject(result, 
							new TypeReference<QueryResponse<SupplyGood>>(){});
					
					if(response != null) {
						return response.getCode();
					}else {
						return AsyncPostDialog.HANDLE_EXCEPTION;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return AsyncPostDialog.HANDLE_EXCEPTION;
				}
			}
		});
	}

	private void updateCommodityInfo() {
		if (!checkCommodityLegality())
			return;
		MmcAsyncPostDialog d = new MmcAsyncPostDialog(mActivity, null, "修改商品信息");
		// Update posts the current field values as they stand once they pass the legality check.
		d.setHeader("id", String.valueOf(supplyGood.getId()));
		d.setHeader("name", commodityName);
		d.setHeader("remark", commodityDescription);
		d.setHeader("commission", MMCUtil.getFloatToStr(commissionCredit));
		d.setHeader("commtype", String.valueOf(commType));

		d.setHeader("points", JSON.toJSONString(pointsMap, false));
		d.setHeader("price", JSON.toJSONString(pricesMap, false));
		
		d.request(MMCUtil.getUrl("api/good/update.do"), new AsyncPostDialog.IAsyncPostTask() {
			// The reply is parsed as a DataResponse instead of the QueryResponse used on create.
			// Apart from that, success and failure handling match the create request.
			DataResponse<SupplyGood> response = null;
			
			@Override
			public boolean onSuccess() {
				MMCUtil.syncForcePrompt("商品信息修改成功!");
				PreferenceCache.setSupplyGoods(null);
				PreferenceCache.removeStoreSupplyGoods();
				MMCUtil.syncAllCommodityList(mActivity,
						object -> mActivity.back());
				return true;
			}

			
			@Override
			public boolean onFail() {
				
				if (MMCUtil.isListEmptyCode(response))
					return true;
				
				try {
					if(response == null || response.getResult() == null) {
						return false;
					}
					MMCUtil.syncForcePrompt(response.getResult());
				}finally {
					mActivity.back();
				}
				
				return true;
			}
			
			@Override
			public int handleResponse(String result) {
				try {
					response = JSON.parseObject(result,
							new TypeReference<DataResponse<SupplyGood>>(){});
					
					if(response != null) {
						return response.getCode();
					}else {
						return AsyncPostDialog.HANDLE_EXCEPTION;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return AsyncPostDialog.HANDLE_EXCEPTION;
				}
			}
		});
	}


	@Override
	public String getPromptText() {
		return  "商品信息界面";
	}
}
