/*
 * Shows the school site in a SchoolWebView after login. onCreate installs the session cookie
 * passed by LoginUI, then loads either a pending notification page or the main page. The
 * notification entry is a path in shared preferences that is joined to the stored school domain.
 * It is loaded on create and on each resume, and cleared when onPageLoaded receives exactly that
 * URL. Back moves through web history first; after that, a second press within five seconds
 * returns to login without auto-login.
 */
package com.calnolia.mm.trainstu.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.calnolia.mm.trainstu.R;
import com.calnolia.mm.trainstu.web.SchoolWebView;

public class StuWebUI extends BaseActivity {
	private SchoolWebView webView;
	ProgressDialog progressDialog;
	/**
	 * Set at creation and reset by each exit hint; a back press within 5000 ms of it returns to
	 * login, so pressing back right after the screen opens leaves at once.
	 */
	private long startTime = System.currentTimeMillis();

	public void clearNotifyUrl() {
		SharedPreferences settings = getSharedPreferences("DefaultAccount",
				MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("NTFURL", "");
		editor.commit();
	}

	/**
	 * Replaces any existing dialog so that at most one is shown; dismiss errors are only logged.
	 * The new dialog is indeterminate and cancelable.
	 */
	public void showLoadingDialog(WebView view, String url) {
		if (this.progressDialog != null)
			try {
				this.progressDialog.dismiss();
			} catch (Exception ex) {
				Log.e(this.logTag, ex.getMessage());
			}
		this.progressDialog = ProgressDialog.show(this, "", "", true, true);
	}

	/**
	 * LoginUI.onCreate reads tryAutoLogin; false leaves the user on the form.
	 */
	public void returnToLogin(boolean tryAutoLogin) {
		Intent iLogin = new Intent();
		iLogin.putExtra("tryAutoLogin", tryAutoLogin);
		iLogin.setClass(this, LoginUI.class);
		startActivity(iLogin);
		finish();
	}

	public String getNotifyUrl() {
		SharedPreferences settings = getSharedPreferences("DefaultAccount",
				MODE_MULTI_PROCESS);
		return settings.getString("NTFURL", "");
	}

	public void onPageLoaded(WebView view, String url) {
		try {
			this.progressDialog.dismiss();
		} catch (Exception ex) {
			Log.e(this.logTag, ex.getMessage());
		}

		String ntfUrl = getNotifyUrl();
		if (url.equals("http://" + getSchoolDomain() + ntfUrl))
			clearNotifyUrl();
	}

	public String getSchoolDomain() {
		SharedPreferences settings = getSharedPreferences("DefaultAccount",
				MODE_MULTI_PROCESS);
		return settings.getString("SCHOOL_DOMAIN", "");
	}

	/**
	 * Shows a timeout toast and returns to login with auto-login allowed, so stored credentials
	 * can sign in again.
	 */
	public void forceRelogin() {
		Toast toast = Toast.makeText(this, "登录超时，您需要重新登录",
				Toast.LENGTH_SHORT);
		toast.show();
		returnToLogin(true);
		finish();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String targetUrl = intent.getStringExtra("targetUrl");
		String cookieInputUrl = intent.getStringExtra("cookieUrl");
		String cookieInputStr = intent.getStringExtra("cookieStr");
		this.webView = new SchoolWebView(this);
		setContentView(this.webView);

		CookieSyncManager cookieSyncManager = CookieSyncManager
				.createInstance(this.webView.getContext());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// Every cookie is removed first, so only this login's session cookie remains; sync
		// persists it before the first load.
		cookieManager.removeAllCookie();
		cookieManager.setCookie(cookieInputUrl, cookieInputStr);
		cookieSyncManager.sync();

		// A pending notification path takes priority over targetUrl.
		String ntfUrl = getNotifyUrl();
		if ((ntfUrl != null) && (ntfUrl.trim().length() > 0))
			this.webView.loadUrl("http://" + getSchoolDomain() + ntfUrl);
		else
			this.webView.loadUrl(targetUrl);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.stu_web_ui, menu);
		return true;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Web history is used up before the exit logic applies.
			if ((this.webView.canGoBack()) && (keyCode == KeyEvent.KEYCODE_BACK)) {
				this.webView.goBack();
				break;
			}
			// First press after more than 5000 ms shows the hint and restarts the window; a second
			// press within 5000 ms returns to login with tryAutoLogin false.
			if (System.currentTimeMillis() - this.startTime > 5000L) {
				Toast.makeText(getApplicationContext(), "再按一次退出", 1000).show();

				this.startTime = System.currentTimeMillis();
			} else {
				returnToLogin(false);
			}

			break;
		// Keys other than back get the default handling and its return value.
		default:
			retValue = super.onKeyDown(keyCode, event);
		}

		return retValue;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		// Each handled item returns true; any other item goes to the default handler.
		switch (item.getItemId()) {
		case R.id.menu_adm_web_ui_refresh:
			this.webView.reload();

			break;
		case R.id.menu_adm_web_ui_backward:
			if (this.webView.canGoBack()) {
				this.webView.goBack();
			} else {
				Toast toast = Toast.makeText(getApplicationContext(),
						"没有前一页了", Toast.LENGTH_SHORT);
				toast.show();
			}
			break;

		case R.id.menu_adm_web_ui_forward:
			if (this.webView.canGoForward())
				this.webView.goForward();
			else {
				Toast toast = Toast.makeText(getApplicationContext(),
						"没有后一页了", Toast.LENGTH_SHORT);
				toast.show();
			}
			break;

		case R.id.menu_adm_web_ui_clear_cache:
			this.webView.clearCache(true);

			Toast toast = Toast.makeText(getApplicationContext(), "缓存清理成功",
					Toast.LENGTH_SHORT);
			toast.show();
			break;

		default:
			retValue = super.onOptionsItemSelected(item);
		}

		return retValue;
	}

	protected void onDestroy() {
		// Dismissed here so the dialog does not outlive the activity's window.
		if (this.progressDialog != null)
			this.progressDialog.dismiss();
		super.onDestroy();
	}

	protected void onResume() {
		// Checked on every resume, so a path stored while this screen was paused is opened on
		// return.
		String ntfUrl = getNotifyUrl();
		if ((ntfUrl != null) && (ntfUrl.trim().length() > 0)) {
			this.webView.loadUrl("http://" + getSchoolDomain() + ntfUrl);
		}
		super.onResume();
	}
}
