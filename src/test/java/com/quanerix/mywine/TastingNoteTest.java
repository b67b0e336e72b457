/*
 * Exercises the tasting-note screens against the test server's store. It covers the PingJiuTabs
 * tabs for newly rated wines, my notes, followed tasters and the latest community notes, plus a
 * taster's page, the notes on one vintage, and writing, editing, deleting and sharing a note.
 * Tests seed notes through note, which writes straight into server.store.appraisals, log in as
 * user 1 with loginAs, then wait on list or row counts before checking texts and started intents.
 * ShareTo 1 marks a note public and 0 private, and follows are stored in userAttention as
 * "follower:followed" ids. The sample data already holds user 2's note on wine 1, 2015.
 */
package com.quanerix.mywine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;

import com.umeng.socialize.bean.SHARE_MEDIA;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Tasting notes and sharing a note. */
public class TastingNoteTest extends AppTestBase {

	/** Home › tasting notes: the tab screen. */
	private PingJiuTabs openTabs() throws Exception {
		// The tasting-note button on Home opens the tab screen, which openNext returns.
		Home home = open(Home.class, new Intent(app, Home.class));
		home.findViewById(R.id.btnPJ).performClick();
		return (PingJiuTabs) openNext(home);
	}

	/** The next activity the app started. */
	private Intent started() {
		// Pops one started intent and returns null once none are left.
		return shadowOf(app).getNextStartedActivity();
	}

	/** A tasting note held by the server. */
	@SuppressWarnings("unchecked")
	private long note(long userId, long wineId, int year, long shareTo, String comment) {
		// Each note gets a fresh id and the current time as ModifiedTime. Year is stored as a
		// string while ids stay longs, and the scores are fixed at 88 and 8.
		long id = server.store.newId();
		JSONObject a = new JSONObject();
		a.put("AppraiseId", id);
		a.put("UserId", userId);
		a.put("WineId", wineId);
		a.put("Year", String.valueOf(year));
		a.put("OverallScore", 88L);
		a.put("Recommend", 8L);
		a.put("Comment", comment);
		a.put("ShareTo", shareTo);
		a.put("ModifiedTime", System.currentTimeMillis());
		server.store.appraisals.put(id, a);
		return id;
	}

	/** The sample taster (sommelier, UserId 2) and the data of the sample note on wine 1, 2015. */
	private String taster(String key) {
		// Reads a field of user 2, the sample taster.
		return (String) server.store.users.get(2L).get(key);
	}

	private String sampleNote() {
		return (String) server.store.appraisals.get(1L).get("Comment");
	}

	private static int count(ListView list) {
		// Returns -1 while no adapter is set, so a wait for 0 or more rows cannot pass before the
		// list has loaded.
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
	}

	/** All notes on a vintage, as my notes, followed tasters' notes and a taster's page open it, once both the wine and its notes have loaded. */
	private PingJiuDetail openDetail(int wineId, int year, int rows) {
		Intent i = new Intent(app, PingJiuDetail.class).putExtra("WineId", wineId).putExtra("Year", year);
		PingJiuDetail d = open(PingJiuDetail.class, i);
		// Waits for both the note rows and the wine panel, because they load separately.
		waitFor(() -> rows(d).getChildCount() == rows && d.findViewById(R.id.pnlWineInfo).isShown());
		return d;
	}

	private static ViewGroup rows(Activity detail) {
		return (ViewGroup) detail.findViewById(R.id.pnlJiuPingList);
	}

	@Test
	public void newlyRatedWinesOpenTheWine() throws Exception {
		PingJiuTabs tabs = openTabs();
		TabWineNews news = tab(tabs, R.id.btnNew);
		// The tab lists three wines, and the title is formatted with that same count.
		waitFor(() -> count(news.getListView()) == 3);
		assertTrue(visibleTexts(news.getListView()).contains((String) server.store.wines.get(1L).get("Name")));
		assertEquals(app.getString(R.string.pingjiu_title_zjnews, 3), text(tabs, R.id.labTitle));
		shadowOf(news.getListView()).performItemClick(0);
		Intent wine = started();
		assertEquals(WineInfoTabs.class.getName(), wine.getComponent().getClassName());
		// Row 0 is wine 1's 2015 vintage, opened in WineInfoTabs with both ids as extras.
		assertEquals(1, wine.getIntExtra("WineId", 0));
		assertEquals(2015, wine.getIntExtra("Year", 0));
	}

