/*
 * Callback signalled on completion, passing back an integer wTypeId.
 */
package com.galravio.bysk_jima.navi;

public interface ICallBack {
	public void onCompleted(int wTypeId);
}
