/*
 * Drives StuWebUI and its SchoolWebView with no web engine: page() calls the installed
 * WebViewClient's callbacks by hand, ShadowWebView records loads, history, reloads and cache
 * clears, and the main looper is idled so posted tasks run. The tests cover the first URL the
 * screen loads (session cookie, or a notification path saved in NTFURL), the loading dialog, which
 * links stay in the view, the menu, the back key and the session timeout that pages report through
 * the JavaScript bridge. setUp saves the SCHOOL_DOMAIN that a good login leaves.
 */
package com.calnolia.mm.trainstu.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import com.calnolia.mm.trainstu.R;
import com.calnolia.mm.trainstu.ui.LoginUI;
import com.calnolia.mm.trainstu.ui.StuWebUI;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StuWebTest {
	private static final String SCHOOL = "http://school1001.example";
	private static final String MAIN = SCHOOL + "/m/stu/main";
	/**
	 * A path only; the screen puts the school's address before it, as the SCHOOL + NOTIFY checks
	 * show.
	 */
	private static final String NOTIFY = "/m/stu/ntf?id=7";
	private final Application app = RuntimeEnvironment.getApplication();
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		prefs = app.getSharedPreferences("DefaultAccount", 0);
		prefs.edit().putString("SCHOOL_DOMAIN", "school1001.example").commit();
	}

	/** StuWebUI as LoginTask opens it after a good login. */
	private ActivityController<StuWebUI> open() {
		// The same extras LoginTest finds on the intent after a good login.
		Intent intent = new Intent(app, StuWebUI.class).putExtra("targetUrl", MAIN)
				.putExtra("cookieUrl", SCHOOL + "/m/stu/login").putExtra("cookieStr", "JSESSIONID=abc; Path=/");
		return Robolectric.buildActivity(StuWebUI.class, intent).setup();
	}

	private static SchoolWebView webView(StuWebUI ui) {
		// The web view is the first child of the activity's content view.
		return (SchoolWebView) ((ViewGroup) ui.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Plays the engine's part: the page starts or finishes, and the posted task runs. */
	private static void page(SchoolWebView view, String url, boolean finished) {
		WebViewClient client = shadowOf(view).getWebViewClient();
		if (finished)
			client.onPageFinished(view, url);
		else
			client.onPageStarted(view, url, null);
		// Idling runs the task that the callback posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent assertOpenedLogin(StuWebUI ui, boolean tryAutoLogin) {
		Intent next = shadowOf(ui).getNextStartedActivity();
		assertEquals(LoginUI.class.getName(), next.getComponent().getClassName());
		// The fallback is the opposite of the expected value, so a missing extra fails the check.
		assertEquals(tryAutoLogin, next.getBooleanExtra("tryAutoLogin", !tryAutoLogin));
		assertTrue(ui.isFinishing());
		return next;
	}

	@Test
	public void loadsSchoolPageWithSessionOrSavedNotification() {
		SchoolWebView view = webView(open().get());
		assertEquals(MAIN, shadowOf(view).getLastLoadedUrl());
		// The cookie is set for the login URL with Path=/, so it also covers the main page.
		assertTrue(CookieManager.getInstance().getCookie(MAIN).contains("JSESSIONID=abc"));

		prefs.edit().putString("NTFURL", NOTIFY).commit();
		ActivityController<StuWebUI> controller = open();
		view = webView(controller.get());
		// A saved NTFURL takes the place of targetUrl on the first load.
		assertEquals(SCHOOL + NOTIFY, shadowOf(view).getLastLoadedUrl());
		page(view, MAIN, true);
		// Finishing some other page leaves the saved path in place.
		assertEquals(NOTIFY, prefs.getString("NTFURL", ""));
		page(view, SCHOOL + NOTIFY, true);
		// Finishing the notification's own page clears NTFURL to "".
		assertEquals("", prefs.getString("NTFURL", ""));

		controller.pause();
		// Loading MAIN first means the check below can pass only if resume() loaded the newly
		// saved path.
		view.loadUrl(MAIN);
		prefs.edit().putString("NTFURL", "/m/stu/ntf?id=8").commit();
		controller.resume();
		assertEquals(SCHOOL + "/m/stu/ntf?id=8", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void pageLoadShowsLoadingAndSchoolLinksStayInView() {
		StuWebUI ui = open().get();
		SchoolWebView view = webView(ui);
		page(view, MAIN, false);
		// Starting a page shows a dialog and finishing it hides it.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		page(view, MAIN, true);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Both calls return true: a school link is loaded in the same view, while a link to
		// another host leaves the view's URL unchanged and goes to an ACTION_VIEW intent.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, SCHOOL + "/m/stu/news"));
		assertEquals(SCHOOL + "/m/stu/news", shadowOf(view).getLastLoadedUrl());
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://other.example/a"));
		assertEquals(SCHOOL + "/m/stu/news", shadowOf(view).getLastLoadedUrl());
		Intent browser = shadowOf(ui).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://other.example/a", browser.getDataString());
	}

	@Test
	public void menuMovesThroughHistoryAndClearsCache() {
		StuWebUI ui = open().get();
		ShadowWebView view = shadowOf(webView(ui));
		shadowOf(ui).clickMenuItem(R.id.menu_adm_web_ui_refresh);
		// Refresh reloads the page.
		assertEquals(1, view.getReloadInvocations());
		shadowOf(ui).clickMenuItem(R.id.menu_adm_web_ui_backward);
		// With an empty history, back and forward only show a toast.
		assertEquals("没有前一页了", ShadowToast.getTextOfLatestToast());
		shadowOf(ui).clickMenuItem(R.id.menu_adm_web_ui_forward);
		assertEquals("没有后一页了", ShadowToast.getTextOfLatestToast());

		view.pushEntryToHistory(MAIN);
		view.pushEntryToHistory(SCHOOL + "/m/stu/news");
		shadowOf(ui).clickMenuItem(R.id.menu_adm_web_ui_backward);
		shadowOf(ui).clickMenuItem(R.id.menu_adm_web_ui_forward);
		// With two history entries, back and then forward each reach the web view once.
		assertEquals(1, view.getGoBackInvocations());
		assertEquals(1, view.getGoForwardInvocations());

		shadowOf(ui).clickMenuItem(R.id.menu_adm_web_ui_clear_cache);
		assertTrue(view.wasClearCacheCalled());
		assertEquals("缓存清理成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(instrumentedPackages = "com.calnolia.mm.trainstu.ui") // its clock is then the looper's
	public void backKeyGoesBackThenAsksTwiceBeforeLeaving() {
		StuWebUI ui = open().get();
		ShadowWebView view = shadowOf(webView(ui));
		view.pushEntryToHistory(MAIN);
		view.pushEntryToHistory(SCHOOL + "/m/stu/news");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With history to go back to, the first press goes back and opens nothing.
		ui.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, view.getGoBackInvocations());
		assertNull(shadowOf(ui).getNextStartedActivity());
		ui.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// The second press leaves for LoginUI with tryAutoLogin false.
		assertOpenedLogin(ui, false);

		ui = open().get();
		// Moves the looper clock 6 s before the first press on a fresh screen.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
		ui.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// That press only shows a toast and opens nothing; the next press leaves.
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(ui).getNextStartedActivity());
		ui.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertOpenedLogin(ui, false);
	}

	@Test
	public void sessionTimeoutFromPageReturnsToLogin() {
		StuWebUI ui = open().get();
		((JsBridge) shadowOf(webView(ui)).getJavascriptInterface("webViewJSUtil")).setSessionTimeout();
		assertEquals("登录超时，您需要重新登录", ShadowToast.getTextOfLatestToast());
		// Unlike the back key, a timeout asks LoginUI to log in again on its own (tryAutoLogin
		// true).
		assertOpenedLogin(ui, true);
	}
}
