/*
 * Contract for a speech engine that speaks text, tells whether it is speaking and reports results
 * to the ICallBack given through setCallback.
 */
package com.galravio.bysk_kgsk.navi;

/**
 * 文字转语音接口
 */
public interface TTS {
    public void setCallback(ICallBack iCallBack);

    public boolean isPlaying();

    /**
     * 播放语音
     */
    public void playText(String playText);

    /**
     * 停止播放
     */
    public void stopSpeak();

    /**
     * 初始化
     */
    public void init();

    public void destroy();


}
