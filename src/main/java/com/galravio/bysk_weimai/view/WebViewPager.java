/*
 * Hosts a dsbridge DWebView as a pager page that exposes a JsApi object to the page's script. It
 * loads a bundled HTML page at its fileTime route. The constructor registers the API, init gives
 * the view ViewPager layout params, and initData starts the load.
 */
package com.galravio.bysk_weimai.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.galravio.bysk_weimai.dsbridge.JsApi;
import com.galravio.bysk_weimai.interfas.BasePager;

import wendu.dsbridge.DWebView;

public class WebViewPager extends BasePager {

    private DWebView mWebView;

    public WebViewPager(Context context,JsApi jsApi) {
        mWebView = new DWebView(context);
        mWebView.addJavascriptObject(jsApi, null);
    }


    @Override
    public void init() {
        ViewPager.LayoutParams params = new ViewPager.LayoutParams();
        mWebView.setLayoutParams(params);

    }

    @Override
    public void initData() {
        // The part after # picks the route inside the bundled page.
        mWebView.loadUrl("file:///android_asset/index.html#/fileTime");
    }

    @Override
    public View getView() {
        return mWebView;
    }

    @Override
    public void onDestroy() {

    }
}
