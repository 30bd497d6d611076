/*
 * OK-button handler for alerts from LoginUI.showAlert; a click adds nothing beyond the dialog's
 * own dismissal.
 */
package com.calnolia.mm.trainstu.ui;

import android.content.DialogInterface;

class DialogOkListener implements DialogInterface.OnClickListener {
	DialogOkListener(LoginUI loginui) {
		this.loginUi = loginui;
	}

	final LoginUI loginUi;

	public void onClick(DialogInterface dialog, int which) {
	}
}
