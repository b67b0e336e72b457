/*
 * Drives the wine-cellar screens end to end under Robolectric. Each test seeds entries straight
 * into the test server's store with addEntry, reaches the cellar list from Home through Login with
 * openCellar, then works the list, filter, detail, add and edit screens and checks both the
 * widgets and the stored JSON. Helpers wait on visible state, such as the header progress gone, a
 * new dialog showing or a row's text, so screens that load from the server are read only once they
 * settle. When a test leaves the list it pauses and stops the list's controller, then restarts and
 * resumes it to see the list as it is on return.
 */
package com.quanerix.mywine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.quanerix.mywine.view.PullToRefreshView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The cellar jobs, each from Home through Login against the replacement server. */
public class CellarTest extends AppTestBase {
	/** Every sample entry can be drunk from five years ago to ten years on. */
	private static final int THIS_YEAR = Calendar.getInstance().get(Calendar.YEAR);

	/**
	 * Static fields outlive each test in the same JVM, so both are set back before every test.
	 */
	@Before
	public void resetCellarState() {
		// static state of the app that a new process would not have
		CangJiuList.requestRefresh = true;
		// With the tag set nulled, a filter screen in this test cannot show tags gathered in an
		// earlier test.
		Utility.cangJiuTagSet = null;
	}

	/** A cellar entry of the given user, stored on the server as Create stores it. */
	@SuppressWarnings("unchecked")
	private long addEntry(long userId, long wineId, String year, long num, String place) {
		// Ids come from the store's own counter; the add test takes the largest key as the entry
		// it just created.
		long id = server.store.newId();
		JSONObject c = new JSONObject();
		c.put("CangJiuId", id);
		c.put("UserId", userId);
		c.put("WineId", wineId);
		c.put("Year", year);
		c.put("Num", num);
		c.put("Place", place);
		c.put("Price", 300.0);
		// With THIS_YEAR = Y the window is Y-5 to Y+10, so every seeded entry falls in a window
		// containing this year; the detail test looks for this exact range as text.
		c.put("BestDrinkBegin", THIS_YEAR - 5L);
		c.put("BestDrinkEnd", THIS_YEAR + 10L);
		c.put("CreateDate", System.currentTimeMillis());
		// An empty array rather than no key, so tests can cast it and add photos to it in place.
		c.put("Photos", new JSONArray());
		server.store.cellar.put(id, c);
		return id;
	}

	/** Home › cellar, through Login as tester, with the dictionaries the app loads at start. */
	private ActivityController<CangJiuList> openCellar() throws Exception {
		Home home = open(Home.class, new Intent(app, Home.class));
		// The list is opened before login so the redirect path is exercised first.
		home.findViewById(R.id.btnCJ).performClick();
		// not logged in: the list sends the user to Login and finishes in onCreate, so Android goes no further
		assertTrue(Robolectric.buildActivity(CangJiuList.class, shadowOf(home).getNextStartedActivity()).create().get()
				.isFinishing());
		// Login's intent is read from the application's shadow, where the finishing list's start
		// was recorded, not from home.
		assertEquals(Login.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		Login login = login("tester", "123456");
		startApp();
		// setup() takes the list through create, start, resume and visible, so its rows are laid
		// out and can be tapped and measured.
		ActivityController<CangJiuList> list = Robolectric.buildActivity(CangJiuList.class,
				shadowOf(login).getNextStartedActivity()).setup();
		waitFor(() -> isLoaded(list.get()));
		return list;
	}

	private String wineName(long wineId) {
		return (String) server.store.wines.get(wineId).get("Name");
	}

	private static boolean isLoaded(CangJiuList list) {
		// Loading counts as done only when the header progress is GONE; INVISIBLE would still read
		// as loading.
		return list.findViewById(R.id.progHeader).getVisibility() == View.GONE;
	}

	/** The list's filter screen, once its tags have loaded. */
	private CangJiuCategory openCategory(CangJiuList list) throws Exception {
		list.findViewById(R.id.btnCategory).performClick();
		CangJiuCategory category = (CangJiuCategory) openNext(list);
		// A null adapter means the filter screen's tags have not arrived yet.
		waitFor(() -> ((ExpandableListView) category.findViewById(R.id.ListView01)).getExpandableListAdapter() != null);
		return category;
	}

	/** Taps the row of an expandable list whose title reads text. */
	private void tapRow(ExpandableListView lv, String text) {
		// The pause lets layout place the rows; only on-screen children are searched, so a row
		// scrolled out or in a closed group is reported missing.
		idleFor(100);
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView title = (TextView) lv.getChildAt(i).findViewById(R.id.labTitle);
			if (title != null && text.contentEquals(title.getText())) {
				// The adapter position is the first visible position plus the child index, e.g.
				// first visible 3 and child 2 give position 5.
				lv.performItemClick(lv.getChildAt(i), lv.getFirstVisiblePosition() + i, 0);
				return;
			}
		}
		throw new AssertionError("no row " + text + " in\n" + visibleTexts(lv));
	}

