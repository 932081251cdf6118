/*
 * Edits one service price entry of a payment method: choosing the service, entering the price,
 * confirming, or deleting. When modifying, it works on a copy, so changes reach the caller only
 * through the handler, which receives the price on confirm or null on delete. Prices are held as
 * integer hundredths and divided by 100 for display.
 */
package com.dm.mmc;

import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.MemCache;
import com.dm.mms.entity.PaymentPrice;
import com.dm.mms.entity.Service;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 支付方式的服务项目价格的增加修改界面
 */
public class PaymentPriceAddModifyFragment extends CommonListFragment {

    /**
     * The caller's set of service ids already priced; it is passed to the service picker, and in
     * modify mode the current service id is removed from it.
     */
    private final Set<Integer> usedServicesId;
    private final PaymentPrice price;
    private final boolean modify;


    public PaymentPriceAddModifyFragment(CommonListActivity commonListActivity, PaymentPrice paymentPrice,
                                  Set<Integer> usedServicesId, RefreshRequestHandler handler) {
        super(commonListActivity, handler);
        this.usedServicesId = usedServicesId;
        // A non-null entry means modify mode, which adds the delete command and works on a copy.
        modify = paymentPrice != null;
        this.price = paymentPrice == null ? new PaymentPrice() : MMCUtil.copyObject(paymentPrice, PaymentPrice.class);
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        // A service id of 0 means no service has been chosen yet.
        listModel.add(new MmcListItem(R.string.service, price.getServiceId() == 0 ? "请选择服务项目" : price.getServiceName()));
        listModel.add(new MmcListItem(R.string.price, String.format(Locale.CHINA, "%s元",
                MMCUtil.getFloatToStr(price.getPrice() / 100.0f))));

        listModel.add(new MmcListItem(R.string.confirm, mActivity));
        if (modify) listModel.add(new MmcListItem(R.string.delete, mActivity));
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdListItem) {
        switch (cmdListItem.cmdStrId) {
            case R.string.service:
                if (modify) {
                    // Removed so the picker offers the entry's own service again.
                    usedServicesId.remove(price.getServiceId());
                }
                mActivity.enter(new ServicesInStoreManagerListFragment(mActivity, object -> {
                    // A non-Service result means nothing was left to pick. Either way the picker
                    // closes and the rows redraw.
                    if (object instanceof Service) {
                        Service service = (Service) object;
                        price.setServiceId(service.getId());
                        price.setServiceName(service.getName());
                        // The default price is the non-VIP price for one unit, in hundredths; the
                        // +0.5 rounds, so 9.99, whose float product is just below 999, still gives
                        // 999.
                        price.setPrice((int) (MemCache.getNoVipServicePrice(service.getId(), 1) * 100 + 0.5f));
                    } else {
                        MMCUtil.syncForcePrompt("没有可以添加的服务项目了！");
                    }
                    mActivity.back();
                    refreshListView();
                }, usedServicesId));
                break;
            case R.string.price:
                MmcInputDialog.openInput(PaymentPriceAddModifyFragment.this, "请输入服务项目价格",
                        String.format(Locale.CHINA, "%s", MMCUtil.getFloatToStr(price.getShowPrice())),
                        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                        MMCUtil.getNumberInputValidator(), text -> {
                            if (Fusion.isEmpty(text)) {
                                MMCUtil.syncForcePrompt("服务项目价格不能为空！");
                            } else {
                                // Converted to hundredths with the same rounding as the default
                                // price.
                                price.setPrice((int) (Float.parseFloat(text) * 100 + 0.5f));
                                refreshListView();
                            }
                        });
                break;
            case R.string.confirm:
                // Confirm needs a chosen service and a nonzero price before the edited copy goes
                // to the handler.
                if (price.getServiceId() == 0) {
                    MMCUtil.syncForcePrompt("请选择服务项目！");
                } else if (price.getPrice() == 0) {
                    MMCUtil.syncForcePrompt("服务项目价格不能为0，请重新输入服务项目价格！");
                } else {
                    handler.onRefreshRequest(price);
                }
                break;
            case R.string.delete:
                // Null tells the handler to remove this entry.
                handler.onRefreshRequest(null);
                break;
            default:
                break;
        }
    }

    @Override
    public String getPromptText() {
        return "支付方式价格内容界面";
    }
}
