package com.galravio.bysk_jima.interfas;

/**
 * 描述：音视频遥控接口
 */

public interface OnVideoCallBack {
	//图像数据
	void onVideo(byte[] bytes, int type, int len);
}
