/*
 * Drives the buying and wine-shop screens end to end against the replacement server that
 * AppTestBase starts, taking expected values from its store's maps. Each test reaches its screen
 * the way a user would: startApp loads the dictionaries and cities, Home opens the buy or shop
 * screen, and each tap's started intent is then built and shown with openNext, or with tab for a
 * tab's content. Screens that finish with a result, such as the city picker, the filter and the
 * scanner, have it handed back by returnResult. Some tests change the store first, with addOffer
 * or by editing its maps, and the expected rows, counts and prices follow from those changes.
 */
package com.quanerix.mywine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quanerix.mywine.entity.AreaItem;
import com.quanerix.mywine.entity.DictItem;
import com.quanerix.mywine.entity.HistoryView;
import com.quanerix.mywine.entity.WineItem;
import com.quanerix.mywine.entity.WineShop;
import com.quanerix.mywine.view.RangeSeekBar;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Buying wine and wine shops, from the app's start against the replacement server. */
public class BuyingTest extends AppTestBase {
	/** The user granted what the app asked for at its first start. */
	@Before
	public void grant() {
		// Runs before every test, so screens that check the location, camera, storage or phone
		// permissions find them granted.
		grantPermissions();
	}

	/** The app's start: the background service loads the dictionaries; then Home › buy. */
	private MaiJiu maiJiu() throws Exception {
		// startApp must come first: it delivers the service start and waits until the Country
		// dictionary and city 201 are stored, which the screens below read.
		startApp();
		Home home = open(Home.class, new Intent(app, Home.class));
		// The click only records MaiJiu's intent; openNext builds and shows it.
		home.findViewById(R.id.btnMJ).performClick();
		return (MaiJiu) openNext(home);
	}

	/** The offer list a screen opened last, loaded. */
	private MaiJiuList offers(Activity from) throws Exception {
		MaiJiuList list = (MaiJiuList) openNext(from);
		// Callers read the rows right after this, so it waits for the header spinner to hide
		// first.
		loaded(list);
		return list;
	}

	/** MaiJiu › by type › the type named name: its offers, loaded. */
	private MaiJiuList offersOfType(MaiJiu maiJiu, String name) throws Exception {
		maiJiu.findViewById(R.id.btnJLX).performClick();
		Activity byType = openNext(maiJiu);
		ListView types = byType.findViewById(R.id.ListView01);
		// The row is looked up by its shown name, so nothing depends on where the dictionary
		// places the type.
		tapRow(types, names(types).indexOf(name));
		return offers(byType);
	}

	/** Checks the list's title and that it shows exactly the given offers. */
	private void assertOffers(MaiJiuList list, Integer... itemIds) {
		// The title embeds the number of expected offers, e.g. three ids expect maijiu_list_title
		// formatted with 3, and no ids expect 0 and an empty list.
		assertEquals(app.getString(R.string.maijiu_list_title, itemIds.length), text(list, R.id.labTitle));
		ListView rows = list.findViewById(R.id.ListView01);
		List<Integer> shown = new ArrayList<Integer>();
		// Rows are compared by ItemId in adapter order, so the check also fixes the order the
		// screen sorts them in.
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			shown.add(((WineItem) rows.getAdapter().getItem(i)).ItemId);
		assertEquals(Arrays.asList(itemIds), shown);
	}

	/** The names a picker's list shows, headers included. */
	private static List<String> names(ListView list) {
		List<String> l = new ArrayList<String>();
		// Every adapter item is cast to DictItem; group heads are DictItems too, which is why they
		// appear among the names.
		for (int i = 0; i < list.getAdapter().getCount(); i++) l.add(((DictItem) list.getAdapter().getItem(i)).Name);
		return l;
	}

