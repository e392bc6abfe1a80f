/*
 * Callback reporting completion with an integer error code.
 */
package com.galravio.bysk_weimai.navi;

public interface ICallBack {

    void onCompleted(int error);

}
