/*
 * Posted by StuWebViewClient when a page starts loading; it runs on the view's UI thread and asks
 * the hosting StuWebUI to show its loading dialog for that URL.
 */
package com.calnolia.mm.trainstu.web;

import com.calnolia.mm.trainstu.ui.StuWebUI;

class PageStartedTask implements Runnable {
	final StuWebViewClient webViewClient;
	private final String url;

	PageStartedTask(StuWebViewClient webViewClient, String url) {
		this.webViewClient = webViewClient;
		this.url = url;
	}

	@Override
	public void run() {
		((StuWebUI) webViewClient.webView
			.getContext())
			.showLoadingDialog(webViewClient.webView, url);
	}
}