	/** The dialog that a user's action opens (a new one, showing). */
	private AlertDialog dialogAfter(Runnable action) {
		// Comparing by identity against the dialog seen before means a second dialog of the same
		// kind still counts as new.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		action.run();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Types into the text box of a number field. */
	private static void type(View numberField, String text) {
		((EditText) numberField.findViewById(R.id.et01)).setText(text);
	}

	/** Taps the item at position of a list or gallery. */
	private void tap(AdapterView<?> v, int position) {
		idleFor(100);
		// The child index is position minus the first visible position, e.g. position 7 with first
		// visible 2 taps child 5; the row must be on screen.
		v.performItemClick(v.getChildAt(position - v.getFirstVisiblePosition()), position, v.getItemIdAtPosition(position));
	}

	/** Taps the list's row at position, and waits for the entry's page. */
	private CangJiuDetail openEntry(CangJiuList list, int position) throws Exception {
		tap(rows(list), position);
		CangJiuDetail detail = (CangJiuDetail) openNext(list);
		// The entry's numbers and the wine's panel fill in separately, so both are awaited.
		waitFor(() -> ((TextView) detail.findViewById(R.id.labNum)).length() > 0
				&& detail.findViewById(R.id.pnlWineInfo).getVisibility() == View.VISIBLE);
		return detail;
	}

	private static Gallery gallery(Activity a) {
		return (Gallery) a.findViewById(R.id.galleryView);
	}

	private static ListView rows(CangJiuList list) {
		return (ListView) list.findViewById(R.id.ListView01);
	}

	@Test
	public void browsesPagesAndReloadsMyCellar() throws Exception {
		// Ten entries with Num 1 to 10; the one added next belongs to another user and must never
		// appear.
		for (int i = 0; i < 10; i++)
			addEntry(1, 1, "2015", i + 1, "酒柜");
		addEntry(2, 2, "2018", 6, "别人的酒窖");
		CangJiuList list = openCellar().get();
		ListView rows = rows(list);
		// A page holds eight rows, so two of the ten wait for the next page.
		assertEquals(8, rows.getAdapter().getCount());
		assertEquals(app.getString(R.string.cangjiulist_title, 8), ((TextView) list.findViewById(R.id.labTitle)).getText());
		String shown = visibleTexts(rows);
		// X10 is the last entry added, so seeing it on the first page shows newest first.
		assertTrue(shown, shown.contains(wineName(1)) && shown.contains("X10") && shown.contains("2015年"));

		// pull up at the end of the list: the next page
		PullToRefreshView pull = (PullToRefreshView) list.findViewById(R.id.main_pull_refresh_view);
		rows.setSelection(7);
		idleFor(100);
		// Dragging from y 400 up to 100 on the last row asks for the next page; the two extra rows
		// make a short page, which brings the end toast.
		drag(pull, 400, 100);
		waitFor(() -> rows.getAdapter().getCount() == 10);
		assertEquals(app.getString(R.string.footer_loadmore_theend), ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.cangjiulist_title, 10), ((TextView) list.findViewById(R.id.labTitle)).getText());

		// pull down at the top: reloads from the server
		addEntry(1, 4, "2020", 2, "地下室");
		rows.setSelection(0);
		idleFor(100);
		// Dragging down from 100 to 400 at the top reloads from the first page, so the count falls
		// back to eight with the newest entry, wine 4, first.
		drag(pull, 100, 400);
		waitFor(() -> rows.getAdapter().getCount() == 8);
		assertTrue(visibleTexts(rows).startsWith(wineName(4)));

		// only these eight left (the three first 2015 entries gone): pulling up finds an empty page, and the eight rows stay shown
		server.store.cellar.values().removeIf(c -> "2015".equals(c.get("Year")) && (Long) c.get("Num") <= 3);
		int toasts = ShadowToast.shownToastCount();
		rows.setSelection(7);
		idleFor(100);
		drag(pull, 400, 100);
		// The row count does not change here, so a new toast is the sign that the request
		// finished.
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals(8, rows.getAdapter().getCount());
		assertTrue("the empty panel instead of the rows", rows.isShown() && !list.findViewById(R.id.pnlWhenEmpty).isShown());
	}

