/*
 * Reports an outcome through one of two methods, success or error, neither taking arguments.
 */
package com.galravio.bysk_kgsk.utils;

public interface CallBack {

    void onSuccess();
    void onError();
}
