/*
 * Login screen that collects a school code, account and password, validates them, and starts a
 * LoginTask. The task later calls back into this activity to show alerts, persist settings and
 * open the web screen. Persisted state lives in the multi-process "DefaultAccount" preferences.
 * onCreate reads them to prefill the form, and StuWebUI reads them for the domain. Each creation
 * starts the push service. If auto-login is checked and the launching intent allows it, a login
 * attempt is posted to run later.
 */
package com.calnolia.mm.trainstu.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.calnolia.mm.trainstu.R;
import com.calnolia.mm.trainstu.service.PushService;

public class LoginUI extends BaseActivity {
	private EditText schoolCodeInput;
	private EditText accountInput;
	private EditText passwordInput;
	private Button loginButton;
	CheckBox keepPswBox;
	CheckBox autoLoginBox;
	/**
	 * Copied from the inputs by attemptLogin just before the task starts, so the background task
	 * reads plain strings; LoginTask fills schoolDomain itself.
	 */
	protected String schoolCode;
	protected String account;
	protected String password;
	protected String schoolDomain;
	/**
	 * Paths appended to schoolDomain by LoginTask.
	 */
	String preLoginPath = "/m/stu/pre-login";
	String loginPath = "/m/stu/login";
	String mainPath = "/m/stu/main";
	ProgressDialog progressDialog;

