package com.quanerix.mywine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** Issue 14: the event jobs J1–J7, from the app's start against the replacement server. */
public class EventTest extends AppTestBase {

	/** The app's start: the background service fetches the provinces and cities the event screens name. */
	private void startApp() {
		deliverServiceStarts();
		waitFor(() -> Utility.getCityName(app, 201) != null);
	}

	/** The rows of a list, its header rows left out. */
	private static int rows(ListView list) {
		return list.getAdapter() == null ? 0 : list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Taps row i of a list (counted after its header rows). */
	private static void tapRow(ListView list, int i) {
		int p = i + list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(p, null, list), p, list.getAdapter().getItemId(p));
	}

	/** Hands the result of a screen opened for a result back to the screen that opened it, as Android does. */
	private void returnResult(Activity from, Activity opened) {
		shadowOf(from).receiveResult(opened.getIntent(), shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
	}

	/** A finger drags over the view from y0 to y1 and lets go. */
	private static void drag(View v, float y0, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, y1, 0));
	}

	/** An event the organiser entered on the server, starting at the given time in the given city. */
	@SuppressWarnings("unchecked")
	private void addEvent(long id, String title, long cityId, long start) {
		JSONObject e = new JSONObject(server.store.events.get(1L));
		e.put("JiuXunId", id);
		e.put("Title", title);
		e.put("CityId", cityId);
		e.put("StartTime", start);
		server.store.events.put(id, e);
	}

	@Test
	public void j1_eventsByCityPageByPage() throws Exception {
		startApp();
		Calendar noon = Calendar.getInstance();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		noon.set(Calendar.MINUTE, 0);
		addEvent(100, "今日品酒会", 201, noon.getTimeInMillis());
		for (int i = 0; i < 15; i++)
			addEvent(200 + i, "往期活动" + i, 101, 1500000000000L - i * 86400000L);
		Home home = open(Home.class, new Intent(app, Home.class));
		home.findViewById(R.id.btnJX).performClick();
		JiuXunList events = (JiuXunList) openNext(home);
		ListView list = events.findViewById(R.id.ListView01);
		waitFor(() -> rows(list) == 15);
		String shown = visibleTexts(list);
		assertTrue(shown, shown.contains("葡萄酒入门免费讲座") && shown.contains("天后开始") && shown.contains("北京市"));
		assertTrue(shown, shown.contains("今日品酒会\n") && shown.contains("正在进行中") && shown.contains("已结束"));
		assertEquals(View.GONE, events.findViewById(R.id.btnCreate).getVisibility());

		// pull up at the end of the list: the next page
		list.setSelection(14);
		idleFor(100);
		drag(events.findViewById(R.id.main_pull_refresh_view), 400, 100);
		waitFor(() -> rows(list) == 19);

		// a city: Shanghai has one city, so the picker returns it at once
		events.findViewById(R.id.btnCity).performClick();
		MaiJiuDGCity picker = (MaiJiuDGCity) openNext(events);
		ListView cities = picker.findViewById(R.id.ListView01);
		for (int i = 0; i < rows(cities); i++)
			if ("上海".equals(((TextView) cities.getAdapter().getView(i, null, cities).findViewById(R.id.labName)).getText()))
				tapRow(cities, i);
		assertTrue(picker.isFinishing());
		returnResult(events, picker);
		waitFor(() -> rows(list) == 3);
		assertEquals("上海市", ((TextView) events.findViewById(R.id.btnCity)).getText().toString());
		shown = visibleTexts(list);
		assertTrue(shown, shown.contains("波尔多名庄品鉴会") && !shown.contains("葡萄酒入门免费讲座"));

		tapRow(list, 0);
		Intent detail = shadowOf(events).getNextStartedActivity();
		assertEquals(JiuXunDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(1, detail.getIntExtra("JiuXunId", 0));
	}
}
