/*
 * Opens each manifest activity that has an intent here, shaped like the ones its callers build,
 * and records which ones fail to reach the resumed state. Records used as extras are first fetched
 * from the test server through the app's own request path, so the JSON they carry matches what the
 * server returns. For a tab host, each tab's activity is opened and checked as well. Failures go
 * into a sorted map, so the single assert at the end lists every failing or unopened screen
 * instead of stopping at the first one.
 */
package com.quanerix.mywine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.widget.TabHost;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.quanerix.mywine.entity.CangJiu;
import com.quanerix.mywine.entity.OAuthBind;
import com.quanerix.mywine.entity.Ticket;
import com.quanerix.mywine.entity.Wine;
import com.quanerix.mywine.entity.WineAppraise;
import com.quanerix.mywine.entity.WineAppraiser;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponseHandler;
import com.quanerix.mywine.trans.TransServer;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Every activity of the manifest opens from the intent that its callers build. */
public class ScreensTest extends AppTestBase {
	/** A reply of the server to a call as the app makes it (name, value, ...). */
	private String call(String service, String action, Object... args) {
		// Builds the packet the way the app does: the service path between slashes, the action,
		// then name and value arguments taken two at a time, then ApiUtils.packagingArgument as
		// the app's own calls apply it.
		RequestPacket p = new RequestPacket();
		p.servicePath = "/" + service + "/";
		p.action = action;
		for (int i = 0; i < args.length; i += 2) p.addArgument((String) args[i], args[i + 1]);
		ApiUtils.packagingArgument(p);
		// The handler writes into a one-element array because an anonymous class may only capture
		// effectively final locals; reply[0] is read right after request returns, so this relies
		// on the callback having run by then.
		final String[] reply = new String[1];
		new TransServer(Utility.getHttpServerHost(app)).request(p, new ResponseHandler() {
			@Override
			public void onReceive(Object sender, RequestPacket packet, String html) {
				reply[0] = html;
			}

			@Override
			public void onError(Object sender, RequestPacket packet, Exception e) {
				// A transport error becomes a test failure instead of a null reply.
				throw new AssertionError(e);
			}
		});
		return reply[0];
	}

	private Intent intent(Class<?> cls, Object... extras) {
		// Extras come as name and value pairs and are put by runtime type; any value that is not
		// an Integer, Double or ArrayList is cast to String, so another type throws
		// ClassCastException.
		Intent i = new Intent(app, cls);
		for (int k = 0; k < extras.length; k += 2) {
			Object v = extras[k + 1];
			if (v instanceof Integer) i.putExtra((String) extras[k], (Integer) v);
			else if (v instanceof Double) i.putExtra((String) extras[k], (Double) v);
			else if (v instanceof ArrayList) i.putExtra((String) extras[k], (ArrayList<?>) v);
			else i.putExtra((String) extras[k], (String) v);
		}
		return i;
	}

	/** Waits for the screen's requests, then checks it is in front without a crash. */
	private void check(Activity screen, Set<String> opened) {
		drainRequests();
		// The scanner counts as opened when it ends with RESULT_OK, so it is judged by its result
		// code and not by its lifecycle stage.
		if (screen instanceof com.zxing.activity.CaptureActivity)
			assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		else {
			// Any other screen must be RESUMED and not finishing; the message names the stage
			// seen.
			Stage stage = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(screen);
			if (stage != Stage.RESUMED || screen.isFinishing())
				throw new AssertionError(screen.getClass().getSimpleName() + " " + stage + (screen.isFinishing() ? ", finishing" : ""));
		}
		opened.add(screen.getClass().getName());
	}

