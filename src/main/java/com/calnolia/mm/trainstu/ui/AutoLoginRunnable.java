/*
 * Deferred login attempt that LoginUI.onCreate posts to its view queue when auto-login applies.
 */
package com.calnolia.mm.trainstu.ui;

class AutoLoginRunnable implements Runnable {
	final LoginUI loginUi;

	AutoLoginRunnable(LoginUI loginui) {
		this.loginUi = loginui;
	}

	public void run() {
		this.loginUi.attemptLogin();
	}
}
