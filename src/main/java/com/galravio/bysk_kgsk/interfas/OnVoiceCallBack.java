/*
 * Callback that receives an audio buffer with its byte size and sample value.
 */
package com.galravio.bysk_kgsk.interfas;

public interface OnVoiceCallBack {

	public void onVoice(byte[] buffer, int size, int sample);
}
