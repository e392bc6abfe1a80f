/*
 * Text-to-speech contract: init before use, play or stop text, destroy to release.
 */
package com.galravio.bysk_jima.navi;

public interface TTS {
	
	// 初始化
	void init();

	// 释放
	void destroy();

	// 是否正在播放
	boolean isPlaying();

	void setCallback(ICallBack callback);

	void playText(String s);

	void stopSpeak();
}
