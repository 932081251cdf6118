/*
 * Drives a list screen that adds, views or updates one service item. fillListView builds rows from
 * values held on the fragment, such as name, hours, duration, flag, turn counts, half-time
 * settings and remark, and adds one ServicePrice row per customer grade. The click handlers change
 * those values through input and confirm dialogs, then call refreshModel or refreshListView so the
 * rows show the new values. Per-grade prices come from the cached grade list when adding, and from
 * a price query when updating or viewing. Points and half-time prices are edited in
 * ServiceDetailListFragment and returned through callbacks. Confirming posts headers to create.do,
 * or to update.do followed by halfprice.do.
 */
package com.dm.mmc;

import android.text.InputType;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.InputValidator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.QueryResponse;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.CustomerGrade;
import com.dm.mms.entity.HalfPrice;
import com.dm.mms.entity.HalfPriceFeature;
import com.dm.mms.entity.Service;
import com.dm.mms.entity.ServicePrice;
import com.dm.mms.entity.Title;
import com.dm.mms.enumerate.CardType;
import com.dm.mms.enumerate.DeductType;
import com.dm.mms.enumerate.Option;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * ClassName: ServiceInfoListFragment
 *
 * @description 服务信息查看修改添加段
 */
public class ServiceInfoListFragment extends CommonInfoListFragment {
    /**
     * Service name. It must be non-empty before saving, and in update mode it is sent only through
     * MMCUtil.checkAndAdd.
     */
    private String name;
    /**
     * Hours kept as text, with "1" as the default. It is parsed with Float.valueOf when saving,
     * and the input dialog shows an empty field while it still holds "1".
     */
    private String hours = String.valueOf(1);
    private String remark;
    /**
     * The entity being updated or viewed, and null when adding. Its id is the "id" header for the
     * price query, update and half-price requests.
     */
    private Service updateService = null;
    /**
     * One row per customer grade. fillListView treats null in update or view mode as "not loaded
     * yet" and starts syncCustomerGradePrices.
     */
    private List<ServicePrice> servicePrices = null;
    /**
     * Either 0 or 1, switched with 1 - flag, and shown through getServiceFlagDes.
     */
    private int flag;
    /**
     * Switched between 0 and 1 in the dialog. The half-turn-count row is shown only while this
     * equals 1.
     */
    private int turnCount = 1;
    /**
     * Sent as the "halfturncount" header. Every dialog that changes halfPrice's half-time turn
     * count also sets this field, so the two stay equal.
     */
    private int halfTurnCount = 1;
    /**
     * Minutes for one service. In add mode each hours edit recomputes it, and it can also be typed
     * in directly.
     */
    private int duration = 60;
    /**
     * Set only by the add-mode constructor and sent as the "distribution" header in addService.
     */
    private int distribution = 0;
    /**
     * Holds the allow-half-time flag, the half-time turn count and one HalfPriceFeature per grade.
     * parseHalfPrice(HalfPrice) turns it into the string that is sent.
     */
    private HalfPrice halfPrice;
    /**
     * Grade-keyed points returned by the points screen. It is sent as the "points" header only
     * after that screen has reported back, and stays null otherwise.
     */
    private HashMap<Integer, Integer> pointsMap = null;
    /**
     * Cached grade list that isCountsCard reads. It is refreshed from PreferenceCache on every
     * fillListView pass that already has prices.
     */
    private List<CustomerGrade> customerGrades = null;
    /**
     * Once true, add mode stops rebuilding servicePrices from the grades on each fillListView
     * call, so typed prices survive refreshes. It is set after the first build and after any
     * price, points or half-price edit.
     */
    private boolean idRun = false;

    /**
     * Add-mode constructor. Only distribution is supplied, the other fields keep their defaults of
     * 1 hour, 60 minutes and turn count 1, and halfPrice starts as a fresh object.
     */
    public ServiceInfoListFragment(CommonListActivity activity, int distribution) {
        super(activity);
        this.distribution = distribution;
        halfPrice = new HalfPrice();
    }

    /**
     * Update or view constructor that copies the entity's values into the editable fields.
     * servicePrices stays null so that the first fillListView loads them from the server.
     */
    public ServiceInfoListFragment(CommonListActivity activity, Service entity, InfoOperate operate) {
        super(activity, operate);
        this.updateService = entity;
        this.turnCount = entity.getTurnCount();
        this.name = entity.getName();
        this.hours = MMCUtil.getFloatStr(entity.getHours());
        this.remark = entity.getRemark();
        this.flag = entity.getFlag();
        this.halfTurnCount = entity.getHalfTurnCount();
        halfPrice = MMCUtil.getHalfPrice(entity);
        this.duration = entity.getDuration();
    }

