/*
 * Listener with separate no-argument callbacks for a successful or failed result.
 */
package com.galravio.bysk_yueshan.interfas;

public interface OnDownloadResultListener {
    public void onSuccessResult();
    public void onErrorResult();
}
