/*
 * Drives the app's wine screens end to end against the server held by the base class, taking
 * expected values from server.store so the assertions follow the seeded wines, grapes and
 * wineries. The private helpers chain together: wineInfo opens a wine's tab host and waits for its
 * info tab, pickWith and pickItem run a for-result picker and hand its choice back, takeLabel goes
 * through the photo choice dialog, and newestWine and firstYear read what a create call left in
 * the store. Every test calls startApp first and logs in before screens that need a user.
 * Robolectric's latest dialog, latest toast and next started activity are read right after the
 * click that produces them.
 */
package com.quanerix.mywine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quanerix.mywine.entity.DictItem;
import com.quanerix.mywine.entity.Wine;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The wine database and search jobs, from the app's start against the replacement server. */
public class WineTest extends AppTestBase {

	/**
	 * Looks a wine up by id in the server's store; the creator test writes fields into the object
	 * it returns before opening the editor.
	 */
	private JSONObject wine(long id) {
		return server.store.wines.get(id);
	}

	/**
	 * Follows Vintages[0].Year and reads it through Number, so both Long and Integer values work;
	 * a wine whose first vintage is 2012 gives 2012L, while a missing Vintages array fails with a
	 * NullPointerException and an empty one with IndexOutOfBoundsException.
	 */
	private static long firstYear(JSONObject wine) {
		return ((Number) ((JSONObject) ((JSONArray) wine.get("Vintages")).get(0)).get("Year")).longValue();
	}

	/** The info tab of a wine's page, loaded. */
	private TabWineInfo wineInfo(int wineId, int year) throws Exception {
		// With a Year extra the host shows its tab bar; without one only the info tab exists, as
		// the details test checks.
		WineInfoTabs tabs = open(WineInfoTabs.class, new Intent(app, WineInfoTabs.class).putExtra("WineId", wineId).putExtra("Year", year));
		TabWineInfo info = tab(tabs, R.id.btnInfo);
		// Waits for both the info panel and the host's header progress bar, so callers read the
		// tab only after the header has finished loading too.
		waitFor(() -> info.findViewById(R.id.pnlWineInfo).isShown() && tabs.findViewById(R.id.progHeader).getVisibility() == View.GONE);
		return info;
	}

	/** Takes a label photo on the quick-capture form through the given panel's camera choice. */
	private void takeLabel(WineFastAdd form, int panel) throws Exception {
		form.findViewById(panel).performClick();
		// Item 0 of the dialog the panel opens is the choice this helper uses to take a picture;
		// takePhoto then supplies the image.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		takePhoto(form);
	}

	/** A fresh view of a list's row i, with its buttons wired as the list wires them. */
	private static View row(ListView list, int i) {
		// A null convertView makes the adapter build a new row on each call, so callers fetch the
		// row again after every click instead of keeping an old view.
		return list.getAdapter().getView(i, null, list);
	}

	/** The wine the last CreateTemp made. */
	private JSONObject newestWine() {
		JSONObject last = null;
		// Keeps the last value in the store's iteration order; that is the newest wine only if the
		// store iterates by insertion or by ascending id, and an empty store gives null.
		for (JSONObject w : server.store.wines.values()) last = w;
		return last;
	}

