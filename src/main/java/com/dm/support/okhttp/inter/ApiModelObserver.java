/*
 * Abstract RxJava Observer that wraps a request with an optional progress dialog and forwards
 * errors to an optional ApiCallback. The dialog is built at construction whenever a context is
 * given. It is shown on subscribe only if the three-argument constructor set progress to true, and
 * it is closed on error or completion. Subclasses supply onNext.
 */
package com.dm.support.okhttp.inter;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public abstract class ApiModelObserver<T> implements Observer<T> {

	private final Context context;

	private MaterialDialog progressDialog = null;//进度条
	private boolean progress = false;
	/**
	 * Null unless one of the longer constructors is used, in which case onError skips the
	 * callback.
	 */
	private ApiCallback<?> callback = null;

	public ApiModelObserver(Context context) {
		this.context = context;
		initial();
	}

	public ApiModelObserver(Context context, ApiCallback<?> callback) {
		this(context);
		this.callback = callback;
	}

	/**
	 * progress is set after the chained constructors, but this is harmless because initial()
	 * builds the dialog without reading it.
	 */
	public ApiModelObserver(Context context, ApiCallback<?> callback, boolean progress) {
		this(context, callback);
		this.progress = progress;
	}

	private void initial() {
		if (context != null) {
			progressDialog = new MaterialDialog.Builder(context)
					.title("提示")
					.content("正在获取数据")
					.progress(true, 0)
					.build();
		}
	}

	private void show() {
		if (progressDialog != null && progress) {
			progressDialog.show();
		}
	}

	private void dismiss() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onSubscribe(Disposable d) {
		show();
	}

	@Override
	public void onError(Throwable e) {
		dismiss();
		if (callback != null) {
			callback.syncError(e);
		}
	}

	@Override
	public void onComplete() {
		dismiss();
	}

}
