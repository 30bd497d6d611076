/*
 * Click handler for the auto-login box: checking it also checks keep-password, and every click
 * stores the box's new state in preferences at once.
 */
package com.calnolia.mm.trainstu.ui;

import android.view.View;

class AutoLoginListener implements View.OnClickListener {
	final LoginUI loginUi;

	AutoLoginListener(LoginUI loginui) {
		this.loginUi = loginui;
	}

	public void onClick(View v) {
		if (this.loginUi.autoLoginBox.isChecked()) {
			this.loginUi.keepPswBox.setChecked(true);
			loginUi.keepPswBox.postInvalidate();
		}
		this.loginUi.saveAutoLogin(this.loginUi.autoLoginBox.isChecked());
	}
}
