/*
 * Base for models that need a Retrofit interface of type T. It finds T by reflection from the
 * subclass's declaration, builds it through RetrofitUtils and caches it in apiInstance. The
 * instance is rebuilt only when the base URL recorded in lastDomainUrl no longer matches. Both
 * reset methods share that field, so calling one after the other with different URLs forces a
 * rebuild.
 */
package com.dm.support.okhttp.model;

import com.dm.dmbtspp.DmBTSPPApplication;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.support.okhttp.RetrofitUtils;

import java.lang.reflect.ParameterizedType;

public abstract class AbstractNetModel<T> extends ApiModel {

	private String lastDomainUrl = MMCUtil.getUrl("");
	protected T apiInstance = null;

	@SuppressWarnings("unchecked")
	private Class<T> getParameterType() {
		return (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass())
				.getActualTypeArguments()[0];
	}

	private boolean domainChanged() {
		if (lastDomainUrl == null) {
			return true;
		}
		String url = MMCUtil.getUrl("");
		if (lastDomainUrl.equals(url)) {
			return false;
		} else {
			lastDomainUrl = url;
			return true;
		}
	}

	/**
	 * Synchronized on the model so concurrent callers do not build the instance twice;
	 * domainChanged is only consulted when an instance exists.
	 */
	protected synchronized void resetApiInstance() {
		if (apiInstance != null && !domainChanged()) {
			return;
		}
		apiInstance = RetrofitUtils.get(getParameterType());
	}

	protected synchronized void resetMmlApiInstance() {
		String url;
		if (MMCUtil.isDebug) {
			url = "https://test.service.example/mml/";
		} else {
			url = PreferenceCache.getAccountService(DmBTSPPApplication.getContext());
		}
		// Builds against the debug base URL or the account service URL stored in preferences, and
		// records it so later calls reuse the instance.
		if (apiInstance == null || !url.equals(lastDomainUrl)) {
			lastDomainUrl = url;
			apiInstance = RetrofitUtils.get(url, getParameterType());
		}
	}

}
