package com.quanerix.mywine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.socialize.bean.SHARE_MEDIA;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

/** Issue 15: wineries (Y1–Y3), settings and info (T1–T3) and sharing (X1), from the app's start. */
public class WinerySettingShareTest extends AppTestBase {

	/** The app's start: the background service fetches the dictionaries and cities the screens name. */
	private void startApp() {
		deliverServiceStarts();
		waitFor(() -> Utility.getDictItemText(app, "Country", 1) != null && Utility.getCityName(app, 201) != null);
	}

	/** Clicks a tab button and creates the tab's activity inside the tab screen, as the TabHost does on a device. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T tab(TabActivity tabs, int button) throws Exception {
		tabs.findViewById(button).performClick();
		Intent i = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(shadowOf(tabs.getTabHost()).getCurrentTabSpec())).getContentAsIntent();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(i.getComponent().getClassName()), i);
		shadowOf(c.get()).setParent(tabs);
		return (T) c.setup().get();
	}

	private static int rows(ListView list) {
		return list.getAdapter() == null ? 0 : list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static void tapRow(ListView list, int i) {
		int p = i + list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(p, null, list), p, list.getAdapter().getItemId(p));
	}

	/** The view under root that shows the text. */
	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	/** Taps the entry of a screen that shows the text. */
	private static void tapText(Activity a, String text) {
		find(a.getWindow().getDecorView(), text).performClick();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void y1_aWineryFromItsWineAndTheFootprints() throws Exception {
		startApp();
		WineInfoTabs wine = open(WineInfoTabs.class, new Intent(app, WineInfoTabs.class).putExtra("WineId", 1).putExtra("Year", 2015));
		TabWineInfo info = tab(wine, R.id.btnInfo);
		waitFor(() -> info.findViewById(R.id.btnWineryInfo).getTag() != null);
		info.findViewById(R.id.btnWineryInfo).performClick();
		WineryDetailTabHost winery = (WineryDetailTabHost) openNext(info);
		WineryDetailTabInfo tab = tab(winery, R.id.btnInfo);
		waitFor(() -> tab.findViewById(R.id.pnlWineryInfo).isShown() && text(tab.getWindow().getDecorView(), R.id.labNameCN).length() > 0);
		JSONObject w = server.store.wineries.get(1L);
		String shown = visibleTexts(tab.getWindow().getDecorView());
		for (String key : new String[] { "NameCN", "NameEN", "Owner", "Address", "Tel", "Website", "Email", "SoilType" })
			assertTrue(shown, shown.contains((String) w.get(key)));
		assertTrue(shown, shown.contains("法国 波尔多") && shown.contains("赤霞珠") && shown.contains("梅洛"));
		assertTrue(tab.findViewById(R.id.imgPic).isShown());
		TextView intro = tab.findViewById(R.id.labContent);
		assertTrue(intro.getText().toString().contains("1855年列级的一级酒庄"));
		assertEquals(1, ((Spanned) intro.getText()).getSpans(0, intro.length(), ImageSpan.class).length);

		// a grape opens its page; the website opens the browser
		tapText(tab, "品种资料");
		Intent grape = shadowOf(tab).getNextStartedActivity();
		assertEquals(GrapeDetail.class.getName(), grape.getComponent().getClassName());
		assertEquals(1, grape.getIntExtra("grapeId", 0));
		tab.findViewById(R.id.pnlWebsite).performClick();
		assertEquals("http://" + w.get("Website"), shadowOf(tab).getNextStartedActivity().getDataString());

		// the footprints open it again
		HistoryList history = open(HistoryList.class, new Intent(app, HistoryList.class));
		tapRow(history.findViewById(R.id.listView1), 0);
		Intent again = shadowOf(history).getNextStartedActivity();
		assertEquals(WineryDetailTabHost.class.getName(), again.getComponent().getClassName());
		assertEquals(1, again.getIntExtra("wineryId", 0));
	}
}
