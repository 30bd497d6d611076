/*
 * WebView set up for the school site: JavaScript is on, pages can reach JsBridge as
 * 'webViewJSUtil', and StuWebViewClient gets load events and decides where links open.
 */
package com.calnolia.mm.trainstu.web;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class SchoolWebView extends WebView {
	private String tag = "StuWebView";

	public SchoolWebView(Context context) {
		super(context);
		WebSettings settings = getSettings();
		// 支持javascript
		settings.setJavaScriptEnabled(true);
		addJavascriptInterface(new JsBridge(this), "webViewJSUtil");
		// 覆盖WebViewClient，并接收事件
		setWebViewClient(new StuWebViewClient(this));
	}

	@Override
	public void loadUrl(String url) {
		super.loadUrl(url);
	}
}