    /**
     * Returns true only when a grade with this id is in customerGrades and its card type is
     * ONCE_CARD. An empty list or an unknown id gives false. Prices for such grades are hidden and
     * not checked.
     */
    private boolean isCountsCard(int id) {
        if (Fusion.isEmpty(customerGrades)) {
            return false;
        }
        for (CustomerGrade grade : customerGrades) {
            if (grade.getId() == id) {
                return grade.getCardType() == CardType.ONCE_CARD;
            }
        }
        return false;
    }

    /**
     * Rebuilds every row from the current field values. Callbacks call it again through
     * refreshListView once store options, grades or prices arrive.
     */
    @Override
    public void fillListView(List<ListItem> listModel) {
        // Without store options the list is left empty and a sync is started, because the
        // ENABLE_SERVICE_FLAG lookup below depends on those options.
        if (PreferenceCache.getStoreOption() == null) {
            MMCUtil.syncStoreOption(this);    //需要先同步店铺设置
            return;
        }

        listModel.add(new MmcListItem(R.string.servicename, mActivity.getString(R.string.servicename), name));

        if (operate == InfoOperate.ADD) {
            // The price list is created only before the first full build. Later passes keep the
            // same list and the prices already entered.
            if(!idRun) {
                servicePrices = new ArrayList<>();
            }
            customerGrades = PreferenceCache.getCustomerGradeList();   //首先要获取会员卡列表
            // If the grades are not cached, a sync is started and this pass shows no price rows.
            if(customerGrades == null)   //同步会员卡列表
                MMCUtil.syncCustomerGrades(this);
            else{
                // Builds one unpriced ServicePrice per grade, labelled with the grade item plus
                // "价格". The same text is used as the spoken string.
                if(!idRun) {
                    for (CustomerGrade grade : customerGrades) {
                        ServicePrice price = new ServicePrice();
                        price.setGrade(grade);
                        price.setItem(grade.getItem() + "价格");//这个是要显示的
                        price.setSpeakString(price.getItem());
                        servicePrices.add(price);
                    }
                }
                // Once-card grades stay in servicePrices, so they still go into the price map, but
                // they get no visible row.
                for (ServicePrice price : servicePrices) {
                    if (price.getGrade().getCardType() != CardType.ONCE_CARD)
                        listModel.add(price);
                }
                // Marks the grade rows as built, so later refreshes reuse servicePrices.
                idRun = true;
            }
        } else if (operate == InfoOperate.UPDATE) {   //服务修改界面
            // On the first pass only the query starts. Its onSuccess fills servicePrices and
            // refreshes, and the next pass then lists the prices.
            if(servicePrices == null)
                syncCustomerGradePrices();  //同步服务价格
            else {
                // The grade list is read so isCountsCard can hide once-card prices. If it is still
                // null, isCountsCard returns false and every price row is shown.
                customerGrades = PreferenceCache.getCustomerGradeList();   //首先要获取会员卡列表
                if(customerGrades == null)   //同步会员卡列表
                    MMCUtil.syncCustomerGrades(this);
                // Passes true when updating and false when viewing, which are the only two values
                // this method passes.
                for (ServicePrice price : servicePrices) {
                    price.initItemDescription(true);
                    if (!isCountsCard(price.getGrade().getId()))
                        listModel.add(price);
                }
            }
        } else {  //查看界面
            // View mode loads and lists prices the same way update mode does.
            if(servicePrices == null)
                syncCustomerGradePrices();  //同步服务价格
            else {
                customerGrades = PreferenceCache.getCustomerGradeList();   //首先要获取会员卡列表
                if(customerGrades == null)   //同步会员卡列表
                    MMCUtil.syncCustomerGrades(this);
                for (ServicePrice price : servicePrices) {
                    price.initItemDescription(false);
                    if (!isCountsCard(price.getGrade().getId()))
                        listModel.add(price);
                }
            }
        }
        listModel.add(new MmcListItem(R.string.hours, mActivity.getString(R.string.hours), getHoursDes()));
		listModel.add(new MmcListItem(R.string.service_time, mActivity, getServiceTime(duration)));
        // Boolean.parseBoolean gives false for null or any text other than "true", so the flag row
        // appears only when the store option is exactly true, ignoring case.
        boolean isEnableFlag = Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.ENABLE_SERVICE_FLAG));
        if (isEnableFlag) {
            listModel.add(new MmcListItem(R.string.service_flag, mActivity, getServiceFlagDes(flag)));
        }
        listModel.add(new MmcListItem(R.string.service_onlyone, mActivity, getServiceDesByTurnCount(turnCount)));   //增加转次选项
        // The points row opens an editor, so it is hidden when only viewing.
        if (operate != InfoOperate.CHECK) {
            listModel.add(new MmcListItem(R.string.needintegral, mActivity.getString(R.string.needintegral)));
        }

        //对于支持半次服务的项目加入了半次服务价格和是否允许半次服务和半次服务积分
        listModel.add(new MmcListItem(R.string.service_allow_halftime, mActivity, getAllowDesByAllowHalfPrice(halfPrice.getAllowHalfTime())));
        // The half-time price and points editors appear only while editing with half time allowed,
        // where allowHalfTime equals 1.
        if (operate != InfoOperate.CHECK && halfPrice.getAllowHalfTime() == 1) {
            listModel.add(new MmcListItem(R.string.service_hafltime_price, mActivity));
            listModel.add(new MmcListItem(R.string.service_half_point, mActivity));
        }
        //支持半次服务，且次数为1的时候允许加入半次次数
        if (halfPrice.getAllowHalfTime() == 1 && turnCount == 1) {
            listModel.add(new MmcListItem(R.string.service_half_turn_count, mActivity, getServiceDesByTurnCount(halfPrice.getHalfTimeTurnCount())));
        }

        listModel.add(new MmcListItem(R.string.remark, mActivity.getString(R.string.remark), remark));

        // The confirm row depends on the mode, and view mode gets none.
        if (operate == InfoOperate.ADD) {
            listModel.add(new MmcListItem(R.string.confirmadd, mActivity.getString(R.string.confirmadd)));
        } else if (operate == InfoOperate.UPDATE) {
            listModel.add(new MmcListItem(R.string.confirmupdate, mActivity.getString(R.string.confirmupdate)));
        }
    }

    /**
     * Handles taps on ServicePrice rows while adding or updating: it asks for a new price and
     * writes it into that row.
     */
    @Override
    public void onDataItemClicked(final ListItem item) {
        if (operate != InfoOperate.CHECK) {
            if (item instanceof ServicePrice) {
                final ServicePrice servicePrice = (ServicePrice) item;
                String priceValue = MMCUtil.getFloatStr(servicePrice.getPrice());
                MmcInputDialog.openInput(mActivity, "请输入对于该会员卡类型的价格", null,
                        priceValue, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                        MMCUtil.getNumberInputValidator(),
                        new InputDialog.IInputHandler() {
                            @Override
                            public void onInput(String content) {
                                setChanged(true);
                                // Accepts whole or decimal numbers such as "12" or "12.5". Text
                                // such as "12." or ".5" is rejected with a prompt and the price
                                // stays as it was.
                                Pattern pattern = Pattern.compile(
                                        "^\\d+$|^\\d+\\.\\d+$");
                                if (pattern.matcher(content).matches()) {
                                    servicePrice.setPrice(Float.valueOf(content));
                                    // The description gets a prefix only when updating. For
                                    // example, 12.5 shows as "价格: 12.5元" when updating and as
                                    // "12.5元" when adding.
                                    String prefix = (operate == InfoOperate.UPDATE) ? "价格: " : "";
                                    servicePrice.setDescription(prefix + content + "元");
                                    servicePrice.setSpeakString(servicePrice.getItem() + "," + servicePrice.getDescription());
                                    // Setting idRun keeps add mode from rebuilding the grade rows
                                    // and losing this price on refresh.
                                    idRun = true;
                                    refreshModel();
                                    MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
                                } else {
                                    MMCUtil.syncPrompt("输入格式有误，请检查");
                                }
                            }
                        });
            }
        }
    }

    /**
     * @Title: syncCustomerGradePrices
     * @Description: 同步不同类型会员卡对于当前服务项目的价格
     */
    private void syncCustomerGradePrices() {
        // Loads the per-grade prices for the current service, sending its id as a header.
        // handleResponse turns the JSON into a QueryResponse and returns its code, and that code
        // decides whether onSuccess or onFail runs.
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "加载服务价格列表");
        dialog.setHeader("id", String.valueOf(updateService.getId()));

        dialog.request(MMCUtil.getUrl("api/service/queryprice.do"), new AsyncPostDialog.IAsyncPostTask() {
            // Shared between handleResponse and the two callbacks, and still null when parsing
            // fails.
            QueryResponse<ServicePrice> response = null;

            @Override
            public boolean onSuccess() {
                // Stores the items, then refreshListView rebuilds the rows, this time with a
                // non-null price list.
                servicePrices = response.getItems();
                refreshListView();
                return true;
            }

            @Override
            public boolean onFail() {
                // An empty-list code is treated as a service with no prices yet, so an empty list
                // is used and the screen stays open.
                if (MMCUtil.isListEmptyCode(response)) {//如果为空,则使用一个空的价格列表
                    servicePrices = new ArrayList<>();
                } else {
                    // For any other failure the finally block always returns to the previous
                    // screen. This includes the early return when there is no result text to
                    // prompt.
                    try {
                        if (response == null || response.getResult() == null) {
                            return false;
                        }
                        MMCUtil.syncForcePrompt(response.getResult());
                    } finally {
                        mActivity.back();  //如果失败的话，要返回到上一级菜单
                    }
                }
                return true;
            }

            @Override
            public int handleResponse(String json) throws Exception {
                try {
                    // The anonymous TypeReference keeps the generic type, so fastjson builds
                    // ServicePrice items instead of plain maps.
                    response = JSON.parseObject(json, new TypeReference<QueryResponse<ServicePrice>>() {
                    });
                    if (response != null)
                        return response.getCode();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returned both when parsing throws and when it yields null.
                return AsyncPostDialog.HANDLE_EXCEPTION;
            }
        });
    }

    /**
     * Ignored in view mode. Each case edits one field, refreshes the row text and marks the screen
     * changed, while the confirm cases validate and send.
     */
    @Override
    public void onCmdItemClicked(final CmdListItem item) {
        if (operate == InfoOperate.CHECK)
            return;
        switch (item.cmdStrId) {
            case R.string.servicename:
                MmcInputDialog.openInput(this, "请输入项目名称", name,
                        InputType.TYPE_CLASS_TEXT, MmcInputDialog.DefaultValidator,
                        new InputDialog.IInputHandler() {
                            @Override
                            public void onInput(String content) {
                                item.cmdDes = content;
                                // The changed mark follows whether the text differs from the
                                // previous name.
                                setChanged(!content.equals(name));
                                name = content;
                                refreshModel();
                                MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
                            }
                        });
                break;
            case R.string.hours:
                // Adds a limit of two decimal places to the base validator. For "1.255" the dot is
                // at index 1 and the length is 5, so 5 - 1 = 4 > 3 and it is rejected. "1.25"
                // gives 3 and passes.
                InputValidator validator = new InputValidator(1, 7, false) {
                    @Override
                    public String isValid(String str) {
                        String error = super.isValid(str);
                        if (!Fusion.isEmpty(error)) {
                            return error;
                        }
                        int index = str.indexOf('.');
                        if (index != -1 && str.length() - index > 3) {
                            return "数字只能精确到小数点后两位";
                        }
                        return null;
                    }
                };
                // The field opens empty while hours still holds the default "1".
                MmcInputDialog.openInput(this, "请输入折合钟数", "1".equals(hours) ? null : hours,
                        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, validator,
                        new InputDialog.IInputHandler() {
                            @Override
                            public void onInput(String content) {
                                setChanged(content.equals(hours) == false);
                                hours = content;
                                item.cmdDes = getHoursDes();
                                // Only when adding, duration follows hours, rounded to the nearest
                                // minute. For example, "1.5" gives 90 + 0.5, which is 90, and
                                // "0.26" gives 15.6 + 0.5, which is 16. Text that does not parse
                                // falls back to 60.
                                if (operate == InfoOperate.ADD) {
                                    try {
                                        duration = (int) (Double.parseDouble(hours) * 60 + 0.5);
                                    } catch (Exception e) {
                                        duration = 60;
                                    }
                                    // Updates the duration row's text in place so refreshModel
                                    // shows the new minutes. The loop variable hides the clicked
                                    // item only inside the loop.
                                    for (ListItem item : getListModel()) {
                                        if (item instanceof CmdListItem) {
                                            CmdListItem cmdItem = (CmdListItem) item;
											if (cmdItem.cmdStrId == R.string.service_time) {
												cmdItem.cmdDes = getServiceTime(duration);
                                                break;
                                            }
                                        }
                                    }
                                }
                                refreshModel();
                                MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
                            }
                        });
                break;
            case R.string.needintegral://需要积分,进入积分列表转换界面服务积分界面
                // Opens the points editor with the current prices and half-time data. The returned
                // object is cast to a grade-id to points map and later sent as the "points"
                // header.
                mActivity.enter(new ServiceDetailListFragment(mActivity, servicePrices, operate, halfPrice, ServiceDetailListFragment.UPDATE_POINT, new CommonListFragment.RefreshRequestHandler() {
                    @Override
                    public void onRefreshRequest(Object object) {
                        //需要积分返回时的回调函数
                        setChanged(true);
                        pointsMap = (HashMap<Integer, Integer>) object;
                        idRun = true;
                    }
                }));
                break;
            case R.string.remark:
                MmcInputDialog.openInput(this, "请输入备注", remark,
                        InputType.TYPE_CLASS_TEXT, null, new InputDialog.IInputHandler() {
                            @Override
                            public void onInput(String content) {
                                item.cmdDes = content;
                                setChanged(!content.equals(remark));
                                remark = content;
                                refreshModel();
                                MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
                            }
                        });
                break;
            // Adding is blocked by a missing name or bad hours. Unset prices only raise a warning
            // that the user can confirm to add anyway.
            case R.string.confirmadd:
                if (!checkCommonInput())
                    break;
                String result = checkPricesInput();
                if (result == null)
                    addService();
                else
                    ConfirmDialog.open(mActivity, result, new FullScreenDialog.onResultListener() {
                        @Override
                        public void onResult(boolean value) {
                            if (value)
                                addService();
                        }
                    });
                break;
            case R.string.confirmupdate:
                if (!checkCommonInput())
                    break;
                // With nothing changed, no request is sent: the success prompt shows and the
                // screen closes.
                if (!changed) {
                    MMCUtil.syncForcePrompt("修改成功");
                    mActivity.back();
                    break;
                }
                // Same price warning as when adding, here leading to updateService.
                String con = checkPricesInput();
                if (con == null)
                    updateService();  //更新服务
                else
                    ConfirmDialog.open(mActivity, con, new FullScreenDialog.onResultListener() {
                        @Override
                        public void onResult(boolean value) {
                            if (value)
                                updateService();  //更新服务
                        }
                    });
                break;
            case R.string.service_hafltime_price:
                // The half-time price editor and the half-time points editor below both return
                // HalfPriceFeature values keyed by integer. parseHalfPrice replaces halfPrice's
                // list with those values.
                mActivity.enter(new ServiceDetailListFragment(mActivity, servicePrices, operate, halfPrice, ServiceDetailListFragment.UPDATE_HALF_PRICE, new CommonListFragment.RefreshRequestHandler() {
                    @Override
                    public void onRefreshRequest(Object data) {
                        setChanged(true);
                        parseHalfPrice((HashMap<Integer, HalfPriceFeature>) data);
                        idRun = true;
                    }
                }));
                break;
            case R.string.service_half_point:
                mActivity.enter(new ServiceDetailListFragment(mActivity, servicePrices, operate, halfPrice, ServiceDetailListFragment.UPDATE_HALF_POINT, new CommonListFragment.RefreshRequestHandler() {
                    @Override
                    public void onRefreshRequest(Object data) {
                        setChanged(true);
                        parseHalfPrice((HashMap<Integer, HalfPriceFeature>) data);
                        idRun = true;
                    }
                }));
                break;
            case R.string.service_allow_halftime:
                // Any allow value other than 1 counts as off. The new value is its opposite, so 0
                // becomes 1 and 1 becomes 0.
                int allowFlag = halfPrice.getAllowHalfTime() == 1 ? 1 : 0;
                final String newAllowDes = getAllowDesByAllowHalfPrice(1 - allowFlag);
                final int newAllowFlag = 1 - allowFlag;   //临时的标志位
                StringBuilder builder = new StringBuilder();
                // The note about the default half price is shown only when switching from off to
                // on.
                if (allowFlag == 0) {   //由关转开的情况
                    builder.append("允许半次服务后系统默认半次服务的价格为之前设置的一次服务价格的一半，如果您在实际使用中半次服务价格高于一次服务价格的一半，请在列表中重新设置半次服务的价格和积分。");
                }
                ConfirmDialog.open(mActivity,
                        MessageFormat.format("{0}, 确定要切换为{1}吗？", builder.toString(), newAllowDes),
                        new FullScreenDialog.onResultListener() {
                            @Override
                            public void onResult(boolean value) {
                                if (value) {
                                    changed = true;
                                    // Switching off empties the per-grade half prices, and
                                    // switching on fills them with half the full price.
                                    // refreshListView then adds or removes the half-time rows.
                                    if (newAllowFlag == 0) {
                                        clearHalfPrice();
                                    } else {
                                        initHalfPrice();   //按一次服务价格和积分的一半重新设置半次服务的价格和积分
                                    }
                                    MMCUtil.syncForcePrompt("已切换为" + newAllowDes);
                                    refreshListView();
                                }
                            }
                        });
                break;
            case R.string.service_flag:   //修改服务项目的标志位
                // Switches the flag with 1 - flag, so 0 becomes 1 and 1 becomes 0.
                final int newFlag = 1 - flag;
                final String newFlagDes = getServiceFlagDes(newFlag);
                ConfirmDialog.open(mActivity, MessageFormat.format("确定要将服务类型切换为{0}吗？", newFlagDes),
                        new FullScreenDialog.onResultListener() {
                            @Override
                            public void onResult(boolean value) {
                                if (value) {
                                    setChanged(true);
                                    flag = newFlag;
                                    item.cmdDes = getServiceFlagDes(flag);
                                    refreshModel();
                                    MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
                                }
                            }
                        });
                break;
            case R.string.service_onlyone:
                // Any non-zero turn count switches to 0, and 0 switches to 1.
                final int tempTurnCount = turnCount == 0 ? 1 : 0;
                final String newTurnCountDes = getServiceDesByTurnCount(tempTurnCount);
                ConfirmDialog.open(mActivity, MessageFormat.format("确定要切换为{0}吗？", newTurnCountDes),
                        new FullScreenDialog.onResultListener() {   //修改一次性的选项
                            @Override
                            public void onResult(boolean value) {
                                if (value) {
                                    changed = true;
                                    turnCount = tempTurnCount;
                                    // Both copies of the half turn count are reset.
                                    // refreshListView is needed because the half-turn-count row
                                    // appears only when turnCount is 1.
                                    halfTurnCount = 0;//切换之后，半次服务次数默认设置为0
                                    halfPrice.setHalfTimeTurnCount(0);
                                    item.cmdDes = getServiceDesByTurnCount(turnCount);
                                    MMCUtil.syncForcePrompt("已切换为" + newTurnCountDes);
                                    refreshModel();
                                    refreshListView();
                                }
                            }
                        });
                break;
            case R.string.service_half_turn_count:
                // Switches between 0 and 1 and writes the result to both halfPrice and
                // halfTurnCount so they stay equal.
                final int halfTrunCountOp = halfPrice.getHalfTimeTurnCount() == 0 ? 1 : 0;
                final String newHalfTurnCountDes = getServiceDesByTurnCount(halfTrunCountOp);
                ConfirmDialog.open(mActivity, MessageFormat.format("确定要切换为{0}吗？", newHalfTurnCountDes),
                        new FullScreenDialog.onResultListener() {   //修改半次服务的次数
                            @Override
                            public void onResult(boolean value) {
                                if (value) {
                                    changed = true;
                                    halfPrice.setHalfTimeTurnCount(halfTrunCountOp);
                                    halfTurnCount = halfTrunCountOp;
                                    item.cmdDes = getServiceDesByTurnCount(halfTrunCountOp);
                                    MMCUtil.syncForcePrompt("已切换为" + newHalfTurnCountDes);
                                    refreshModel();
                                }
                            }
                        });
                break;
            case R.string.service_time:
                // The duration is typed as whole minutes. If parsing fails, a prompt shows and the
                // old duration is kept.
                MmcInputDialog.openInput(mActivity, "请输入该服务一次的时长", null,
                        String.valueOf(duration), InputType.TYPE_CLASS_NUMBER, MMCUtil.getNumberInputValidator(),
                        new InputDialog.IInputHandler() {
                            @Override
                            public void onInput(String content) {
                                setChanged(true);
                                try {
                                    duration = Integer.parseInt(content);
                                } catch (Exception e) {
                                    MMCUtil.syncPrompt("输入格式有误，请检查");
                                    return;
                                }
                                item.cmdDes = getServiceTime(duration);
                                refreshModel();
                                MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
                            }
                        });
                break;
        }
    }

    /**
     * Turns half time on and gives each grade half its full price and half its points. For
     * example, a price of 30 becomes 15. The existing feature list is reused after clearing, and
     * servicePrices must already be loaded.
     */
    private void initHalfPrice() {
        halfPrice.setAllowHalfTime(1);
        ArrayList<HalfPriceFeature> features = halfPrice.getPrices();
        if (features == null) {
            features = new ArrayList<>();
        } else {
            features.clear();
        }
        for (ServicePrice sp : servicePrices) {
            HalfPriceFeature feature = new HalfPriceFeature();
            feature.setMemberTypeId(sp.getGrade().getId());
            feature.setHalfTimePrice(sp.getPrice() / 2);
            feature.setIntegration(sp.getPoints() / 2);
            features.add(feature);
        }
        halfPrice.setPrices(features);
    }

    /**
     * Turns half time off and leaves halfPrice with an empty feature list.
     */
    private void clearHalfPrice() {
        halfPrice.setAllowHalfTime(0);
        ArrayList<HalfPriceFeature> features = halfPrice.getPrices();
        if (features == null) {
            features = new ArrayList<>();
        } else {
            features.clear();
        }
        halfPrice.setPrices(features);
    }

    /**
     * Replaces halfPrice's features with the values of the returned map, in the map's iteration
     * order. The map must not be null.
     */
    private void parseHalfPrice(HashMap<Integer, HalfPriceFeature> data) {
        ArrayList<HalfPriceFeature> features = halfPrice.getPrices();
        if (features == null) {
            features = new ArrayList<>();
        } else {
            features.clear();
        }
        for (Integer key : data.keySet()) {
            features.add(data.get(key));
        }
        halfPrice.setPrices(features);
    }

    /**
     * Returns an empty string when there is no data or half time is off. Otherwise it returns the
     * fastjson form of the whole HalfPrice, used both on the entity and as the half-price request
     * header.
     */
    public String parseHalfPrice(HalfPrice data) {
        if (data == null || data.getAllowHalfTime() == 0) {
            return "";
        }
        return JSON.toJSONString(data);
    }

    /**
     * Returns null when hours is null, which checkCommonInput sets after rejecting bad input.
     */
    private String getHoursDes() {
        return hours == null ? null : hours + "个钟";
    }

    @Override
    public String getPromptText() {
        if (operate == InfoOperate.ADD) {
            return "服务项目添加界面";
        } else if (operate == InfoOperate.CHECK) {
            return "服务项目信息查看界面";
        } else if (operate == InfoOperate.UPDATE) {
            return "服务项目信息修改界面";
        }
        return null;
    }

    /**
     * Requires a non-empty name and hours that parse as a float of at least 0. A negative value is
     * thrown into the same catch as a parse failure. On failure hours is cleared, so its row shows
     * no text on the next refresh.
     */
    private boolean checkCommonInput() {
        if (TextUtils.isEmpty(name)) {
            MMCUtil.syncForcePrompt("项目名称不能为空,请输入项目名称！");
            return false;
        }
        try {
            float num = Float.valueOf(hours);
            if (num < 0) {
                throw new Exception("hours eeeeeeeeeeeeee");
            }
        } catch (Exception e) {
            hours = null;
            MMCUtil.syncForcePrompt("折合钟数输入不正确,请重新输入折合钟数！");
            return false;
        }

        return true;
    }

    /**
     * @Title: checkPricesInput
     * @Description: 检查价格是否设置完毕
     * @return: String
     */
    private String checkPricesInput() {
        StringBuilder builder = new StringBuilder("会员卡类型：");
        boolean isFirst = true;
        boolean right = true;
        for (int i = 0; i < servicePrices.size(); i++) {
            ServicePrice servicePrice = servicePrices.get(i);
            if (isCountsCard(servicePrice.getGrade().getId()))   //特殊的次卡不需要检测
                continue;
            if (servicePrice.getPrice() <= 0) {
                if (!isFirst)
                    builder.append("、");
                builder.append(servicePrice.getGrade().getItem());
                isFirst = false;
                right = false;
            }
        }
        if (right)
            return null;
        else
            return builder.append("价格还未设置，如果不设置这些会员卡类型将不能消费本服务项目。").toString();
    }

    /**
     * 服务项目切换或者服务是否是一次性的描述字符串
     */
    private String getServiceDesByTurnCount(int turnCount) {
        return new String(turnCount == 0 ? "否" : "是");
    }

    /**
     * Formats minutes, so 90 becomes "90分钟".
     */
    private String getServiceTime(int duration) {
        return String.format(Locale.CHINA, "%d分钟", duration);
    }

    /**
     * @Title: addService
     * @Description: 添加服务
     */
    private void addService() {
        Service service = new Service();
        service.setName(name);
        service.setHours(Float.valueOf(hours));
        service.setRemark(remark);
        service.setFlag(flag);   //默认为0，即主项
        service.setTurnCount(turnCount);
        service.setHalfTurnCount(halfTurnCount);
        service.setHalfPrice(parseHalfPrice(halfPrice));
        service.setDuration(duration);
        Map<Integer, Float> priceMap = new HashMap<>();
        for (ServicePrice sp : servicePrices) {
            priceMap.put(sp.getGrade().getId(), sp.getPrice());
        }

        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "添加服务项目");
        dialog.setHeader("service", service.toJSONString());
        // A duplicate grade id would keep only the last price, since the map is keyed by id.
        dialog.setHeader("price", JSON.toJSONString(priceMap, false));

        if (pointsMap != null) {
            dialog.setHeader("points", JSON.toJSONString(pointsMap, false));
        }
        dialog.setHeader("distribution", String.valueOf(distribution));

        dialog.request(MMCUtil.getUrl("api/service/create.do"), new DefaultIAsyncPostTask(service, true) {
            @Override
            public void onUpdate() {
                PreferenceCache.addService(service);
                mActivity.back();
                if (PreferenceCache.getTitleList() == null) {
                    MMCUtil.syncTitle(mActivity, false, new CommonListFragment.RefreshRequestHandler() {
                        @Override
                        public void onRefreshRequest(Object object) {
                            warnningAfterAddService();
                        }
                    });
                } else {
                    warnningAfterAddService();
                }
            }
        });
    }

    /**
     * Looks through the cached titles for the first one using a per-service or price-pair deduct
     * type and asks whether to go add commissions for the new service. The break means at most one
     * dialog opens.
     */
    private void warnningAfterAddService() {
        List<Title> titles = PreferenceCache.getTitleList();
        if (Fusion.isEmpty(titles))
            return;
        for (Title title : titles) {
            DeductType type = title.getDeduct();
            if (type == DeductType.FIXED_DEDUCT_PER_SERVICE ||
                    type == DeductType.RATIO_DEDUCT_PER_SERVICE ||
                    type == DeductType.LADDER_DEDUCT_PER_SERVICE ||
                    type == DeductType.RATIO_PAIR_DEDUCT_FOR_PRICE) {
                // The wording follows the type: "金额或比例" for the pair type, "比例" for the
                // per-service ratio type and "金额" for the fixed and ladder types.
                boolean isRatio = (type == DeductType.RATIO_DEDUCT_PER_SERVICE);
                boolean isPair = (type == DeductType.RATIO_PAIR_DEDUCT_FOR_PRICE);
                String content = MessageFormat.format("您在员工职位中采用了{0}的方案，当您添加了新的服务之后，请在提成方案中也相应添加这些服务的提成{1}，是否现在就去添加？",
                        type.getDescription(), isPair ? "金额或比例" : (isRatio ? "比例" : "金额"));
                ConfirmDialog.open(mActivity, content, new FullScreenDialog.onResultListener() {
                    @Override
                    public void onResult(boolean value) {
                        if (value) {
                            mActivity.enter(new EmployeeTitleManagerListFragment(mActivity));
                        }
                    }
                });
                break;
            }
        }
    }

    /**
     * @Title: updateService
     * @Description: 修改当前选择的服务项目的相关信息
     */
    private void updateService() {
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, "修改服务项目信息", "修改服务项目信息");
        dialog.setHeader("id", String.valueOf(updateService.getId()));
        Map<Integer, Float> priceMap = new HashMap<>();
        for (ServicePrice sp : servicePrices) {
            priceMap.put(sp.getGrade().getId(), sp.getPrice());
        }
        dialog.setHeader("price", JSON.toJSONString(priceMap, false));         //服务价格价格设置

        dialog.setHeader("flag", String.valueOf(flag));
        dialog.setHeader("turncount", String.valueOf(turnCount));   //更新服务项目的转次数
        dialog.setHeader("halfturncount", String.valueOf(halfTurnCount));//更新半次服务的次数
        if (pointsMap != null) {
            dialog.setHeader("points", JSON.toJSONString(pointsMap, false));   //服务积分列表
        }
        dialog.setHeader("duration", String.valueOf(duration));   //更新耗时参数
        MMCUtil.checkAndAdd(dialog, updateService, name, "name");
        MMCUtil.checkAndAdd(dialog, updateService, hours, "hours");
        MMCUtil.checkAndAdd(dialog, updateService, remark, "remark");

        dialog.request(MMCUtil.getUrl("api/service/update.do"), new DefaultIAsyncPostTask(updateService, false) {
            @Override
            public void onUpdate() {
                updateService.setName(name);
                updateService.setHours(Float.valueOf(hours));
                updateService.setRemark(remark);
                updateService.setFlag(flag);
                updateService.setTurnCount(turnCount);
                updateService.setHalfTurnCount(halfTurnCount);
                updateService.setDuration(duration);   //更新服务耗时参数
                PreferenceCache.clearServiceRelated();
                updateSerivceHalfPrice();   //如果之前本身没有开启半次，后来开启了之后，半次的价格和积分都默认被设置为原价的一半；关闭则直接关闭
                mActivity.back();
            }
        });
    }

    /**
     * Second request after a successful update. It sends the service id and the half-price string,
     * which is empty while half time is off, and stores that same string on the entity on success.
     */
    private void updateSerivceHalfPrice() {
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, "更新半次价格", "更新半次价格");
        dialog.setHeader("id", String.valueOf(updateService.getId()));    //更新半次价格的时候要把服务id传过去
        dialog.setHeader("price", parseHalfPrice(halfPrice));
        dialog.request(MMCUtil.getUrl("api/service/halfprice.do"), new DefaultIAsyncPostTask(updateService, false) {
            @Override
            public void onUpdate() {
                updateService.setHalfPrice(parseHalfPrice(halfPrice));
            }
        });
    }

    /**
     * 0 gives "否" and anything else gives "是".
     */
    private String getAllowDesByAllowHalfPrice(int allowHalfPrice) {
        return allowHalfPrice == 0 ? "否" : "是";
    }

    /**
     * 0 gives "主项" and anything else gives "副项".
     */
    private String getServiceFlagDes(int flag) {
        return flag == 0 ? "主项" : "副项";
    }
}
