/*
 * Builds the list screen for adding, editing or viewing one membership card grade: its name,
 * per-service prices, validity period, card type, fee, points rules, recharge and points flags,
 * and remark. fillListView first starts one-time cache syncs if needed, then turns the fragment's
 * fields into rows. The click handlers edit those fields through dialogs or sub-screens, mark the
 * form changed and refresh it. The confirm rows check the name and the prices, then
 * addCustomerGrade or updateCustomerGrade posts the fields as request headers and updates
 * PreferenceCache on success. The operate mode (ADD, UPDATE or CHECK) decides which edits are
 * accepted.
 */
package com.dm.mmc;

import android.text.InputType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.ValidityDateSeletor.ValidityDate;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.CustomerGrade;
import com.dm.mms.entity.Service;
import com.dm.mms.entity.ServicePrice;
import com.dm.mms.enumerate.CardType;
import com.dm.mms.enumerate.CustomerTerm;
import com.dm.mms.enumerate.Option;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.StoreModel;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 会员卡类型添加、修改、查看
 */
public class CustomerGradeInfoListFragment extends CommonInfoListFragment {

    /**
     * Grade being edited or viewed; stays null in the ADD constructor, so code reached in ADD mode
     * must null-check it.
     */
    private CustomerGrade customergrade = null;
    private String servicePrice;
    private String customergradename = null;
    private String remark = null;

    /**
     * Holds the term type and term value that are sent as the field and term headers.
     */
    private ValidityDate validityDate = new ValidityDate(mActivity);//有效期信息

    /**
     * Flags kept as 1 or 0, flipped with 1 - value, so they must never hold another number.
     */
    private int rechargeable = 1;//是否可充值
    private int pointable = 1;//是否可获得积分


    private CardType cardType = CardType.NORMAL;//会员卡类型

    /**
     * Rows shown for per-service prices, built once in fillListView and edited in place; they are
     * what gets posted and cached on save.
     */
    private List<ServicePrice> servicePrices = null;

    /**
     * Set only by the points sub-screen callback; while null, no points header is sent.
     */
    private HashMap<Integer, Integer> pointsMap = null;//积分规则

    /**
     * Id of the first cached grade whose readonly flag is 1, used as the base for price lookups;
     * it stays 0 if no such grade is cached.
     */
    private int noMemberCardId = 0;//非会员卡ID
    /**
     * Only shown and editable when the card type is POINTS, but it is sent on both create and
     * update.
     */
    private float memberFee = 0.00F;//办卡费用

    /**
     * Each flag allows at most one sync request, so an empty server result cannot cause an endless
     * sync-and-refresh loop.
     */
    private boolean firstSyncService = true;
    private boolean firstSyncServicePrice = true;

    /**
     * 添加会员卡类型的情况
     */
    public CustomerGradeInfoListFragment(CommonListActivity parent, CommonListFragment.RefreshRequestHandler handler) {
        // ADD case: the grade stays null and every field keeps its default (NORMAL card,
        // rechargeable and pointable 1, fee 0, forever term unless ValidityDate defaults
        // otherwise).
        super(parent, handler);
    }

    public CustomerGradeInfoListFragment(CommonListActivity parent, CustomerGrade customergrade, InfoOperate operate) {
        // Requires a non-null grade, since its getters are called straight away; the form fields
        // start as copies of its values.
        super(parent, operate);
        this.customergrade = customergrade;

        this.customergradename = customergrade.getName();

        this.remark = customergrade.getRemark();

        //有效期
        CustomerTerm ct = customergrade.getTermType();
        // A null term type is read as a grade that never expires.
        if (ct == null) {
            ct = CustomerTerm.FOREVER;//会出现null的情况，先处理掉
        }

        long term = customergrade.getTerm();
        this.rechargeable = customergrade.getRechargeable();
        this.pointable = customergrade.getPointable();

        this.validityDate.setCustomerTerm(ct);
        this.validityDate.setValue(term);

    }

