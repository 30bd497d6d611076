/*
 * Lets page JavaScript call setSessionTimeout, which makes the hosting StuWebUI force a new login;
 * the view's context must be a StuWebUI.
 */
package com.calnolia.mm.trainstu.web;

import com.calnolia.mm.trainstu.ui.StuWebUI;

class JsBridge {
	final SchoolWebView webView;

	JsBridge(SchoolWebView webView) {
		this.webView = webView;
	}

	public void setSessionTimeout() {
		((StuWebUI) webView.getContext()).forceRelogin();
	}
}
