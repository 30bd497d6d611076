package com.calnolia.mm.trainstu.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.calnolia.mm.trainstu.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.PushServer;
import stubs.SchoolServer;

/** Runs the app as a user would, against the stand-ins of stubs/ on 127.0.0.1. */
class AppRun {
	/**
	 * SchoolServer reads these properties on each request, so a test may change one just before a
	 * login.
	 */
	final Properties data = new Properties();
	PushServer push;
	SchoolServer school;

	/** The stand-ins' data, stubs/school.properties; start() serves it. */
	AppRun() throws IOException {
		// The path is relative, so the tests must run from the project root.
		try (Reader in = new InputStreamReader(new FileInputStream("stubs/school.properties"), StandardCharsets.UTF_8)) {
			data.load(in);
		}
	}

	/** Starts both stand-ins; the JVM's proxy setting sends LoginTask's requests to the school's. */
	void start() throws IOException {
		push = new PushServer();
		school = new SchoolServer(data, push.getPort());
		// These properties are set for the whole JVM, and stop() leaves them set.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + school.getPort());
	}

	void stop() {
		school.stop();
		push.stop();
	}

	/** What the launcher does: starts the activity that the package's launch intent names. */
	static Activity launch() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class named by the launch intent is built with that intent, as the launcher would
		// start it.
		Class<? extends Activity> activity = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(activity, launch).setup().get();
	}

	/** Opens LoginUI, its password field focused before it shows (an auto-login runs then), and waits for it. */
	static LoginUI open(Intent intent) {
		ActivityController<LoginUI> controller = Robolectric.buildActivity(LoginUI.class, intent)
				.create().start().postCreate(null).resume();
		// Focus must be in place before visible(), since the auto-login runs when the window
		// shows.
		shadowOf(controller.get()).setCurrentFocus(controller.get().findViewById(R.id.login_ui_login_psw));
		controller.visible();
		return awaitLogin(controller.get());
	}

	/** Types each field, focused on it, presses 登录 and waits for the login. */
	static LoginUI login(LoginUI ui, String schoolCode, String account, String password) {
		type(ui, R.id.login_ui_school_code, schoolCode);
		type(ui, R.id.login_ui_login_account, account);
		type(ui, R.id.login_ui_login_psw, password);
		ui.findViewById(R.id.login_ui_login_button).performClick();
		return awaitLogin(ui);
	}

	private static void type(LoginUI ui, int id, String text) {
		EditText field = (EditText) ui.findViewById(id);
		shadowOf(ui).setCurrentFocus(field);
		field.setText(text);
	}

	/** Idles the main looper until a LoginTask that was started has finished (15 s at most). */
	static LoginUI awaitLogin(LoginUI ui) {
		// This first idle runs the click's work. When no LoginTask started, progressDialog is null
		// and the loop is skipped.
		shadowOf(Looper.getMainLooper()).idle();
		// 750 × 20 ms = 15 s.
		for (int i = 0; i < 750 && ui.progressDialog != null && ui.progressDialog.isShowing(); i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ui;
	}
}