	/** A finger drags a range bar's thumb from one value to another. */
	private void slide(RangeSeekBar<?> bar, double max, double from, double to) {
		// Looper time runs first so the bar's layout is done before its size is read.
		idleFor(100);
		// A value v maps to x = r + v / max * w, with r at 12dp on each side and w the width
		// between; e.g. on a 1000 scale, 500 sits halfway along w and 300 at three tenths.
		float r = 12 * app.getResources().getDisplayMetrics().density, w = bar.getWidth() - 2 * r, y = bar.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// The touch goes down at from, moves once to the midpoint and lifts at to, 100 ms apart,
		// all at the bar's vertical middle.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) (r + from / max * w), y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, (float) (r + (from + to) / 2 / max * w), y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, (float) (r + to / max * w), y, 0));
	}

	private static RangeSeekBar<?> rangeBar(Activity a) {
		ViewGroup panel = a.findViewById(R.id.pnlSeekBar);
		// The bar is taken as the panel's last child; the cast fails if any other view follows it.
		return (RangeSeekBar<?>) panel.getChildAt(panel.getChildCount() - 1);
	}

	/** An offer of a shop, stored on the server as the shop's staff would enter it. */
	@SuppressWarnings("unchecked")
	private long addOffer(long shopId, long wineId, long year, double price) {
		// The new id serves as both the store key and the ItemId, so the app and the store refer
		// to the same offer.
		long id = server.store.newId();
		JSONObject it = new JSONObject();
		// Numbers go in as Long and Double, the types json-simple gives numbers it parses, so this
		// item matches ones read from JSON.
		for (Object[] kv : new Object[][] { { "ItemId", id }, { "ShopId", shopId }, { "WineId", wineId }, { "Year", year },
				{ "Price", price }, { "Postfee", 0.0 }, { "Status", 1L }, { "BuyNow", "" } })
			it.put(kv[0], kv[1]);
		server.store.items.put(id, it);
		return id;
	}

	/** The activity a screen (or its tab) started last. */
	private Intent started(Activity a) {
		// Each call takes the intent off the queue, so a second call returns the next one; when
		// the screen recorded none, the application's queue is read.
		Intent next = shadowOf(a).getNextStartedActivity();
		return next != null ? next : shadowOf(app).getNextStartedActivity();
	}

	/** Home › buy › red wines › the offer in row i, on its info tab, loaded. */
	private TabMaiJiuInfo offer(int row) throws Exception {
		// Row numbers follow the red wine list's order, e.g. row 1 is item 2, whose shop 2 and
		// wine 1 anOfferShowsItsWineAndShop checks.
		MaiJiuList list = offersOfType(maiJiu(), "红葡萄酒");
		tapRow(list.findViewById(R.id.ListView01), row);
		MaiJiuDetail detail = (MaiJiuDetail) openNext(list);
		TabMaiJiuInfo info = tab(detail, R.id.btnInfo);
		// Both must be ready: the wine panel shown in the tab, and the spinner gone on the parent
		// detail screen, which holds the header.
		waitFor(() -> info.findViewById(R.id.pnlWineInfo).isShown() && detail.findViewById(R.id.progHeader).getVisibility() == View.GONE);
		return info;
	}

	/** Home › shops, loaded. */
	private WineShopList shops() throws Exception {
		startApp();
		Home home = open(Home.class, new Intent(app, Home.class));
		home.findViewById(R.id.btnJS).performClick();
		WineShopList list = (WineShopList) openNext(home);
		loaded(list);
		return list;
	}

	/** Taps the row of a city picker named name (a province with one city picks that city). */
	private void pickCity(Activity from, MaiJiuDGCity city, String name) {
		ListView cities = city.findViewById(R.id.ListView01);
		// The picker sets its adapter only later, so the loop waits for one to exist.
		waitFor(() -> cities.getAdapter() != null);
		for (int i = 0; i < cities.getAdapter().getCount(); i++)
			if (name.equals(((AreaItem) cities.getAdapter().getItem(i)).Name)) {
				tapRow(cities, i);
				// The picker finishes with a result that is not delivered by itself, so it is
				// handed to the screen that opened it.
				returnResult(from, city);
				return;
			}
		throw new AssertionError("no city " + name);
	}

