/*
 * Turns payroll actions into PayrollApi calls and passes each resulting Single, with the caller's
 * ApiCallback, to the inherited execute. Instances come only from the two factories. The
 * constructor stores the context and a progress flag before calling initialProgress and
 * resetApiInstance, and every method afterwards goes through the inherited apiInstance. update
 * checks its record locally and may fail before any request is made.
 */
package com.dm.mmc.employee.payroll.impl;

import android.content.Context;

import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.employee.payroll.api.PayrollApi;
import com.dm.mmc.employee.payroll.entity.PayrollLog;
import com.dm.mms.entity.statistics.AuditEmployee;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.model.AbstractNetModel;

import java.util.Date;
import java.util.List;

public class PayrollImpl extends AbstractNetModel<PayrollApi> {

	/**
	 * progress is true only when a context is given, so newInstance() with no context runs with
	 * progress off.
	 */
	private PayrollImpl(Context context) {
		this.context = context;
		this.progress = context != null;
		initialProgress();

		resetApiInstance();
	}

	public static PayrollImpl newInstance() {
		return new PayrollImpl(null);
	}

	public static PayrollImpl newInstance(Context context) {
		return new PayrollImpl(context);
	}

	/**
	 * 查询工资统计汇总
	 */
	public void queryWages(int month, ApiCallback<QueryResponse<AuditEmployee>> callback) {
		execute(apiInstance.queryWages(month), callback);
	}

	// 查询
	public void listLog(int month, Integer employeeId, ApiCallback<DataResponse<List<PayrollLog>>> callback) {
		// The page is always sent as -1, whatever the caller wants.
		execute(apiInstance.listLog(month, employeeId, -1), callback);

	}

	// 创建
	public void crate(int employeeId, int month, int money, int payment, String remark, Date paymentDate, ApiCallback<ApiResponse> callback) {
		// paymentDate goes out as epoch milliseconds, so a null date throws NullPointerException
		// here before anything is sent.
		execute(apiInstance.create(employeeId, month, money, payment, remark, paymentDate.getTime()), callback);
	}

	// 修改
	public void update(PayrollLog log, ApiCallback<ApiResponse> callback) {
		// A record with no employee is rejected at once through syncFailed, and no request is
		// sent.
		if (log.getEmployee() == null) {
			callback.syncFailed("员工信息不正确！");
			return;
		}

		int employeeId = log.getEmployee().getId();
		int month = log.getMonth();
		int money = log.getMoney();
		int payment = log.getPaymentId();
		String remark = log.getRemark();

		// The pay time sent is the record's cdate in milliseconds, and the employee id comes from
		// the nested employee checked above.
		execute(apiInstance.update(log.getId(), employeeId, month, money, payment, remark, log.getCdate().getTime()), callback);
	}

	// 删除
	public void delete(int id, ApiCallback<ApiResponse> callback) {
		// Deletes by primary key only.
		execute(apiInstance.delete(id), callback);
	}

}
