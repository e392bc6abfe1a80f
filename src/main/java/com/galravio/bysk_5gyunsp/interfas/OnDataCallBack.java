/*
 * Hands a single string of data to whoever implements this callback.
 */
package com.galravio.bysk_5gyunsp.interfas;

/**
 * Describe: 数据回调
 */

public interface OnDataCallBack {
    void onData(String data);
}
