/*
 * Models a store work order as a list of detail lines for goods and services, and renders it for
 * display. getItem walks the details, folding each add-time line into its parent service line and
 * reporting room, bed, count and timing relative to now. getDescription appends a reservation
 * payment status and can strip the remark. isUnmodifiable combines an explicit flag with
 * isPaidOrder, which looks only at the first detail's consumeId.
 */
package com.dm.mms.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.elvator.support.Fusion;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.enumerate.AssignType;
import com.dm.mms.enumerate.Role;
import com.dm.mms.enumerate.WxPayType;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class WorkOrder extends BeanListItem {
	/**
	 * 主键
	 */
	private int id;
	/**
	 * 店面ID
	 */
	private int storeId;
	/**
	 * 相应工单记录
	 */
	private WorkToken token;
	/**
	 * 当前的工单详情ID
	 */
	private int currentDetailId;
	/**
	 * 订单详情
	 */
	private List<WorkOrderDetail> orderDetail;
	/**
	 * 记录创建时间
	 */
	private Date cdate;
	/**
	 * 留言
	 */
	private String remark;
	/**
	 * 订单状态颜色
	 */
	private int statusColor;
	/**
	 * 预约ID
	 */
	private int rid;
	/**
	 * 微信预支付金额
	 */
	private float wxhPayMoney;
	/**
	 * 微信预付费方式
	 */
	private WxPayType wxhPayType;
	/**
	 * 不允许修改
	 */
	private boolean unmodifiable;

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	public int getStoreId() {
		return storeId;
	}
	public void setStoreId(int storeId) {
		this.storeId = storeId;
	}

	public WorkToken getToken() {
		return token;
	}

	public void setToken(WorkToken token) {
		this.token = token;
	}

	public List<WorkOrderDetail> getOrderDetail() {
		return orderDetail;
	}

	public void setOrderDetail(List<WorkOrderDetail> orderDetail) {
		this.orderDetail = orderDetail;
	}

	public Date getCdate() {
		return cdate;
	}

	public void setCdate(Date cdate) {
		this.cdate = cdate;
	}

	public int getCurrentDetailId() {
		return currentDetailId;
	}

	public void setCurrentDetailId(int currentDetailId) {
		this.currentDetailId = currentDetailId;
	}

	/**
	 * Linear search by detail id. It returns null for a null or empty list or when no detail
	 * matches, and returns the first match if ids repeat.
	 */
	public WorkOrderDetail getDetail(int detailId) {
		if (!Fusion.isEmpty(orderDetail)) {
			for (WorkOrderDetail detail : orderDetail) {
				if (detail.getId() == detailId) {
					return detail;
				}
			}
		}
		return null;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getStatusColor() {
		return statusColor;
	}

	public void setStatusColor(int statusColor) {
		this.statusColor = statusColor;
	}

	public int getRid() {
		return rid;
	}

	public void setRid(int rid) {
		this.rid = rid;
	}

	public float getWxhPayMoney() {
		return wxhPayMoney;
	}

	public void setWxhPayMoney(float wxhPayMoney) {
		this.wxhPayMoney = wxhPayMoney;
	}

	public WxPayType getWxhPayType() {
		return wxhPayType;
	}

	public void setWxhPayType(WxPayType wxhPayType) {
		this.wxhPayType = wxhPayType;
	}

	/**
	 * True when the flag is set or the order is paid, so clearing the flag cannot unlock a paid
	 * order.
	 */
	public boolean isUnmodifiable() {
		return unmodifiable || isPaidOrder();
	}

	public void setUnmodifiable(boolean unmodifiable) {
		this.unmodifiable = unmodifiable;
	}

	/**
	 * Kept out of fastjson serialization; the result depends only on whether the first detail has
	 * a positive consumeId.
	 */
	@JSONField(serialize = false)
	public boolean isPaidOrder() {
		if (Fusion.isEmpty(orderDetail)) {
			return false;
		} else {
			Iterator<WorkOrderDetail> it = orderDetail.iterator();
			if (it.hasNext()) {
				WorkOrderDetail detail = it.next();
				return detail.getConsumeId() > 0;
			}
		}
		return false;
	}

	@Override
	public String getItem() {
		if (!Fusion.isEmpty(orderDetail)) {
			StringBuilder sb = new StringBuilder();
			for (WorkOrderDetail item : orderDetail) {
				// 加钟明细并入其所属的详情中显示
				if (item.getDetailId() > 0 && item.getAssignType() == AssignType.ADD) {
					continue;
				}
				// The separator goes before every rendered line except the first non-blank one.
				if (!sb.toString().trim().isEmpty()) {
					sb.append("，");
				}
				// 判断当前分类为商品还是服务
				if (item.getGoodId() > 0) {
					sb.append(item.getItem());
				} else if (item.getService() != null) {
					sb.append(item.getEmployee().getItem());
					sb.append("，");
					if (item.getRoom() != null || item.getBed() != null) {
						boolean findRoom = false;
						if (item.getRoom() != null) {
							String roomName = item.getRoom().getItem();
							// A trailing 房 is stripped before one is appended, so a room named 3房
							// prints as 3房 and not 3房房.
							if (!Fusion.isEmpty(roomName) && roomName.endsWith("房")) {
								roomName = roomName.substring(0, roomName.length() - 1);
							}
							sb.append(roomName);
							sb.append("房");
							findRoom = false;
						} else {
							findRoom = true;
						}
						if (item.getBed() != null) {
							// 没有房间时，从店内房间信息中查找床位所在的房间
							if (findRoom && !Fusion.isEmpty(PreferenceCache.getRoomList())) {
								for (Room room : PreferenceCache.getRoomList()) {
									if (Fusion.isEmpty(room.getBedList())) {
										continue;
									}
									// The matching room's item is appended before the bed code,
									// and the search stops at the first room that holds the bed.
									boolean roomMatch = false;
									for (Bed bed : room.getBedList()) {
										if (bed.getId() == item.getBed().getId()) {
											sb.append(room.getItem());
											roomMatch = true;
										}
									}
									if (roomMatch) {
										break;
									}
								}
							}
							// Removes the 床位： prefix and a trailing 床 so the appended suffix is
							// not doubled.
							String bedCode = item.getBed().getItem().replace("床位：", "");
							if (bedCode.endsWith("床")) {
								bedCode = bedCode.substring(0, bedCode.length() - 1);
							}
							sb.append(bedCode);
							sb.append("床");
						}
						sb.append("，");
					}
					sb.append(item.getService().getName());
					sb.append(item.getAssignType().getDescription());
					sb.append(MMCUtil.getFloatToStr(item.getServiceCount()));
					sb.append("次，");
					int duration = item.getDuration();
					float addCount = 0f;
					// Sums the count and minutes of ADD lines whose detailId equals this line's
					// id; a 60-minute service with one 30-minute add gives 90 minutes.
					for (WorkOrderDetail x : orderDetail) {
						if (x.getService() != null && x.getAssignType() == AssignType.ADD && x.getDetailId() == item.getId()) {
							addCount += x.getServiceCount(); 
							duration += x.getDuration();
						}
					}
					if (addCount > 0f) {
						sb.append("加钟");
						sb.append(MMCUtil.getFloatToStr(addCount));
						sb.append("次，");
					}
					if (item.getCdate() == null) {
						sb.append("服务未开始，预计需要");
						sb.append(duration);
						sb.append("分钟");
					} else {
						if (item.getFdate() != null) {
							sb.append("服务已于");
							sb.append(MMCUtil.formatResTime(item.getFdate()).replace("今天 ", ""));
							sb.append("结束");
						} else {
							sb.append("服务于");
							sb.append(MMCUtil.formatResTime(item.getCdate()).replace("今天 ", ""));
							sb.append("开始，");
							// Elapsed whole minutes since the start, truncated by integer
							// division; with 90 planned and 100 elapsed, the text reads 超时10分钟.
							int sduration = (int) ((new Date().getTime() - item.getCdate().getTime()) / 1000 / 60);
							sb.append("已开始");
							sb.append(sduration);
							sb.append("分钟，");
							sduration = duration - sduration;
							if (sduration > 0) {
								sb.append("剩余");
								sb.append(sduration);
								sb.append("分钟");
							} else {
								sb.append("超时");
								sb.append(Math.abs(sduration));
								sb.append("分钟");
							}
						}
					}
				}
			}
			return sb.toString();
		} else {
			// With no details, the order falls back to the inherited item text.
			return super.getItem();
		}
	}
	
	@Override
	public String getDescription() {
		String msg = super.getDescription();
		// Payment status codes from MemCache are 0 unpaid, 1 paid and 2 partly paid. The comma is
		// added only when an earlier description exists.
		if (MemCache.isNewWechatReservation()) {
			if (Fusion.isEmpty(msg)) {
				msg = "";
			} else {
				msg += "，";
			}
			switch (MemCache.checkPayedWorkOrderWithReservation(rid, this)) {
			case 0: {
				msg += "未支付";
				break;
			}
			case 1: {
				msg += "已支付";
				break;
			}
			case 2: {
				msg += "已支付部分";
				break;
			}
			}
		}
		// In special mode, for any role but BOSS, the remark is cut out together with its leading
		// comma: "X，R，未支付" with remark R becomes "X，未支付".
		if (!Fusion.isEmpty(msg) && !Fusion.isEmpty(remark) && MemCache.isSpecialMode() && MemCache.getRole() != Role.BOSS) {
			return msg.replace("，" + remark, "");
		} else {
			return msg;
		}
	}
}
