/*
 * Drives the app's start-up paths end to end under Robolectric, against the test server held in
 * server.store. It covers Welcome's splash ad and its links, the permission dialog, the update
 * check from Home and Setting, reference data stored by DaemonService, the photo upload queue with
 * its notifications, BootUpReceiver, and exit from Home. Each test opens activities with open,
 * lets the main looper, services and requests run through idleFor, waitFor, deliverServiceStarts
 * and drainRequests, then checks what the app started, stored or showed. Tests change server.store
 * before opening the screen that reads it, and call started to discard earlier activity starts
 * before the step they check.
 */
package com.quanerix.mywine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.quanerix.mywine.entity.HomeAd;
import com.quanerix.mywine.entity.Photo;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** Start-up jobs: splash ad, update check, reference data, photo uploads, the service and exit. */
public class StartupTest extends AppTestBase {
	/**
	 * Runs before every test so Welcome finds its permissions granted and goes on without asking;
	 * the denial test revokes two of them afterwards.
	 */
	@Before
	public void grant() {
		grantPermissions();
	}

	/** The ad picture as Home stores it. */
	private static File adPicture(HomeAd ad) {
		// Rebuilds the path Home saves the ad picture to: APP_DIR, then the MD5 of PicUrl, then
		// PicUrl's extension. A test can then wait until the file exists before Welcome needs it.
		return new File(Utility.APP_DIR + StringUtils.MD5Encode(ad.PicUrl) + FileUtils.getExtensionName(ad.PicUrl));
	}

	/** The activities started since the last call, in the order they were started: class name and extras. */
	private List<String> started() {
		List<String> list = new ArrayList<String>();
		Intent i;
		// Robolectric hands back the most recent start first, so each entry is inserted at the
		// front to restore start order. The loop empties the record, which is why tests call this
		// just to discard starts.
		while ((i = shadowOf(app).getNextStartedActivity()) != null) {
			// An intent with no component is reported by its action. Extras follow, sorted by key,
			// so a wine link always reads ".WineInfoTabs WineId=1 Year=2015", whatever order the
			// extras were put in.
			StringBuilder sb = new StringBuilder(i.getComponent() == null ? i.getAction() : i.getComponent().getShortClassName());
			if (i.getExtras() != null)
				for (String k : new TreeSet<String>(i.getExtras().keySet())) sb.append(' ').append(k).append('=').append(i.getExtras().get(k));
			list.add(0, sb.toString());
		}
		return list;
	}

