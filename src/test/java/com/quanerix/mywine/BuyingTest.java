package com.quanerix.mywine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quanerix.mywine.entity.DictItem;
import com.quanerix.mywine.entity.WineItem;
import com.quanerix.mywine.view.RangeSeekBar;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 13: buying wine and wine shops, the jobs M1–M11, from the app's start against the replacement server. */
public class BuyingTest extends AppTestBase {

	/** The app's start: the background service loads the dictionaries; then Home › buy. */
	private MaiJiu maiJiu() throws Exception {
		deliverServiceStarts();
		waitFor(() -> Utility.getDictItemText(app, "Country", 1) != null);
		Home home = open(Home.class, new Intent(app, Home.class));
		home.findViewById(R.id.btnMJ).performClick();
		return (MaiJiu) openNext(home);
	}

	/** The offer list a screen opened last, loaded. */
	private MaiJiuList offers(Activity from) throws Exception {
		MaiJiuList list = (MaiJiuList) openNext(from);
		waitFor(() -> list.findViewById(R.id.progHeader).getVisibility() == View.GONE);
		return list;
	}

	/** Checks the list's title and that it shows exactly the given offers. */
	private void assertOffers(MaiJiuList list, Integer... itemIds) {
		assertEquals(app.getString(R.string.maijiu_list_title, itemIds.length), text(list, R.id.labTitle));
		ListView rows = list.findViewById(R.id.ListView01);
		List<Integer> shown = new ArrayList<Integer>();
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			shown.add(((WineItem) rows.getAdapter().getItem(i)).ItemId);
		assertEquals(Arrays.asList(itemIds), shown);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The names a picker's list shows, headers included. */
	private static List<String> names(ListView list) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) l.add(((DictItem) list.getAdapter().getItem(i)).Name);
		return l;
	}

	/** Taps row i of a list. */
	private static void tapRow(ListView list, int i) {
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
	}

	/** A finger drags a range bar's thumb from one value to another. */
	private void slide(RangeSeekBar<?> bar, double max, double from, double to) {
		idleFor(100);
		float r = 12 * app.getResources().getDisplayMetrics().density, w = bar.getWidth() - 2 * r, y = bar.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) (r + from / max * w), y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, (float) (r + (from + to) / 2 / max * w), y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, (float) (r + to / max * w), y, 0));
	}

	private static RangeSeekBar<?> rangeBar(Activity a) {
		ViewGroup panel = a.findViewById(R.id.pnlSeekBar);
		return (RangeSeekBar<?>) panel.getChildAt(panel.getChildCount() - 1);
	}

	@Test
	public void m1_aWineTypePickedOpensItsOffers() throws Exception {
		MaiJiu maiJiu = maiJiu();
		maiJiu.findViewById(R.id.btnJLX).performClick();
		Activity byType = openNext(maiJiu);
		ListView types = byType.findViewById(R.id.ListView01);
		tapRow(types, names(types).indexOf("白葡萄酒"));
		assertOffers(offers(byType), 5);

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
		tapRow(countryRows, names(countryRows).lastIndexOf("澳大利亚"));
		assertOffers(offers(countries), 3);
	}

	@Test
	public void m1_aPriceRangePickedOnMaiJiuByPriceFiltersMaiJiuList() throws Exception {
		MaiJiu maiJiu = maiJiu();
		maiJiu.findViewById(R.id.btnJG).performClick();
		Activity byPrice = openNext(maiJiu);
		slide(rangeBar(byPrice), 1000, 500, 300);
		byPrice.findViewById(R.id.btnSubmit).performClick();
		assertOffers(offers(byPrice), 4, 5);

		maiJiu.findViewById(R.id.btnZHPF).performClick();
		Activity byScore = openNext(maiJiu);
		slide(rangeBar(byScore), 100, 0, 91);
		byScore.findViewById(R.id.btnSubmit).performClick();
		assertOffers(offers(byScore), 1, 2, 3);
	}
}
