/*
 * Runs winery pages, the winery picker, settings entries and event sharing against the base
 * class's server, comparing screens with records in server.store. The feedback, about and merchant
 * tests open Setting directly; every other test calls startApp first. Extra server records are
 * made by copying an existing JSON object and changing its id and names, so they carry the same
 * fields as seeded ones. Results are read from Robolectric's latest dialog, latest toast and next
 * started activity right after the action that yields them.
 */
package com.quanerix.mywine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.socialize.bean.SHARE_MEDIA;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Date;

/** Wineries, settings and info, and sharing, from the app's start. */
public class WinerySettingShareTest extends AppTestBase {

	@Test
	public void aWineryFromItsWineAndTheFootprints() throws Exception {
		startApp();
		WineInfoTabs wine = open(WineInfoTabs.class, new Intent(app, WineInfoTabs.class).putExtra("WineId", 1).putExtra("Year", 2015));
		TabWineInfo info = tab(wine, R.id.btnInfo);
		// The click is made only after the page has set the winery button's tag while loading.
		waitFor(() -> info.findViewById(R.id.btnWineryInfo).getTag() != null);
		info.findViewById(R.id.btnWineryInfo).performClick();
		WineryDetailTabHost winery = (WineryDetailTabHost) openNext(info);
		WineryDetailTabInfo tab = tab(winery, R.id.btnInfo);
		// Waits for both the panel and a non-empty Chinese name.
		waitFor(() -> tab.findViewById(R.id.pnlWineryInfo).isShown() && text(tab, R.id.labNameCN).length() > 0);
		JSONObject w = server.store.wineries.get(1L);
		String shown = visibleTexts(tab.getWindow().getDecorView());
		// Each listed field of winery 1 must appear as stored, along with the fixed region and
		// grape texts.
		for (String key : new String[] { "NameCN", "NameEN", "Owner", "Address", "Tel", "Website", "Email", "SoilType" })
			assertTrue(shown, shown.contains((String) w.get(key)));
		assertTrue(shown, shown.contains("法国 波尔多") && shown.contains("赤霞珠") && shown.contains("梅洛"));
		assertTrue(tab.findViewById(R.id.imgPic).isShown());
		TextView intro = tab.findViewById(R.id.labContent);
		assertTrue(intro.getText().toString().contains("1855年列级的一级酒庄"));
		// The intro holds exactly one picture span.
		assertEquals(1, ((Spanned) intro.getText()).getSpans(0, intro.length(), ImageSpan.class).length);

		// a grape opens its page; the website opens the browser
		clickText(tab, "品种资料");
		Intent grape = shadowOf(tab).getNextStartedActivity();
		assertEquals(GrapeDetail.class.getName(), grape.getComponent().getClassName());
		assertEquals(1, grape.getIntExtra("grapeId", 0));
		tab.findViewById(R.id.pnlWebsite).performClick();
		assertEquals("http://" + w.get("Website"), shadowOf(tab).getNextStartedActivity().getDataString());

		// the footprints open it again
		HistoryList history = open(HistoryList.class, new Intent(app, HistoryList.class));
		// Visiting the winery made it the newest footprint, so row 0 reopens it by wineryId.
		tapRow(history.findViewById(R.id.listView1), 0);
		Intent again = shadowOf(history).getNextStartedActivity();
		assertEquals(WineryDetailTabHost.class.getName(), again.getComponent().getClassName());
		assertEquals(1, again.getIntExtra("wineryId", 0));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aWinerysWinesPageByPage() throws Exception {
		startApp();
		// Fifteen copies of wine 1, ids 100 to 114 with their own names, give winery 1 more wines
		// than one page shows.
		for (long id = 100; id < 115; id++) {
			JSONObject copy = new JSONObject(server.store.wines.get(1L));
			copy.put("WineId", id);
			copy.put("Name", "拉菲珍宝" + id);
			server.store.wines.put(id, copy);
		}
		WineryDetailTabHost winery = open(WineryDetailTabHost.class, new Intent(app, WineryDetailTabHost.class).putExtra("wineryId", 1));
		WineryDetailTabWine wines = tab(winery, R.id.btnWine);
		ListView list = wines.getListView();
		// The first page shows 15 rows.
		waitFor(() -> rowCount(list) == 15);
		String shown = visibleTexts(list);
		assertTrue(shown, shown.contains((String) server.store.wines.get(1L).get("Name")) && shown.contains("2015年"));

		// Selects the last loaded row, index 14, and idles before the pull-up drag from 400 to 100
		// asks for the next page.
		list.setSelection(14);
		idleFor(100);
		drag(wines.findViewById(R.id.main_pull_refresh_view), 400, 100);
		// The next page adds one row, 16 in all, and the end-of-list toast shows.
		waitFor(() -> rowCount(list) == 16);
		assertEquals(app.getString(R.string.footer_loadmore_theend), ShadowToast.getTextOfLatestToast());

		tapRow(list, 0);
		Intent opened = shadowOf(wines).getNextStartedActivity();
		assertEquals(WineInfoTabs.class.getName(), opened.getComponent().getClassName());
		// Row 0 opens wine 1 at its 2015 vintage.
		assertEquals(1, opened.getIntExtra("WineId", 0));
		assertEquals(2015, opened.getIntExtra("Year", 0));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void picksTheWineryOfANewWine() throws Exception {
		startApp();
		// Winery 1 is copied as id 4 with Margaux names, so the picker lists two named wineries.
		JSONObject margaux = new JSONObject(server.store.wineries.get(1L));
		margaux.put("Id", 4L);
		margaux.put("NameCN", "玛歌酒庄");
		margaux.put("NameEN", "Chateau Margaux");
		server.store.wineries.put(4L, margaux);
		login("tester", "123456");
		// a country first
		WineAdd blank = open(WineAdd.class, new Intent(app, WineAdd.class));
		blank.findViewById(R.id.btnWinery).performClick();
		// Without a country the winery button only shows a toast.
		assertEquals("请先选择原产国", ShadowToast.getTextOfLatestToast());

		WineAdd add = open(WineAdd.class, new Intent(app, WineAdd.class).putExtra("Country", "1"));
		add.findViewById(R.id.btnWinery).performClick();
		WinerySelection pick = (WinerySelection) openNext(add);
		ListView list = pick.findViewById(R.id.lvList);
		// Three rows: the unknown entry, then both wineries, each with Chinese and English names.
		waitFor(() -> rowCount(list) == 3);
		assertEquals("不详 \n拉菲酒庄 Chateau Lafite Rothschild\n玛歌酒庄 Chateau Margaux\n", visibleTexts(list));
		((EditText) pick.findViewById(R.id.txtKeyword)).setText("Lafite");
		// The test idles 600 ms after typing before counting; "Lafite" leaves the unknown entry
		// and Lafite, two rows.
		idleFor(600);
		assertEquals(2, rowCount(list));
		tapRow(list, 1);
		returnResult(add, pick);
		assertEquals("拉菲酒庄 Chateau Lafite Rothschild", text(add, R.id.btnWinery));
		// The button shows the chosen winery's names and its tag holds the winery id 1.
		assertEquals(1, add.findViewById(R.id.btnWinery).getTag());

		// the new wine names the winery in both languages
		((EditText) add.findViewById(R.id.txtName)).setText("拉菲副牌");
		add.findViewById(R.id.btnType).performClick();
		chooseInMenu(Utility.getDictItemText(app, "Type", 1));
		((EditText) add.findViewById(R.id.txtYear)).setText("2019");
		add.findViewById(R.id.btnSubmit).performClick();
		waitFor(() -> add.isFinishing());
		// The created wine is the one with the largest key.
		JSONObject created = server.store.wines.get(Collections.max(server.store.wines.keySet()));
		assertEquals("拉菲酒庄|Chateau Lafite Rothschild", created.get("WineryNameCN") + "|" + created.get("WineryNameEN"));
	}

	@Test
	public void sendsFeedback() throws Exception {
		Setting setting = open(Setting.class, new Intent(app, Setting.class));
		clickText(setting, app.getString(R.string.setting_question));
		// Confirming the empty dialog only shows the empty-text toast.
		clickOk();
		assertEquals(app.getString(R.string.setting_question_empty), ShadowToast.getTextOfLatestToast());

		clickText(setting, app.getString(R.string.setting_question));
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(again).getView()).setText("希望增加更多产区资料");
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits first for the server record, then for the success toast; the feedback is stored
		// with Type 1.
		waitFor(() -> server.store.feedback.size() == 1);
		waitFor(() -> app.getString(R.string.setting_question_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("希望增加更多产区资料", server.store.feedback.get(0).get("Content"));
		assertEquals(1L, server.store.feedback.get(0).get("Type"));
	}

	@Test
	public void aboutTheAppAndItsWebsite() throws Exception {
		Setting setting = open(Setting.class, new Intent(app, Setting.class));
		clickText(setting, "关于我们");
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about instanceof AboutmeDialog && about.isShowing());
		String version = text(about.getWindow().getDecorView(), R.id.labVersion);
		// The version label is setting_version_summ formatted with Utility.getVersionName(), and
		// it must contain the package's versionName.
		assertEquals(Utility.format(app.getString(R.string.setting_version_summ), Utility.getVersionName()), version);
		assertTrue(version, version.contains(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName));
		about.findViewById(R.id.btnClose).performClick();
		assertTrue(!about.isShowing());

		// The website entry starts an ACTION_VIEW intent with the site address as its data.
		clickText(setting, "访问官方网站");
		Intent web = shadowOf(setting).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://m.wineportal.example", web.getDataString());
	}

	@Test
	public void merchantsJoining() throws Exception {
		Setting setting = open(Setting.class, new Intent(app, Setting.class));
		clickText(setting, "商家入驻");
		ExplanationBusinessmanEnter info = (ExplanationBusinessmanEnter) openNext(setting);
		assertTrue(visibleTexts(info.getWindow().getDecorView()).contains(app.getString(R.string.explanation_businessman_enter)));
		info.findViewById(R.id.btnBack).performClick();
		assertTrue(info.isFinishing());
	}

	@Test
	public void sharingAnEventByMailIsLogged() throws Exception {
		startApp();
		// Sharing needs a user; the log records that user's id.
		loginAs("tester", "123456");
		JiuXunDetail detail = open(JiuXunDetail.class, new Intent(app, JiuXunDetail.class).putExtra("JiuXunId", 1));
		loaded(detail);
		detail.findViewById(R.id.btnShare).performClick();
		// The share menu lists eight targets; choosing email logs the share on the server and
		// starts an ACTION_SEND intent.
		assertEquals(8, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
		chooseInMenu(SHARE_MEDIA.EMAIL.showWord);
		waitFor(() -> server.store.shareLog.size() == 1);

		JSONObject e = server.store.events.get(1L);
		Intent sent = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The subject is the title in corner brackets plus the start date as year, month and day;
		// the body lists place, contact, phone, email and intro, then the event's page address
		// with id 1.
		assertEquals("【" + e.get("Title") + "】" + Utility.formatDateTime(new Date((Long) e.get("StartTime")), "yyyy年MM月dd日"),
				sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("地点：上海市" + e.get("Address") + "，联系人：" + e.get("Contact") + "，电话：" + e.get("Phone") + "，邮箱："
				+ e.get("Email") + "，" + e.get("Intro") + "\nhttp://m.quanerix.com/jxView.aspx?id=1", sent.getStringExtra(Intent.EXTRA_TEXT));
		JSONObject log = server.store.shareLog.get(0);
		// Every log field is a string: type "jiuxun", target and user id "1", and the media's name
		// as the action.
		assertEquals("jiuxun", log.get("type"));
		assertEquals("1", log.get("targetId"));
		assertEquals("1", log.get("userId"));
		assertEquals(SHARE_MEDIA.EMAIL.toString(), log.get("action"));
	}
}
