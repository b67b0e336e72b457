package com.quanerix.mywine;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quanerix.mywine.server.MyWineServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Starts the replacement server on a free port of this machine for each test, points the app's server-host
 * setting at it, and lets the app's background work and main looper run until what a user waits for shows.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestBase {
	protected MyWineServer server;
	protected Application app;
	/** The app's background service, created as Android creates it for the first bind or start. */
	protected ServiceController<DaemonService> daemon;

	@Before
	public void startServer() throws Exception {
		server = MyWineServer.start(0, System.getProperty("mywine.server.keystore"), "changeit",
				System.getProperty("mywine.server.data"));
		app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("ServerHost", "localhost:" + server.getPort()).commit();
		// the app's static state outlives a test in the same sandbox, as it would a process restart not
		Utility.ticket = null;
		Login.ReturnIntent = null;
		DaemonService.location = null;
		daemon = Robolectric.buildService(DaemonService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DaemonService.class),
				daemon.get().onBind(null));
	}

	/** Hands the service the start requests that the app sent, as Android does. */
	protected void deliverServiceStarts() {
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null)
			if (DaemonService.class.getName().equals(i.getComponent().getClassName()))
				daemon.withIntent(i).startCommand(0, 1);
	}

	@After
	public void stopServer() throws Exception {
		drainRequests();
		server.stop();
	}

	/** Waits until the app's queued requests (AsyncTask's serial queue) have run. */
	protected void drainRequests() {
		AtomicBoolean drained = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> drained.set(true));
		waitFor(drained::get);
		idleFor(0);
	}

	/** Runs the main looper and waits for the app's background work until cond holds. */
	protected void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets the main looper's clock run on, as time passes for a user. */
	protected void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Opens the activity as Android does; one that finishes in onCreate (e.g. sent to Login) goes no further. */
	protected <T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).create();
		if (!c.get().isFinishing()) c.start().postCreate(null).resume().visible();
		return c.get();
	}

	/** Opens the activity that the given one started last, as Android would. */
	@SuppressWarnings("unchecked")
	protected Activity openNext(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) next = shadowOf(app).getNextStartedActivity();
		if (next == null) fail("no activity was started");
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		return open(cls, next);
	}

	/** Logs in on the Login screen as a user would, and waits for the ticket. */
	protected Login login(String user, String password) {
		Login login = open(Login.class, new Intent(app, Login.class));
		((EditText) login.findViewById(R.id.txtUserName)).setText(user);
		((EditText) login.findViewById(R.id.txtPassword)).setText(password);
		login.findViewById(R.id.btnOK).performClick();
		waitFor(() -> Utility.isLogin());
		return login;
	}

	/** The texts a user sees on the screen, one a line. */
	protected static String visibleTexts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (!v.isShown()) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
	}
}
