/*
 * Negative button of the optional-upgrade dialog: it declines the upgrade and continues into the
 * student web screen as after a normal login.
 */
package com.calnolia.mm.trainstu.ui;

import android.content.DialogInterface;

class SkipUpgradeListener implements DialogInterface.OnClickListener {
	final LoginTask loginTask;

	SkipUpgradeListener(LoginTask loginTask) {
		this.loginTask = loginTask;
	}

	public void onClick(DialogInterface dialog, int which) {
		this.loginTask.enterMainUi();
	}
}