    /**
     * May return with nothing added: each early return waits for a sync whose callback calls
     * refreshListView, which runs this method again with the flag now cleared. In ADD mode, an
     * empty service cache is synced first, and on the next pass the non-member price cache. In
     * UPDATE mode, only this grade's prices are synced.
     */
    @Override
    public void fillListView(List<ListItem> listModel) {
        //获取非会员卡ID
        if (PreferenceCache.getCustomerGradeList() != null) {
            for (CustomerGrade data : PreferenceCache.getCustomerGradeList()) {
                // The first match wins; later readonly grades are ignored.
                if (data.getReadonly() == 1) {
                    noMemberCardId = data.getId();
                    break;
                }
            }
        }

        //缓存为空时先同步一次，同步完成后刷新
        if (operate == InfoOperate.ADD) {
            if (firstSyncService && Fusion.isEmpty(PreferenceCache.getServiceList())) {
                MMCUtil.syncServiceList(this, true, -1,
                        (o) -> {
                            refreshListView();
                        });
                firstSyncService = false;
                return;
            } else if (firstSyncServicePrice && Fusion.isEmpty(PreferenceCache.getServicePrices(noMemberCardId))) {
                MMCUtil.syncServicePrice(mActivity, noMemberCardId,
                        o -> {
                            refreshListView();
                        });
                firstSyncServicePrice = false;
                return;
            }
        } else if (operate == InfoOperate.UPDATE) {
            if (firstSyncServicePrice && Fusion.isEmpty(PreferenceCache.getServicePrices(customergrade.getId()))) {
                MMCUtil.syncServicePrice(mActivity, customergrade.getId(),
                        o -> {
                            refreshListView();
                        });
                firstSyncServicePrice = false;
                return;
            }
        }

        listModel.add(new MmcListItem(R.string.grade_name, "会员卡名称", customergradename));

        // In CHECK and UPDATE the card type and fee are read from the stored grade while nothing
        // has been edited on screen.
        if ((operate == InfoOperate.CHECK || operate == InfoOperate.UPDATE) && !changed) {
            this.cardType = customergrade.getCardType();
            this.memberFee = customergrade.getFee();
        }

        if (operate == InfoOperate.ADD || operate == InfoOperate.UPDATE) {
            // The auto-discount row appears in ADD (grade null) and in UPDATE of a grade that is
            // not readonly; it is never shown in CHECK.
            if (customergrade == null || customergrade.getReadonly()!=1){
                listModel.add(new MmcListItem(R.string.vipratiocal, mActivity.getString(R.string.vipratiocal), "自动计算的价格是按照非会员价格乘以折扣所得的值"));
            }
        }


        // Built only when null, so later refreshes keep the prices edited on screen instead of
        // reloading them from the cache.
        if (servicePrices == null) {
            if (operate == InfoOperate.ADD) {
                // ADD: one price row per cached service, with the price left at the entity default
                // until it is set by hand or by the discount row.
                List<Service> serviceList = PreferenceCache.getServiceList();
                this.servicePrices = new ArrayList<>();
                if (serviceList != null) {
                    for (Service service : serviceList) {
                        ServicePrice sp = new ServicePrice();
                        sp.setService(service);
                        sp.setItem(service.getName());
                        sp.setSpeakString(service.getItem());
                        servicePrices.add(sp);
                    }
                }

            } else {
                List<ServicePrice> spList = PreferenceCache.getServicePrices(customergrade.getId());
                if (spList != null) {
                    // Works on a copy so that edits do not reach the cached prices unless
                    // updateCustomerGrade saves them after a successful request.
                    servicePrices = listServicePricesCopy(spList);
                } else {
                    servicePrices = new ArrayList<>();
                }
            }
        }

        listModel.addAll(servicePrices);

        listModel.add(new MmcListItem(R.string.validityperiod, mActivity.getString(R.string.validityperiod), validityDate.getDescription()));
        listModel.add(new MmcListItem(R.string.customergradetype, mActivity.getString(R.string.customergradetype), getChangeDes(cardType)));
        // The fee row exists only for points cards, so switching the card type needs a full list
        // refresh.
        if (cardType == CardType.POINTS) {
            listModel.add(new MmcListItem(R.string.vip_card_money, mActivity.getString(R.string.vip_card_money), String.format(Locale.CHINA, "%.2f元", memberFee)));
        }
        listModel.add(new MmcListItem(R.string.servicepoints, mActivity.getString(R.string.servicepoints), servicePrice));


        if (cardType == CardType.POINTS) {
            // Points cards always show recharge as off, whatever the rechargeable field holds;
            // addCustomerGrade also forces it to 0.
            listModel.add(new MmcListItem(R.string.grade_enable_recharge, mActivity.getString(R.string.grade_enable_recharge), getRechargeableDes(0)));
        } else {
            listModel.add(new MmcListItem(R.string.grade_enable_recharge, mActivity.getString(R.string.grade_enable_recharge), getRechargeableDes(rechargeable)));
        }

        listModel.add(new MmcListItem(R.string.grade_allowable_integral, mActivity.getString(R.string.grade_allowable_integral), getPointableDes(pointable)));
        listModel.add(new MmcListItem(R.string.remark, mActivity.getString(R.string.remark), remark));


        if (operate == InfoOperate.ADD) {
            listModel.add(new MmcListItem(R.string.confirmadd, mActivity.getString(R.string.confirmadd)));
        } else if (operate == InfoOperate.UPDATE) {
            listModel.add(new MmcListItem(R.string.confirmupdate, mActivity.getString(R.string.confirmupdate)));
        }
    }