	@Test
	public void filtersMyCellarByTags() throws Exception {
		// Eleven entries: one 2015 and one 2018 in 酒柜, nine 2020 in 地下室; only the 2015 one matches
		// all three filters chosen below.
		addEntry(1, 1, "2015", 1, "酒柜");
		addEntry(1, 4, "2020", 2, "地下室");
		addEntry(1, 2, "2018", 3, "酒柜");
		for (int i = 0; i < 8; i++)
			addEntry(1, 4, "2020", 1, "地下室");
		CangJiuList list = openCellar().get();
		CangJiuCategory category = openCategory(list);
		ExpandableListView groups = (ExpandableListView) category.findViewById(R.id.ListView01);
		tapRow(groups, "酒柜");
		tapRow(groups, app.getString(R.string.cangjiucategory_group_3));
		tapRow(groups, "2015");
		tapRow(groups, app.getString(R.string.cangjiucategory_group_4));
		tapRow(groups, "适合当前饮用");
		// The group 2 heading must still be visible after the other groups were opened and rows
		// chosen.
		String groupTitles = visibleTexts(groups);
		assertTrue(groupTitles, groupTitles.contains(app.getString(R.string.cangjiucategory_group_2)));
		category.findViewById(R.id.btnFinish).performClick();
		returnResult(list, category);
		waitFor(() -> isLoaded(list));
		ListView rows = rows(list);
		// Place 酒柜, year 2015 and drinkable now leave one entry, and the place chip shows the
		// place filter.
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("酒柜", ((TextView) list.findViewById(R.id.tagPlace)).getText());

		// tapping the year chip drops that filter
		list.findViewById(R.id.tagYear).performClick();
		// Without the year filter both 酒柜 entries match, 2015 and 2018, and none of the 2020 ones.
		waitFor(() -> isLoaded(list) && rows.getAdapter().getCount() == 2);
		String shown = visibleTexts(rows);
		assertTrue(shown, shown.contains("2015年") && shown.contains("2018年") && !shown.contains("2020年"));

		// no filter chosen: all eleven, paged again after the short filtered page
		CangJiuCategory none = openCategory(list);
		none.findViewById(R.id.btnFinish).performClick();
		returnResult(list, none);
		// An empty choice reloads all eleven from the first page, eight rows; pulling up must then
		// add the remaining three.
		waitFor(() -> isLoaded(list) && rows.getAdapter().getCount() == 8);
		rows.setSelection(7);
		idleFor(100);
		drag(list.findViewById(R.id.main_pull_refresh_view), 400, 100);
		waitFor(() -> rows.getAdapter().getCount() == 11);
	}

	@Test
	public void addsAWineFoundBySearchToMyCellar() throws Exception {
		ActivityController<CangJiuList> ctl = openCellar();
		CangJiuList list = ctl.get();
		list.findViewById(R.id.btnAdd).performClick();
		// Adding starts from a search, announced by this toast.
		assertEquals(app.getString(R.string.cangjiuadd_search_title), ShadowToast.getTextOfLatestToast());
		// The list is paused and stopped as it would be under the search screen, so the later
		// restart triggers a reload.
		ctl.pause().stop();
		Search search = (Search) openNext(list);
		AutoCompleteTextView name = (AutoCompleteTextView) search.findViewById(R.id.txtName);
		suggest(name, wineName(1).substring(0, 2));
		pickFirst(name);
		CangJiuAdd add = (CangJiuAdd) openNext(search);
		waitFor(() -> add.findViewById(R.id.pnlWineInfo).getVisibility() == View.VISIBLE);
		type(add.findViewById(R.id.txtNum), "6");
		type(add.findViewById(R.id.txtPrice), "2800");
		((EditText) add.findViewById(R.id.txtIntro)).setText("生日礼物");
		((EditText) add.findViewById(R.id.txtNote)).setText("2030年再开");
		add.findViewById(R.id.btnSubmit).performClick();
		// Submitting without a place is refused with a toast naming the place field.
		assertEquals(app.getString(R.string.cangjiuedit_txt_place), ShadowToast.getTextOfLatestToast());

		AlertDialog places = dialogAfter(() -> add.findViewById(R.id.btnPlace).performClick());
		// The last item of the place list opens a dialog for typing a new place.
		AlertDialog newPlace = dialogAfter(() -> shadowOf(places).clickOnItem(places.getListView().getCount() - 1));
		((EditText) shadowOf(newPlace).getView()).setText("地下室");
		newPlace.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(100);
		add.findViewById(R.id.btnSubmit).performClick();
		// After a successful save the add screen starts the edit screen for the new entry.
		waitFor(() -> shadowOf(add).peekNextStartedActivity() != null);
		assertEquals(app.getString(R.string.cangjiuadd_success), ShadowToast.getTextOfLatestToast());
		JSONObject stored = server.store.cellar.get(Collections.max(server.store.cellar.keySet()));
		// Year and the 2015 to 2030 window were not typed by the test; they are what the add
		// screen filled in for wine 1.
		assertEquals("地下室|6|2800.0|2015|2015|2030|生日礼物|2030年再开", stored.get("Place") + "|" + stored.get("Num") + "|"
				+ stored.get("Price") + "|" + stored.get("Year") + "|" + stored.get("BestDrinkBegin") + "|"
				+ stored.get("BestDrinkEnd") + "|" + stored.get("Intro") + "|" + stored.get("Note"));
		CangJiuEdit edit = (CangJiuEdit) openNext(add);
		assertEquals("地下室", text(edit, R.id.labPlace));

		// back in the list, the new entry shows
		ctl.restart().resume();
		waitFor(() -> isLoaded(list) && rows(list).getAdapter().getCount() == 1);
		String shown = visibleTexts(rows(list));
		assertTrue(shown, shown.contains(wineName(1)) && shown.contains("X6"));
		// the filter screen offers the new entry's year
		ExpandableListView groups = (ExpandableListView) openCategory(list).findViewById(R.id.ListView01);
		tapRow(groups, app.getString(R.string.cangjiucategory_group_3));
		// tapRow fails if the year row is absent, so this checks that the filter screen picked up
		// the new year.
		tapRow(groups, "2015");
	}

