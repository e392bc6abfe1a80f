/*
 * Callback with two outcomes, success or error, carrying no data.
 */
package com.galravio.bysk_jima.utils;

public interface CallBack{
    void onSuccess();
    void onError();
}
