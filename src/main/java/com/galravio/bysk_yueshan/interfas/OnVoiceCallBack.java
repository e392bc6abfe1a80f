/*
 * Callback that receives a slice of a byte array, given by offset and size.
 */
package com.galravio.bysk_yueshan.interfas;

public interface OnVoiceCallBack {
	void onVoice(byte[] data, int offset, int size);
}
