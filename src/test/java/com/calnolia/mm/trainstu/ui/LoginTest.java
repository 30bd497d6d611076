/*
 * Runs logins through LoginUI against the SchoolServer and PushServer that AppRun starts for each
 * test. Results are read from the activity that gets started, the latest alert or toast, and the
 * "DefaultAccount" preferences that PushService also reads. AppRun.login types school code,
 * account and password, clicks the login button and idles until the progress dialog closes, so
 * each check runs after the login has finished. newerVersionAsksForUpgrade edits run.data, which
 * the SchoolServer reads on each request, so the next replies carry the new version fields.
 */
package com.calnolia.mm.trainstu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import com.calnolia.mm.trainstu.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * The domain that school code 1001 leads to in the test data, as the targetUrl and
	 * SCHOOL_DOMAIN checks expect.
	 */
	private static final String DOMAIN = "school1001.example";
	private AppRun run;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		run = new AppRun();
		run.start();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("DefaultAccount", 0);
	}

	@After
	public void tearDown() {
		run.stop();
	}

	private static Intent loginIntent() {
		return new Intent(RuntimeEnvironment.getApplication(), LoginUI.class);
	}

	private static Intent assertOpened(LoginUI ui, Class<?> activity) {
		// getNextStartedActivity takes the intent off the queue, so a later call sees the next
		// one.
		Intent next = shadowOf(ui).getNextStartedActivity();
		assertEquals(activity.getName(), next.getComponent().getClassName());
		return next;
	}

	private static AlertDialog assertAlert(String title, String message) {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// The latest alert must still be showing, not merely have been created.
		assertTrue(alert.isShowing());
		assertEquals(title, shadowOf(alert).getTitle());
		assertEquals(message, shadowOf(alert).getMessage());
		return alert;
	}

	private static void click(AlertDialog alert, int button) {
		alert.getButton(button).performClick();
		// Idling runs whatever the button's handler posted before the test reads the started
		// activities.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void goodLoginOpensWebScreenWithSession() {
		LoginUI ui = AppRun.login(AppRun.open(loginIntent()), "1001", "s001", "secret");
		Intent web = assertOpened(ui, StuWebUI.class);
		// The web screen is opened on the school's main page, and the session cookie is meant for
		// the login URL.
		assertEquals("http://" + DOMAIN + "/m/stu/main", web.getStringExtra("targetUrl"));
		assertEquals("http://" + DOMAIN + "/m/stu/login", web.getStringExtra("cookieUrl"));
		// The cookie is the JSESSIONID that the server's pre-login reply set.
		assertTrue(web.getStringExtra("cookieStr").startsWith("JSESSIONID="));
		assertTrue(ui.isFinishing());
		assertEquals(DOMAIN, prefs.getString("SCHOOL_DOMAIN", null));
		// The push host, port and uuid come from the login reply, so PushService can connect once
		// it reads them.
		assertEquals("127.0.0.1", prefs.getString("PUSH_IP", null));
		assertEquals("" + run.push.getPort(), prefs.getString("PUSH_PORT", null));
		assertEquals("0123456789abcdef0123456789abcdef", prefs.getString("UUID", null));
		assertEquals("s001", prefs.getString("LOGIN_ACCOUNT", null));
		// The password is saved empty because keep-password was not ticked;
		// savedAccountLogsInOnStartUnlessToldNot shows it kept when KEEP_PSW is true.
		assertEquals("", prefs.getString("LOGIN_PSW", null));
	}

	@Test
	public void refusedLoginsShowTheReason() {
		AppRun.login(AppRun.open(loginIntent()), "1001", "s001", "wrong");
		assertAlert("登录失败", "密码错误");
		// Code 9999 is not in the data, so the code lookup returns an empty body and the alert
		// asks for the school code to be checked instead of naming the password.
		LoginUI ui = AppRun.login(AppRun.open(loginIntent()), "9999", "s001", "secret");
		assertAlert("登录失败", "错误(请检查学校代码是否正确)");
		assertNull(shadowOf(ui).getNextStartedActivity());
		// Neither attempt saved a domain, not even the first, whose school code was valid.
		assertFalse(prefs.contains("SCHOOL_DOMAIN"));
	}

	@Test
	public void formChecksItsFieldsAndBoxes() {
		LoginUI ui = AppRun.open(loginIntent());
		// The fields are checked in form order, and each empty one gives its own toast.
		AppRun.login(ui, "", "s001", "secret");
		assertEquals("请输入学校代码", ShadowToast.getTextOfLatestToast());
		AppRun.login(ui, "1001", "", "secret");
		assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
		AppRun.login(ui, "1001", "s001", "");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		// With no active network, the login stops at a toast and no progress dialog is ever
		// created.
		shadowOf((ConnectivityManager) ui.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AppRun.login(ui, "1001", "s001", "secret");
		assertEquals("没有网络连接，请先连接网络", ShadowToast.getTextOfLatestToast());
		assertNull(ui.progressDialog);

		// Ticking auto-login also ticks keep-password and saves AUTO_LOGIN at once; unticking
		// keep-password then unticks auto-login.
		ui.autoLoginBox.performClick();
		assertTrue(ui.keepPswBox.isChecked());
		assertTrue(prefs.getBoolean("AUTO_LOGIN", false));
		ui.keepPswBox.performClick();
		assertFalse(ui.autoLoginBox.isChecked());
	}

	@Test
	public void savedAccountLogsInOnStartUnlessToldNot() {
		// A saved account with both boxes ticked, the state in which LoginUI tries an auto-login.
		prefs.edit().putString("SCHOOL_CODE", "1001").putString("LOGIN_ACCOUNT", "s001")
				.putString("LOGIN_PSW", "secret").putBoolean("KEEP_PSW", true).putBoolean("AUTO_LOGIN", true).commit();
		// tryAutoLogin=false fills the fields from the preferences but starts no login and opens
		// nothing.
		LoginUI ui = AppRun.open(loginIntent().putExtra("tryAutoLogin", false));
		assertEquals("s001", ((EditText) ui.findViewById(R.id.login_ui_login_account)).getText().toString());
		assertNull(ui.progressDialog);
		assertNull(shadowOf(ui).getNextStartedActivity());

		// Without the extra, opening the screen logs in by itself and opens StuWebUI.
		ui = AppRun.open(loginIntent());
		assertOpened(ui, StuWebUI.class);
		// The password survives that login because KEEP_PSW is true.
		assertEquals("secret", prefs.getString("LOGIN_PSW", null));
	}

	@Test
	public void newerVersionAsksForUpgrade() {
		String updateUrl = run.data.getProperty("android.trainstu.updateurl");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.calnolia.mm.trainstu").versionName = "1.9";
		run.data.setProperty("android.trainstu.lastversion", "1.10");
		run.data.setProperty("android.trainstu.forceupdate", "true");
		LoginUI ui = AppRun.login(AppRun.open(loginIntent()), "1001", "s001", "secret");
		AlertDialog alert = assertAlert("新版本提示", "应用已有新版本，当前版本必须升级否则无法正常使用！");
		// A forced upgrade cannot be dismissed.
		assertFalse(shadowOf(alert).isCancelable());
		click(alert, AlertDialog.BUTTON_POSITIVE);
		Intent view = shadowOf(ui).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(updateUrl, view.getDataString());
		// After a forced upgrade's positive button, only the browser is opened, with no web screen
		// after it.
		assertNull(shadowOf(ui).getNextStartedActivity());

		run.data.setProperty("android.trainstu.forceupdate", "false");
		ui = AppRun.login(AppRun.open(loginIntent()), "1001", "s001", "secret");
		// An upgrade that is not forced goes on to the web screen when refused.
		click(assertAlert("新版本提示", "应用已有新版本，建议您马上升级"), AlertDialog.BUTTON_NEGATIVE);
		assertOpened(ui, StuWebUI.class);

		ui = AppRun.login(AppRun.open(loginIntent()), "1001", "s001", "secret");
		// Accepting an upgrade that is not forced opens both the update URL and the web screen.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertOpened(ui, StuWebUI.class); // Robolectric hands the started activities back newest first
		assertEquals(updateUrl, shadowOf(ui).getNextStartedActivity().getDataString());
	}
}
