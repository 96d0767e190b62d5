/*
 * Drives the app under Robolectric for the tests, keeping the screen in front in the static field
 * current and the bound service in service. install points the preferences at the local port and
 * clears service. launch then builds the launcher activity, creating and registering the service
 * first when none exists. run advances the main looper in small steps and swaps current for each
 * activity that gets started. Call install before launch and finish at the end of each test;
 * screen turns any activity into text for assertions.
 */
package com.ixvatro.miyin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.service.MiYinService;
import com.ixvatro.miyin.ui.MiyinMainAct;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

import standin.server.StandInServer;

/**
 * Runs the app as the system would under Robolectric: the launcher activity, the service it starts and
 * binds, and each activity that a screen starts. Used by the start command (StartApp) and the tests.
 */
public final class AppRun {
	/**
	 * The screen that run watches for started intents. It is replaced whenever one of them opens,
	 * and tests set it back by hand when they leave a screen.
	 */
	public static Activity current;
	/**
	 * Null until startService runs. launch checks it to decide whether a service still has to be
	 * created.
	 */
	public static MiYinService service;

	private AppRun() {}

	/** A device with an SD card whose server setting points at this machine's stand-in server. */
	public static void install(int serverPort) {
		// Clearing it makes the next launch create and register a new service instead of reusing
		// the previous test's one.
		service = null;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MiyinPreference.setServer("127.0.0.1");
		MiyinPreference.setServerPort(serverPort);
	}

	/** Ends a test: stops the stand-in server (each network test class runs alone in its JVM). */
	public static void finish() {
		StandInServer.stop();
	}

	/** Opens the launcher activity and follows the screens it starts for the given time. */
	public static Activity launch(long millis) {
		Application app = RuntimeEnvironment.getApplication();
		Intent start = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, MiyinMainAct.class);
		if (service == null) {
			ActivityController<MiyinMainAct> c = Robolectric.buildActivity(MiyinMainAct.class, start);
			// The service is registered before setup so that a bindService made while the activity
			// is created, started or resumed reaches this instance.
			startService();
			current = c.setup().get();
		} else {
			current = Robolectric.buildActivity(MiyinMainAct.class, start).setup().get();
		}
		return run(millis);
	}

	/** Creates the app's service, which the activities bind, as the launcher's start would. */
	public static void startService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(app, MiYinService.class);
		service = Robolectric.buildService(MiYinService.class, bind).create().get();
		// Maps this intent to the service's own binder, so every bindService call with it connects
		// to the instance built here.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, MiYinService.class), service.onBind(bind));
	}

	/** Lets the main looper and the network run for the given time, opening each started activity. */
	public static Activity run(long millis) {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		long end = System.currentTimeMillis() + millis;
		// Each pass takes about 120 ms: 100 ms of looper time plus a 20 ms sleep. For millis 500
		// the count alone asks for 5 passes (5 × 120 = 600 ≥ 500), and the loop goes on while
		// either the count or wall time is short.
		int n = 0; // on a busy machine, still at least the given time on the main looper's clock
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = shadowOf(current).getNextStartedActivity();
			// Intents started from the application context rather than the activity are only found
			// on the application's shadow.
			if (next == null) next = app.getNextStartedActivity();
			// Intents with no component, such as calls or SMS, are consumed here but not opened,
			// and current stays as it was.
			if (next != null && next.getComponent() != null) current = open(next);
			// An interrupt ends the loop early and returns the screen reached so far.
			try { Thread.sleep(20); } catch (InterruptedException e) { break; }
		} while (++n * 120 < millis || System.currentTimeMillis() < end);
		return current;
	}

	@SuppressWarnings("unchecked")
	static Activity open(Intent intent) {
		try {
			// Loads the class named by the intent's component. The cast is unchecked, so a name
			// that is not an activity fails later, inside buildActivity.
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The activity's name and the visible texts of its window, one per line. */
	public static String screen(Activity activity) {
		StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
		texts(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		// A view that is not visible is skipped together with all of its children.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// An empty text falls back to the hint. Views with neither add no line.
			CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
			if (s != null && s.length() > 0) sb.append("  ").append(v.getClass().getSimpleName()).append(": ").append(s).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), sb);
		}
	}
}