	@Test
	public void homeFetchesTheAdAndTheNextStartShowsItForItsDuration() throws Exception {
		// With no ad stored yet, Welcome goes straight on to Home after its 2000 ms wait.
		Welcome welcome = open(Welcome.class, new Intent(app, Welcome.class));
		idleFor(2000);
		assertEquals(List.of(".Home"), started());
		open(Home.class, new Intent(app, Home.class));
		// Home fetches the boot cover in the background. Both the stored HomeAd and its picture
		// file must exist before the next Welcome can show it.
		waitFor(() -> Utility.getHomeAd(app) != null && adPicture(Utility.getHomeAd(app)).exists());
		HomeAd ad = Utility.getHomeAd(app);
		assertEquals(server.store.bootCover.get("ClickUrl"), ad.ClickUrl);

		// next start: the ad shows for its Duration, then Home
		welcome = open(Welcome.class, new Intent(app, Welcome.class));
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.pnlAd).getVisibility());
		// Duration is in seconds. Nothing has started 100 ms before it ends, and the last 100 ms
		// brings Home; with a Duration of 3, the checks fall at 2900 and 3000 ms.
		idleFor(ad.Duration * 1000 - 100);
		assertEquals(List.of(), started());
		idleFor(100);
		assertEquals(List.of(".Home"), started());

		// a tap opens its target above Home; btnClose skips to Home
		welcome = open(Welcome.class, new Intent(app, Welcome.class));
		welcome.findViewById(R.id.imgStart).performClick();
		// Home is started before the ad's target, so the target opens on top of Home. The target
		// comes from the server's default ClickUrl.
		assertEquals(List.of(".Home", ".MaiJiuAd"), started());
		welcome = open(Welcome.class, new Intent(app, Welcome.class));
		welcome.findViewById(R.id.btnClose).performClick();
		assertTrue(welcome.isFinishing());
		assertEquals(List.of(".Home"), started());
	}

	@Test
	public void adLinksOpenTheirTargets() throws Exception {
		// Each ClickUrl is a kind, an @, then comma-separated ids. It is paired with the activity
		// and extras a tap must start, and the ids fill the extras in the order the link lists
		// them.
		String[][] links = { { "wine@1,2015", ".WineInfoTabs WineId=1 Year=2015" }, { "shop@1", ".WineShopDetail ShopId=1" },
				{ "jiuxun@1", ".JiuXunDetail JiuXunId=1" },
				{ "shopitem@1,1,2015", ".MaiJiuDetail WineId=1 WineItemId=1 Year=2015" } };
		for (String[] link : links) {
			server.store.bootCover.put("ClickUrl", link[0]);
			open(Home.class, new Intent(app, Home.class));
			// Waiting for this exact ClickUrl makes sure Home has replaced the previous loop's ad
			// before Welcome reads it.
			waitFor(() -> Utility.getHomeAd(app) != null && link[0].equals(Utility.getHomeAd(app).ClickUrl)
					&& adPicture(Utility.getHomeAd(app)).exists());
			Welcome welcome = open(Welcome.class, new Intent(app, Welcome.class));
			// Drops anything started while opening, so only the tap's starts are compared.
			started();
			welcome.findViewById(R.id.imgStart).performClick();
			assertEquals(List.of(".Home", link[1]), started());
		}

		// an ad without a link: a tap just goes on to Home
		server.store.bootCover.remove("ClickUrl");
		open(Home.class, new Intent(app, Home.class));
		// Removing the key leaves the stored ad with a null ClickUrl, and a tap on such an ad
		// starts only Home.
		waitFor(() -> Utility.getHomeAd(app) != null && Utility.getHomeAd(app).ClickUrl == null);
		Welcome welcome = open(Welcome.class, new Intent(app, Welcome.class));
		started();
		welcome.findViewById(R.id.imgStart).performClick();
		assertEquals(List.of(".Home"), started());
	}

	@Test
	public void deniedPermissionShowsItsMessageThenGoesOn() throws Exception {
		// Denying these two after grant() makes Welcome request them. The request is then answered
		// by hand.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Welcome welcome = open(Welcome.class, new Intent(app, Welcome.class));
		started();
		String[] asked = shadowOf(welcome).getLastRequestedPermission().requestedPermissions;
		int[] results = new int[asked.length];
		for (int i = 0; i < asked.length; i++) results[i] = PackageManager.PERMISSION_DENIED;
		// Every permission Welcome asked for is answered as denied, in the order it asked.
		welcome.onRequestPermissionsResult(1, asked, results);
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message, message.contains("位置信息") && message.contains("存储卡"));
		// While the message dialog is up, Welcome does not move on, even after its usual 2000 ms.
		// Only the positive button lets it reach Home.
		idleFor(2000);
		assertEquals(List.of(), started());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(2000);
		assertEquals(List.of(".Home"), started());
	}

	@Test
	public void homeFindsANewerVersionAndInstallsIt() throws Exception {
		// The update download needs external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open(Home.class, new Intent(app, Home.class));
		// Home checks the server's version entry by itself, and the dialog's message carries that
		// entry's UpdateLog.
		waitFor(() -> versionDialog() != null);
		AlertDialog dialog = versionDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains(server.store.version.get("UpdateLog").toString()));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button leads to a service start that deliverServiceStarts runs. The
		// finished download then starts an ACTION_VIEW intent on the saved file.
		deliverServiceStarts();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		File apk = new File(install.getData().getPath());
		// The apk must land in CACHE_DIR as MyWine_2.0.apk and be non-empty, which shows the body
		// was written.
		assertEquals(Utility.CACHE_DIR + "MyWine_2.0.apk", apk.getPath());
		assertTrue(apk.length() > 0);
	}

	@Test
	public void settingSaysNewestOrReportsAFailedDownload() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The newer version is kept aside and the server's entry nulled. The first check therefore
		// finds nothing newer and only toasts that the app is up to date.
		JSONObject newer = server.store.version;
		server.store.version = null;
		Setting setting = open(Setting.class, new Intent(app, Setting.class));
		clickText(setting, "检查新版本");
		waitFor(() -> app.getString(R.string.Setting_version_updated).equals(ShadowToast.getTextOfLatestToast()));

		server.store.version = newer;
		// Pointing Url at a file the server lacks makes the download fail once the dialog is
		// accepted.
		newer.put("Url", "/files/missing.bin");
		clickText(setting, "检查新版本");
		waitFor(() -> versionDialog() != null);
		versionDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The failure must give exactly one notification. Its ticker is the failure text, and its
		// tap intent reopens Setting.
		waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.alert_download_fail), n.tickerText);
		assertEquals(Setting.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void serviceStoresReferenceDataOnceAndSettingReloadsIt() throws Exception {
		// Running the service's pending starts fetches dictionaries and areas. Both must be stored
		// before any counts are compared.
		deliverServiceStarts();
		waitFor(() -> Utility.getDictItems(app, "Type") != null && Utility.isExistAreaItems(app));
		assertEquals(server.store.dicts.get("Country").size(), Utility.getDictItems(app, "Country").size());
		// With -1, the stored area list has the same size as the server's whole area list.
		assertEquals(server.store.areas.size(), Utility.getAreaItems(app, -1).size());

		JSONObject added = new JSONObject();
		added.put("ItemId", 99L);
		added.put("Name", "新西兰");
		added.put("Parent", 0L);
		server.store.dicts.get("Country").add(added);
		// A second Start does not refetch. After the server gains a country, the stored Country
		// list stays one short of the server's.
		app.startService(new Intent(app, DaemonService.class).setAction("Start"));
		deliverServiceStarts();
		drainRequests();
		assertEquals(server.store.dicts.get("Country").size() - 1, Utility.getDictItems(app, "Country").size());

		Setting setting = open(Setting.class, new Intent(app, Setting.class));
		// Setting's dictionary-update item clears the stored data and reloads it. Only then can
		// ItemId 99 be looked up.
		clickText(setting, "更新字典数据");
		waitFor(() -> app.getString(R.string.setting_clear_dicts_ok).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("新西兰", Utility.getDictItemText(app, "Country", 99));
	}

	/** A photo as the photo screens queue it (WineEdit, WineAdd, CangJiuEdit). */
	private static Photo photo(String intro) {
		Photo p = new Photo();
		// Seven bytes of picture data, so Size is 7 and the queue row shows 0KB.
		p.BitmapData = new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };
		p.Size = (long) p.BitmapData.length;
		p.Width = 640;
		p.Height = 480;
		// Reads the logged-in ticket, so tests call login before building a photo; with no ticket
		// this field access throws.
		p.UserId = Utility.ticket.UserId;
		// FileId comes from the same hashCode that notificationText uses as the notification id.
		p.FileId = String.valueOf(p.hashCode());
		p.Intro = intro;
		return p;
	}

	private String notificationText(Photo p) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Upload notifications are looked up by the photo's hashCode. A null result means the
		// service has cancelled that notification.
		Notification n = shadowOf(nm).getNotification(p.hashCode());
		return n == null ? null : shadowOf(n).getContentText().toString();
	}

	@Test
	public void queuedPhotosUploadWithTheirNotificationsAndTheScreenGetsThePhotoId() throws Exception {
		login("tester", "123456");
		// Binding the service directly gives the queue interface without going through a photo
		// screen.
		IDaemonService service = (IDaemonService) daemon.get().onBind(null);
		List<Bundle> finished = new ArrayList<Bundle>();
		// Listens on the main looper as a photo screen would, keeping the data of each
		// finished-status message; that data carries PhotoId.
		Handler screen = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.arg1 == R.string.photoupload_status_finish) finished.add(msg.getData());
			}
		};
		service.addUploadChangeListener(screen);
		Photo first = photo("酒标"), second = photo("瓶塞"), bad = photo("背标");
		first.WineId = second.WineId = 1;
		// A CangJiuId the server does not hold makes this upload fail.
		bad.CangJiuId = 999999;
		service.addUpload(first);
		service.addUpload(second);
		// Uploads run one at a time: the first is uploading while the second waits, each with its
		// own notification text.
		assertTrue(notificationText(first).startsWith(app.getString(R.string.photoupload_status_uploading)));
		assertTrue(notificationText(second).startsWith(app.getString(R.string.photoupload_status_wait)));

		waitFor(() -> finished.size() == 2);
		// The second finish message's PhotoId keys the stored server photo, which keeps its Intro
		// and is joined to wine 1's Photos.
		JSONObject stored = server.store.photos.get(Long.parseLong(finished.get(1).getString("PhotoId")));
		assertEquals("瓶塞", stored.get("Intro"));
		assertTrue(((List<?>) server.store.wines.get(1L).get("Photos")).contains(stored));
		// Success toasts the last photo's intro and cancels both notifications.
		assertEquals(Utility.format(app.getString(R.string.photoupload_notify_success), "瓶塞"), ShadowToast.getTextOfLatestToast());
		assertNull(notificationText(first));
		assertNull(notificationText(second));

		service.addUpload(bad);
		// The failed upload keeps its notification, now showing the error status. It sends no
		// finish message, so the count stays at 2.
		waitFor(() -> bad.UploadStatus == R.string.photoupload_status_error);
		assertTrue(notificationText(bad).startsWith(app.getString(R.string.photoupload_status_error)));
		assertEquals(2, finished.size());
	}

	@Test
	public void theNotificationOpensTheQueueWithRemoveStopAndRetry() throws Exception {
		login("tester", "123456");
		IDaemonService service = (IDaemonService) daemon.get().onBind(null);
		Photo photo = photo("酒标");
		photo.CangJiuId = 999999;
		service.addUpload(photo);
		waitFor(() -> photo.UploadStatus == R.string.photoupload_status_error);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The error notification's tap intent is what opens the upload list.
		Intent fromNotification = shadowOf(shadowOf(nm).getNotification(photo.hashCode()).contentIntent).getSavedIntent();
		PhotoUploadList screen = open(PhotoUploadList.class, fromNotification);
		ListView rows = screen.findViewById(R.id.ListView01);
		waitFor(() -> rows.getChildCount() == 1);
		// The row reads: intro; 640 by 480 with the 7 bytes shown as 0KB; the error status; then
		// the remove and re-upload buttons.
		assertEquals("酒标\n" + Utility.format(app.getString(R.string.photoupload_notify_info), 640, 480, "0KB") + "\n"
				+ app.getString(R.string.photoupload_status_error) + "\n移除\n重新上传\n", visibleTexts(rows.getChildAt(0)));

		// Holding server.store's monitor blocks any server code that synchronizes on it. This
		// keeps the retried upload running while the row shows a percentage and the stop button.
		synchronized (server.store) {
			rows.getChildAt(0).findViewById(R.id.btnReUpload).performClick();
			assertEquals(R.string.photoupload_status_uploading, photo.UploadStatus);
			idleFor(100);
			assertTrue(visibleTexts(rows.getChildAt(0)).endsWith("%\n停止\n"));
			rows.getChildAt(0).findViewById(R.id.btnStop).performClick();
			// Stop puts the photo back in the error status at once.
			assertEquals(R.string.photoupload_status_error, photo.UploadStatus);
		}
		started();
		shadowOf(rows).performItemClick(0);
		// Tapping the row opens CangJiuEdit for the photo's CangJiuId.
		assertEquals(List.of(".CangJiuEdit CangJiuId=999999"), started());

		idleFor(100);
		rows.getChildAt(0).findViewById(R.id.btnRemove).performClick();
		idleFor(100);
		// Remove empties the service queue, and the list swaps to its empty panel.
		assertEquals(0, service.getUploadQueue().size());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pnlWhenEmpty).getVisibility());
	}

	@Test
	public void bootUpReceiverStartsTheServiceAndItsExitActionStopsIt() throws Exception {
		// Clears service starts made during setup, so the next started service comes from the
		// broadcast.
		deliverServiceStarts();
		app.sendBroadcast(new Intent(app, BootUpReceiver.class).setAction(BootUpReceiver.APP_BOOT_UP_ACTION));
		idleFor(0);
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(DaemonService.class.getName(), start.getComponent().getClassName());
		// The boot action starts DaemonService with no action set; the exit action stops it.
		assertNull(start.getAction());
		app.sendBroadcast(new Intent(app, BootUpReceiver.class).setAction(BootUpReceiver.APP_EXIT_ACTION));
		idleFor(0);
		assertEquals(DaemonService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void backOnHomeAsksThenEndsTheApp() throws Exception {
		// a failed photo still in the upload queue
		login("tester", "123456");
		// A failed upload left in the queue; its notification must be gone once the app has
		// exited.
		Photo failed = photo("酒标");
		failed.CangJiuId = 999999;
		((IDaemonService) daemon.get().onBind(null)).addUpload(failed);
		waitFor(() -> failed.UploadStatus == R.string.photoupload_status_error);
		Home home = open(Home.class, new Intent(app, Home.class));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.other_exit_confirm), shadowOf(confirm).getMessage().toString());
		// Cancelling keeps Home open and the process alive.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(home.isFinishing());
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Confirming finishes Home and stops DaemonService. The process kill and the cleared
		// notification are checked after the service is destroyed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(0);
		assertTrue(home.isFinishing());
		Intent stop = shadowOf(app).getNextStoppedService();
		assertEquals(DaemonService.class.getName(), stop.getComponent().getClassName());
		daemon.destroy();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertNull(notificationText(failed));
	}

	/** The dialog telling of a new version, once it shows. */
	private AlertDialog versionDialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Matching on the found-new title keeps waitFor from taking some other dialog; anything
		// else counts as not shown.
		return d != null && app.getString(R.string.Setting_version_foundnew).equals(String.valueOf(shadowOf(d).getTitle())) ? d : null;
	}
}
