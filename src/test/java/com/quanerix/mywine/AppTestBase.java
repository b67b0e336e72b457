package com.quanerix.mywine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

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
		return show(Robolectric.buildActivity(cls, intent));
	}

	private static <T extends Activity> T show(ActivityController<T> c) {
		if (!c.create().get().isFinishing()) c.start().postCreate(null).resume().visible();
		return c.get();
	}

	/** Opens a tab's activity inside its tab screen, as the TabHost does on a device. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T openTab(Activity tabs, Intent content) throws Exception {
		ActivityController<T> c = Robolectric.buildActivity((Class<T>) Class.forName(content.getComponent().getClassName()), content);
		shadowOf(c.get()).setParent(tabs);
		return show(c);
	}

	/** Clicks a tab button and opens the tab's activity (Robolectric's TabHost never starts a tab's intent). */
	protected static <T extends Activity> T tab(TabActivity tabs, int button) throws Exception {
		tabs.findViewById(button).performClick();
		return openTab(tabs, shadowOf(shadowOf(tabs.getTabHost()).getCurrentTabSpec()).getContentAsIntent());
	}

	/** Hands the result of a screen opened for a result back to the screen that opened it, as Android does. */
	protected static void returnResult(Activity from, Activity opened) {
		shadowOf(from).receiveResult(opened.getIntent(), shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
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

	/** Logs in, and forgets the screens started so far (the one the login opened). */
	protected void loginAs(String user, String password) {
		login(user, password);
		shadowOf(app).clearNextStartedActivities();
	}

	/** The app's start: the background service stores the dictionaries and the cities the screens name. */
	protected void startApp() {
		deliverServiceStarts();
		waitFor(() -> Utility.getDictItemText(app, "Country", 1) != null && Utility.getCityName(app, 201) != null);
	}

	/** The user grants what the app asks for at its first start. */
	protected void grantPermissions() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
	}

	/** Waits until a screen's header spinner is gone. */
	protected void loaded(Activity a) {
		waitFor(() -> a.findViewById(R.id.progHeader).getVisibility() == View.GONE);
	}

	/** The text a view with the given id shows. */
	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The text a view of the screen with the given id shows. */
	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The rows of a list, its header and footer rows left out. */
	protected static int rowCount(ListView list) {
		return list.getAdapter() == null ? 0 : list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Taps row i of a list (counted after its header rows). */
	protected static void tapRow(ListView list, int i) {
		int p = i + list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(p, null, list), p, list.getAdapter().getItemId(p));
	}

	/** Clicks the view showing exactly this text, or the clickable panel holding it (Setting's rows). */
	protected static void clickText(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		if (v == null) throw new AssertionError("no view shows " + text);
		while (!v.isClickable()) v = (View) v.getParent();
		v.performClick();
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	/** Presses OK on the dialog shown last. */
	protected static void clickOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Chooses the entry named name in the menu dialog shown last. */
	protected static void chooseInMenu(String name) {
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView list = menu.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(list.getAdapter().getItem(i).toString())) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		throw new AssertionError("no menu entry " + name);
	}

	/** Types into a name box and waits for its suggestions. */
	protected void suggest(AutoCompleteTextView box, String text) {
		box.requestFocus();
		box.setText(text);
		waitFor(() -> box.getAdapter().getCount() > 0);
	}

	/** Taps the first suggestion of a name box (Robolectric's windows never let it open the list itself). */
	protected void pickFirst(AutoCompleteTextView box) {
		if (!box.isPopupShowing()) box.showDropDown();
		waitFor(() -> box.isPopupShowing());
		tapRow(((ListPopupWindow) ReflectionHelpers.getField(box, "mPopup")).getListView(), 0);
	}

	/** A finger touches the view at y[0], moves through the other y and lets go at the last. */
	protected static void drag(View v, float... y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y[0], 0));
		for (int i = 1; i < y.length; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, 100, y[i], 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * y.length, MotionEvent.ACTION_UP, 100, y[y.length - 1], 0));
	}

	/** A picture of the barcode, for the scanner to read. */
	protected String barcodePicture(String code) throws IOException {
		File picture = new File(app.getCacheDir(), "barcode.png");
		BitMatrix bars = new Code128Writer().encode(code, BarcodeFormat.CODE_128, 400, 120);
		Bitmap bitmap = Bitmap.createBitmap(bars.getWidth(), bars.getHeight(), Bitmap.Config.ARGB_8888);
		for (int x = 0; x < bars.getWidth(); x++)
			for (int y = 0; y < bars.getHeight(); y++)
				bitmap.setPixel(x, y, bars.get(x, y) ? Color.BLACK : Color.WHITE);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return picture.getPath();
	}

	/** Hands back a picture as the camera would: a JPEG written where the app asked the camera to put it. */
	protected static void takePhoto(Activity a) {
		Intent camera = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		BufferedImage picture = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 800; x++)
			for (int y = 0; y < 600; y++)
				picture.setRGB(x, y, x * 255 / 800 << 16 | y * 255 / 600);
		try {
			assertTrue(ImageIO.write(picture, "jpg", new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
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