    private String getChangeDes(CardType changeKey) {
        return changeKey == CardType.POINTS ? "会员积分卡" : "会员储值卡";
    }

    /**
     * Copies the list by serializing it to JSON and parsing it back into new ServicePrice objects,
     * so only the properties fastjson writes and reads survive. A null source gives null.
     */
    private List<com.dm.mms.entity.ServicePrice> listServicePricesCopy(List<com.dm.mms.entity.ServicePrice> source) {
        if (source == null) {
            return null;
        }

        String jsonStr = JSON.toJSONString(source, false);
        return JSON.parseObject(jsonStr, new TypeReference<List<com.dm.mms.entity.ServicePrice>>() {
        });
    }

    @Override
    public void onCmdItemClicked(final CmdListItem item) {
        // In CHECK mode, the only row that responds is the points row, and it opens read-only.
        if (operate == InfoOperate.CHECK && item.cmdStrId != R.string.servicepoints) {
            return;
        }

        switch (item.cmdStrId) {
            case R.string.confirmadd:
                if (Fusion.isEmpty(customergradename)) {
                    MMCUtil.syncPrompt("会员卡类型名称不能为空,请输入会员卡类型名称");
                    return;
                } else {
                    String msg = checkPrice();
                    if (msg == null) {
                        addCustomerGrade();
                    } else {
                        ConfirmDialog.open(mActivity, msg, result -> {
                            if (result) {
                                addCustomerGrade();
                            }
                        });
                    }
                }
                break;
            case R.string.confirmupdate:
                if (Fusion.isEmpty(customergradename)) {
                    MMCUtil.syncPrompt("会员卡类型名称不能为空,请输入会员卡类型名称");
                    return;
                }

                // Nothing edited: reports success and leaves without sending any request.
                if (!changed) {
                    MMCUtil.syncForcePrompt("修改成功");
                    mActivity.back();
                    return;
                }

                // checkPrice returns null when every price is positive; otherwise the user must
                // confirm saving with the unpriced services.
                String msg = checkPrice();
                if (msg == null) {
                    updateCustomerGrade();
                } else {
                    ConfirmDialog.open(mActivity, msg, result -> {
                        if (result) {
                            updateCustomerGrade();
                        }
                    });
                }
                break;
            case R.string.grade_name:
                // A readonly grade keeps its name.
                if (customergrade != null && customergrade.getReadonly() == 1) { // 无会员卡不能修改
                    return;
                }

                MmcInputDialog.openInput(mActivity, "请输入会员卡类型名称", null, customergradename, InputType.TYPE_CLASS_TEXT, MmcInputDialog.DefaultValidator, result -> {
                    setChanged(true);
                    customergradename = result;
                    item.cmdDes = result;
                    refreshModel();
                    MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
                });
                break;

            case R.string.remark:
                MmcInputDialog.openInput(mActivity, "请输入备注", null, remark, InputType.TYPE_CLASS_TEXT, null, result -> {
                    setChanged(true);
                    remark = result;
                    item.cmdDes = result;
                    refreshModel();
                    MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
                });

                break;
            case R.string.servicepoints: // 积分

                if (operate == InfoOperate.CHECK) {
                    mActivity.enter(new com.dm.mmc.ServicePriceListFragment(mActivity, servicePrices));
                } else {
                    // The editable sub-screen sends back the points rules, which are parsed into
                    // an Integer-to-Integer map and posted later as the points header.
                    mActivity.enter(new com.dm.mmc.ServicePriceListFragment(mActivity, servicePrices, (res) -> {
                        setChanged(true);
                        pointsMap = MMCUtil.parseHashMapObject(res, Integer.class, Integer.class);
                        refreshModel();
                    }));
                }
                break;

            case R.string.validityperiod://有效期
                mActivity.enter(new ValidityDateSeletor(mActivity, ValidityDateSeletor.Usefor.SET, (res) -> {
                    setChanged(true);
                    // The selector's result replaces the current validity; back() then leaves the
                    // selector screen.
                    validityDate = (ValidityDate) res;
                    mActivity.back();
                }));
                break;
            case R.string.vip_card_money://积分卡会费
                MmcInputDialog.openInput(mActivity, "请输入会费", null, String.format(Locale.CHINA, "%.2f", memberFee), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, MmcInputDialog.DefaultValidator, res -> {
                    // The form is marked changed before the fee is checked, so a negative entry
                    // that is rejected still counts as an edit.
                    setChanged(true);
                    float fee = Float.parseFloat(res);

                    if (fee < 0) {
                        MMCUtil.syncPrompt("会费不允许输入负数！");
                        return;
                    }

                    this.memberFee = fee;
                    item.cmdDes = String.format(Locale.CHINA, "%.2f元", memberFee);
                    refreshModel();
                });
                break;
            case R.string.customergradetype: {
                // The card type is locked once a grade exists; only ADD may toggle it.
                if (operate == InfoOperate.UPDATE) {//不能修改卡类型
                    MMCUtil.syncPrompt("卡类型不允许进行修改!");
                    return;
                }

                setChanged(true);
                // Toggles between the two types; for example, NORMAL becomes POINTS, which adds
                // the fee row and shows recharge as off.
                this.cardType = (cardType == CardType.NORMAL ? CardType.POINTS : CardType.NORMAL);
                MMCUtil.syncPrompt("切换为" + (cardType == CardType.NORMAL ? "会员储值卡" : "会员积分卡"));
                item.cmdDes = getChangeDes(cardType);
                // Uses refreshListView rather than refreshModel because the set of rows depends on
                // the card type.
                refreshListView();
                return;
            }
            case R.string.grade_allowable_integral://是否可积分
                if (operate != InfoOperate.UPDATE && operate != InfoOperate.ADD) {
                    return;
                }

                // The readonly grade cannot change its points flag.
                if(customergrade != null && customergrade.getReadonly()==1){//非会员设置无需设置
                    MMCUtil.syncPrompt("该会员类型不支持修改该项设置");
                    return;
                }

                setChanged(true);
                this.pointable = 1 - this.pointable;

                MMCUtil.syncPrompt("切换为" + (pointable == 1 ? "允许获得积分" : "不允许获得积分"));
                // Both description helpers map 1 to yes and anything else to no, so the recharge
                // helper gives the right text here too.
                item.cmdDes = getRechargeableDes(pointable);
                refreshModel();
                return;
            case R.string.grade_enable_recharge://是否可充值
                //积分卡不允许充值
                if (operate == InfoOperate.UPDATE && cardType == CardType.POINTS) {
                    MMCUtil.syncPrompt("该项不允许进行修改!");
                    return;
                } else if (cardType == CardType.POINTS) {
                    MMCUtil.syncPrompt("积分卡不允许进行会员充值!");
                    return;
                }

                setChanged(true);
                this.rechargeable = 1 - this.rechargeable;

                MMCUtil.syncPrompt("切换为" + (rechargeable == 1 ? "允许会员充值" : "不允许会员充值"));
                item.cmdDes = getRechargeableDes(rechargeable);
                refreshModel();
                return;

            case R.string.vipratiocal://自动折扣
                // The input is a percentage from 0 to 100, where 90 means 10% off. It is applied
                // to every service row using the non-member price from the cache.
                MmcInputDialog.openInput(mActivity, "请输入折扣，比如九折请输入90", null, "100", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, MmcInputDialog.DefaultValidator,
                        res -> {
                            setChanged(true);
                            float vipRatio;
                            try {
                                vipRatio = Float.parseFloat(res);
                                // Out-of-range values take the same catch path as text that will
                                // not parse.
                                if (vipRatio < 0 || vipRatio > 100) {
                                    throw new Exception("您输入的折扣有误！请重新输入");
                                }
                            } catch (Exception e) {
                                MMCUtil.syncPrompt("您输入的折扣有误！请重新输入");
                                return;
                            }

                            try {
                                int len = servicePrices.size();
                                for (int i = 0; i < len; ++i) {
                                    Service service = servicePrices.get(i).getService();
                                    int serviceId = service.getId();
                                    float noMemberPrice = PreferenceCache.getServicePrice(noMemberCardId, serviceId);
                                    // 按非会员价乘以折扣，四舍五入到分
                                    Float vipPrice = (float) (((int) (noMemberPrice * vipRatio + 0.5)) / 100.0);
                                    servicePrices.get(i).setPrice(vipPrice);
                                    servicePrices.get(i).setSpeakString(
                                            MessageFormat.format("{0},{1}元",
                                                    service.getItem(), servicePrices.get(i).getPrice()));
                                    servicePrices.get(i).setDescription(String.format(Locale.CHINA, "%.2f元", vipPrice));
                                }

                                MMCUtil.syncPrompt("自动折扣计算完成！");

                                refreshModel();
                            } catch (Exception e) {
                                MMCUtil.syncPrompt("您输入的折扣有误！请重新输入");
                            }
                        });
                return;
        }
    }