	@Test
	public void viewsAnEntryOfMyCellar() throws Exception {
		long id = addEntry(1, 1, "2012", 4, "酒柜第三层");
		JSONObject entry = server.store.cellar.get(id);
		entry.put("Note", "等女儿结婚再开");
		JSONObject photo = new JSONObject();
		photo.put("PhotoId", server.store.newId());
		photo.put("Url", "/files/cellar1.jpg");
		photo.put("Intro", "入窖那天");
		((JSONArray) entry.get("Photos")).add(photo);
		CangJiuDetail detail = openEntry(openCellar().get(), 0);
		String shown = visibleTexts(detail.getWindow().getDecorView());
		for (String s : new String[] { wineName(1), "2012", "X4", "300.0", "酒柜第三层", (THIS_YEAR - 5) + " 至 " + (THIS_YEAR + 10),
				"等女儿结婚再开" })
			assertTrue(s + " in\n" + shown, shown.contains(s));
		// the wine's two photos and the entry's own
		assertEquals(3, gallery(detail).getAdapter().getCount());
		// the footprint keeps the entry's own vintage, not the wine's first (2015)
		assertEquals(Arrays.asList(String.valueOf(id), "1", "2012"), Utility.getHistoryView(app).get(0).Pars);
	}

	@Test
	public void editsAnEntryOfMyCellar() throws Exception {
		long id = addEntry(1, 2, "2018", 2, "酒柜");
		ActivityController<CangJiuList> ctl = openCellar();
		CangJiuDetail detail = openEntry(ctl.get(), 0);
		// The list is stopped while the detail and edit screens are open, as under a real back
		// stack.
		ctl.pause().stop();
		detail.findViewById(R.id.btnEdit).performClick();
		CangJiuEdit edit = (CangJiuEdit) openNext(detail);
		type(edit.findViewById(R.id.txtNum), "12");
		type(edit.findViewById(R.id.txtPrice), "450");
		((EditText) edit.findViewById(R.id.txtNote)).setText("聚会用");
		edit.findViewById(R.id.btnSubmit).performClick();
		// Saving finishes the edit screen, so its finishing is the signal that the save came back.
		waitFor(edit::isFinishing);
		assertEquals(app.getString(R.string.alert_save_success), ShadowToast.getTextOfLatestToast());
		JSONObject stored = server.store.cellar.get(id);
		// Price is stored as a double, 450.0, and the place, left untouched, keeps its value.
		assertEquals("12|450.0|聚会用|酒柜", stored.get("Num") + "|" + stored.get("Price") + "|" + stored.get("Note") + "|" + stored.get("Place"));

		ctl.restart().resume();
		// The restarted list reloads; waiting for X12 ensures it shows the edited count before the
		// entry is reopened.
		waitFor(() -> isLoaded(ctl.get()) && visibleTexts(rows(ctl.get())).contains("X12"));
		String shown = visibleTexts(openEntry(ctl.get(), 0).getWindow().getDecorView());
		assertTrue(shown, shown.contains("X12") && shown.contains("450.0") && shown.contains("聚会用"));
	}

