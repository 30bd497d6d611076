/*
 * Positive button of the forced-upgrade dialog: it opens the update URL with an ACTION_VIEW intent
 * and never continues into the main screen, so the user stays on the login screen.
 */
package com.calnolia.mm.trainstu.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class UpgradeListener implements DialogInterface.OnClickListener {
	final LoginTask loginTask;

	UpgradeListener(LoginTask loginTask) {
		this.loginTask = loginTask;
	}

	public void onClick(DialogInterface dialog, int which) {
		// Any failure is ignored, including a missing activity to handle the URI, and the dialog
		// closes.
		try {
			Uri uri = Uri.parse(this.loginTask.updateUrl);

			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			this.loginTask.loginUi.startActivity(intent);
		} catch (Exception ex) {
		}
	}
}
