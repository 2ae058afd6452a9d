package com.fenberen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import server.ApiServer;

/**
 * Runs the program as a user's phone would: the web API stand-in on this machine (the setting
 * fenberen.api points the app at it), a SIM whose IMSI the stand-in knows, and the Android
 * release the app was written for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	public static final String IMSI = "460001234567890";
	private static ApiServer server;

	protected static synchronized ApiServer server() {
		if (server == null) {
			server = ApiServer.start(0);
			System.setProperty("fenberen.api", server.getBase());
		}
		return server;
	}

	@Before
	public void setUpPhone() {
		server();
		// On the host JVM, Android's default handler for an uncaught exception would end the whole
		// test run: report it instead (CrashHandler hands on to this one).
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			System.err.println("Uncaught in " + t.getName() + ":");
			e.printStackTrace();
		});
		ShadowBuild.setVersionRelease("4.1.2");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSubscriberId(IMSI);
	}

	/** The application keeps its first instance in a static; each test gets its own. */
	@After
	public void forgetApplication() throws Exception {
		Field f = iMusicApplication.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		// The test's "process" ends here: close its database, or the garbage collector reports it
		// as leaked, and WelcomeActivity's StrictMode policy ends the whole run for it.
		Object app = RuntimeEnvironment.getApplication();
		if (app instanceof iMusicApplication) {
			Field db = iMusicApplication.class.getDeclaredField("mDatabaseIntaface");
			db.setAccessible(true);
			if (db.get(app) != null) {
				Field helper = db.get(app).getClass().getDeclaredField("mHelper");
				helper.setAccessible(true);
				((android.database.sqlite.SQLiteOpenHelper) helper.get(db.get(app))).close();
			}
		}
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
	}

	/** Runs the main looper until the condition holds (the app's threads talk to the stand-in). */
	protected static void idleUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + timeoutMs + " ms");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits for the next screen that the given one starts. */
	protected static Intent nextStarted(Activity from, long timeoutMs) {
		final Intent[] next = new Intent[1];
		idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, timeoutMs);
		return next[0];
	}

	protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
		intent.setClass(RuntimeEnvironment.getApplication(), screen);
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	/** Opens a tab of the tab host as its LocalActivityManager would: its intent, the host as parent. */
	protected static Activity openTab(TabActivity tabs, String tag) throws Exception {
		tabs.getTabHost().setCurrentTabByTag(tag);
		Intent intent = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		shadowOf(c.get()).setParent(tabs);
		c.setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	/** The texts a user sees on a screen, in layout order. */
	protected static List<String> visibleTexts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View v, List<String> texts) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			texts.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), texts);
			}
		}
	}
}
