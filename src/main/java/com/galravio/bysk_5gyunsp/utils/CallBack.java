/*
 * Reports success or failure of an operation, with no result or error details.
 */
package com.galravio.bysk_5gyunsp.utils;

public interface CallBack {

    public void onSuccess();

    public void onError();

}
