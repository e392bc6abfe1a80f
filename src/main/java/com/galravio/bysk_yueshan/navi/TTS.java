/*
 * Contract to initialize, play text, stop, destroy, query playback and set an ICallBack.
 */
package com.galravio.bysk_yueshan.navi;

public interface TTS {
	void init();
	void playText(String content);
	void stopSpeak();
	void destroy();
	void setCallback(ICallBack callback);
    boolean isPlaying();
}
