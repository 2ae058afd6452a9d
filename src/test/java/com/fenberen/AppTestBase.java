package com.fenberen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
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

import live.LiveServer;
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
			// the lab server of "_t" builds: the same stand-in under another name
			System.setProperty("fenberen.lab", server.getBase().replace("127.0.0.1", "localhost"));
		}
		return server;
	}

	/** Another user's phone: logs in by its IMSI, then sends one request with the session it was given. */
	protected static void requestAs(String imsi, String pathAndQuery) throws Exception {
		java.net.URLConnection login = new java.net.URL(server().getBase() + "Login?IMSI=" + imsi).openConnection();
		String session = login.getHeaderField("Set-Cookie").split(";")[0];
		login.getInputStream().close();
		java.net.URLConnection send = new java.net.URL(server().getBase() + pathAndQuery).openConnection();
		send.setRequestProperty("Cookie", session);
		try (java.io.InputStream in = send.getInputStream()) {
			in.readAllBytes();
		}
	}

	private static LiveServer liveServer;

	/** The live room stand-in; the web API stand-in's RequestLive hands out its port (fenberen.live.port). */
	protected static synchronized LiveServer liveServer() {
		if (liveServer == null) {
			liveServer = LiveServer.start(0);
			System.setProperty("fenberen.live.port", String.valueOf(liveServer.getPort()));
		}
		return liveServer;
	}

	@Before
	public void setUpPhone() {
		// Each test starts from the stand-in's data file, whatever the tests before it wrote.
		synchronized (AppTestBase.class) {
			if (server != null) {
				server.stop();
				server = null;
			}
		}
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
		// The background tasks that the test started (a song's download) end in its process: left
		// running, they would report to the next test's application.
		java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// A task's end, run on the main thread, can start the next one (the next song's download).
		java.util.function.BooleanSupplier busy = () -> tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty();
		long end = System.currentTimeMillis() + 20000;
		do {
			while (busy.getAsBoolean() && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			shadowOf(Looper.getMainLooper()).idle();
		} while (busy.getAsBoolean() && System.currentTimeMillis() < end);
		// The test's windows close with it: a list that one of its threads refreshes late then lays
		// out nothing while the next test starts, before the framework is set up for it.
		android.view.WindowManagerGlobal windows = android.view.WindowManagerGlobal.getInstance();
		for (String name : windows.getViewRootNames()) {
			windows.removeView(windows.getRootView(name), true);
		}
		Field f = iMusicApplication.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		// The test's "process" ends here: close its database, or the garbage collector reports it
		// as leaked, and WelcomeActivity's StrictMode policy ends the whole run for it.
		Object app = RuntimeEnvironment.getApplication();
		if (app instanceof iMusicApplication) {
			// Its message-polling thread never ends by itself (the process would): left running it
			// would poll for this test's user and post into the next test's application.
			Thread poll = ((iMusicApplication) app).getMessageThread();
			if (poll != null && poll.isAlive()) {
				poll.stop();
			}
			// So is its data refresh timer, whose ticks fetch the server's ads into the next test's gallery.
			Field timer = iMusicApplication.class.getDeclaredField("mDataRefreshTimer");
			timer.setAccessible(true);
			if (timer.get(app) != null) {
				((java.util.Timer) timer.get(app)).cancel();
			}
			Field db = iMusicApplication.class.getDeclaredField("mDatabaseIntaface");
			db.setAccessible(true);
			if (db.get(app) != null) {
				Field helper = db.get(app).getClass().getDeclaredField("mHelper");
				helper.setAccessible(true);
				((android.database.sqlite.SQLiteOpenHelper) helper.get(db.get(app))).close();
			}
		}
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		services.clear();
	}

	/**
	 * Runs the main looper until the condition holds (the app's threads talk to the stand-in); the
	 * looper's clock goes on with the real one, so delayed posts (postDelayed) run too.
	 */
	protected static void idleUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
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

	private static final java.util.Map<Class<?>, android.app.Service> services = new java.util.HashMap<Class<?>, android.app.Service>();

	/**
	 * Runs the services the app has started since the last call (Robolectric only records
	 * startService): one instance per service class and test, each start through onStartCommand.
	 */
	protected static void runStartedServices() {
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			try {
				Class<? extends android.app.Service> c = Class.forName(i.getComponent().getClassName())
						.asSubclass(android.app.Service.class);
				android.app.Service s = services.get(c);
				if (s == null) {
					services.put(c, s = Robolectric.buildService(c).create().get());
				}
				s.onStartCommand(i, 0, 1);
			} catch (ClassNotFoundException e) {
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

	/** Clicks the visible view that shows this text (a button, a row's label): a clickable one first. */
	protected static void clickText(Activity activity, String text) {
		View v = findText(activity.getWindow().getDecorView(), text, true);
		if (v == null) {
			v = findText(activity.getWindow().getDecorView(), text, false);
		}
		if (v == null) {
			throw new AssertionError("no view shows " + text + " in " + visibleTexts(activity));
		}
		while (!v.isClickable() && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View findText(View v, String text, boolean clickable) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && (!clickable || v.isClickable())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findText(((ViewGroup) v).getChildAt(i), text, clickable);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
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
