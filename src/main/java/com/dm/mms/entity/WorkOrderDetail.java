/*
 * Holds one line of a work order, which is either a service item or, when no service is attached,
 * a goods sale, plus figures used only at runtime when the order is settled. getItem and
 * getDescription choose their text from that split. A row counts as a service only when service is
 * set and goodId is 0, and then both methods defer to the parent list item. Every other row is
 * rendered as goods, and a non-empty reachItem overrides the item text in both cases.
 */
package com.dm.mms.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.elvator.support.Fusion;
import com.dm.mmc.MMCUtil;
import com.dm.mms.enumerate.AssignType;

import java.util.Date;
import java.util.List;

/**
 * 工单详情，记录一个商品或者一个项目
 */
public class WorkOrderDetail extends BeanListItem {

	private int id;

	private WorkOrder wo;

	private Service service; // 项目（为空则表示单独商品）

	private Employee employee; // 服务员工

	private float serviceCount; // 服务数量

	private Date cdate; // 预约时间（转坐时即为实际服务时间）

	private Date fdate; // 完成时间（转坐时未用）

	private Bed bed; // 床位

	/**
	 * The four public fields below are marked so fastjson skips them both when writing and when
	 * reading, so they live only in memory and are filled by the code that uses this object.
	 */
	@JSONField(deserialize = false, serialize = false)
	public int offCount; // 下钟数量

	@JSONField(deserialize = false, serialize = false)
	public float detailRealPay; // 折扣后实收(用于门店模式的折线)

	@JSONField(deserialize = false, serialize = false)
	public float detailShouldPay; // 优惠折扣后应收

	@JSONField(deserialize = false, serialize = false)
	public List<OnceCardInfo> offDetails; // 下钟记录

	private AssignType assignType; // 指定方式

	private int duration; // 服务用时（转坐时为项目时长）

	private String gname; // 商品名称（项目不为空时，不保存该数据）

	private int goodId; // 商品id（项目不为空时，不保存该数据）

	private int detailId; // 商品及项目的编号（商品的goodId，项目的service id）

	private Room room;

	private int consumeId; // 属于consumer表的id

	private String reachItem; // 上一步中的项目名称

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public WorkOrder getWo() {
		return wo;
	}

	public void setWo(WorkOrder wo) {
		this.wo = wo;
	}

	public Service getService() {
		return service;
	}

	public void setService(Service service) {
		this.service = service;
	}

	public Employee getEmployee() {
		return employee;
	}

	public void setEmployee(Employee employee) {
		this.employee = employee;
	}

	public float getServiceCount() {
		return serviceCount;
	}

	public void setServiceCount(float serviceCount) {
		this.serviceCount = serviceCount;
	}

	public Date getCdate() {
		return cdate;
	}

	public void setCdate(Date cdate) {
		this.cdate = cdate;
	}

	public Date getFdate() {
		return fdate;
	}

	public void setFdate(Date fdate) {
		this.fdate = fdate;
	}

	public Bed getBed() {
		return bed;
	}

	public void setBed(Bed bed) {
		this.bed = bed;
	}

	/**
	 * Never returns null: an unset assign type reads as QUEUE, while the field itself stays null
	 * until setAssignType is called.
	 */
	public AssignType getAssignType() {
		if (assignType == null)
			return AssignType.QUEUE;
		else
			return assignType;
	}

	public void setAssignType(AssignType assignType) {
		this.assignType = assignType;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getGname() {
		return gname;
	}

	public void setGname(String gname) {
		this.gname = gname;
	}

	public int getGoodId() {
		return goodId;
	}

	public void setGoodId(int goodId) {
		this.goodId = goodId;
	}

	public int getDetailId() {
		return detailId;
	}

	public void setDetailId(int detailId) {
		this.detailId = detailId;
	}

	public void setReachItem(String reachItem) {
		this.reachItem = reachItem;
	}

	public Room getRoom() {
		return room;
	}

	public void setRoom(Room room) {
		this.room = room;
	}

	public int getConsumeId() {
		return consumeId;
	}

	public void setConsumeId(int consumeId) {
		this.consumeId = consumeId;
	}

	public String getReachItem() {
		return reachItem;
	}

	@Override
	public String getItem() {
		// A non-empty reachItem wins over everything else, even for service rows.
		if (!Fusion.isEmpty(reachItem))
			return reachItem;
		else {
			if (service != null && goodId == 0)
				return super.getItem();
			else {
				// Goods text is the name, then the formatted count, then "个", then the salesman
				// when an employee is set; for example gname 毛巾 with serviceCount 2 and an
				// employee named A gives 毛巾, the formatted 2, 个, then ，销售员A.
				StringBuilder sb = new StringBuilder();
				sb.append(gname);
				sb.append(MMCUtil.getFloatToStr(serviceCount));
				sb.append("个");
				if (employee != null) {
					sb.append("，");
					sb.append("销售员");
					sb.append(employee.getName());
				}
				return sb.toString();
			}
		}
	}

	@Override
	public String getDescription() {
		// Uses the same service test as getItem, so goods rows get an empty description. That
		// includes rows that have both a service and a non-zero goodId.
		if (service != null && goodId == 0)
			return super.getDescription();
		else
			return "";
	}
}
