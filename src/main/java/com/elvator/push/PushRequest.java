package com.elvator.push;

import com.github.kevinsawicki.http.HttpRequest;

/**
 * HTTP request of the push poller.
 */
public class PushRequest extends HttpRequest {

	public PushRequest(CharSequence url, String method) throws HttpRequestException {
		super(url, method);
	}

	public static PushRequest post(CharSequence url) throws HttpRequestException {
		return new PushRequest(url, METHOD_POST);
	}
}
