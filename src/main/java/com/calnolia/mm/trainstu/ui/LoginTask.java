/*
 * Logs in to a school server in the background with three sequential HTTP GETs. The first resolves
 * the school code to a domain, the second fetches a login ticket and a session cookie, and the
 * third sends a hashed password with that cookie. Each step fills fields that the next step and
 * handleResult read, so the order in login matters. Any exception becomes result code "100" with a
 * message. Back on the UI thread, handleResult dismisses the progress dialog, then shows the
 * failure, offers an upgrade, or opens the web screen.
 */
package com.calnolia.mm.trainstu.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.calnolia.mm.trainstu.codec.ApiCodec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

class LoginTask extends AsyncTask {
	final LoginUI loginUi;
	private String loginTicket;
	private String cookie;
	/**
	 * Server result code; only "0" counts as success, and "100" is set locally when any step
	 * throws.
	 */
	private String loginResult;
	private String resultDesc;
	/**
	 * Applied as both the connect and the read timeout of every request, in milliseconds.
	 */
	private int timeoutMs = 10000;
	private String logTag = "LoginUI.LoginTask";
	private String pushIp;
	private String pushPort;
	private String uuid;
	/**
	 * Package-visible so the upgrade listeners can open it.
	 */
	String updateUrl;
	private String lastVersion;
	private String forceUpdate;

	LoginTask(LoginUI loginui) {
		this.loginUi = loginui;
	}

	/**
	 * Results travel through fields rather than the return value, which is null, so handleResult
	 * must read the fields.
	 */
	protected String login(LoginUI[] params) {
		try {
			fetchSchoolUrl();

			preLogin();

			submitLogin();
		} catch (MalformedURLException mue) {
			this.loginResult = "100";
			this.resultDesc = "域名格式错误(" + mue.getMessage() + ")，请检查";
		} catch (UnknownHostException uhe) {
			this.loginResult = "100";
			this.resultDesc = "域名地址错误(" + uhe.getMessage() + ")，请检查";
		} catch (SocketTimeoutException ste) {
			this.loginResult = "100";
			this.resultDesc = "网络超时";
		} catch (IOException ioe) {
			this.loginResult = "100";
			this.resultDesc = "网络错误(" + ioe.getMessage() + ")";
		} catch (Exception ex) {
			this.loginResult = "100";
			this.resultDesc = "错误(" + ex.getMessage() + ")";
		}

		return null;
	}

