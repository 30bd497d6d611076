/*
 * Reports page start and finish to the hosting StuWebUI by posting tasks to the view, and opens
 * links inside the view only when their host is the school's own.
 */
package com.calnolia.mm.trainstu.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calnolia.mm.trainstu.ui.StuWebUI;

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
		// post runs the UI call on the view's thread after this callback returns.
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
		// 只在本视图中打开学校网站的链接，其它链接交给浏览器，不让它们用到 webViewJSUtil
		String schoolHost = Uri.parse("http://" + ((StuWebUI) webView.getContext()).getSchoolDomain()).getHost();
		Uri link = Uri.parse(url);
		// Hosts must match exactly, ignoring case, so a subdomain or a hostless link such as
		// mailto: goes to an external app; returning true means the view loads only what this
		// method passes to loadUrl.
		if (schoolHost != null && schoolHost.equalsIgnoreCase(link.getHost()))
			view.loadUrl(url);
		else
			view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, link));
		return true;
	}
}
