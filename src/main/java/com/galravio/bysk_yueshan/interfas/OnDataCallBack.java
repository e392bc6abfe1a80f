/*
 * Callback interface that hands its implementer a single String payload.
 */
package com.galravio.bysk_yueshan.interfas;

public interface OnDataCallBack {
	void onData(String data);
}
