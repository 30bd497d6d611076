package com.calnolia.mm.trainstu.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as the phone does, in Robolectric, against the stand-ins of stubs/:
 * mvn -q test -Dtest=AppStart -Dschool=1001 -Daccount=s001 -Dpassword=secret
 * The launcher opens MainUI, then LoginUI; given school, account and password it types them in,
 * presses 登录 and prints what the user then sees.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		AppRun run = new AppRun();
		run.start();
		try {
			// MainUI finishes and starts LoginUI. That intent is opened as the system would open
			// it.
			LoginUI ui = AppRun.open(shadowOf(AppRun.launch()).getNextStartedActivity());
			System.out.println("登录界面: 学校代码, 账号, 密码, 记住密码, 自动登录, 登录");
			// Without -Dschool, only the login screen is shown.
			if (System.getProperty("school") == null)
				return;
			AppRun.login(ui, System.getProperty("school"), System.getProperty("account", ""),
					System.getProperty("password", ""));
			// Only one outcome is reported: the web screen if it was started, else the latest
			// alert, else the latest toast.
			Intent web = shadowOf(ui).getNextStartedActivity();
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			if (web != null) {
				StuWebUI webUi = Robolectric.buildActivity(StuWebUI.class, web).setup().get();
				// The WebView is the first child of the content view. Its last loaded URL is the
				// page the user would see.
				ViewGroup content = (ViewGroup) webUi.findViewById(android.R.id.content);
				System.out.println("网页界面: " + shadowOf((android.webkit.WebView) content.getChildAt(0)).getLastLoadedUrl());
			} else if (alert != null) {
				System.out.println(shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage());
			} else {
				System.out.println(ShadowToast.getTextOfLatestToast());
			}
		} finally {
			run.stop();
		}
	}
}
