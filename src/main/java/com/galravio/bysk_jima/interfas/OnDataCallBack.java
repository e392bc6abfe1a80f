package com.galravio.bysk_jima.interfas;

/**
 * 描述：音视频传输自定义回调
 */

public interface OnDataCallBack {
	//网络自定义协议
	void onData(String data);
}
