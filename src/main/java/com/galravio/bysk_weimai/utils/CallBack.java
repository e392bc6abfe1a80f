/*
 * Declares a callback with parameterless onSuccess and onError hooks.
 */
package com.galravio.bysk_weimai.utils;

public interface CallBack
{
   public void onSuccess();
    public void onError();

}
