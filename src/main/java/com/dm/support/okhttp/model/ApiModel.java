/*
 * Base for network models. It holds a reusable parameter builder, an optional progress dialog tied
 * to a Context, and two execute helpers. These run a Retrofit call on the io scheduler and hand
 * the result to an ApiCallback on the Android main thread. The nested Builder creates a model by
 * reflection and then sets context and progress. The dialog exists only after context() receives a
 * non-null Context, and it shows only while progress is true. Subclasses fill paramsBuilder
 * through resetDefault or resetPageDefault plus their own fields, then turn it into a map or form
 * body for the call.
 */
package com.dm.support.okhttp.model;

import android.content.Context;
import android.content.DialogInterface;

import com.afollestad.materialdialogs.MaterialDialog;
import com.elvator.support.Fusion;
import com.dm.bean.OrderPair;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.mmc.cache.MemCache;
import com.dm.mms.entity.BeanListItem;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.inter.ApiModelObserver;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public abstract class ApiModel {

	protected static final String field_create_date = "cdate";
	protected static final String field_page = "page";
	protected static final String field_store_id = "storeid";
	protected static final String field_id = "id";
	protected static final String field_could_id = "cloudid";
	protected static final String field_order = "order";
	protected static final String field_criteria = "criteria";
	protected static final String field_remark = "remark";
	protected static final String field_token = "token";

	/**
	 * Sort presets pair a field name with 0 for the ascending ones and 1 for the descending ones.
	 */
	protected static final OrderPair idAscending = new OrderPair(field_store_id, 0);
	protected static final OrderPair idDescending = new OrderPair(field_store_id, 1);
	protected static final OrderPair dateAscending = new OrderPair(field_create_date, 0);
	protected static final OrderPair dateDescending = new OrderPair(field_create_date, 1);

	protected Context context;
	/**
	 * One builder per model, shared by every request it makes; each reset clears the fields of the
	 * previous request.
	 */
	protected final ParamsBuilder paramsBuilder;
	protected MaterialDialog progressDialog;
	protected boolean progress;

	protected ApiModel() {
		paramsBuilder = ParamsBuilder.newInstance();
	}

	/**
	 * Closes and drops any dialog built for an earlier context before making a new one; with a
	 * null context the dialog becomes null, so show and dismiss do nothing.
	 */
	protected void initialProgress() {
		if (context != null) {
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				progressDialog = null;
			}
			progressDialog = new MaterialDialog.Builder(context).title("提示").content("正在获取数据").progress(true, 0).build();
		} else {
			progressDialog = null;
		}
	}

	protected void show() {
		show(null);
	}

	/**
	 * A listener, when given, replaces the dialog's cancel handler before it is shown.
	 */
	protected void show(DialogInterface.OnCancelListener listener) {
		if (progressDialog != null && progress) {
			if (listener != null) {
				progressDialog.setOnCancelListener(listener);
			}
			progressDialog.show();
		}
	}

	protected void dismiss() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Returns the builder's own map rather than a copy, so a later reset or put on this model also
	 * changes a map handed out earlier.
	 */
	protected Map<String, String> getApiDefaultParam() {
		paramsBuilder.resetDefault();
		return paramsBuilder.build();
	}

	/**
	 * The default token and store id, plus page set to "-1".
	 */
	protected Map<String, String> getApiQueryParam() {
		paramsBuilder.resetPageDefault();
		return paramsBuilder.build();
	}

	protected Map<String, String> getApiTokenParam() {
		paramsBuilder.resetDefault();
		return paramsBuilder.build();
	}

	/**
	 * Null values are skipped, so the body holds only keys with a value, in the map's iteration
	 * order.
	 */
	protected RequestBody parseRequestBody(Map<String, String> param) {
		FormBody.Builder builder = new FormBody.Builder();
		for (String key : param.keySet()) {
			String value = param.get(key);
			if (value == null) {
				continue;
			}
			builder.add(key, value);
		}
		return builder.build();
	}

	public void context(Context context) {
		this.context = context;
		initialProgress();
	}

	public void progress(boolean progress) {
		this.progress = progress;
	}

	/**
	 * Each emitted item goes to callback.syncSuccess on the main thread. The observer receives
	 * only the context, so error and completion are handled by ApiModelObserver alone.
	 */
	protected <T> void execute(Observable<T> observable, ApiCallback<T> callback) {
		observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new ApiModelObserver<T>(context) {
					@Override
					public void onNext(T t) {
						callback.syncSuccess(t);
					}
				});
	}

	/**
	 * Shows the dialog on subscribe and closes it before the callback runs, so the callback sees a
	 * closed dialog on success or error.
	 */
	protected <T> void execute(Single<T> single, ApiCallback<T> callback) {
		single.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new SingleObserver<T>() {
					@Override
					public void onSubscribe(Disposable d) {
						// Cancelling the dialog reports "请求已被取消" through syncFailed and disposes
						// the request, so neither onSuccess nor onError follows.
						show((dialog) -> {
							callback.syncFailed("请求已被取消");
							d.dispose();
						});
					}

					@Override
					public void onSuccess(T t) {
						dismiss();
						callback.syncSuccess(t);
					}

					@Override
					public void onError(Throwable e) {
						dismiss();
						callback.syncError(e);
					}
				});
	}

	/**
	 * Fluent builder over a HashMap of form fields; a put with an existing name replaces the
	 * earlier value.
	 */
	protected static class ParamsBuilder {

		private final Map<String, String> params = new HashMap<>();

		private ParamsBuilder() {
		}

		public static ParamsBuilder newInstance() {
			return new ParamsBuilder();
		}

		/**
		 * Values that Fusion.isEmpty reports as empty are left out entirely instead of being sent
		 * blank.
		 */
		public ParamsBuilder put(String name, String value) {
			if (!Fusion.isEmpty(value)) {
				params.put(name, value);
			}
			return this;
		}

		public ParamsBuilder put(String name, float value) {
			params.put(name, String.valueOf(value));
			return this;
		}

		public ParamsBuilder put(String name, int value) {
			params.put(name, String.valueOf(value));
			return this;
		}

		public ParamsBuilder put(String name, boolean value) {
			params.put(name, String.valueOf(value));
			return this;
		}

		public ParamsBuilder put(String name, long value) {
			params.put(name, String.valueOf(value));
			return this;
		}

		/**
		 * Sent as epoch milliseconds; the date must not be null.
		 */
		public ParamsBuilder put(String name, Date value) {
			params.put(name, String.valueOf(value.getTime()));
			return this;
		}

		/**
		 * Sent as the entity's JSON text from toJSONString.
		 */
		public <T extends BeanListItem> ParamsBuilder put(String name, T entity) {
			params.put(name, entity.toJSONString());
			return this;
		}

		public ParamsBuilder clear() {
			params.clear();
			return this;
		}

		/**
		 * Clears all fields, then sets the token from MemCache and the id of the current store,
		 * which must exist.
		 */
		public ParamsBuilder resetDefault() {
			params.clear();
			params.put(field_token, MemCache.getToken());
			params.put(field_store_id, String.valueOf(AsyncMemCacheUtils.getCurrentStore().getId()));
			return this;
		}

		public ParamsBuilder resetPageDefault(){
			params.clear();
			params.put(field_token, MemCache.getToken());
			params.put(field_store_id, String.valueOf(AsyncMemCacheUtils.getCurrentStore().getId()));
			params.put(field_page, "-1");
			return this;
		}

		public Map<String, String> build() {
			return params;
		}

		/**
		 * Joins pairs as name=value with & between, in HashMap order; for example token=a and
		 * page=-1 give "token=a&page=-1" or the reverse, with values appended as they are.
		 */
		public String toUrlRequestString() {
			StringBuilder builder = new StringBuilder();
			for (String field : params.keySet()) {
				if (builder.length() > 0) {
					builder.append("&");
				}
				builder.append(field);
				builder.append("=");
				builder.append(params.get(field));
			}
			return builder.toString();
		}

		public RequestBody toRequestBody() {
			FormBody.Builder builder = new FormBody.Builder();
			for (String key : params.keySet()) {
				String value = params.get(key);
				if (value == null) {
					continue;
				}
				builder.add(key, value);
			}
			return builder.build();
		}
	}

	/**
	 * Creates a model of the given class, then applies context and progress in a chain. The
	 * one-argument newInstance leaves the context unset and progress off; the two-argument one
	 * turns progress on.
	 */
	public static class Builder<T extends ApiModel> {

		private T object;

		public static <T extends ApiModel> T newInstance(Class<T> clazz) {
			return getInstance(clazz).progress(false).get();
		}

		public static <T extends ApiModel> T newInstance(Class<T> clazz, Context context) {
			return getInstance(clazz).context(context).progress(true).get();
		}

		public static <T extends ApiModel> T newInstance(Class<T> clazz, Context context, boolean progress) {
			return getInstance(clazz).context(context).progress(progress).get();
		}

		public static <T extends ApiModel> Builder<T> getInstance(Class<T> clazz) {
			return new Builder<>(clazz);
		}

		/**
		 * Uses the class's no-argument constructor, which must be reachable from this package.
		 */
		private Builder(Class<T> clazz) {
			try {
				object = clazz.newInstance();
			} catch (Exception e) {
			}
		}

		public Builder<T> context(Context context) {
			object.context(context);
			return this;
		}

		public Builder<T> progress(boolean progress) {
			object.progress(progress);
			return this;
		}

		public T get() {
			return object;
		}
	}
}