	/**
	 * Each picker opens MaiJiuList with its filter; the expected ids follow from the store's
	 * wines, e.g. only offer 5 is of type 白葡萄酒.
	 */
	@Test
	public void aWineTypePickedOpensItsOffers() throws Exception {
		MaiJiu maiJiu = maiJiu();
		assertOffers(offersOfType(maiJiu, "白葡萄酒"), 5);

		// 4.5 to 5 stars
		maiJiu.findViewById(R.id.btnTZD).performClick();
		Activity stars = openNext(maiJiu);
		((RatingBar) stars.findViewById(R.id.rtbBegin)).setRating(4.5f);
		((RatingBar) stars.findViewById(R.id.rtbEnd)).setRating(5f);
		stars.findViewById(R.id.btnSubmit).performClick();
		assertOffers(offers(stars), 1, 2);

		// a grape from the hot list that the server counts from the wines
		maiJiu.findViewById(R.id.btnPTPZ).performClick();
		Activity grapes = openNext(maiJiu);
		ListView grapeRows = grapes.findViewById(R.id.ListView01);
		waitFor(() -> grapeRows.getAdapter() != null);
		// The grape list starts with a head row, the four hot grapes the server counts and the
		// all-grapes head; only these six rows are checked.
		assertEquals(Arrays.asList("热门品种", "赤霞珠", "梅洛", "西拉", "霞多丽", "全部品种"), names(grapeRows).subList(0, 6));
		tapRow(grapeRows, names(grapeRows).indexOf("霞多丽"));
		assertOffers(offers(grapes), 5);

		// a country from the A–Z list, after the hot ones
		maiJiu.findViewById(R.id.btnCD).performClick();
		Activity countries = openNext(maiJiu);
		ListView countryRows = countries.findViewById(R.id.ListView01);
		waitFor(() -> countryRows.getAdapter() != null);
		assertEquals(Arrays.asList("热门国家", "法国", "澳大利亚", "中国", "全部国家", "澳大利亚", "法国", "西班牙", "意大利", "智利", "中国"),
				names(countryRows));
		// 澳大利亚 appears twice, among the hot countries and in the full list; lastIndexOf taps the
		// full list's row.
		tapRow(countryRows, names(countryRows).lastIndexOf("澳大利亚"));
		assertOffers(offers(countries), 3);
	}

	@Test
	public void aPriceRangePickedOnMaiJiuByPriceFiltersMaiJiuList() throws Exception {
		MaiJiu maiJiu = maiJiu();
		maiJiu.findViewById(R.id.btnJG).performClick();
		Activity byPrice = openNext(maiJiu);
		// The price bar is on a 0–1000 scale; the touch goes down at 500 and lifts at 300, leaving
		// offers 4 and 5.
		slide(rangeBar(byPrice), 1000, 500, 300);
		byPrice.findViewById(R.id.btnSubmit).performClick();
		assertOffers(offers(byPrice), 4, 5);

		maiJiu.findViewById(R.id.btnZHPF).performClick();
		Activity byScore = openNext(maiJiu);
		// On the 0–100 score scale the touch runs from 0 to 91, and offers 1, 2 and 3 remain.
		slide(rangeBar(byScore), 100, 0, 91);
		byScore.findViewById(R.id.btnSubmit).performClick();
		assertOffers(offers(byScore), 1, 2, 3);
	}

