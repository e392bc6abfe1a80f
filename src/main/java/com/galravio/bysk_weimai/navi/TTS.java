/*
 * Text-to-speech contract to play or stop text, report completion, release.
 */
package com.galravio.bysk_weimai.navi;

/**
 * TTS
 *
 */

public interface TTS {

	void init();

	void playText(String text);
	
	void stopSpeak();

	void setCallback(ICallBack callback);

	boolean isPlaying();

	void destroy();
}
