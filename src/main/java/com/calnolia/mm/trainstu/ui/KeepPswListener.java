/*
 * Click handler for the keep-password box: unchecking it also unchecks auto-login, because
 * auto-login needs a stored password. Unlike auto-login clicks, nothing is written to preferences
 * here.
 */
package com.calnolia.mm.trainstu.ui;

import android.view.View;

class KeepPswListener implements View.OnClickListener {
	final LoginUI loginUi;

	KeepPswListener(LoginUI loginui) {
		this.loginUi = loginui;
	}

	public void onClick(View v) {
		if (!this.loginUi.keepPswBox.isChecked()) {
			this.loginUi.autoLoginBox.setChecked(false);
			loginUi.autoLoginBox.postInvalidate();
		}
	}
}