	@Test
	@Config(qualifiers = "h640dp")
	public void searchesOffersByNameFormOrBarcode() throws Exception {
		MaiJiu maiJiu = maiJiu();
		// suggest waits until the name box's adapter holds suggestions; pickFirst opens the
		// drop-down and taps its first row, which opens the offer list directly.
		suggest(maiJiu.findViewById(R.id.txtName), "拉菲");
		pickFirst(maiJiu.findViewById(R.id.txtName));
		assertOffers(offers(maiJiu), 1);

		// the form: a name and a price range
		maiJiu.findViewById(R.id.btnAdvSearch).performClick();
		MaiJiuSearch form = (MaiJiuSearch) openNext(maiJiu);
		((TextView) form.findViewById(R.id.txtName)).setText("干红");
		form.findViewById(R.id.btnPrice).performClick();
		// The price menu entry is picked by its label.
		chooseInMenu("200-500元");
		form.findViewById(R.id.btnCreate).performClick();
		assertOffers(offers(form), 3, 4);

		// a scanned barcode
		System.setProperty("mywine.scan.picture", barcodePicture((String) server.store.wines.get(2L).get("Barcode")));
		try {
			form.findViewById(R.id.btnScan).performClick();
			// openNext opens the scanner screen, and its result goes back to the form, which then
			// opens the offers of the scanned wine, offer 3 alone.
			returnResult(form, openNext(form));
			assertOffers(offers(form), 3);
		} finally {
			System.clearProperty("mywine.scan.picture");
		}

		// a wine without vintages picked from the form's name suggestions: its offers, with no year
		server.store.wines.get(4L).put("Vintages", new JSONArray());
		maiJiu.findViewById(R.id.btnAdvSearch).performClick();
		MaiJiuSearch byName = (MaiJiuSearch) openNext(maiJiu);
		suggest(byName.findViewById(R.id.txtName), "夏布利");
		pickFirst(byName.findViewById(R.id.txtName));
		Intent picked = started(byName);
		assertEquals(MaiJiuList.class.getName(), picked.getComponent().getClassName());
		assertEquals(4, picked.getIntExtra("wineId", 0));
		assertTrue(!picked.hasExtra("year"));
	}

	@Test
	public void sortsFiltersAndPagesTheOffers() throws Exception {
		// Fifteen offers of wine 3 from shop 1, vintage 2019, priced 100 to 114, make the red list
		// long enough for a second page.
		for (int i = 0; i < 15; i++)
			addOffer(1, 3, 2019, 100 + i);
		MaiJiuList list = offersOfType(maiJiu(), "红葡萄酒");
		ListView rows = list.findViewById(R.id.ListView01);
		assertEquals(app.getString(R.string.maijiu_list_title, 15), text(list, R.id.labTitle));

		// by price, lowest first, from page 1
		list.findViewById(R.id.btnSortByPrice).performClick();
		loaded(list);
		// The cheapest added offer, at 100.0, heads the list after sorting.
		assertEquals(100.0, ((WineItem) rows.getAdapter().getItem(0)).Price, 0);

		// pull up at the end of the list: the next page
		rows.setSelection(14);
		idleFor(100);
		drag(list.findViewById(R.id.main_pull_refresh_view), 400, 100);
		// The next page brings the list to 19 rows, the last being the dearest red offer at
		// 5880.0.
		waitFor(() -> rows.getAdapter().getCount() == 19);
		assertEquals(5880.0, ((WineItem) rows.getAdapter().getItem(18)).Price, 0);

		// filter by a city: its shop's offers, still by price
		list.findViewById(R.id.btnFilter).performClick();
		MaiJiuFilter filter = (MaiJiuFilter) openNext(list);
		filter.findViewById(R.id.btnCity).performClick();
		pickCity(filter, (MaiJiuDGCity) openNext(filter), "北京");
		filter.findViewById(R.id.btnCreate).performClick();
		// The filter's result is handed back by hand, and the list reloads with the Beijing
		// offers, 4 and 2, still in price order.
		returnResult(list, filter);
		loaded(list);
		assertOffers(list, 4, 2);
	}

