/*
 * Receives voice bytes as a buffer slice given by offset and length.
 */
package com.galravio.bysk_weimai.interfas;

/** 
 * @ClassName: OnVoiceCallBack 
 */
public interface OnVoiceCallBack {
	public void onVoice(byte[] videodata, int offset, int length);
}