	/**
	 * Called only from openStuWebUi, so the form is saved only after a login succeeds. The
	 * password is kept only while keep-password is checked; otherwise it is stored as an empty
	 * string.
	 */
	public void saveAccount() {
		SharedPreferences settings = getSharedPreferences("DefaultAccount",
				MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("SCHOOL_CODE", this.schoolCodeInput.getText()
				.toString());
		editor.putString("LOGIN_ACCOUNT", this.accountInput.getText()
				.toString());
		if (this.keepPswBox.isChecked()) {
			editor.putString("LOGIN_PSW", this.passwordInput.getText()
					.toString());
		} else {
			editor.putString("LOGIN_PSW", "");
		}
		editor.putBoolean("KEEP_PSW", this.keepPswBox.isChecked());
		editor.putBoolean("AUTO_LOGIN", this.autoLoginBox.isChecked());
		editor.commit();
	}

	public void saveSchoolDomain(String schoolDomain) {
		// A blank domain is skipped, so any previously stored domain stays.
		if ((schoolDomain == null) || (schoolDomain.trim().length() == 0))
			return;
		SharedPreferences settings = getSharedPreferences("DefaultAccount",
				MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("SCHOOL_DOMAIN", schoolDomain);
		editor.commit();
	}

	public void showAlert(String title, String msg) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(title);
		alert.setMessage(msg);
		alert.setPositiveButton("确定", new DialogOkListener(this));
		alert.show();
	}

	/**
	 * StuWebUI installs the cookie for cookieUrl before loading url. finish removes the login
	 * screen from the back stack.
	 */
	public void openStuWebUi(String url, String cookieUrl, String cookie) {
		saveAccount();
		Intent intent = new Intent();
		intent.putExtra("targetUrl", url);
		intent.putExtra("cookieUrl", cookieUrl);
		intent.putExtra("cookieStr", cookie);
		intent.setClass(this, StuWebUI.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Writes only the auto-login flag, at click time, unlike saveAccount, which waits for a
	 * successful login.
	 */
	public void saveAutoLogin(boolean autoLogin) {
		SharedPreferences settings = getSharedPreferences("DefaultAccount",
				MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("AUTO_LOGIN", autoLogin);
		editor.commit();
	}

	/**
	 * Checks the school code, the account and the password in that order. It stops at the first
	 * empty one with a toast and focuses that field, then requires a network.
	 */
	public void attemptLogin() {
		String schoolCode = this.schoolCodeInput.getText().toString();
		if (schoolCode.length() == 0) {
			Toast toast = Toast.makeText(getApplicationContext(), "请输入学校代码",
					Toast.LENGTH_SHORT);
			toast.show();
			this.schoolCodeInput.requestFocus();
			return;
		}
		String name = this.accountInput.getText().toString();
		if (name.length() == 0) {
			Toast toast = Toast.makeText(getApplicationContext(), "请输入账号",
					Toast.LENGTH_SHORT);
			toast.show();
			this.accountInput.requestFocus();
			return;
		}
		String pw = this.passwordInput.getText().toString();
		if (pw.length() == 0) {
			Toast toast = Toast.makeText(getApplicationContext(), "请输入密码",
					Toast.LENGTH_SHORT);
			toast.show();
			this.passwordInput.requestFocus();
			return;
		}
		if (!hasNetwork()) {
			Toast toast = Toast.makeText(getApplicationContext(), "没有网络连接，请先连接网络",
					Toast.LENGTH_SHORT);
			toast.show();
			return;
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		// Re-read into fields here because the background task must not touch the views.
		this.schoolCode = this.schoolCodeInput.getText().toString();
		this.account = this.accountInput.getText().toString();
		this.password = this.passwordInput.getText().toString();
		LoginTask task = new LoginTask(this);
		task.execute(new LoginUI[] { this });
	}

	public void savePushConfig(String pushIp, String pushPort, String uuid) {
		// Saves only a complete set: a non-empty IP, a non-blank port, and a uuid whose trimmed
		// length is exactly 32. Anything else leaves the previous values in place; only the uuid
		// is stored trimmed.
		if ((pushIp == null) || (pushIp.length() == 0)
				|| (pushPort == null) || (pushPort.trim().length() == 0)
				|| (uuid == null) || (uuid.trim().length() != 32))
			return;
		SharedPreferences settings = getSharedPreferences("DefaultAccount",
				MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("PUSH_IP", pushIp);
		editor.putString("PUSH_PORT", pushPort);
		editor.putString("UUID", uuid.trim());
		editor.commit();
	}

	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = new Intent(getApplicationContext(), PushService.class);
		getApplicationContext().startService(intent);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.cmm_login_ui);

		this.schoolCodeInput = findViewById(R.id.login_ui_school_code);
		this.accountInput = findViewById(R.id.login_ui_login_account);
		this.passwordInput = findViewById(R.id.login_ui_login_psw);
		this.loginButton = findViewById(R.id.login_ui_login_button);
		this.keepPswBox = findViewById(R.id.login_ui_keep_psw);
		this.autoLoginBox = findViewById(R.id.login_ui_auto_login);
		// Prefill happens only on a fresh start; on restore the fields keep the state the
		// framework saved for them.
		if (savedInstanceState == null) {
			SharedPreferences settings = getSharedPreferences("DefaultAccount",
					MODE_MULTI_PROCESS);

			this.schoolCodeInput.setText(settings.getString("SCHOOL_CODE", ""));

			this.accountInput
					.setText(settings.getString("LOGIN_ACCOUNT", ""));

			this.passwordInput.setText(settings.getString("LOGIN_PSW", ""));

			this.keepPswBox.setChecked(settings.getBoolean("KEEP_PSW", false));

			this.autoLoginBox.setChecked(settings.getBoolean("AUTO_LOGIN",
					false));
		}
		this.loginButton.setOnClickListener(new LoginButtonListener(this));

		this.keepPswBox.setOnClickListener(new KeepPswListener(this));

		this.autoLoginBox.setOnClickListener(new AutoLoginListener(this));

		// Defaults to true, so a plain launch such as one from MainUI may auto-login. StuWebUI
		// passes false when the user backs out and true on a forced relogin.
		boolean tryAutoLogin = true;
		Intent iLogin = getIntent();
		if (iLogin != null)
			try {
				tryAutoLogin = iLogin.getBooleanExtra("tryAutoLogin", true);
			} catch (Exception ex) {
				ex.printStackTrace();
				tryAutoLogin = true;
			}
		// Posting to the root view runs attemptLogin after onCreate returns instead of during it.
		if ((this.autoLoginBox.isChecked()) && (tryAutoLogin))
			this.autoLoginBox.getRootView().post(new AutoLoginRunnable(this));
	}

	protected void onResume() {
		super.onResume();
	}
}