	@Test
	public void anOfferShowsItsWineAndShop() throws Exception {
		TabMaiJiuInfo info = offer(1);
		MaiJiuDetail detail = (MaiJiuDetail) info.getParent();
		// Row 1 of the red list is item 2, sold by shop 2 and made from wine 1, so the expected
		// texts come straight from those store entries.
		JSONObject item = server.store.items.get(2L), shop = server.store.shops.get(2L), wine = server.store.wines.get(1L);
		assertEquals(item.get("Price").toString(), text(info, R.id.labPrice));
		assertTrue(text(info, R.id.labPostfee).contains(item.get("Postfee").toString()));
		assertEquals(wine.get("Name"), text(info, R.id.labName));
		assertEquals("2012", text(info, R.id.labYear));
		assertEquals("法国", text(info, R.id.labCountry));
		assertEquals(shop.get("Name"), text(info, R.id.labShopName));
		// The address reads as city 101's name followed by the shop's street address, with no
		// separator.
		assertEquals(Utility.getCityName(app, 101) + shop.get("Address"), text(info, R.id.labAddress));
		// With no buy-now link set here, the button stays hidden.
		assertEquals(View.GONE, info.findViewById(R.id.btnBuynow).getVisibility());
		// Opening the offer puts it at the head of the history: type 2 with 2, 1 and 2012, the
		// same numbers as item 2, wine 1 and the year shown.
		HistoryView seen = Utility.getHistoryView(app).get(0);
		assertEquals(Integer.valueOf(2), seen.Type);
		assertEquals(Arrays.asList("2", "1", "2012"), seen.Pars);

		// the shop's name opens the shop; the address opens the map
		info.findViewById(R.id.labShopName).performClick();
		assertEquals(2, started(info).getIntExtra("ShopId", 0));
		info.findViewById(R.id.labAddress).performClick();
		// The map link's q parameter carries the whole displayed address.
		assertEquals(text(info, R.id.labAddress), started(info).getData().getQueryParameter("q"));

		// the intro tab shows the offer's web page; the tasting notes tab is the vintage's
		TabMaiJiuIntro intro = tab(detail, R.id.btnIntro);
		assertTrue(shadowOf((WebView) intro.findViewById(R.id.webView)).getLastLoadedUrl().endsWith("WineItemIntro.aspx?id=2"));
		TabMaiJiuDP dp = tab(detail, R.id.btnDP);
		// The tasting tab receives the vintage as its Year extra.
		assertEquals(2012, dp.getIntent().getIntExtra("Year", 0));
	}