	/** Taps the row of a picker's list whose item is the dictionary item named name. */
	private static void pickItem(Activity picker, String name) {
		ListView list = picker.findViewById(R.id.ListView01);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			DictItem item = (DictItem) list.getAdapter().getItem(i);
			// Rows whose item has a null Code are skipped even when the Name matches, so only an
			// entry that has a code is tapped.
			if (name.equals(item.Name) && item.Code != null) {
				tapRow(list, i);
				return;
			}
		}
		// No row matched, so the test fails and names the missing item instead of picking a
		// different one.
		throw new AssertionError("no row " + name);
	}

	/** Opens the picker a screen started for a result, picks the named item, and hands the pick back. */
	private void pickWith(Activity from, int button, String name) throws Exception {
		from.findViewById(button).performClick();
		Activity picker = openNext(from);
		ListView list = picker.findViewById(R.id.ListView01);
		// The picker fills its list after loading; the wait keeps pickItem from running on a null
		// adapter or an empty list, where it would fail.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		pickItem(picker, name);
		// Hands the picker's result to the calling screen, which receives the pick as an activity
		// result.
		returnResult(from, picker);
	}

	/** Waits for a search's results and returns its title. */
	private String results(SearchResult result) {
		// The title carries the hit count, so it is read only after loaded has waited for the
		// search to finish.
		loaded(result);
		return text(result, R.id.labTitle);
	}

	@Test
	public void nameSuggestionsOpenTheWineOrTheActionsScreen() throws Exception {
		startApp();
		Home home = open(Home.class, new Intent(app, Home.class));
		AutoCompleteTextView txtName = home.findViewById(R.id.txtName);
		// Typing part of wine 1's Chinese name must list it first; picking it from Home opens the
		// wine's page at its first vintage.
		suggest(txtName, "拉菲");
		assertEquals(wine(1).get("Name"), ((Wine) txtName.getAdapter().getItem(0)).Name);
		pickFirst(txtName);
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(WineInfoTabs.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("WineId", 0));
		// The year extra defaults to -1 here, so a missing extra cannot pass as a real year.
		assertEquals(firstYear(wine(1)), next.getIntExtra("Year", -1));

		// from the cellar's search, a pick opens the cellar form for the wine's first vintage
		Search search = open(Search.class, new Intent(app, Search.class).setAction(Search.ACTION_CANGJIU));
		AutoCompleteTextView box = search.findViewById(R.id.txtName);
		suggest(box, "Penfolds");
		pickFirst(box);
		next = shadowOf(search).getNextStartedActivity();
		assertEquals(CangJiuAdd.class.getName(), next.getComponent().getClassName());
		// This query picks wine 2, and from the cellar search the pick goes to CangJiuAdd instead
		// of the wine page.
		assertEquals(2, next.getIntExtra("WineId", 0));
		assertEquals(firstYear(wine(2)), next.getIntExtra("Year", -1));
	}

	@Test
	public void filtersNarrowTheSearchAndNoHitOffersToAddTheWine() throws Exception {
		startApp();
		// Every filter is set before searching: country and grape through pickers, type, price
		// band, overall score and year through menus, plus a 4.5 recommend rating; together they
		// leave exactly one hit.
		Search search = open(Search.class, new Intent(app, Search.class).setAction(Search.ACTION_INFO));
		((TextView) search.findViewById(R.id.txtName)).setText("Lafite");
		pickWith(search, R.id.btnCountry, Utility.getDictItemText(app, "Country", 1));
		search.findViewById(R.id.btnType).performClick();
		chooseInMenu(Utility.getDictItemText(app, "Type", 1));
		search.findViewById(R.id.btnPrice).performClick();
		// Price and score texts are chosen by array position (index 4 and index 0), so reordering
		// those arrays changes which filter value the search sends.
		chooseInMenu(app.getResources().getStringArray(R.array.PriceRateText)[4]);
		((RatingBar) search.findViewById(R.id.rtbRecommend)).setRating(4.5f);
		// btnMore is clicked first; the score, grape and year buttons are used only after that
		// click.
		search.findViewById(R.id.btnMore).performClick();
		search.findViewById(R.id.btnOverallScore).performClick();
		chooseInMenu(app.getResources().getStringArray(R.array.OverallScoreText)[0]);
		pickWith(search, R.id.btnVintage, Utility.getDictItemText(app, "Vinifera", 1));
		search.findViewById(R.id.btnYear).performClick();
		chooseInMenu("2012");
		search.findViewById(R.id.btnSearch1).performClick();

		SearchResult result = (SearchResult) openNext(search);
		// The title is formatted with the hit count; the one hit is wine 1 in its 2012 vintage, so
		// its first listed vintage is 2012 and the empty panel stays hidden.
		assertEquals(app.getString(R.string.search_result_title, 1), results(result));
		ListView list = result.findViewById(R.id.ListView01);
		Wine found = (Wine) list.getAdapter().getItem(0);
		assertEquals(1, (int) found.WineId);
		assertEquals(2012, (int) found.Vintages.get(0).Year);
		assertEquals(View.GONE, result.findViewById(R.id.pnlWhenEmpty).getVisibility());

		// Home's search with a name nothing matches: no results, and the buttons to add the wine
		Home home = open(Home.class, new Intent(app, Home.class));
		((TextView) home.findViewById(R.id.txtName)).setText("Nowhere");
		// btnCreate on Home also runs a search, here for a name that matches nothing.
		home.findViewById(R.id.btnCreate).performClick();
		result = (SearchResult) openNext(home);
		assertEquals(app.getString(R.string.search_result_title, 0), results(result));
		// Zero hits show the empty panel, whose add button opens WineAdd carrying the typed name.
		assertTrue(result.findViewById(R.id.pnlWhenEmpty).isShown());
		result.findViewById(R.id.btnCreate1).performClick();
		Intent add = shadowOf(result).getNextStartedActivity();
		assertEquals(WineAdd.class.getName(), add.getComponent().getClassName());
		assertEquals("Nowhere", add.getStringExtra("Name"));
	}

	@Test
	public void aScannedOrTypedBarcodeFindsItsWine() throws Exception {
		startApp();
		String barcode = (String) wine(2).get("Barcode");
		// The property supplies the scanner's picture of wine 2's barcode; the finally block
		// clears it even if an assertion fails, so it is not set during the typed-code part below
		// or in later tests.
		System.setProperty("mywine.scan.picture", barcodePicture(barcode));
		try {
			Home home = open(Home.class, new Intent(app, Home.class));
			home.findViewById(R.id.btnScan).performClick();
			// Returns the scanner's result to Home, which then opens SearchResult with the decoded
			// code as its Barcode extra.
			returnResult(home, openNext(home));
			SearchResult result = (SearchResult) openNext(home);
			assertEquals(barcode, result.getIntent().getStringExtra("Barcode"));
			assertEquals(app.getString(R.string.search_result_title, 1), results(result));
			assertEquals(2, (int) ((Wine) ((ListView) result.findViewById(R.id.ListView01)).getAdapter().getItem(0)).WineId);
		} finally {
			System.clearProperty("mywine.scan.picture");
		}

		// nothing decoded: the user types the code
		Search search = open(Search.class, new Intent(app, Search.class).setAction(Search.ACTION_PINGJIU));
		// No picture property is set now, so the scan decodes nothing and the screen asks for the
		// code in an input dialog.
		search.findViewById(R.id.btnScan).performClick();
		returnResult(search, openNext(search));
		AlertDialog input = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(input).getView()).setText(barcode);
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The condition is true at once, so waitFor does only its own processing before the
		// started activity is read.
		waitFor(() -> true);
		Intent next = shadowOf(search).getNextStartedActivity();
		assertEquals(SearchResult.class.getName(), next.getComponent().getClassName());
		assertEquals(barcode, next.getStringExtra("Barcode"));
		// The search screen's action travels with the barcode to the results screen.
		assertEquals(Search.ACTION_PINGJIU, next.getAction());
	}

	@Test
	public void detailsShowTheWineAndGoToTheHistory() throws Exception {
		startApp();
		JSONObject lafite = wine(1);
		TabWineInfo info = wineInfo(1, 2012);
		WineInfoTabs tabs = (WineInfoTabs) info.getParent();
		String seen = visibleTexts(info.getWindow().getDecorView());
		// Each expected text comes from the store or the dictionaries: both names, type, country,
		// area 101, the winery's Chinese name, both grapes and the year; on failure the message
		// prints everything that was visible.
		for (String text : new String[] { (String) lafite.get("Name"), (String) lafite.get("EName"),
				Utility.getDictItemText(app, "Type", 1), Utility.getDictItemText(app, "Country", 1),
				Utility.getDictItemText(app, "Area", 101), (String) server.store.wineries.get(1L).get("NameCN"),
				Utility.getDictItemText(app, "Vinifera", 1), Utility.getDictItemText(app, "Vinifera", 2), "2012" })
			assertTrue(text + " in\n" + seen, seen.contains(text));
		// Two gallery entries, one for each of wine 1's photos.
		assertEquals(2, ((Gallery) info.findViewById(R.id.galleryView)).getAdapter().getCount());
		// one row for each grape of the vintage shown ("1,2"), not one for each grape of every vintage
		assertEquals(2, ((LinearLayout) info.findViewById(R.id.pnlGrape)).getChildCount());
		assertTrue(tabs.findViewById(R.id.pnlTabBar).isShown());
		assertTrue(tab(tabs, R.id.btnDP) instanceof TabWineDP);
		// Opening the page records it in the footprints, newest first, so entry 0 is this wine.
		assertEquals(lafite.get("Name"), Utility.getHistoryView(app).get(0).Title);

		// without a year only the info tab is there
		tabs = open(WineInfoTabs.class, new Intent(app, WineInfoTabs.class).putExtra("WineId", 3));
		assertEquals(View.GONE, tabs.findViewById(R.id.pnlTabBar).getVisibility());
	}

	@Test
	public void followAndUnfollowAWineAfterLoggingIn() throws Exception {
		startApp();
		TabWineInfo info = wineInfo(1, 2012);
		info.findViewById(R.id.btnAttention).performClick();
		// Following while logged out starts Login from the tab host rather than from the info tab.
		Login login = (Login) openNext(info.getParent());
		((EditText) login.findViewById(R.id.txtUserName)).setText("tester");
		((EditText) login.findViewById(R.id.txtPassword)).setText("123456");
		login.findViewById(R.id.btnOK).performClick();
		// The wait ends once the app reports a logged-in user; after that Login starts the wine
		// page again.
		waitFor(() -> Utility.isLogin());
		Intent back = shadowOf(login).getNextStartedActivity();
		assertEquals(WineInfoTabs.class.getName(), back.getComponent().getClassName());

		// Reopens the page with the extras Login passed back, here wine 1 at 2012.
		info = wineInfo(back.getIntExtra("WineId", 0), back.getIntExtra("Year", -1));
		View follow = info.findViewById(R.id.btnAttention), unfollow = info.findViewById(R.id.btnCancel);
		assertTrue(follow.isShown());
		follow.performClick();
		// A successful follow swaps the follow button for the cancel button and shows a toast.
		waitFor(() -> unfollow.isShown());
		assertEquals(app.getString(R.string.attention_success), ShadowToast.getTextOfLatestToast());
		assertTrue(server.store.wineAttention.contains("1:1"));

		// the next visit knows the wine is followed
		TabWineInfo again = wineInfo(1, 2012);
		assertTrue(again.findViewById(R.id.btnCancel).isShown());
		again.findViewById(R.id.btnCancel).performClick();
		// Cancelling swaps the buttons back and empties the store's follow set.
		waitFor(() -> again.findViewById(R.id.btnAttention).isShown());
		assertEquals(app.getString(R.string.cancel_attention_success), ShadowToast.getTextOfLatestToast());
		assertTrue(server.store.wineAttention.isEmpty());
	}

	@Test
	public void otherVintagesOpenTheChosenYear() throws Exception {
		startApp();
		// Opened at 2015, the list of other vintages holds two rows; row 1 is the 2012 vintage,
		// which the tap opens.
		TabWineInfo info = wineInfo(1, 2015);
		info.findViewById(R.id.btnOtherYear).performClick();
		PingJiuSameyearList years = (PingJiuSameyearList) openNext(info.getParent());
		ListView list = years.findViewById(R.id.ListView01);
		waitFor(() -> list.getAdapter().getCount() == 2);
		tapRow(list, 1);
		Intent next = shadowOf(years).getNextStartedActivity();
		assertEquals(WineInfoTabs.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("WineId", 0));
		assertEquals(2012, next.getIntExtra("Year", -1));
	}

	@Test
	public void grapePageShowsTheGrapeWithItsPictures() throws Exception {
		startApp();
		TabWineInfo info = wineInfo(1, 2012);
		LinearLayout grapes = info.findViewById(R.id.pnlGrape);
		((ViewGroup) grapes.getChildAt(0)).getChildAt(1).performClick();
		GrapeDetail grape = (GrapeDetail) openNext(info.getParent());
		waitFor(() -> grape.findViewById(R.id.pnlGrapeInfo).isShown());
		JSONObject cabernet = server.store.grapes.get(1L);
		assertEquals(cabernet.get("Name"), text(grape, R.id.labName));
		// The type label shows the dictionary text for a red grape.
		assertEquals("红葡萄品种", text(grape, R.id.labType));
		TextView content = grape.findViewById(R.id.labContent);
		assertTrue(content.getText().toString().contains("Cabernet Sauvignon"));
		// Polled rather than checked once: the content must hold exactly one picture span whose
		// drawable reports an intrinsic width of 64.
		waitFor(() -> {
			ImageSpan[] pictures = ((Spanned) content.getText()).getSpans(0, content.length(), ImageSpan.class);
			return pictures.length == 1 && pictures[0].getDrawable().getIntrinsicWidth() == 64;
		});
		// Visiting the grape also records it in the footprints.
		assertEquals(cabernet.get("Name"), Utility.getHistoryView(app).get(0).Title);
	}

	@Test
	public void aGalleryPhotoOpensTheFullScreenBrowser() throws Exception {
		startApp();
		TabWineInfo info = wineInfo(1, 2012);
		Gallery gallery = info.findViewById(R.id.galleryView);
		// Clicking gallery position 1 opens the browser showing photo 1 of 2; the title is
		// "index/count", two spaces, then that photo's Intro.
		gallery.performItemClick(null, 1, 1);
		PhotoBrowerActivity browser = (PhotoBrowerActivity) openNext(info);
		JSONArray photos = (JSONArray) wine(1).get("Photos");
		TextView title = browser.findViewById(R.id.labTitle);
		assertEquals("1/2  " + ((JSONObject) photos.get(0)).get("Intro"), title.getText().toString());
		((ViewPager) browser.findViewById(R.id.viewPager)).setCurrentItem(1);
		assertEquals("2/2  " + ((JSONObject) photos.get(1)).get("Intro"), title.getText().toString());
		// opened with no photos, it closes
		assertTrue(open(PhotoBrowerActivity.class, new Intent(app, PhotoBrowerActivity.class)).isFinishing());
	}

	@Test
	public void footprintsListNewestFirstReopenAndClear() throws Exception {
		startApp();
		TabWineInfo info = wineInfo(1, 2012);
		((ViewGroup) ((LinearLayout) info.findViewById(R.id.pnlGrape)).getChildAt(0)).getChildAt(1).performClick();
		GrapeDetail grape = (GrapeDetail) openNext(info.getParent());
		waitFor(() -> grape.findViewById(R.id.pnlGrapeInfo).isShown());

		Home home = open(Home.class, new Intent(app, Home.class));
		home.findViewById(R.id.btnHistory).performClick();
		HistoryList history = (HistoryList) openNext(home);
		ListView list = history.findViewById(R.id.listView1);
		assertEquals(2, list.getAdapter().getCount());
		String seen = visibleTexts(history.getWindow().getDecorView());
		// The grape's name must appear above the wine's, since the list shows the newest visit
		// first.
		assertTrue(seen, seen.indexOf((String) server.store.grapes.get(1L).get("Name")) < seen.indexOf((String) wine(1).get("Name")));
		// Row 0 reopens the grape by grapeId; row 1 reopens the wine with the year it was viewed
		// at.
		tapRow(list, 0);
		Intent next = shadowOf(history).getNextStartedActivity();
		assertEquals(GrapeDetail.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("grapeId", 0));
		tapRow(list, 1);
		next = shadowOf(history).getNextStartedActivity();
		assertEquals(WineInfoTabs.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("WineId", 0));
		assertEquals(2012, next.getIntExtra("Year", -1));

		history.findViewById(R.id.btnClear).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> history.findViewById(R.id.pnlWhenEmpty).isShown());
		assertTrue(Utility.getHistoryView(app).isEmpty());
	}

	@Test
	public void addAWineCopiedFromASuggestionWithANewPhoto() throws Exception {
		startApp();
		login("tester", "123456");
		// A search for a new name offers the add button; the form it opens is then filled by
		// choosing a suggestion.
		SearchResult result = open(SearchResult.class, new Intent(app, SearchResult.class).putExtra("Name", "拉菲新年份"));
		results(result);
		result.findViewById(R.id.btnCreate1).performClick();
		WineAdd add = (WineAdd) openNext(result);
		AutoCompleteTextView name = add.findViewById(R.id.txtName);
		suggest(name, "拉菲");
		pickFirst(name);
		Gallery gallery = add.findViewById(R.id.galleryView);
		// Picking the suggestion copies the wine into the form; the gallery reaches three entries
		// and the country button shows the copied country.
		waitFor(() -> gallery.getAdapter().getCount() == 3);
		assertEquals(Utility.getDictItemText(app, "Country", 1), text(add, R.id.btnCountry));
		LinearLayout years = add.findViewById(R.id.pnlYears);
		((EditText) years.getChildAt(0).findViewById(R.id.txtYear)).setText("2021");

		// Gallery position 2 opens the photo choices; item 0 takes a picture, then an upload
		// dialog asks for an intro before sending.
		gallery.performItemClick(null, 2, 0);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		takePhoto(add);
		AlertDialog upload = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) upload.findViewById(R.id.txtIntro)).setText("酒标");
		upload.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The upload adds a fourth gallery entry.
		waitFor(() -> gallery.getAdapter().getCount() == 4);

		add.findViewById(R.id.btnSubmit).performClick();
		waitFor(() -> add.isFinishing());
		assertEquals(app.getString(R.string.wineadd_success), ShadowToast.getTextOfLatestToast());
		JSONObject created = newestWine();
		assertEquals(wine(1).get("Name"), created.get("Name"));
		// Creator 1 is the logged-in tester's user id.
		assertEquals(1L, ((Number) created.get("Creator")).longValue());
		assertEquals(2021L, firstYear(created));
		assertEquals(3, ((JSONArray) created.get("Photos")).size());
		Intent page = shadowOf(add).getNextStartedActivity();
		assertEquals(WineInfoTabs.class.getName(), page.getComponent().getClassName());
		// The wine page receives the new wine as JSON in WineJson, and its id must match the
		// stored one.
		assertEquals(((Number) created.get("WineId")).intValue(), (int) Wine.parseJson(page.getStringExtra("WineJson")).WineId);
	}

	@Test
	public void theAddFormAsksForLoginNameTypeCountryAndAYear() throws Exception {
		startApp();
		open(WineAdd.class, new Intent(app, WineAdd.class));
		// Without a login the form starts Login at once.
		assertEquals(Login.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		login("tester", "123456");

		WineAdd add = open(WineAdd.class, new Intent(app, WineAdd.class));
		View submit = add.findViewById(R.id.btnSubmit);
		// Each submit below fixes one check and meets the next: empty name, then type, then
		// country, then year.
		submit.performClick();
		assertEquals(app.getString(R.string.validate_error_empty), ((EditText) add.findViewById(R.id.txtName)).getError().toString());
		((EditText) add.findViewById(R.id.txtEName)).setText("Test Estate");
		submit.performClick();
		assertEquals(app.getString(R.string.cangjiuedit_txt_type), ShadowToast.getTextOfLatestToast());
		add.findViewById(R.id.btnType).performClick();
		chooseInMenu(Utility.getDictItemText(app, "Type", 2));
		submit.performClick();
		assertEquals(app.getString(R.string.cangjiuedit_txt_country), ShadowToast.getTextOfLatestToast());
		pickWith(add, R.id.btnCountry, Utility.getDictItemText(app, "Country", 5));
		EditText year = add.findViewById(R.id.txtYear);
		// "98" is rejected with the year error, while "0" is accepted and stored as vintage 0.
		year.setText("98");
		submit.performClick();
		assertEquals(app.getString(R.string.cangjiuedit_error_year), year.getError().toString());
		year.setText("0");
		submit.performClick();
		waitFor(() -> add.isFinishing());
		JSONObject created = newestWine();
		assertEquals("Test Estate", created.get("Name"));
		// Type and country are stored as the string codes "2" and "5".
		assertEquals("2", created.get("Type"));
		assertEquals("5", created.get("Country"));
		assertEquals(0L, firstYear(created));
	}

	@Test
	public void quickCaptureNeedsBothLabelsAndUploadsThem() throws Exception {
		startApp();
		login("tester", "123456");
		SearchResult result = open(SearchResult.class, new Intent(app, SearchResult.class).putExtra("Name", "无名干红"));
		results(result);
		// The quick-capture form opened from the results screen comes prefilled with the searched
		// name.
		result.findViewById(R.id.btnFastCreate).performClick();
		WineFastAdd form = (WineFastAdd) openNext(result);
		assertEquals("无名干红", text(form, R.id.txtName));
		// Submitting asks first for the front label and, once that is taken, for the back label.
		form.findViewById(R.id.btnSubmit).performClick();
		assertEquals("请拍摄酒标正面特写", ShadowToast.getTextOfLatestToast());
		takeLabel(form, R.id.pnlFrontPhoto);
		form.findViewById(R.id.btnSubmit).performClick();
		assertEquals("请拍摄酒标背面特写", ShadowToast.getTextOfLatestToast());
		takeLabel(form, R.id.pnlBackPhoto);
		((EditText) form.findViewById(R.id.txtBarcode)).setText("6901234567892");
		((EditText) form.findViewById(R.id.txtPrice).findViewById(R.id.et01)).setText("88");
		// Nothing is sent before the submit.
		assertTrue(server.store.fastWines.isEmpty());

		form.findViewById(R.id.btnSubmit).performClick();
		waitFor(() -> !server.store.fastWines.isEmpty() && form.findViewById(R.id.labMessage).isShown());
		assertEquals("上传成功，请继续采集下一个资料", text(form, R.id.labMessage));
		JSONObject sent = server.store.fastWines.get(0);
		assertEquals("无名干红", sent.get("Name"));
		assertEquals("6901234567892", sent.get("Barcode"));
		assertEquals(88.0, ((Number) sent.get("Price")).doubleValue(), 0);
		assertTrue(server.store.files.containsKey(((String) sent.get("FrontPhoto")).replaceAll(".*/", "")));
		assertTrue(server.store.files.containsKey(((String) sent.get("BackPhoto")).replaceAll(".*/", "")));
	}

	@Test
	public void savedQuickCapturesUploadStopAndRemoveInTheBatchList() throws Exception {
		startApp();
		login("tester", "123456");
		WineFastAdd form = open(WineFastAdd.class, new Intent(app, WineFastAdd.class));
		takeLabel(form, R.id.pnlFrontPhoto);
		takeLabel(form, R.id.pnlBackPhoto);
		// Both records reuse the same two label photos; Save keeps them on the device and sends
		// nothing.
		for (String name : new String[] { "第一瓶", "第二瓶" }) {
			((EditText) form.findViewById(R.id.txtName)).setText(name);
			form.findViewById(R.id.btnSave).performClick();
		}
		assertEquals("资料已保存，请在[设置]->[快速采集]中集中上传", text(form, R.id.labMessage));
		assertTrue(server.store.fastWines.isEmpty());

		Setting setting = open(Setting.class, new Intent(app, Setting.class));
		// The settings item opens the batch list, whose title carries the saved count 2.
		clickText(setting, "快速采集");
		WineFastUploadList uploads = (WineFastUploadList) openNext(setting);
		assertEquals(app.getString(R.string.wine_fast_upload_title, 2), text(uploads, R.id.labTitle));
		ListView list = uploads.findViewById(R.id.ListView01);
		// Re-uploading row 0 ends with its success status and the first record on the server.
		row(list, 0).findViewById(R.id.btnReUpload).performClick();
		waitFor(() -> text(row(list, 0), R.id.labStatus).equals("上传成功"));
		assertEquals("第一瓶", server.store.fastWines.get(0).get("Name"));

		// stopped before it is sent: nothing reaches the server
		PausedExecutorService background = new PausedExecutorService();
		// With the paused executor background tasks queue without running, so row 1 stays in its
		// uploading status until Stop is pressed.
		ShadowPausedAsyncTask.overrideExecutor(background);
		row(list, 1).findViewById(R.id.btnReUpload).performClick();
		assertEquals("上传中", text(row(list, 1), R.id.labStatus));
		row(list, 1).findViewById(R.id.btnStop).performClick();
		waitFor(() -> text(row(list, 1), R.id.labStatus).equals("上传中断"));
		// Running the queued work after the stop must not send the record: the server still holds
		// one and row 1 offers re-upload again.
		background.runAll();
		waitFor(() -> true);
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.btnReUpload).getVisibility());
		assertEquals(1, server.store.fastWines.size());

		// Removing the row drops the list to one entry and the title count to 1.
		row(list, 1).findViewById(R.id.btnRemove).performClick();
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(app.getString(R.string.wine_fast_upload_title, 1), text(uploads, R.id.labTitle));
		uploads.findViewById(R.id.btnBack).performClick();
		assertTrue(uploads.isFinishing());
	}

	@Test
	public void editSendsOnlyTheChangedFieldsAndDeletesAPhoto() throws Exception {
		startApp();
		login("tester", "123456");
		Activity tabs = wineInfo(1, 2015).getParent();
		tabs.findViewById(R.id.btnEdit).performClick();
		WineEdit edit = (WineEdit) openNext(tabs);
		Gallery gallery = edit.findViewById(R.id.galleryView);
		assertEquals(2, gallery.getAdapter().getCount());
		// Tapping the first photo opens its actions; item 0 deletes it on the server, leaving one
		// photo.
		gallery.performItemClick(null, 0, 0);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		waitFor(() -> gallery.getAdapter().getCount() == 1);
		assertEquals(1, ((JSONArray) wine(1).get("Photos")).size());

		((EditText) edit.findViewById(R.id.txtGrade)).setText("一级名庄");
		LinearLayout years = edit.findViewById(R.id.pnlYears);
		((EditText) years.getChildAt(0).findViewById(R.id.txtPrice).findViewById(R.id.et01)).setText("5800");
		edit.findViewById(R.id.btnSubmit).performClick();
		// Done once the server holds two wiki items, one per changed field, and the latest dialog
		// is a showing alert instead of the progress dialog.
		waitFor(() -> server.store.wikiItems.size() == 2 && !(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestDialog().isShowing());
		assertEquals("一级名庄", wine(1).get("Grade"));
		assertEquals(5800.0, ((Number) ((JSONObject) ((JSONArray) wine(1).get("Vintages")).get(0)).get("Price")).doubleValue(), 0);
		AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app.getString(R.string.wineedit_success), shadowOf(done).getMessage().toString());
		// Confirming the success alert closes the editor with RESULT_OK.
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
	}

	@Test
	public void theCreatorSavesHisWikiWineAndANewYearMakesANewWine() throws Exception {
		startApp();
		login("tester", "123456");
		// Making the tester, user 1, the creator of wine 4 with Status 0 lets the save change the
		// wine directly: Brand updates, no wiki item is filed, and the save-success toast shows.
		wine(4).put("Creator", 1L);
		wine(4).put("Status", 0L);
		WineEdit edit = open(WineEdit.class, new Intent(app, WineEdit.class).putExtra("WineId", 4));
		// One year row means the wine has loaded into the form.
		waitFor(() -> ((LinearLayout) edit.findViewById(R.id.pnlYears)).getChildCount() == 1);
		((EditText) edit.findViewById(R.id.txtBrand)).setText("夏布利酒庄");
		edit.findViewById(R.id.btnSubmit).performClick();
		waitFor(() -> edit.isFinishing());
		assertEquals(app.getString(R.string.alert_save_success), ShadowToast.getTextOfLatestToast());
		assertEquals("夏布利酒庄", wine(4).get("Brand"));
		assertTrue(server.store.wikiItems.isEmpty());

		// a year the wine does not have yet makes a new wine for that vintage
		WineEdit next = open(WineEdit.class, new Intent(app, WineEdit.class).putExtra("WineId", 2));
		// Wine 2 loads two year rows; the first becomes 2021 and the second is cleared, so only
		// 2021 is submitted.
		waitFor(() -> ((LinearLayout) next.findViewById(R.id.pnlYears)).getChildCount() == 2);
		LinearLayout years = next.findViewById(R.id.pnlYears);
		((EditText) years.getChildAt(0).findViewById(R.id.txtYear)).setText("2021");
		((EditText) years.getChildAt(1).findViewById(R.id.txtYear)).setText("");
		next.findViewById(R.id.btnSubmit).performClick();
		waitFor(() -> next.isFinishing());
		// The toast names the year; the new wine copies wine 2's name, holds exactly one vintage,
		// and its page opens next.
		assertEquals(app.getString(R.string.wineadd_year_success, 2021), ShadowToast.getTextOfLatestToast());
		JSONObject created = newestWine();
		assertEquals(wine(2).get("Name"), created.get("Name"));
		assertEquals(2021L, firstYear(created));
		assertEquals(1, ((JSONArray) created.get("Vintages")).size());
		assertEquals(WineInfoTabs.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
	}
}
