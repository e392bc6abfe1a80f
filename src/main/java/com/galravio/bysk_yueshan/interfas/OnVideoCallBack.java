/*
 * Callback that receives a slice of a byte array, given by offset and size.
 */
package com.galravio.bysk_yueshan.interfas;

public interface OnVideoCallBack {
	void onVideo(byte[] data, int offset, int size);
}
