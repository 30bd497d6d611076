package com.calnolia.mm.trainstu.web;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 覆盖WebViewClient，对页面开始加载和完成加载事件进行响应
 */
class StuWebViewClient extends WebViewClient {
	final SchoolWebView webView;

	StuWebViewClient(SchoolWebView webView) {
		this.webView = webView;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		Log.i(url,"done loading:"+url);
		this.webView.post(new PageFinishedTask(this,url));
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		Log.i(url,"start loading:"+url);
		this.webView.post(new PageStartedTask(this,url));
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}
}
