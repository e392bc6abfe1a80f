/*
 * Completion callback, used by TTS.setCallback, that delivers one integer result.
 */
package com.galravio.bysk_kgsk.navi;

public interface ICallBack {

    public void onCompleted(int result);

}
