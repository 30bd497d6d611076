/*
 * Launches the app through its package's launch intent and checks that MainUI finishes itself
 * after starting LoginUI, that LoginUI shows each of its six form controls, and that opening it
 * starts PushService.
 */
package com.calnolia.mm.trainstu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.calnolia.mm.trainstu.R;
import com.calnolia.mm.trainstu.service.PushService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launcherOpensLoginScreenThatStartsPushService() throws Exception {
		Activity main = AppRun.launch();
		assertTrue(main instanceof MainUI);
		// MainUI is already finishing after setup(), having started LoginUI.
		assertTrue(main.isFinishing());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginUI.class.getName(), next.getComponent().getClassName());
		// AppRun.open focuses the password field and waits out any login that starts.
		LoginUI login = AppRun.open(next);
		for (int id : new int[] { R.id.login_ui_school_code, R.id.login_ui_login_account, R.id.login_ui_login_psw,
				R.id.login_ui_keep_psw, R.id.login_ui_auto_login, R.id.login_ui_login_button })
			assertTrue(login.findViewById(id).isShown());
		// The first service started after LoginUI opens is PushService.
		assertEquals(PushService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}
}
