/*
 * Hosts a DWebView that exposes a given JsApi object to page script and shows a bundled local
 * page. The constructor registers the API, init gives the view ViewPager layout params, and
 * initData loads the asset page at its fileTime route.
 */
package com.galravio.bysk.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.galravio.bysk.dsbridge.JsApi;
import com.galravio.bysk.interfas.BasePager;

import wendu.dsbridge.DWebView;

public class WebViewPager extends BasePager {

    private DWebView mWebView;

    public WebViewPager(Context context, JsApi jsApi) {
        mWebView = new DWebView(context);
        // Registered in the constructor, before initData loads any page, so the page's script can
        // call it as soon as it runs.
        mWebView.addJavascriptObject(jsApi,null);
    }



    @Override
    public void init() {
        ViewPager.LayoutParams params = new ViewPager.LayoutParams();
        mWebView.setLayoutParams(params);
    }

    @Override
    public void initData() {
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
