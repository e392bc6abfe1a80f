/*
 * Text-to-speech contract: set up, speak text, report completion through ICallBack, query, stop
 * and release.
 */
package com.galravio.bysk_5gyunsp.navi;

public interface TTS {

    public void init();

    public void playText(String msg);

    public void setCallback(ICallBack callback);

    public boolean isPlaying();

    public void stopSpeak();

    public void destroy();

}