	@Test
	public void myNotesNeedLoginThenListAndOpen() throws Exception {
		// User 1's private note must show on its author's tab, and user 2's public one must not.
		note(1, 2, 2018, 0, "只给自己看的笔记");
		note(2, 3, 2019, 1, "别人的笔记");
		PingJiuTabs tabs = openTabs();
		TabPingJiuMy guest = tab(tabs, R.id.btnMy);
		// As a guest, the tab starts Login and finishes itself. After logging in, opening the tab
		// again lists the notes.
		assertEquals(Login.class.getName(), started().getComponent().getClassName());
		assertTrue(guest.isFinishing());
		loginAs("tester", "123456");
		TabPingJiuMy my = tab(tabs, R.id.btnMy);
		waitFor(() -> count(my.getListView()) == 1);
		assertTrue(visibleTexts(my.getListView()).contains("只给自己看的笔记"));
		shadowOf(my.getListView()).performItemClick(0);
		Intent detail = started();
		assertEquals(PingJiuDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(2, detail.getIntExtra("WineId", 0));
		assertEquals(2018, detail.getIntExtra("Year", 0));
	}

	@Test
	public void notesOfFollowedTasters() throws Exception {
		// Only the followed taster's public note shows. The count of 2 includes the sample note by
		// the same taster.
		note(2, 3, 2019, 1, "关注的人的笔记");
		note(2, 2, 2018, 0, "他不公开的笔记");
		// "1:2" makes user 1, the tester, a follower of user 2.
		server.store.userAttention.add("1:2");
		loginAs("tester", "123456");
		TabPingJiuGJ gj = tab(openTabs(), R.id.btnGJ);
		waitFor(() -> count(gj.getListView()) == 2);
		String texts = visibleTexts(gj.getListView());
		assertTrue(texts.contains("关注的人的笔记"));
		assertTrue(texts.contains(taster("NickName")));
		assertFalse(texts.contains("他不公开的笔记"));
		shadowOf(gj.getListView()).performItemClick(0);
		Intent detail = started();
		assertEquals(PingJiuDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(3, detail.getIntExtra("WineId", 0));
	}

	@Test
	public void latestCommunityNotesWithTheirTasters() throws Exception {
		// User 1's private note is left out, so only the sample note is listed, with its taster's
		// nickname and city.
		note(1, 3, 2019, 0, "私人笔记");
		TabPingJiuNews dr = tab(openTabs(), R.id.btnDR);
		waitFor(() -> count(dr.getListView()) == 1);
		String texts = visibleTexts(dr.getListView());
		assertTrue(texts.contains(taster("NickName")));
		assertTrue(texts.contains(taster("City")));
		assertTrue(texts.contains(sampleNote()));
		shadowOf(dr.getListView()).performItemClick(0);
		Intent taster = started();
		assertEquals(PingJiuDRDetail.class.getName(), taster.getComponent().getClassName());
		// The taster page is opened with an Appraiser extra that contains the nickname.
		assertTrue(taster.getStringExtra("Appraiser").contains(taster("NickName")));
	}

	@Test
	public void tastersPageLoadsMore() throws Exception {
		// Fifteen more public notes plus the sample note make 16 shared notes; the private one
		// must never count.
		for (int i = 0; i < 15; i++) note(2, 3, 2019, 1, "笔记" + i);
		note(2, 2, 2018, 0, "不公开");
		TabPingJiuNews dr = tab(openTabs(), R.id.btnDR);
		waitFor(() -> count(dr.getListView()) == 15);
		shadowOf(dr.getListView()).performItemClick(0);
		PingJiuDRDetail page = (PingJiuDRDetail) openNext(dr);
		ListView list = page.getListView();
		// The first page brings 15 notes, plus the footer row the adapter counts.
		waitFor(() -> count(list) == 16); // 15 notes and the "load more" footer
		assertEquals(taster("NickName"), text(page, R.id.labName));
		page.findViewById(R.id.btnLoadMore).performClick();
		// Load more adds the 16th note and drops the footer. The count is 16 again, but now made
		// only of notes.
		waitFor(() -> count(list) == 16 && list.getFooterViewsCount() == 0); // all 16 shared notes, not the private one
		assertEquals(app.getString(R.string.footer_loadmore_theend), ShadowToast.getTextOfLatestToast());
		// a refresh brings back the first page, and with it the "load more" footer
		shadowOf(page).clickMenuItem(R.string.optionmenu_refresh);
		// The refresh reloads only the first page, so the list is back to 15 notes and the footer.
		drainRequests();
		assertEquals(1, list.getFooterViewsCount());
		assertEquals(16, count(list)); // 15 notes and the footer
	}

	@Test
	public void followAndUnfollowATaster() throws Exception {
		note(2, 3, 2019, 1, "达人的新笔记");
		loginAs("tester", "123456");
		PingJiuTabs tabs = openTabs();
		TabPingJiuNews dr = tab(tabs, R.id.btnDR);
		// Both rows are user 2's: the new note and the sample one.
		waitFor(() -> count(dr.getListView()) == 2);
		shadowOf(dr.getListView()).performItemClick(0);
		PingJiuDRDetail page = (PingJiuDRDetail) openNext(dr);
		View follow = page.findViewById(R.id.btnAttention), unfollow = page.findViewById(R.id.btnCancel);
		// The follow button appears only after the page has checked whether the user already
		// follows this taster.
		waitFor(() -> page.getListView().isShown() && follow.isShown()); // the list, then whether I follow
		follow.performClick();
		// Following writes "1:2" on the server and swaps the buttons. The followed tab then lists
		// the taster's notes.
		waitFor(() -> unfollow.isShown());
		assertTrue(server.store.userAttention.contains("1:2"));
		TabPingJiuGJ gj = tab(tabs, R.id.btnGJ);
		waitFor(() -> count(gj.getListView()) == 2);
		assertTrue(visibleTexts(gj.getListView()).contains("达人的新笔记"));

		unfollow.performClick();
		waitFor(() -> follow.isShown() && !unfollow.isShown());
		assertFalse(server.store.userAttention.contains("1:2"));
		// A downward drag triggers pull-to-refresh, after which the followed tab is empty and
		// shows its empty panel.
		drag(gj.findViewById(R.id.main_pull_refresh_view), 10, 60, 400);
		waitFor(() -> gj.findViewById(R.id.pnlWhenEmpty).isShown());
		assertFalse(gj.getListView().isShown());
	}

	@Test
	public void writeANote() throws Exception {
		loginAs("tester", "123456");
		PingJiuTabs tabs = openTabs();
		tabs.findViewById(R.id.btnNewPJ).performClick();
		// The new-note button toasts a hint and opens the wine search. Searching the name finds
		// exactly one wine, wine 2.
		assertEquals(app.getString(R.string.pingjiuadd_search_title), ShadowToast.getTextOfLatestToast());
		Activity search = openNext(tabs);
		((EditText) search.findViewById(R.id.txtName)).setText("奔富");
		search.findViewById(R.id.btnSearch1).performClick();
		Activity result = openNext(search);
		ListView found = (ListView) result.findViewById(R.id.ListView01);
		waitFor(() -> count(found) == 1);
		shadowOf(found).performItemClick(0);
		PingJiuAdd add = (PingJiuAdd) openNext(result);
		waitFor(() -> add.findViewById(R.id.pnlWineInfo).isShown());
		assertEquals(server.store.wines.get(2L).get("Name"), text(add, R.id.labName));
		EditText comment = (EditText) add.findViewById(R.id.txtComment), price = (EditText) add.findViewById(R.id.txtPrice);
		EditText score = (EditText) add.findViewById(R.id.et01);
		// Submitting with nothing filled fails on the empty comment first.
		add.findViewById(R.id.btnSubmit).performClick();
		assertEquals(app.getString(R.string.validate_error_empty), comment.getError().toString());
		// An overall score of 101 is rejected with a toast, not a field error.
		score.setText("101");
		add.findViewById(R.id.btnSubmit).performClick();
		assertEquals(app.getString(R.string.pingjiuadd_overall_score_invalid), ShadowToast.getTextOfLatestToast());
		score.setText("92");
		// A price with two dots fails format validation on the price field.
		price.setText("12.3.4");
		comment.setText("黑莓与香草，回味悠长");
		add.findViewById(R.id.btnSubmit).performClick();
		assertEquals(app.getString(R.string.validate_error_format), price.getError().toString());
		price.setText("468");
		((RatingBar) add.findViewById(R.id.rtbMyRecommend)).setRating(4.5f);
		add.findViewById(R.id.btnSubmit).performClick();
		waitFor(() -> add.isFinishing());

		JSONObject saved = server.store.appraisals.values().stream()
				.filter(a -> Long.valueOf(1).equals(a.get("UserId"))).findFirst().get();
		assertEquals(92L, saved.get("OverallScore"));
		assertEquals(9L, saved.get("Recommend"));
		assertEquals(468.0, saved.get("Price"));
		assertEquals(1L, saved.get("ShareTo")); // "public" is the preset scope
		// After saving, the vintage's notes open with the new note labelled as the user's own.
		PingJiuDetail detail = (PingJiuDetail) openNext(add);
		waitFor(() -> rows(detail).getChildCount() == 1);
		assertEquals("我的点评", text(rows(detail).getChildAt(0), R.id.labName));
		assertEquals("黑莓与香草，回味悠长", text(rows(detail).getChildAt(0), R.id.labComment));
	}

	@Test
	public void allNotesOnAVintageMineFirstAndPullToRefresh() throws Exception {
		// This private note on the same vintage is shown to its author. The 2012 note is another
		// year and stays out, giving 2 rows.
		note(1, 1, 2015, 0, "我自己的笔记"); // private: shown to its author
		note(1, 1, 2012, 1, "另一个年份");
		loginAs("tester", "123456");
		PingJiuDetail detail = openDetail(1, 2015, 2);
		assertTrue(visibleTexts(detail.findViewById(R.id.pnlSpecialistAppraise)).contains("结构宏大，单宁如丝，余味极长，经典年份。"));
		assertEquals("我的点评", text(rows(detail).getChildAt(0), R.id.labName));
		assertEquals("我自己的笔记", text(rows(detail).getChildAt(0), R.id.labComment));
		assertEquals(taster("NickName"), text(rows(detail).getChildAt(1), R.id.labName));

		// A new public note by the taster arrives on pull-to-refresh, and the user's own row still
		// comes first.
		note(2, 1, 2015, 1, "达人刚写的");
		drag(detail.findViewById(R.id.main_pull_refresh_view), 10, 60, 400);
		waitFor(() -> rows(detail).getChildCount() == 3);
		assertEquals("我的点评", text(rows(detail).getChildAt(0), R.id.labName));
	}

	@Test
	public void oneNoteInItsDialogWithFollowAndTheTastersPage() throws Exception {
		loginAs("tester", "123456");
		PingJiuDetail detail = openDetail(1, 2015, 1);
		// Tapping a row that is not the user's own opens PingJiuViewDialog, titled with the
		// taster's nickname.
		rows(detail).getChildAt(0).findViewById(R.id.pnlBody).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg instanceof PingJiuViewDialog);
		assertEquals(taster("NickName") + "的点评", text(dlg.getWindow().getDecorView(), R.id.labTitle));
		assertEquals(sampleNote(), text(dlg.getWindow().getDecorView(), R.id.labComment));
		View follow = dlg.findViewById(R.id.btnGJ), unfollow = dlg.findViewById(R.id.btnCancelGJ);
		waitFor(() -> follow.isShown());
		follow.performClick();
		waitFor(() -> unfollow.isShown() && !follow.isShown());
		assertTrue(server.store.userAttention.contains("1:2"));

		// The detail button closes the dialog and opens the taster's page.
		dlg.findViewById(R.id.btnDetail).performClick();
		waitFor(() -> !dlg.isShowing());
		Intent taster = started();
		assertEquals(PingJiuDRDetail.class.getName(), taster.getComponent().getClassName());
		assertTrue(taster.getStringExtra("Appraiser").contains(taster("NickName")));
	}

	@Test
	public void editMyNote() throws Exception {
		long id = note(1, 1, 2015, 1, "初稿");
		loginAs("tester", "123456");
		PingJiuDetail detail = openDetail(1, 2015, 2);
		// On the user's own row, a tap opens a menu instead. Item 0 edits, through a start for
		// result.
		rows(detail).getChildAt(0).findViewById(R.id.pnlBody).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent toEdit = shadowOf(detail).getNextStartedActivityForResult().intent;
		PingJiuEdit edit = open(PingJiuEdit.class, toEdit);
		EditText comment = (EditText) edit.findViewById(R.id.txtComment);
		assertEquals("初稿", comment.getText().toString());
		comment.setText("改过的笔记");
		((EditText) edit.findViewById(R.id.txtOverallScore).findViewById(R.id.et01)).setText("95");
		((RatingBar) edit.findViewById(R.id.rtbMyRecommend)).setRating(3f);
		((RadioButton) edit.findViewById(R.id.grpShare).findViewWithTag("0")).setChecked(true);
		edit.findViewById(R.id.btnSubmit).performClick();
		waitFor(() -> edit.isFinishing());
		assertEquals("改过的笔记", server.store.appraisals.get(id).get("Comment"));
		assertEquals(0L, server.store.appraisals.get(id).get("ShareTo"));

		// made private, my row stays, with the new score and stars
		shadowOf(detail).receiveResult(toEdit, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		waitFor(() -> text(rows(detail).getChildAt(0), R.id.labComment).equals("改过的笔记"));
		assertEquals("95", text(rows(detail).getChildAt(0), R.id.labScore));
		RatingBar stars = rows(detail).getChildAt(0).findViewById(R.id.rtbStar);
		// The star bar's maximum is 10, so 3 stars show as progress 6.
		assertEquals(10, stars.getMax());
		assertEquals(6, stars.getProgress());
	}

	@Test
	public void deleteMyNoteFromMyTabAndFromItsVintage() throws Exception {
		long first = note(1, 2, 2018, 1, "要删的笔记");
		long second = note(1, 1, 2015, 1, "也要删");
		loginAs("tester", "123456");
		TabPingJiuMy my = tab(openTabs(), R.id.btnMy);
		ListView list = my.getListView();
		waitFor(() -> count(list) == 2);
		// The long-click listener is called directly on row 1, which holds the note created first;
		// menu item 0 deletes it.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> count(list) == 1);
		assertEquals(app.getString(R.string.alert_delete_success), ShadowToast.getTextOfLatestToast());
		assertNull(server.store.appraisals.get(first));

		PingJiuDetail detail = openDetail(1, 2015, 2);
		rows(detail).getChildAt(0).findViewById(R.id.pnlBody).performClick();
		// On the vintage page, item 1 of the user's row menu deletes the note. Only the sample
		// taster's row remains.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor(() -> rows(detail).getChildCount() == 1 && !server.store.appraisals.containsKey(second));
		assertEquals(taster("NickName"), text(rows(detail).getChildAt(0), R.id.labName));
	}

	@Test
	public void sharingANoteLogsTheShare() throws Exception {
		loginAs("tester", "123456");
		PingJiuDetail detail = openDetail(1, 2015, 1);
		rows(detail).getChildAt(0).findViewById(R.id.btnShare).performClick();
		// The share menu lists 8 targets. Choosing the WEIXIN entry logs one share on the server.
		assertEquals(8, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
		chooseInMenu(SHARE_MEDIA.WEIXIN.showWord);
		waitFor(() -> server.store.shareLog.size() == 1);
		JSONObject log = server.store.shareLog.get(0);
		// The log holds the target kind, user 1, the shared note's id 1, the platform name and the
		// client.
		assertEquals("jiuping", log.get("type"));
		assertEquals("1", log.get("userId"));
		assertEquals("1", log.get("targetId"));
		assertEquals(SHARE_MEDIA.WEIXIN.toString(), log.get("action"));
		assertEquals("android", log.get("client"));
	}
}
