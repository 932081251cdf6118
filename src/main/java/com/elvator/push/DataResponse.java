package com.elvator.push;

import com.elvator.support.auth.ApiResponse;

/**
 * Server reply that carries one object.
 */
public class DataResponse<T> extends ApiResponse {
	private T object;

	public DataResponse() {
	}

	public DataResponse(int code, String result) {
		super(code, result);
	}

	public T getObject() {
		return object;
	}

	public void setObject(T object) {
		this.object = object;
	}
}