    /**
     * Builds one message naming every service whose price is zero or negative, joined with 、; for
     * example, services A (0), B (10) and C (-1) give 服务项目：A、C followed by the warning. Returns
     * null when all prices are positive or the list is empty.
     */
    private String checkPrice() {
        StringBuilder sBuilder = new StringBuilder("服务项目：");
        boolean allRight = true;
        if (!Fusion.isEmpty(servicePrices)) {
            boolean firstFind = true;
            for (int i = 0; i < servicePrices.size(); ++i) {
                ServicePrice sp = servicePrices.get(i);
                if (sp.getPrice() <= 0) {
                    if (!firstFind) {
                        sBuilder.append("、");
                    }
                    sBuilder.append(sp.getService().getItem());
                    allRight = false;
                    firstFind = false;
                }
            }
        }

        if (!allRight) {
            sBuilder.append("还没有设置价格，该会员卡类型的会员将不能消费这些服务项目。");
            return sBuilder.toString();
        } else {
            return null;
        }
    }

    /**
     * 修改服务项目对该会员卡类型的价格
     */
    @Override
    public void onDataItemClicked(ListItem data) {

        if (operate == InfoOperate.CHECK) {
            return;
        }

        // Only price rows can be edited here; other data rows are ignored.
        if (data instanceof ServicePrice) {
            ServicePrice sp = (ServicePrice) data;

            MmcInputDialog.openInput(this, "请输入该服务对于该会员卡类型的价格", MMCUtil.getFloatStr(sp.getPrice()), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, MMCUtil.getNumberInputValidator(),
                    text -> {
                        setChanged(true);
                        // Accepts whole numbers or numbers with digits on both sides of the point,
                        // such as 12 or 12.5, but not .5 or 12.; any other input is rejected with
                        // a prompt and leaves the price as it was.
                        Pattern p = Pattern.compile("^\\d+$|^\\d+\\.\\d+$");
                        Matcher m = p.matcher(text);
                        if (m.matches()) {
                            sp.setSpeakString(MessageFormat.format("{0},{1}元", sp.getService().getItem(), text));
                            sp.setPrice(Float.parseFloat(text));
                            sp.setDescription(text + "元");
                            MMCUtil.syncPrompt(sp.getSpeakString());
                            refreshModel();
                        } else {
                            MMCUtil.syncPrompt("输入格式有误，请检查");
                        }
                    });
        }
    }

