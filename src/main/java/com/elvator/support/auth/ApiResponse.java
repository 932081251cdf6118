package com.elvator.support.auth;

/**
 * Basic server reply: a status code, a result message and cn, a bit set of what changed on the server.
 */
public class ApiResponse {
	public int code;
	public String result;
	public long cn;

	public ApiResponse() {
	}

	public ApiResponse(int code, String result) {
		this.code = code;
		this.result = result;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public long getCn() {
		return cn;
	}

	public void setCn(long cn) {
		this.cn = cn;
	}
}
