/*
 * Reports that an operation has completed, with an integer error code.
 */
package com.galravio.bysk_5gyunsp.navi;

public interface ICallBack {

    public void onCompleted(int errCode);

}
