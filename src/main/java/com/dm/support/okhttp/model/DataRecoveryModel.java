/*
 * Lists invalidated employees, services, customer grades, customers, payments and titles, and
 * restores any of them by id through DataRecoveryApi. Every list call sends the page defaults, the
 * shared order string, the caller's criteria and valid=false. Every restore call sends only the id
 * on top of the defaults. Each method resets apiInstance before building its call and hands the
 * result to execute.
 */
package com.dm.support.okhttp.model;

import com.alibaba.fastjson.JSON;
import com.dm.bean.OrderPair;
import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.QueryResponse;
import com.dm.mms.entity.Customer;
import com.dm.mms.entity.CustomerGrade;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.Payment;
import com.dm.mms.entity.Service;
import com.dm.mms.entity.Title;
import com.dm.support.okhttp.api.DataRecoveryApi;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.inter.DefaultApiCallback;

public class DataRecoveryModel extends AbstractNetModel<DataRecoveryApi> {
	/**
	 * Built once per instance from the ddate field and direction value 1, and reused by all six
	 * list methods.
	 */
	private final String order = JSON.toJSONString(new OrderPair("ddate", 1));

	protected DataRecoveryModel() {
	}

	/**
	 * Sends valid=false alongside the caller's criteria; criteria is put as given, with no empty
	 * check.
	 */
	public void listInvalidEmployee(String criteria, ApiCallback<ApiResponse> callback) {
		resetApiInstance();
		execute(apiInstance.listInvalidEmployee(
				paramsBuilder.resetPageDefault()
						.put("order", order)
						.put("criteria", criteria)
						.put("valid", false)
						.toRequestBody()), new DefaultApiCallback<QueryResponse<Employee>>() {
			// The typed wrapper fixes the response type for execute as a QueryResponse of the
			// entity, and the result is handed to the caller's ApiResponse callback, which
			// compiles because QueryResponse is an ApiResponse. Only syncSuccess reaches the
			// caller through this wrapper; any other callback method stays with
			// DefaultApiCallback's own behaviour.
			@Override
			public void syncSuccess(QueryResponse<Employee> result) {
				callback.syncSuccess(result);
			}

		});
	}

	/**
	 * Restores a single record: the body carries only the id on top of the reset defaults, and the
	 * caller's callback goes straight to execute.
	 */
	public void recoveryEmployee(int employeeId, ApiCallback<ApiResponse> callback) {
		resetApiInstance();
		execute(apiInstance.recoveryEmployee(
				paramsBuilder.resetDefault().put("id", employeeId).toRequestBody()), callback);
	}

	/**
	 * Same list pattern as listInvalidEmployee, applied to services.
	 */
	public void listInvalidService(String criteria, ApiCallback<ApiResponse> callback) {
		resetApiInstance();
		execute(apiInstance.listInvalidService(
				paramsBuilder.resetPageDefault()
						.put("order", order)
						.put("criteria", criteria)
						.put("valid", false)
						.toRequestBody()), new DefaultApiCallback<QueryResponse<Service>>() {
			@Override
			public void syncSuccess(QueryResponse<Service> result) {
				callback.syncSuccess(result);
			}

		});
	}

	public void recoveryService(int serviceId, ApiCallback<ApiResponse> callback) {
		resetApiInstance();
		execute(apiInstance.recoveryService(
				paramsBuilder.resetDefault().put("id", serviceId).toRequestBody()), callback);
	}

	/**
	 * Same list pattern, applied to customer grades.
	 */
	public void listInvalidGrade(String criteria, ApiCallback<ApiResponse> callback) {
		resetApiInstance();
		execute(apiInstance.listInvalidGrade(
				paramsBuilder.resetPageDefault()
						.put("order", order)
						.put("criteria", criteria)
						.put("valid", false)
						.toRequestBody()), new DefaultApiCallback<QueryResponse<CustomerGrade>>() {
			@Override
			public void syncSuccess(QueryResponse<CustomerGrade> result) {
				callback.syncSuccess(result);
			}

		});
	}

	public void recoveryGrade(int gradeId, ApiCallback<ApiResponse> callback) {
		resetApiInstance();
		execute(apiInstance.recoveryGrade(
				paramsBuilder.resetDefault().put("id", gradeId).toRequestBody()), callback);
	}

	/**
	 * Same list pattern, applied to customers.
	 */
	public void listInvalidCustomer(String criteria, ApiCallback<ApiResponse> callback) {
		resetApiInstance();
		execute(apiInstance.listInvalidCustomer(
				paramsBuilder.resetPageDefault()
						.put("order", order)
						.put("criteria", criteria)
						.put("valid", false)
						.toRequestBody()), new DefaultApiCallback<QueryResponse<Customer>>() {
			@Override
			public void syncSuccess(QueryResponse<Customer> result) {
				callback.syncSuccess(result);
			}

		});
	}

	public void recoveryCustomer(int customerId, ApiCallback<ApiResponse> callback) {
		resetApiInstance();
		execute(apiInstance.recoveryCustomer(
				paramsBuilder.resetDefault().put("id", customerId).toRequestBody()), callback);
	}

	/**
	 * Same list pattern, applied to payments.
	 */
	public void listInvalidPayment(String criteria, ApiCallback<ApiResponse> callback) {
		resetApiInstance();
		execute(apiInstance.listInvalidPayment(
				paramsBuilder.resetPageDefault()
						.put("order", order)
						.put("criteria", criteria)
						.put("valid", false)
						.toRequestBody()), new DefaultApiCallback<QueryResponse<Payment>>() {
			@Override
			public void syncSuccess(QueryResponse<Payment> result) {
				callback.syncSuccess(result);
			}

		});
	}

	public void recoveryPayment(int paymentId, ApiCallback<ApiResponse> callback) {
		resetApiInstance();
		execute(apiInstance.recoveryPayment(
				paramsBuilder.resetDefault().put("id", paymentId).toRequestBody()), callback);
	}

	/**
	 * Same list pattern, applied to titles; the wrapper below forwards only success, as in the
	 * other list methods.
	 */
	public void listInvalidTitle(String criteria, ApiCallback<ApiResponse> callback) {
		resetApiInstance();
		execute(apiInstance.listInvalidTitle(
				paramsBuilder.resetPageDefault()
						.put("order", order)
						.put("criteria", criteria)
						.put("valid", false)
						.toRequestBody()), new DefaultApiCallback<QueryResponse<Title>>() {
			@Override
			public void syncSuccess(QueryResponse<Title> result) {
				callback.syncSuccess(result);
			}

		});
	}

	/**
	 * Same restore pattern, applied to titles. Like every restore method, it passes the callback
	 * to execute without wrapping it.
	 */
	public void recoveryTitle(int titleId, ApiCallback<ApiResponse> callback) {
		resetApiInstance();
		execute(apiInstance.recoveryTitle(
				paramsBuilder.resetDefault().put("id", titleId).toRequestBody()), callback);
	}

}
