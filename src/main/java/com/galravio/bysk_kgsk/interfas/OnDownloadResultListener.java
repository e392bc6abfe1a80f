package com.galravio.bysk_kgsk.interfas;

/**文件下载回调接口
 * */
public interface OnDownloadResultListener {
	
	/**成功回调*/
	public void onSuccessResult();
	
	/**失败回调*/
	public void onErrorResult();
	
}
