/*
 * Callback that hands a single string of data to its receiver.
 */
package com.galravio.bysk_kgsk.interfas;

public interface OnDataCallBack {

	public void onData(String data);
}