	@Test
	public void addsAndDeletesPhotosOfAnEntry() throws Exception {
		long id = addEntry(1, 3, "2019", 1, "酒柜");
		CangJiuDetail detail = openEntry(openCellar().get(), 0);
		detail.findViewById(R.id.btnEdit).performClick();
		CangJiuEdit edit = (CangJiuEdit) openNext(detail);
		Gallery gallery = gallery(edit);
		// With no photos stored the gallery holds a single item; tapping it opens a dialog whose
		// first choice leads to taking a photo.
		assertEquals(1, gallery.getAdapter().getCount());
		AlertDialog how = dialogAfter(() -> tap(gallery, 0));
		shadowOf(how).clickOnItem(0);
		idleFor(100);
		AlertDialog upload = dialogAfter(() -> takePhoto(edit));
		((EditText) shadowOf(upload).getView().findViewById(R.id.txtIntro)).setText("酒标正面");
		upload.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> gallery.getAdapter().getCount() == 2);
		JSONArray photos = (JSONArray) server.store.cellar.get(id).get("Photos");
		// The new photo is first in the stored array, which held none before.
		assertEquals("酒标正面", ((JSONObject) photos.get(0)).get("Intro"));

		// Position 0 is now the uploaded photo; its menu's first item deletes it.
		AlertDialog menu = dialogAfter(() -> tap(gallery, 0));
		shadowOf(menu).clickOnItem(0);
		waitFor(() -> gallery.getAdapter().getCount() == 1);
		// The same array read above is checked, so the deletion has to be seen in that stored
		// object.
		assertTrue(photos.isEmpty());
	}

	@Test
	public void deletesEntriesOfMyCellar() throws Exception {
		long older = addEntry(1, 1, "2015", 1, "酒柜");
		long newer = addEntry(1, 2, "2016", 2, "酒柜");
		ActivityController<CangJiuList> ctl = openCellar();
		CangJiuList list = ctl.get();
		openCategory(list).finish(); // the filter screen's tags, as they were before the delete
		// a long press on the newest row
		ListView rows = rows(list);
		// Child 0 is the newer entry, since the list shows newest first.
		View row = rows.getChildAt(0);
		long t = SystemClock.uptimeMillis();
		float y = row.getTop() + row.getHeight() / 2f;
		// A press held at x 50 in the row's vertical middle; idling a second lets the long-press
		// timeout fire and open the menu.
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		AlertDialog menu = dialogAfter(() -> idleFor(1000));
		// Cancelling ends the gesture so lifting the finger is not taken as a tap on the row.
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_CANCEL, 50, y, 0));
		shadowOf(menu).clickOnItem(0);
		waitFor(() -> isLoaded(list) && rows.getAdapter().getCount() == 1);
		assertEquals(app.getString(R.string.cangjiuedit_delete_success), ShadowToast.getTextOfLatestToast());
		// Only the long-pressed entry is gone from the server; the older one stays.
		assertTrue(server.store.cellar.containsKey(older) && !server.store.cellar.containsKey(newer));
		ExpandableListView groups = (ExpandableListView) openCategory(list).findViewById(R.id.ListView01);
		tapRow(groups, app.getString(R.string.cangjiucategory_group_3));
		idleFor(100);
		String years = visibleTexts(groups);
		// The years offered were read before the delete, so the missing 2016 shows the filter
		// screen rebuilt its tags.
		assertTrue(years, years.contains("2015") && !years.contains("2016"));

		// the last one from its page's menu, after the confirmation
		CangJiuDetail detail = openEntry(list, 0);
		ctl.pause().stop();
		// Deleting from the entry's page goes through a confirmation dialog before anything is
		// sent.
		shadowOf(detail).clickMenuItem(R.string.btn_delete);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.cangjiuedit_delete_msg), shadowOf(confirm).getMessage());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(detail::isFinishing);
		assertTrue(!server.store.cellar.containsKey(older));
		ctl.restart().resume();
		// With the last entry gone the empty panel shows, and the title reports zero.
		waitFor(() -> isLoaded(list) && list.findViewById(R.id.pnlWhenEmpty).getVisibility() == View.VISIBLE);
		assertEquals(0, rows.getAdapter().getCount());
		assertEquals(app.getString(R.string.cangjiulist_title, 0), ((TextView) list.findViewById(R.id.labTitle)).getText());
	}
}
