/*
 * Hosts a DWebView that exposes the given JsApi object to the page's JavaScript and shows a page
 * bundled in the app assets. The constructor registers the bridge object, init sets ViewPager
 * layout params, and initData loads the page.
 */
package com.galravio.bysk_yueshan.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.galravio.bysk_yueshan.dsbridge.JsApi;
import com.galravio.bysk_yueshan.interfas.BasePager;

import wendu.dsbridge.DWebView;

public class WebViewPager extends BasePager {

        private DWebView mWebView;

        public WebViewPager(Context context, JsApi jsApi) {
            mWebView = new DWebView(context);
            // The object is registered with a null namespace before any page is loaded.
            mWebView.addJavascriptObject(jsApi, null);
        }

        @Override
        public void init() {
            ViewPager.LayoutParams layoutParams =
                    new ViewPager.LayoutParams();
            mWebView.setLayoutParams(layoutParams);
        }

        @Override
        public void initData() {
            // The text after # is a URL fragment, so it is read by the page itself rather than
            // used to find the asset file.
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