	@Test
	public void buyNowWarnsThenOpensTheShopLinkSignedForTheUser() throws Exception {
		// Item 1, row 0 of the red list, gets a shop link; logging in first gives Utility.ticket
		// the AuthCode the link must carry.
		server.store.items.get(1L).put("BuyNow", "http://m.vendor.example/eshopitemshow.aspx?id=77");
		login("tester", "123456");
		TabMaiJiuInfo info = offer(0);
		info.findViewById(R.id.btnBuynow).performClick();
		AlertDialog risk = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(risk.isShowing());
		// Only confirming the warning dialog opens the link.
		risk.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !risk.isShowing());
		Uri link = started(info).getData();
		assertEquals("m.vendor.example", link.getHost());
		assertEquals("77", link.getQueryParameter("id"));
		// The started link keeps the shop's host and id and adds the user's authCode and a
		// non-empty timestamp.
		assertEquals(Utility.ticket.AuthCode, link.getQueryParameter("authCode"));
		assertTrue(link.getQueryParameter("timestamp").length() > 0);
	}

	@Test
	public void otherSellersOfTheSameWine() throws Exception {
		// From item 2 the other-sellers list shows two rows with item 1 first, and that row opens
		// item 1's detail for 2015.
		TabMaiJiuInfo info = offer(1);
		info.findViewById(R.id.btnOtherYear).performClick();
		MaiJiuSameyearList same = (MaiJiuSameyearList) openNext(info);
		loaded(same);
		ListView rows = same.findViewById(R.id.ListView01);
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals(Integer.valueOf(1), ((WineItem) rows.getAdapter().getItem(0)).ItemId);
		tapRow(rows, 0);
		Intent next = started(same);
		assertEquals(MaiJiuDetail.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("WineItemId", 0));
		assertEquals(2015, next.getIntExtra("Year", 0));
	}

	/** The phone's geocoding service, which names the town of a place. */
	@Implements(Geocoder.class)
	public static class TownGeocoder {
		/**
		 * Static so a test can set the answer before Welcome asks; every lookup returns this list
		 * whatever the coordinates or maxResults.
		 */
		static List<Address> found = new ArrayList<Address>();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return found;
		}
	}

	/** The prices a where-to-buy list shows, promotions first. */
	private static List<Object> prices(ListView rows) {
		List<Object> l = new ArrayList<Object>();
		// Each row is a map whose price entry is the shown text, such as ￥5780.0, so prices
		// compare as strings.
		for (int i = 0; i < rows.getAdapter().getCount(); i++) l.add(((Map<?, ?>) rows.getAdapter().getItem(i)).get("price"));
		return l;
	}

	@Test
	@Config(shadows = TownGeocoder.class)
	public void whereToBuyNearMe() throws Exception {
		// Two more offers of wine 1, 2015, from shop 2 at 5700 and 5600; the cheaper one's id is
		// kept for the last tap.
		addOffer(2, 1, 2015, 5700);
		long cheapest = addOffer(2, 1, 2015, 5600);
		// the phone is in Shanghai
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(31.23);
		here.setLongitude(121.47);
		// The network provider is enabled and reports a point in Shanghai, and the shadow geocoder
		// names its town 上海.
		ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		locations.simulateLocation(here);
		Address town = new Address(Locale.CHINA);
		town.setLocality("上海");
		TownGeocoder.found = Arrays.asList(town);
		// Welcome runs its full setup, so it can read the location and town; after two seconds of
		// looper time it is finishing, and it is taken down before the offer is opened.
		ActivityController<Welcome> welcome = Robolectric.buildActivity(Welcome.class, new Intent(app, Welcome.class)).setup();
		idleFor(2000);
		assertTrue(welcome.get().isFinishing());
		welcome.pause().stop().destroy();

		TabMaiJiuInfo info = offer(0);
		MaiJiuDetail detail = (MaiJiuDetail) info.getParent();
		TabMaiJiuDG dg = tab(detail, R.id.btnDG);
		ListView rows = dg.findViewById(R.id.ListView01);
		waitFor(() -> rows.getAdapter() != null && detail.findViewById(R.id.progHeader).getVisibility() == View.GONE);
		assertTrue(text(dg, R.id.btnCity).contains("上海"));
		// In Shanghai three sellers list wine 1, at 5780.0, 5850.0 and 5880.0, and the first row
		// opens its web link.
		assertEquals(Arrays.asList("￥5780.0", "￥5850.0", "￥5880.0"), prices(rows));
		tapRow(rows, 0);
		assertEquals("http://m.jiuxiang.example/item/1", started(dg).getDataString());

		// another city, then by price
		dg.findViewById(R.id.btnCity).performClick();
		// Switching to Beijing adds shop 2's two new offers after the two rows kept first.
		pickCity(dg, (MaiJiuDGCity) openNext(dg), "北京");
		waitFor(() -> prices(rows).size() == 4);
		assertEquals(Arrays.asList("￥5780.0", "￥5850.0", "￥5700.0", "￥5600.0"), prices(rows));
		// The first press puts 5600 at row 2, and the second ends in descending order throughout:
		// 5850, 5780, 5700, 5600.
		dg.findViewById(R.id.btnSortByPrice).performClick();
		waitFor(() -> "￥5600.0".equals(prices(rows).get(2)));
		dg.findViewById(R.id.btnSortByPrice).performClick();
		waitFor(() -> "￥5700.0".equals(prices(rows).get(2)));
		assertEquals(Arrays.asList("￥5850.0", "￥5780.0", "￥5700.0", "￥5600.0"), prices(rows));
		tapRow(rows, 3);
		// Row 3 is the 5600 offer, whose id addOffer returned.
		assertEquals(cheapest, started(dg).getIntExtra("WineItemId", 0));
	}

	@Test
	public void theStartAdOpensTheRecommendedOffers() throws Exception {
		// Home fetches the start ad; the wait lasts until its picture is saved under APP_DIR,
		// named by the MD5 of its URL plus its extension, before Welcome is opened.
		open(Home.class, new Intent(app, Home.class));
		waitFor(() -> Utility.getHomeAd(app) != null && new File(Utility.APP_DIR
				+ StringUtils.MD5Encode(Utility.getHomeAd(app).PicUrl) + FileUtils.getExtensionName(Utility.getHomeAd(app).PicUrl)).exists());
		Welcome welcome = open(Welcome.class, new Intent(app, Welcome.class));
		// Tapping the start picture opens the recommended offers, three of them, and row 1 opens
		// item 3.
		welcome.findViewById(R.id.imgStart).performClick();
		MaiJiuAd ad = (MaiJiuAd) openNext(welcome);
		loaded(ad);
		assertEquals(app.getString(R.string.maijiu_ad_title, 3), text(ad, R.id.labTitle));
		ListView rows = ad.findViewById(R.id.ListView01);
		tapRow(rows, 1);
		Intent next = started(ad);
		assertEquals(MaiJiuDetail.class.getName(), next.getComponent().getClassName());
		assertEquals(3, next.getIntExtra("WineItemId", 0));
	}

	/** The names of the shops a shop list shows. */
	private static List<String> shopNames(WineShopList list) {
		ListView rows = list.findViewById(R.id.ListView01);
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) l.add(((WineShop) rows.getAdapter().getItem(i)).Name);
		return l;
	}

	@Test
	public void findsWineShopsByCityAndName() throws Exception {
		WineShopList list = shops();
		// Shop 1 is in Shanghai and shop 2 in Beijing, and with no city picked both are listed in
		// that order.
		String shanghai = (String) server.store.shops.get(1L).get("Name"), beijing = (String) server.store.shops.get(2L).get("Name");
		assertEquals(Arrays.asList(shanghai, beijing), shopNames(list));
		list.findViewById(R.id.btnCity).performClick();
		pickCity(list, (MaiJiuDGCity) openNext(list), "上海");
		loaded(list);
		assertEquals(Arrays.asList(shanghai), shopNames(list));

		// the whole country, by a name
		list.findViewById(R.id.btnCity).performClick();
		// 全国 lifts the city filter, so the keyword search below covers every shop.
		pickCity(list, (MaiJiuDGCity) openNext(list), "全国");
		loaded(list);
		// The keyword is typed with spaces around it, and the search still returns shop 2 alone.
		list.findViewById(R.id.btnCreate).performClick();
		((EditText) list.findViewById(R.id.txtKeyword)).setText(" 名酒 ");
		list.findViewById(R.id.btnDoSearch).performClick();
		loaded(list);
		assertEquals(Arrays.asList(beijing), shopNames(list));
		tapRow(list.findViewById(R.id.ListView01), 0);
		assertEquals(2, started(list).getIntExtra("ShopId", 0));
	}

	@Test
	public void aShopShowsItsDetailsAndOpensItsContacts() throws Exception {
		server.store.shops.get(1L).put("Address", "南京东路100号3#楼"); // a '#' the map link must keep
		WineShopList list = shops();
		tapRow(list.findViewById(R.id.ListView01), 0);
		WineShopDetail detail = (WineShopDetail) openNext(list);
		TabWineShopInfo info = tab(detail, R.id.btnInfo);
		loaded(detail);
		JSONObject shop = server.store.shops.get(1L);
		assertEquals(shop.get("Name"), text(detail, R.id.labTitle));
		// Shop 1's address reads as city 201's name followed by the street, '#' included.
		assertEquals(Utility.getCityName(app, 201) + shop.get("Address"), text(info, R.id.labAddress));
		// The gallery holds one picture for shop 1.
		assertEquals(1, ((Gallery) info.findViewById(R.id.galleryView)).getAdapter().getCount());
		HistoryView seen = Utility.getHistoryView(app).get(0);
		assertEquals(Integer.valueOf(1), seen.Type);
		assertEquals(Arrays.asList("1"), seen.Pars);

		info.findViewById(R.id.labAddress).performClick();
		// q equals the displayed address, so the '#' is kept and does not start a fragment.
		assertEquals(text(info, R.id.labAddress), started(info).getData().getQueryParameter("q"));
		info.findViewById(R.id.labPhone).performClick();
		assertEquals("tel:" + shop.get("Phone"), started(info).getDataString());
		info.findViewById(R.id.labEmail).performClick();
		// E-mail goes through a wrapping intent whose EXTRA_INTENT holds the mailto intent, the
		// way a chooser carries it.
		Intent mail = started(info).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:" + shop.get("Email"), mail.getDataString());
		info.findViewById(R.id.labWebsite).performClick();
		assertEquals(shop.get("Website"), started(info).getDataString());
	}

	@Test
	public void aShopsWinesOnSaleLoadMore() throws Exception {
		for (int i = 0; i < 15; i++)
			addOffer(1, 3, 2019, 100 + i);
		WineShopList list = shops();
		tapRow(list.findViewById(R.id.ListView01), 0);
		WineShopDetail detail = (WineShopDetail) openNext(list);
		TabWineShopSale sale = tab(detail, R.id.btnSale);
		ListView rows = sale.getListView();
		waitFor(() -> rows.getAdapter() != null && detail.findViewById(R.id.progHeader).getVisibility() == View.GONE);
		// The first page shows 15 rows, with the load-more footer visible below them.
		assertEquals(15, rows.getCount() - rows.getFooterViewsCount());
		View footer = (View) sale.findViewById(R.id.btnLoadMore).getParent();
		assertEquals(View.VISIBLE, footer.getVisibility());
		sale.findViewById(R.id.btnLoadMore).performClick();
		// Load more brings the list to 17 rows, and then the footer is hidden.
		waitFor(() -> rows.getCount() - rows.getFooterViewsCount() == 17);
		assertEquals(View.GONE, footer.getVisibility());
		tapRow(rows, 0);
		// Row 0 is item 1.
		assertEquals(1, started(sale).getIntExtra("WineItemId", 0));
	}

	@Test
	public void noMatchingOffersShowTheEmptyPanelAndAWithdrawnOfferSaysSo() throws Exception {
		MaiJiu maiJiu = maiJiu();
		// No offer is of type 起泡酒, so the title counts 0 and the empty panel shows.
		MaiJiuList none = offersOfType(maiJiu, "起泡酒");
		assertOffers(none);
		assertTrue(none.findViewById(R.id.pnlWhenEmpty).isShown());

		// the offer was withdrawn after the list was loaded
		MaiJiuList list = offersOfType(maiJiu, "红葡萄酒");
		// Item 1 is removed after the list has loaded, so its row still shows but the detail finds
		// no such offer.
		server.store.items.remove(1L);
		tapRow(list.findViewById(R.id.ListView01), 0);
		MaiJiuDetail detail = (MaiJiuDetail) openNext(list);
		TabMaiJiuInfo info = tab(detail, R.id.btnInfo);
		loaded(detail);
		AlertDialog gone = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("商品不存在", shadowOf(gone).getMessage().toString());
		// The dialog's neutral button closes the info tab's screen.
		gone.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor(() -> info.isFinishing());
	}
}