	/**
	 * Only the first response line is read, and it is stored as the domain untrimmed; a missing or
	 * blank line throws a plain Exception.
	 */
	protected void fetchSchoolUrl() throws Exception {
		String schoolUrlQueryUrl = "http://center.example/get-school-url-by-code?schoolCode="
				+ this.loginUi.schoolCode;

		URL url = new URL(schoolUrlQueryUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(this.timeoutMs);
		conn.setReadTimeout(this.timeoutMs);

		conn.connect();

		BufferedReader reader = new BufferedReader(new InputStreamReader(
				conn.getInputStream(), "UTF-8"));
		String infoStr = reader.readLine();
		reader.close();
		if ((infoStr != null) && (infoStr.trim().length() != 0)) {
			this.loginUi.schoolDomain = infoStr;
		} else
			throw new Exception("请检查学校代码是否正确");
	}

	protected void handleResult(String result) {
		super.onPostExecute(result);
		this.loginUi.progressDialog.dismiss();
		// A null result code also counts as failure, so any unset result shows the alert.
		if (!"0".equals(this.loginResult)) {
			this.loginUi.showAlert("登录失败", this.resultDesc);
		} else if ((this.lastVersion != null)
				&& (this.lastVersion.trim().length() > 0)
				&& (this.forceUpdate != null)
				&& (this.forceUpdate.trim().length() > 0)
				&& (this.updateUrl != null)
				&& (this.updateUrl.trim().length() > 0)) {
			// Forced upgrade: the dialog cannot be cancelled and has only an upgrade button, whose
			// listener never calls enterMainUi, so the flow stops here.
			if (("true".equalsIgnoreCase(forceUpdate))
					&& (compareVersions(lastVersion, loginUi.getAppVersion()) > 0)) {
				AlertDialog.Builder b = new AlertDialog.Builder(this.loginUi);
				b.setTitle("新版本提示");
				b.setMessage("应用已有新版本，当前版本必须升级否则无法正常使用！");
				b.setCancelable(false);
				b.setPositiveButton("马上升级", new UpgradeListener(this));
				b.show();
			} else if (("false".equalsIgnoreCase(forceUpdate))
					&& (compareVersions(lastVersion, loginUi.getAppVersion()) > 0)) {
				AlertDialog.Builder b = new AlertDialog.Builder(this.loginUi);
				b.setTitle("新版本提示");
				b.setMessage("应用已有新版本，建议您马上升级");
				b.setCancelable(false);
				b.setNegativeButton("暂不升级", new SkipUpgradeListener(this));
				b.setPositiveButton("马上升级", new UpgradeNowListener(this));
				b.show();
			} else {
				enterMainUi();
			}
		} else
			enterMainUi();
	}

	/**
	 * 逐段比较点分隔的版本号，数字段按数值比较（1.10 比 1.9 新），其它段按字符串比较
	 */
	static int compareVersions(String a, String b) {
		String[] as = a.trim().split("\\."), bs = b.trim().split("\\.");
		for (int i = 0; i < Math.max(as.length, bs.length); i++) {
			// A missing segment counts as "0", so 1.2 equals 1.2.0; BigInteger keeps very long
			// numeric segments from overflowing.
			String x = i < as.length ? as[i] : "0", y = i < bs.length ? bs[i] : "0";
			// Example: "1.10" vs "1.9" ties on 1 and then gives 10 > 9, positive. A mixed pair
			// like "2a" vs "10" falls back to String.compareTo, where '2' > '1' is also positive.
			int c = (x.matches("\\d+") && y.matches("\\d+")) ? new BigInteger(x).compareTo(new BigInteger(y)) : x.compareTo(y);
			if (c != 0)
				return c;
		}
		return 0;
	}

	/**
	 * Sends the account as stuCode to the pre-login path on the resolved domain. The single
	 * response line must parse to a map with a non-blank loginTicket, otherwise it is reported as
	 * a wrong address.
	 */
	protected void preLogin() throws IOException {
		String preLoginUrl = "http://" + this.loginUi.schoolDomain
				+ this.loginUi.preLoginPath + "?stuCode="
				+ this.loginUi.account;
		Log.i(this.logTag, "preLogin URL:" + preLoginUrl);
		URL url = new URL(preLoginUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(this.timeoutMs);
		conn.setReadTimeout(this.timeoutMs);

		conn.connect();

		BufferedReader reader = new BufferedReader(new InputStreamReader(
				conn.getInputStream(), "UTF-8"));
		String infoStr = reader.readLine();
		reader.close();
		if ((infoStr == null) || (infoStr.trim().length() == 0)) {
			throw new IOException("请检查网址是否正确");
		}

		HashMap respMap = ApiCodec.parseKeyValues(infoStr);
		if ((respMap.get("loginTicket") == null)
				|| (((String) respMap.get("loginTicket")).trim().length() <= 0)) {
			throw new IOException("请检查网址是否正确");
		}

		this.loginTicket = (String) respMap.get("loginTicket");
		// Kept so submitLogin can send the same cookie back, tying both requests to one session.
		this.cookie = conn.getHeaderField("set-cookie");
		// Upgrade hints come with the pre-login response; any of them may be null, and
		// handleResult checks all three.
		lastVersion = (String) respMap.get("android.trainstu.lastversion");
		forceUpdate = (String) respMap.get("android.trainstu.forceupdate");
		updateUrl = (String) respMap.get("android.trainstu.updateurl");
	}

	protected void submitLogin() throws IOException, NoSuchAlgorithmException {
		String loginString = ApiCodec.md5Hex(this.loginUi.password);

		// hash of (password hash + login ticket), hashed once more
		String pswEncData = ApiCodec.md5Hex(ApiCodec
				.md5Hex(loginString + this.loginTicket));
		String loginUrl = "http://" + this.loginUi.schoolDomain
				+ this.loginUi.loginPath + "?psw=" + pswEncData;

		// The logged URL leaves out the psw parameter.
		Log.i(this.logTag, "preLogin URL:" + "http://" + this.loginUi.schoolDomain
				+ this.loginUi.loginPath);
		URL url = new URL(loginUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestProperty("Cookie", this.cookie);
		conn.setConnectTimeout(this.timeoutMs);
		conn.setReadTimeout(this.timeoutMs);
		conn.connect();

		BufferedReader reader = new BufferedReader(new InputStreamReader(
				conn.getInputStream(), "UTF-8"));
		String infoStr = reader.readLine();
		reader.close();
		if ((infoStr == null) || (infoStr.trim().length() == 0)) {
		}
		HashMap respMap = ApiCodec.parseKeyValues(infoStr);
		// Both keys must be present even when login fails; otherwise the response is reported as a
		// wrong address.
		if ((!respMap.containsKey("loginResult"))
				|| (!respMap.containsKey("desc")))
			throw new IOException("请检查您的网址是否正确");
		this.loginResult = (String) respMap.get("loginResult");
		this.resultDesc = (String) respMap.get("desc");
		// These are optional; savePushConfig ignores them unless the whole set is valid.
		this.pushIp = (String) respMap.get("puship");
		this.pushPort = (String) respMap.get("pushport");
		this.uuid = (String) respMap.get("uuid");
	}

	/**
	 * Reached after a successful login, from handleResult or an optional-upgrade button. It
	 * persists the push settings and the domain, then opens the web screen with the login URL as
	 * the cookie's URL.
	 */
	protected void enterMainUi() {
		this.loginUi.savePushConfig(this.pushIp, this.pushPort, this.uuid);

		this.loginUi.saveSchoolDomain(this.loginUi.schoolDomain);

		String mainUrlStr = this.loginUi.schoolDomain + this.loginUi.mainPath;
		if (!(mainUrlStr.startsWith("http://"))) {
			mainUrlStr = "http://" + mainUrlStr;
		}
		this.loginUi.openStuWebUi(mainUrlStr, "http://"
				+ this.loginUi.schoolDomain + this.loginUi.loginPath,
				this.cookie);
	}

	/**
	 * params is the one-element array from attemptLogin; login uses the loginUi field instead.
	 */
	protected Object doInBackground(Object[] params) {
		return login((LoginUI[]) params);
	}

	protected void onCancelled() {
		super.onCancelled();
	}

	/**
	 * Runs on the UI thread, so dialogs and activity changes are allowed here.
	 */
	protected void onPostExecute(Object result) {
		handleResult((String) result);
	}

	protected void onPreExecute() {
		super.onPreExecute();
		// Indeterminate, non-cancelable dialog shown before the background work starts;
		// handleResult dismisses it.
		this.loginUi.progressDialog = ProgressDialog.show(this.loginUi,
				"正在登录...", "请稍后...", true, false);
	}
}
