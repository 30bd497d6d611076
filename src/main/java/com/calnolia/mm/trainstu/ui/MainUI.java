/*
 * Entry activity that opens the login screen at once and finishes, so it never stays on the back
 * stack.
 */
package com.calnolia.mm.trainstu.ui;

import android.content.Intent;
import android.os.Bundle;

public class MainUI extends BaseActivity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent iLogin = new Intent(this, LoginUI.class);
		startActivity(iLogin);
		finish();
	}

	protected void onResume() {
		super.onResume();
	}
}