    /**
     * 添加会员卡
     */
    private void addCustomerGrade() {
        // Sends the form as request headers, while the locally built grade is passed to the post
        // task.
        CustomerTerm ct = validityDate.getCustomerTerm();
        long ctValue = validityDate.getValue();

        final CustomerGrade newCustomerGrade = new CustomerGrade();
        newCustomerGrade.setName(customergradename);
        newCustomerGrade.setRemark(remark);

        newCustomerGrade.setTermType(ct);
        newCustomerGrade.setTerm(ctValue);

        newCustomerGrade.setPointable(pointable);

        newCustomerGrade.setFee(memberFee);
        newCustomerGrade.setCardType(cardType);

        // Points cards are never rechargeable; this also overwrites the form field so it matches
        // what was sent.
        if (cardType == CardType.POINTS) {
            rechargeable = 0;
        }
        newCustomerGrade.setRechargeable(rechargeable);

        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "添加会员卡类型");
        dialog.setHeader("name", customergradename);
        dialog.setHeader("remark", remark);

        // A forever term sends no field or term header; updateCustomerGrade always sends both.
        if (ct != CustomerTerm.FOREVER) {
            dialog.setHeader("field", ct.name());
            dialog.setHeader("term", String.valueOf(ctValue));
        }

        // Prices keyed by service id; two rows with the same service id would keep only the last
        // price.
        Map<Integer, Float> map = new HashMap<>();
        for (ServicePrice sp : servicePrices) {
            map.put(sp.getService().getId(), sp.getPrice());
        }

