/*
 * Posted by StuWebViewClient when a page finishes; it runs on the view's UI thread and passes the
 * view and URL to the hosting StuWebUI.
 */
package com.calnolia.mm.trainstu.web;

import com.calnolia.mm.trainstu.ui.StuWebUI;

class PageFinishedTask implements Runnable {
	final StuWebViewClient webViewClient;
	private final String url;

	PageFinishedTask(StuWebViewClient webViewClient, String url) {
		this.webViewClient = webViewClient;
		this.url = url;
	}

	@Override
	public void run() {
		((StuWebUI) webViewClient.webView
			.getContext())
			.onPageLoaded(webViewClient.webView, url);
	}
}