	@Test
	public void everyActivityOfTheManifestOpens() throws Exception {
		login("sommelier", "654321");
		String auth = Utility.ticket.AuthCode;
		Wine wine = Wine.parseJson(call("WineService", "GetWine", "authCode", auth, "wineId", 1, "year", 2015));
		// Create answers with the new CangJiu id as text, and the record is then fetched back so
		// the edit screen receives it as stored.
		int cangJiuId = Integer.parseInt(call("CangJiuService", "Create", "authCode", auth, "wineId", 1,
				"cangJiu", "{\"WineId\":1,\"Year\":\"2015\",\"Num\":2,\"Price\":5880.0,\"Place\":\"酒柜\"}"));
		CangJiu cangJiu = CangJiu.parseJson(call("CangJiuService", "GetCangJiu", "authCode", auth, "cangJiuId", cangJiuId));
		WineAppraise appraise = WineAppraise.parseJson(call("WineAppraiseService", "GetWineAppraise", "authCode", auth,
				"wineId", 1, "appraiseId", 1));
		WineAppraiser appraiser = WineAppraiser.parseJson(call("WineAppraiseService", "GetWineAppraiser", "userId", 2,
				"appraiserId", 2));
		OAuthBind bind = OAuthBind.parseJsonArray(call("WineAppraiseService", "GetOAuthBinds", "authCode", auth)).get(0);
		ArrayList<String> urls = new ArrayList<String>(List.of("http://" + Utility.getHttpServerHost(app) + "/files/grape1.png"));
		ArrayList<String> titles = new ArrayList<String>(List.of("赤霞珠"));
		ArrayList<Integer> ids = new ArrayList<Integer>(List.of(1));

		Map<String, Intent> callers = new HashMap<String, Intent>();
		// The map is keyed by class name, so a later intent for the same class would replace an
		// earlier one, including the launcher intent listed first.
		for (Intent i : new Intent[] { app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()),
				intent(Home.class), intent(Login.class), intent(Register.class), intent(ForgetPWD.class), intent(Setting.class),
				intent(OAuthWeb.class, "Url", bind.OAuthUrl, "Code", bind.Code), intent(SharetoBind.class),
				intent(Search.class).setAction("Info"), intent(SearchResult.class, "Name", "拉菲"), intent(HistoryList.class),
				intent(CangJiuList.class), intent(CangJiuCategory.class), intent(CangJiuAdd.class, "WineId", 1, "Year", 2015),
				intent(CangJiuDetail.class, "CangJiuId", cangJiuId, "WineId", 1, "Year", 2015),
				intent(CangJiuEdit.class, "WineJson", wine.toJson(), "CangJiuJson", cangJiu.toJson()),
				intent(PingJiuTabs.class), intent(PingJiuAdd.class, "WineId", 1, "Year", 2015),
				intent(PingJiuEdit.class, "WineId", 1, "Year", 2015, "WineJson", wine.toJson(), "AppraiseJson", appraise.toJson()),
				intent(PingJiuDetail.class, "WineId", 1, "Year", 2015), intent(PingJiuDRDetail.class, "Appraiser", appraiser.toJson()),
				intent(PingJiuSameyearList.class, "WineId", 1), intent(MaiJiu.class), intent(MaiJiuAd.class),
				intent(MaiJiuByCountry.class), intent(MaiJiuByPrice.class), intent(MaiJiuByRecommend.class),
				intent(MaiJiuByScore.class), intent(MaiJiuByVinifera.class), intent(MaiJiuByType.class), intent(MaiJiuDGCity.class),
				intent(MaiJiuDetail.class, "WineItemId", 1, "WineId", 1, "Year", 2015), intent(MaiJiuFilter.class),
				intent(MaiJiuList.class, "wineId", 1, "year", "2015"), intent(MaiJiuSameyearList.class, "WineId", 1),
				intent(MaiJiuSearch.class), intent(WineInfoTabs.class, "WineId", 1, "Year", 2015),
				intent(WineAdd.class),
				intent(WineEdit.class, "WineJson", wine.toJson()), intent(WineFastAdd.class, "Name", "拉菲", "Barcode", "3760000000011"),
				intent(WineFastUploadList.class), intent(PhotoUploadList.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
				intent(PhotoBrowerActivity.class, "FromType", 5, "FromId", "1", "Urls", urls, "Titles", titles, "Ids", ids),
				intent(WineShopList.class), intent(WineShopDetail.class, "ShopId", 1), intent(WineryDetail.class, "wineryId", 1),
				intent(WineryDetailTabHost.class, "wineryId", 1), intent(WinerySelection.class, "country", 9, "area", 0),
				intent(GrapeDetail.class, "grapeId", 1), intent(JiuXunList.class), intent(JiuXunDetail.class, "JiuXunId", 1),
				intent(JiuXunBM.class, "JiuXunId", 1, "Name", "波尔多名庄品鉴会", "StartTime", "2030-06-01 10:00",
						"Address", "黄浦区南京东路100号上海美酒坊二楼", "CityId", 201, "ChargesAmount", 200.0),
				intent(JiuXunBMList.class, "JiuXunId", 1, "Count", 0, "Pwd", "888888"), intent(JiuXunJoinList.class),
				intent(JiuXunManage.class, "JiuXunId", 1, "Count", 0), intent(ExplanationBusinessmanEnter.class),
				intent(com.zxing.activity.CaptureActivity.class), intent(com.quanerix.mywine.wxapi.WXEntryActivity.class),
				intent(com.quanerix.mywine.wxapi.WXPayEntryActivity.class), intent(WBShareActivity.class) })
			callers.put(i.getComponent().getClassName(), i);

		// hosts open their tabs' activities themselves; a screen a user leaves with a result (the scanner) finishes
		Map<String, String> failed = new TreeMap<String, String>();
		Set<String> opened = new HashSet<String>();
		ActivityInfo[] manifest = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		for (ActivityInfo a : manifest) {
			// A manifest activity with no intent here is skipped, and the final check reports it
			// as not opened.
			if (!callers.containsKey(a.name)) continue;
			Ticket user = Utility.ticket;
			// Login is opened logged out, because with a ticket it finishes at once and goes Home;
			// the ticket is put back after every screen.
			if (a.name.equals(Login.class.getName())) Utility.ticket = null;
			try {
				@SuppressWarnings("unchecked")
				Activity screen = open((Class<? extends Activity>) Class.forName(a.name), callers.get(a.name));
				check(screen, opened);
				if (screen instanceof TabActivity) {
					// The tab specs are read from the shadow's private "tabSpecs" field by
					// reflection, and each tab's content intent is opened within its host.
					List<TabHost.TabSpec> tabs = ReflectionHelpers.getField(shadowOf(((TabActivity) screen).getTabHost()), "tabSpecs");
					for (TabHost.TabSpec tab : tabs)
						check(openTab(screen, shadowOf(tab).getContentAsIntent()), opened);
				}
			} catch (Throwable e) {
				e.printStackTrace();
				// Any Throwable, assertion errors included, is recorded under the class name, so
				// the loop goes on to the next screen.
				failed.put(a.name, e.toString());
			}
			Utility.ticket = user;
		}
		for (ActivityInfo a : manifest)
			if (!opened.contains(a.name) && !failed.containsKey(a.name)) failed.put(a.name, "not opened");
		// Comparing against "" puts every failure on its own line in the assert message.
		assertEquals("", failed.isEmpty() ? "" : failed.toString().replace(", ", "\n"));
	}
}
