package com.elvator.support.net;

import java.io.File;

/**
 * Callbacks of NetworkRequestDialog. prepare and replace return -200 to go on with the request
 * (any other value is taken as the result); handleResponse and handleDownload return true when
 * the reply was accepted; onSuccess and onFail return true when they gave their own message.
 */
public interface INetworkRequestListener {
	int prepare(NetworkRequestDialog dialog);

	int replace();

	boolean handleResponse(String body);

	boolean handleDownload(File file);

	boolean onSuccess();

	boolean onFail();
}