        if (pointsMap != null) {
            dialog.setHeader("points", JSON.toJSONString(pointsMap, false));//积分转换
        }

        dialog.setHeader("cardtype", cardType.name());//会员卡类型
        dialog.setHeader("price", JSON.toJSONString(map, false));
        dialog.setHeader("rechargeable", String.valueOf(rechargeable));
        dialog.setHeader("pointable", String.valueOf(pointable));//是否积分

        dialog.setHeader("fee", String.valueOf(memberFee));

        dialog.request(MMCUtil.getUrl("api/grade/create.do"),
                new DefaultIAsyncPostTask(newCustomerGrade, true) {
                    @Override
                    public void onUpdate() {
                        // On success the new grade is cached and its id is put at the head of the
                        // cached display order.
                        PreferenceCache.addCustomerGrade(newCustomerGrade);

                        //更新缓存排序列表
                        List<Integer> orderList = PreferenceCache.getGradeOrder();
                        // The order is only extended and pushed to the store option when a cached
                        // order already exists; the response then re-sorts the cached grades.
                        if (!Fusion.isEmpty(orderList)) {
                            orderList.add(0, newCustomerGrade.getId());

                            ApiModel.Builder.getInstance(StoreModel.class).context(mActivity).progress(false).get()
                                    .setStoreOption(Option.ORDER_GRADE_LIST, JSON.toJSONString(orderList), PreferenceCache::resortGrade);
                        }

                        if (handler != null) {
                            handler.onRefreshRequest(newCustomerGrade);
                        }

                        mActivity.back();
                    }
                });
    }


    /**
     * 更新会员卡类型
     */
    private void updateCustomerGrade() {
        // Sends the same form fields as create except the card type, which cannot change in
        // UPDATE.
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "修改会员卡类型");
        dialog.setHeader("id", String.valueOf(customergrade.getId()));
        dialog.setHeader("name", customergradename);
        dialog.setHeader("remark", remark);

        dialog.setHeader("rechargeable", String.valueOf(rechargeable));
        dialog.setHeader("pointable", String.valueOf(pointable));

        dialog.setHeader("field", validityDate.getCustomerTerm().name());
        dialog.setHeader("term", String.valueOf(validityDate.getValue()));

        dialog.setHeader("fee", String.valueOf(memberFee));

        // The price header is left out when there are no price rows.
        if (!Fusion.isEmpty(servicePrices)) {
            Map<Integer, Float> map = new HashMap<>();
            for (ServicePrice sp : servicePrices) {
                map.put(sp.getService().getId(), sp.getPrice());
            }

            dialog.setHeader("price", JSON.toJSONString(map, false));
        }

        if (pointsMap != null) {
            dialog.setHeader("points", JSON.toJSONString(pointsMap, false));//积分转换
        }
        dialog.request(MMCUtil.getUrl("api/grade/update.do"),
                new DefaultIAsyncPostTask(customergrade, false) {

                    @Override
                    public void onUpdate() {

                        // On success the shown grade object is updated in place so that callers
                        // holding it see the new values.
                        customergrade.setName(customergradename);
                        customergrade.setRemark(remark);

                        customergrade.setTermType(validityDate.getCustomerTerm());
                        customergrade.setTerm(validityDate.getValue());

                        customergrade.setRechargeable(rechargeable);
                        customergrade.setPointable(pointable);

                        customergrade.setFee(memberFee);

                        //只同步基本信息
                        if (PreferenceCache.getCustomerGradeList() != null) {
                            int count = PreferenceCache.getCustomerGradeList().size();
                            for (int i = 0; i < count; ++i) {
                                // Swaps the updated grade into the cached list at the same index,
                                // keeping its order, and clears the grade memcache so stale
                                // entries are dropped.
                                if (PreferenceCache.getCustomerGradeList().get(i).getId() == customergrade.getId()) {
                                    PreferenceCache.getCustomerGradeList().remove(i);
                                    PreferenceCache.getCustomerGradeList().add(i, customergrade);

                                    //清除會員卡cache memcache;
                                    PreferenceCache.gradeMemcache.clear();

                                    break;
                                }
                            }
                        }

                        //同步价格信息
                        PreferenceCache.saveServicePrices(customergrade.getId(), servicePrices);

                        mActivity.back();
                    }
                }
        );
    }

    @Override
    public String getPromptText() {
        // Spoken screen title for the current mode; any other mode gives null.
        return operate == InfoOperate.ADD ? "会员卡类型添加界面" : operate == InfoOperate.UPDATE ? "会员卡类型修改界面" : operate == InfoOperate.CHECK ? "会员卡类型查看界面" : null;
    }

    /**
     * 1 gives 是; any other value gives 否.
     */
    private String getPointableDes(int type) {
        return type == 1 ? "是" : "否";
    }

    private String getRechargeableDes(int type) {
        return type == 1 ? "是" : "否";
    }
}
