/*
 * Callback that reports whether a download succeeded or failed.
 */
package com.galravio.bysk_jima.interfas;

public interface OnDownloadResultListener {
	/**
	 * 成功回调
	 */
	void onSuccessResult();

	/**
	 * 失败回调
	 */
	void onErrorResult();
}
