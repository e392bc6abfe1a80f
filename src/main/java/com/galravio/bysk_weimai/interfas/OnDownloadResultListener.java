package com.galravio.bysk_weimai.interfas;

/** 
* @ClassName: OnDownloadResultListener 
*/
public interface OnDownloadResultListener {
 // 加载成功
 public void onSuccessResult();

 // 加载错误
 public void onErrorResult();
}
