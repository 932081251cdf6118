/*
 * Declares the Retrofit endpoints for employee payroll records: listing a month's payments,
 * creating, updating and deleting one, and fetching a monthly wage summary. Every call is a
 * form-encoded POST whose reply arrives as a single-value RxJava Single, which PayrollImpl hands
 * to its inherited execute helper.
 */
package com.dm.mmc.employee.payroll.api;

import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.employee.payroll.entity.PayrollLog;
import com.dm.mms.entity.statistics.AuditEmployee;

import io.reactivex.Single;

import java.util.List;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface PayrollApi {

	/**
	 * employeeId is boxed, so a null value makes Retrofit leave that field out of the form.
	 */
	@FormUrlEncoded
	@POST("api/employeePayRoll/querylist.do")
	Single<DataResponse<List<PayrollLog>>> listLog(
			@Field("month") int month, // 月份
			@Field("employeeId") Integer employeeId, // 员工id
			@Field("page") int page); // 页码

	@FormUrlEncoded
	@POST("api/employeePayRoll/send.do")
	Single<ApiResponse> create(
			@Field("employeeId") int employeeId, // 员工id
			@Field("month") int month, // 月份
			@Field("money") int money, // 金额
			@Field("paymentid") int paymentId, // 付款方式
			@Field("remark") String remark, // 备注
			@Field("payTime") long payTime); // 发放时间

	/**
	 * The boxed employeeId, month and money fields are left out of the form when null; id,
	 * paymentid and payTime are always sent.
	 */
	@FormUrlEncoded
	@POST("api/employeePayRoll/update.do")
	Single<ApiResponse> update(
			@Field("id") int id,   // 主键Id
			@Field("employeeId") Integer employeeId, // 员工id
			@Field("month") Integer month, // 月份
			@Field("money") Integer money, // 金额
			@Field("paymentid") int paymentId, // 付款方式
			@Field("remark") String remark,// 备注
			@Field("payTime") long payTime); // 发放时间

	@FormUrlEncoded
	@POST("api/employeePayRoll/delete.do")
	Single<ApiResponse> delete(
			@Field("id") int id); // 主键id

	/**
	 * Uses the audit2 path rather than employeePayRoll, and is keyed by month alone.
	 */
	@FormUrlEncoded
	@POST("api/audit2/queryemployeeaudit.do")
	Single<QueryResponse<AuditEmployee>> queryWages(
			@Field("month") int month); // 月份
}
