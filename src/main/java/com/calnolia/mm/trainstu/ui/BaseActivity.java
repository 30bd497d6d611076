/*
 * Base activity that gives each screen instance a numbered log tag and logs each lifecycle
 * callback under that tag. It also offers helpers for network state and the installed version
 * name. The counter is static, so the numeric suffix keeps increasing across every activity
 * instance created in the process.
 */
package com.calnolia.mm.trainstu.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

public class BaseActivity extends Activity {
	protected String logTag;
	/**
	 * Shared by all subclasses and read before increment, so the first instance created gets 0.
	 */
	static int openCount = 0;
	private String logPrefix = "trainstu";

	/**
	 * True only when an active network exists and is connected or connecting; a null active
	 * network gives false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return (networkInfo != null) && (networkInfo.isConnectedOrConnecting());
	}

	public boolean hasNetwork() {
		return isNetworkAvailable(this);
	}

	/**
	 * Returns the package's versionName, or an empty string if the lookup throws.
	 */
	public String getAppVersion() {
		String version = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);

			version = pInfo.versionName;
		} catch (Exception ex) {
		}
		return version;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The prefix is joined to the class name with no separator. Example: MainUI created first
		// gets trainstucom.calnolia.mm.trainstu.ui.MainUI-0, and the LoginUI it opens then gets
		// ...LoginUI-1.
		this.logTag = this.logPrefix + getClass().getName() + "-" + openCount++;
		Log.i(this.logTag, "onCreate");
	}

	protected void onPause() {
		super.onPause();
		Log.i(this.logTag, "onPause");
	}

	protected void onResume() {
		super.onResume();
		Log.i(this.logTag, "onResume");
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.i(this.logTag, "onSaveInstanceState");
	}

	protected void onStart() {
		super.onStart();
		Log.i(this.logTag, "onStart");
	}

	protected void onStop() {
		super.onStop();
		Log.i(this.logTag, "onStop");
	}
}
