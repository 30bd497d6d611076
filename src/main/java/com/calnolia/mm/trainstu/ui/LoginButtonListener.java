/*
 * Login button click handler that passes control straight to LoginUI.attemptLogin, which validates
 * the input first.
 */
package com.calnolia.mm.trainstu.ui;

import android.view.View;

class LoginButtonListener implements View.OnClickListener {
	final LoginUI loginUi;

	LoginButtonListener(LoginUI loginui) {
		this.loginUi = loginui;
	}

	public void onClick(View v) {
		this.loginUi.attemptLogin();
	}
}
