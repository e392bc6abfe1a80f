package com.galravio.bysk_jima.interfas;

/**
 * 描述：音视频遥控接口
 */

public interface OnVoiceCallBack {
	//音频数据
	void onVoice(byte[] bytes, int type, int len);
}
