/*
 * Drives the event screens from start to finish against the server that AppTestBase starts,
 * seeding its store (events, signups, messages, users) directly and then checking what the app's
 * activities show and send. The flow runs from the event list and city picker, through the detail
 * page with its comments and replies and the sign-up form, to the WeChat pay request and the
 * result it hands back, and ends at the user's own sign-ups and the organiser's list. Helpers
 * write store rows shaped the way the app writes them, so a test can set up state without the UI.
 * The WeChat helpers build the installed package and the returning intent in the form the SDK
 * checks.
 */
package com.quanerix.mywine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quanerix.mywine.view.EditNumber;
import com.quanerix.mywine.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Date;

/** The event jobs, from the app's start against the replacement server. */
public class EventTest extends AppTestBase {

	/** An event the organiser entered on the server, starting at the given time in the given city. */
	@SuppressWarnings("unchecked")
	private void addEvent(long id, String title, long cityId, long start) {
		// Copying event 1 gives the new event every field the screens read; only the id, title,
		// city and start time are then replaced.
		JSONObject e = new JSONObject(server.store.events.get(1L));
		e.put("JiuXunId", id);
		e.put("Title", title);
		e.put("CityId", cityId);
		e.put("StartTime", start);
		server.store.events.put(id, e);
	}

	@Test
	public void eventsByCityPageByPage() throws Exception {
		startApp();
		Calendar noon = Calendar.getInstance();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		noon.set(Calendar.MINUTE, 0);
		// This event starts at noon today in city 201, so its status text depends on how that
		// start compares with the current time.
		addEvent(100, "今日品酒会", 201, noon.getTimeInMillis());
		// Fifteen past events in city 101, one day (86400000 ms) apart and going back from a fixed
		// time, so the events together exceed one page.
		for (int i = 0; i < 15; i++)
			addEvent(200 + i, "往期活动" + i, 101, 1500000000000L - i * 86400000L);
		Home home = open(Home.class, new Intent(app, Home.class));
		home.findViewById(R.id.btnJX).performClick();
		JiuXunList events = (JiuXunList) openNext(home);
		ListView list = events.findViewById(R.id.ListView01);
		// The first page holds 15 rows.
		waitFor(() -> rowCount(list) == 15);
		String shown = visibleTexts(list);
		assertTrue(shown, shown.contains("葡萄酒入门免费讲座") && shown.contains("天后开始") && shown.contains("北京市"));
		assertTrue(shown, shown.contains("今日品酒会\n") && shown.contains("正在进行中") && shown.contains("已结束"));
		assertEquals(View.VISIBLE, events.findViewById(R.id.btnCreate).getVisibility());

		// pull up at the end of the list: the next page
		list.setSelection(14);
		// Selecting the last row and then idling lets the list settle at its end, so the drag that
		// follows counts as a pull up for the next page and not as a refresh.
		idleFor(100);
		drag(events.findViewById(R.id.main_pull_refresh_view), 400, 100);
		// The next page adds the remaining 4 rows, making 19.
		waitFor(() -> rowCount(list) == 19);

		// a city: Shanghai has one city, so the picker returns it at once
		events.findViewById(R.id.btnCity).performClick();
		MaiJiuDGCity picker = (MaiJiuDGCity) openNext(events);
		ListView cities = picker.findViewById(R.id.ListView01);
		// Builds each row's view from the adapter until its labName matches the city; the loop
		// expects that row to exist.
		int shanghai = 0;
		while (!"上海".equals(((TextView) cities.getAdapter().getView(shanghai, null, cities).findViewById(R.id.labName)).getText()))
			shanghai++;
		tapRow(cities, shanghai);
		assertTrue(picker.isFinishing());
		// Handing the picker's result back makes the list reload for that city, which holds 3
		// events.
		returnResult(events, picker);
		waitFor(() -> rowCount(list) == 3);
		assertEquals("上海市", text(events, R.id.btnCity));
		shown = visibleTexts(list);
		assertTrue(shown, shown.contains("波尔多名庄品鉴会") && !shown.contains("葡萄酒入门免费讲座"));

		// a keyword within the city
		events.findViewById(R.id.btnCreate).performClick();
		((EditText) events.findViewById(R.id.txtKeyword)).setText(" 波尔多 ");
		// The keyword is typed with spaces around it, and the one-row result shows that the padded
		// keyword still matches, within the chosen city only.
		events.findViewById(R.id.btnDoSearch).performClick();
		waitFor(() -> rowCount(list) == 1);
		assertTrue(visibleTexts(list).contains("波尔多名庄品鉴会"));

		tapRow(list, 0);
		Intent detail = shadowOf(events).getNextStartedActivity();
		assertEquals(JiuXunDetail.class.getName(), detail.getComponent().getClassName());
		// The row's event id goes to the detail as an int extra named "JiuXunId"; the matching
		// event here is 1.
		assertEquals(1, detail.getIntExtra("JiuXunId", 0));
	}

	/** Opens an event as its list row, the history or a sign-up row does, and waits for it. */
	private JiuXunDetail openEvent(int id) {
		// loaded() waits for the detail's request to finish before the caller reads any views.
		JiuXunDetail detail = open(JiuXunDetail.class, new Intent(app, JiuXunDetail.class).putExtra("JiuXunId", id));
		loaded(detail);
		return detail;
	}

	/** A sign-up on the server, as JiuXunBaoming makes it. */
	@SuppressWarnings("unchecked")
	private JSONObject signUp(long userId, long eventId, long count, String name, String mobile) {
		// newId gives one fresh key that serves both as BaomingId and inside the trade number "JX"
		// + id, so a trade number leads back to its sign-up.
		long id = server.store.newId();
		JSONObject b = new JSONObject();
		b.put("BaomingId", id);
		b.put("JiuXunId", eventId);
		b.put("UserId", userId);
		b.put("Nick", server.store.users.get(userId).get("NickName"));
		b.put("CreateTime", System.currentTimeMillis());
		b.put("TradeNo", "JX" + id);
		b.put("Name", name);
		b.put("Count", count);
		b.put("Mobile", mobile);
		// The amount due is the count times the event's ChargesAmount, for example 2 × 200.0 =
		// 400.0. A new sign-up starts unpaid with nothing charged; server.setPaid changes that
		// later.
		b.put("ShouldCharges", count * ((Number) server.store.events.get(eventId).get("ChargesAmount")).doubleValue());
		b.put("ActualCharges", 0.0);
		b.put("PaySuccess", false);
		server.store.signups.put(id, b);
		return b;
	}

	/** Scrolls an event's page down to its comments and returns what they show. */
	private String comments(ListView list) {
		// Selecting the first position after the headers scrolls the comment rows into view, and
		// idling lets the list lay them out before their texts are read.
		list.setSelection(list.getHeaderViewsCount());
		idleFor(100);
		return visibleTexts(list);
	}

	private static String latestDialogMessage() {
		// String.valueOf gives text even when the dialog's message is null, so comparisons report
		// a mismatch instead of throwing.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void anEventShowsItsDetailsAndGoesToTheFootprints() throws Exception {
		startApp();
		// Another user's sign-up for two places, so the detail's count button must read 2.
		signUp(2, 1, 2, "李四", "13900139000");
		JiuXunDetail detail = openEvent(1);
		JSONObject e = server.store.events.get(1L);
		String shown = visibleTexts(detail.getWindow().getDecorView());
		for (String key : new String[] { "Title", "Phone", "Email", "Intro" })
			assertTrue(shown, shown.contains((String) e.get(key)));
		assertTrue(shown, shown.contains("上海市" + e.get("Address")) && shown.contains("联系人：" + e.get("Contact")));
		// The contact label must appear exactly once on the page.
		assertEquals(shown.indexOf("联系人："), shown.lastIndexOf("联系人："));
		assertTrue(shown, shown.contains(Utility.formatDateTime(new Date((Long) e.get("StartTime")), "yyyy年MM月dd日 HH:mm")));
		assertTrue(detail.findViewById(R.id.imgPic).isShown());
		assertEquals(app.getString(R.string.jiuxiu_baoming_count, 2), text(detail, R.id.btnManage));
		assertEquals(app.getString(R.string.jiuxiu_baoming_sign), text(detail, R.id.btnBaoMing));

		// the footprints open it again
		HistoryList history = open(HistoryList.class, new Intent(app, HistoryList.class));
		// Opening event 1 above recorded it in the footprints, so the history shows its title, and
		// its first row reopens the same event.
		ListView rows = history.findViewById(R.id.listView1);
		assertTrue(visibleTexts(rows).contains((String) e.get("Title")));
		tapRow(rows, 0);
		Intent again = shadowOf(history).getNextStartedActivity();
		assertEquals(JiuXunDetail.class.getName(), again.getComponent().getClassName());
		assertEquals(1, again.getIntExtra("JiuXunId", 0));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void commentsOnAnEvent() throws Exception {
		startApp();
		// A comment by user 2, written straight into the store with the fields the app's message
		// records carry.
		JSONObject m = new JSONObject();
		m.put("MessageId", server.store.newId());
		m.put("UserId", 2L);
		m.put("Nick", server.store.users.get(2L).get("NickName"));
		m.put("Subject", "酒讯1");
		m.put("Content", "有人一起去吗？");
		m.put("CreateTime", System.currentTimeMillis());
		server.store.messages.put((Long) m.get("MessageId"), m);
		JiuXunDetail detail = openEvent(1);
		ListView list = detail.findViewById(R.id.ListView01);
		waitFor(() -> rowCount(list) == 1);
		assertTrue(comments(list).contains("有人一起去吗？"));
		// posting needs login
		detail.findViewById(R.id.btnPostMessage).performClick();
		// Posting while logged out starts Login instead of sending anything.
		assertEquals(Login.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

		login("tester", "123456");
		// A fresh detail is opened after login so that it loads with the ticket.
		JiuXunDetail mine = openEvent(1);
		ListView thread = mine.findViewById(R.id.ListView01);
		waitFor(() -> rowCount(thread) == 1);
		View header = mine.findViewById(R.id.pnlWineInfo);
		EditText box = header.findViewById(R.id.txtMessage);
		header.findViewById(R.id.btnPostMessage).performClick();
		// An empty box is rejected with the empty-field error, and no message is sent.
		assertEquals(app.getString(R.string.validate_error_empty), box.getError().toString());
		box.setText("我报名了");
		header.findViewById(R.id.btnPostMessage).performClick();
		// The new comment makes 2 rows, and a toast confirms it.
		waitFor(() -> rowCount(thread) == 2);
		assertEquals(app.getString(R.string.jiuxiu_message_success), ShadowToast.getTextOfLatestToast());
		assertTrue(comments(thread).contains("我报名了"));

		// a reply to the other user's comment, in the box under it
		tapRow(thread, 1);
		idleFor(100);
		// Child views are indexed from the first visible position, so the view for adapter row 1
		// sits at the header count plus 1, minus getFirstVisiblePosition.
		View row = thread.getChildAt(thread.getHeaderViewsCount() + 1 - thread.getFirstVisiblePosition());
		assertTrue(row.findViewById(R.id.pnlReply).isShown());
		((EditText) row.findViewById(R.id.txtMessage)).setText("我也去");
		row.findViewById(R.id.btnPostMessage).performClick();
		waitFor(() -> rowCount(thread) == 3);
		// The reply is found in the store by its text. It must carry the poster, user 1, and the
		// addressee, user 2, who wrote the comment that was tapped.
		JSONObject reply = server.store.messages.values().stream().filter(x -> "我也去".equals(x.get("Content"))).findFirst().get();
		assertEquals(1L, reply.get("UserId"));
		assertEquals(2L, reply.get("ToUserId"));
		assertTrue(comments(thread).contains("我也去\n"));
	}

	@Test
	public void signsUpForAFreeEvent() throws Exception {
		startApp();
		login("tester", "123456");
		JiuXunDetail detail = openEvent(2);
		detail.findViewById(R.id.btnBaoMing).performClick();
		JiuXunBM bm = (JiuXunBM) openNext(detail);
		// The form is filled in with the logged-in user's RealName, and for a free event the pay
		// amount panel is hidden.
		assertEquals(server.store.users.get(1L).get("RealName"), text(bm, R.id.txtName));
		assertEquals(View.GONE, bm.findViewById(R.id.pnlPayAmount).getVisibility());
		EditText mobile = bm.findViewById(R.id.txtMobile);
		// A ten-digit number fails the format check; the eleven-digit one that follows passes.
		mobile.setText("1380013800");
		bm.findViewById(R.id.btnSubmit).performClick();
		assertEquals(app.getString(R.string.validate_error_format), mobile.getError().toString());
		mobile.setText("13800138000");
		// the count stays within 1–100
		EditNumber count = bm.findViewById(R.id.txtCount);
		// Pressing bt02 at a count of 1 leaves it at 1, so the lower bound holds; bt01 then raises
		// it to 2, the count the stored sign-up must show.
		count.findViewById(R.id.bt02).performClick();
		assertEquals(1, (int) count.getInt());
		count.findViewById(R.id.bt01).performClick();
		((EditText) bm.findViewById(R.id.txtOrganization)).setText("美酒俱乐部");
		((EditText) bm.findViewById(R.id.txtQQ)).setText("10001");
		((EditText) bm.findViewById(R.id.txtEmail)).setText("tester@example.com");
		bm.findViewById(R.id.btnSubmit).performClick();
		// The success dialog appears once the server accepts the sign-up, and the stored row has
		// every field the form sent.
		waitFor(() -> app.getString(R.string.jiuxiu_baoming_success).equals(latestDialogMessage()));
		JSONObject b = server.store.signups.values().iterator().next();
		assertEquals(2L, b.get("JiuXunId"));
		assertEquals(1L, b.get("UserId"));
		assertEquals(2L, b.get("Count"));
		assertEquals("13800138000", b.get("Mobile"));
		assertEquals("美酒俱乐部", b.get("Organization"));
		assertEquals("10001", b.get("QQ"));
		assertEquals("tester@example.com", b.get("Email"));
		// Confirming the dialog closes the form.
		clickOk();
		assertTrue(bm.isFinishing());
	}

	/** WeChat on the phone, as the WeChat SDK finds it: its package, signature, open-SDK version and pay screen. */
	private void installWeChat() throws Exception {
		// The SDK accepts WeChat only with the signature it expects, read here from the SDK by
		// reflection, and with the version and pay entry metadata. Without this package the SDK
		// reports WeChat missing, as the first half of the next test relies on.
		PackageInfo wx = new PackageInfo();
		wx.packageName = "com.tencent.mm";
		wx.signatures = new Signature[] { new Signature((String) ReflectionHelpers.getStaticField(
				Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE")) };
		wx.applicationInfo = new ApplicationInfo();
		wx.applicationInfo.packageName = wx.packageName;
		wx.applicationInfo.metaData = new Bundle();
		wx.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT);
		wx.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
				"com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
		shadowOf(app.getPackageManager()).installPackage(wx);
	}

	@Test
	public void aPaidSignUpSendsTheWeChatPayRequest() throws Exception {
		startApp();
		loginAs("tester", "123456");
		JiuXunDetail detail = openEvent(1);
		// without WeChat the app says so and closes the form
		detail.findViewById(R.id.btnBaoMing).performClick();
		JiuXunBM bm = (JiuXunBM) openNext(detail);
		// With WeChat not installed, the form shows a message naming it and closes after OK.
		assertTrue(latestDialogMessage().contains("微信"));
		clickOk();
		assertTrue(bm.isFinishing());

		installWeChat();
		detail.findViewById(R.id.btnBaoMing).performClick();
		JiuXunBM paid = (JiuXunBM) openNext(detail);
		// The price per person is 200.0; bt01 raises the count to 2, so the total reads 400.0.
		assertEquals("￥200.0元/每人", text(paid, R.id.labAmount));
		paid.findViewById(R.id.txtCount).findViewById(R.id.bt01).performClick();
		assertEquals("￥400.0元", text(paid, R.id.labPayAmount));
		// a count typed into the box is the one booked and charged
		((EditText) paid.findViewById(R.id.txtCount).findViewById(R.id.et01)).setText("3");
		((EditText) paid.findViewById(R.id.txtMobile)).setText("13800138000");
		// The typed count of 3 replaces the stepper's 2. The amount due is 3 × 200.0 = 600.0, and
		// the server's prepay fee is 60000, the same sum in hundredths.
		paid.findViewById(R.id.btnSubmit).performClick();
		waitFor(() -> shadowOf(paid).peekNextStartedActivity() != null);
		Intent toWeChat = shadowOf(paid).getNextStartedActivity();
		assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
		PayReq req = new PayReq();
		// fromBundle reads the pay request back out of the intent extras, giving the prepay id
		// that the server issued.
		req.fromBundle(toWeChat.getExtras());
		JSONObject b = server.store.signups.values().iterator().next();
		assertEquals(600.0, b.get("ShouldCharges"));
		// The server maps its prepay id to the sign-up's trade number, and extData is
		// PayGateway.CreadPayBusinessData of 1 and that trade number, which is the data a pay
		// result carries back.
		assertEquals(b.get("TradeNo"), server.store.prepayIds.get(req.prepayId));
		assertEquals(Long.valueOf(60000), server.store.prepayFees.get(req.prepayId));
		assertEquals(PayGateway.CreadPayBusinessData(1, (String) b.get("TradeNo")), req.extData);
	}

	/** The intent WeChat hands back to the app after a payment, its message checksum made as WeChat makes it. */
	private Intent fromWeChat(int errCode, String tradeNo) {
		// The response repeats the extData the request carried, which holds the trade number the
		// result screen looks up.
		PayResp resp = new PayResp();
		resp.errCode = errCode;
		resp.prepayId = "wx" + tradeNo;
		resp.extData = PayGateway.CreadPayBusinessData(1, tradeNo);
		Bundle extras = new Bundle();
		resp.toBundle(extras);
		// The content, the SDK version and the package are also the inputs of the checksum in the
		// last extra, so all three must agree with it.
		String content = "weixin://sendresp";
		return new Intent(app, WXPayEntryActivity.class).putExtras(extras)
				.putExtra("wx_token_key", "com.tencent.mm.openapi.token")
				.putExtra("_mmessage_content", content)
				.putExtra("_mmessage_sdkVersion", Build.SDK_INT)
				.putExtra("_mmessage_appPackage", "com.tencent.mm")
				.putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, "com.tencent.mm"));
	}

	@Test
	public void thePayResultShowsTheOutcome() throws Exception {
		startApp();
		loginAs("tester", "123456");
		// A sign-up for two places on event 1, at 200.0 each, so 400.0 is due.
		String paidNo = (String) signUp(1, 1, 2, "张三", "13800138000").get("TradeNo");
		// cancelled in WeChat: the screen closes
		assertTrue(open(WXPayEntryActivity.class, fromWeChat(BaseResp.ErrCode.ERR_USER_CANCEL, paidNo)).isFinishing());

		// Marked paid on the server before the result screen opens, so its query reports success
		// with the 400.0 due.
		server.setPaid(paidNo);
		WXPayEntryActivity ok = open(WXPayEntryActivity.class, fromWeChat(BaseResp.ErrCode.ERR_OK, paidNo));
		waitFor(() -> ok.findViewById(R.id.pnlResultSuccess).isShown());
		assertEquals("￥400.0元", text(ok, R.id.labPayAmount));
		assertTrue(text(ok, R.id.labBusiness).contains(paidNo));
		ok.findViewById(R.id.btnSubmit).performClick();
		// The button on the success panel opens the user's sign-up list.
		assertEquals(JiuXunJoinList.class.getName(), shadowOf(ok).getNextStartedActivity().getComponent().getClassName());

		// the billing stand-in answers unpaid: the app polls for a minute, then shows the failure
		String unpaidNo = (String) signUp(1, 1, 1, "张三", "13800138000").get("TradeNo");
		WXPayEntryActivity failed = open(WXPayEntryActivity.class, fromWeChat(BaseResp.ErrCode.ERR_OK, unpaidNo));
		// Waits up to 90 s of real time, longer than the app's minute of polling; blocked adds up
		// the wall time spent inside each idleFor, and the short sleep between rounds lets other
		// threads run.
		long end = System.currentTimeMillis() + 90000, blocked = 0;
		while (!failed.findViewById(R.id.pnlResultFailed).isShown() && System.currentTimeMillis() < end) {
			long start = System.currentTimeMillis();
			idleFor(1000);
			blocked += System.currentTimeMillis() - start;
			Thread.sleep(20);
		}
		// the polls wait off the main thread, which stays free for the user all the minute
		assertTrue("main thread blocked " + blocked + " ms", blocked < 10000);
		// On timeout the failure text shows and the success panel stays hidden.
		assertEquals("获取支付结果超时", text(failed, R.id.labResult));
		assertEquals(View.GONE, failed.findViewById(R.id.pnlResultSuccess).getVisibility());
		failed.findViewById(R.id.btnSubmit).performClick();
		assertTrue(failed.isFinishing());
	}

	@Test
	public void mySignUpsWithWhatIPaid() throws Exception {
		startApp();
		// Three sign-ups: two by user 1, of which only the second is paid (3 × 200.0 = 600.0), and
		// one by user 2, which must not appear in user 1's list.
		signUp(1, 2, 2, "张三", "13800138000");
		server.setPaid((String) signUp(1, 1, 3, "张三", "13800138001").get("TradeNo"));
		signUp(2, 1, 1, "李四", "13900139000");
		login("tester", "123456");
		JiuXunDetail detail = openEvent(2);
		detail.findViewById(R.id.btnBaoMing).performClick();
		JiuXunBM bm = (JiuXunBM) openNext(detail);
		bm.findViewById(R.id.labMyBaoming).performClick();
		JiuXunJoinList mine = (JiuXunJoinList) openNext(bm);
		ListView list = mine.findViewById(R.id.ListView01);
		// One row for each of user 1's two sign-ups.
		waitFor(() -> rowCount(list) == 2);
		String shown = visibleTexts(list);
		assertTrue(shown, shown.contains("葡萄酒入门免费讲座") && shown.contains(app.getString(R.string.jiuxiu_baoming_list_count, 2))
				&& shown.contains(app.getString(R.string.jiuxiu_baoming_list_mobile, "13800138001"))
				&& shown.contains(app.getString(R.string.jiuxiu_baoming_list_payinfo, "600.0")) && !shown.contains("李四"));
		int opened = 0;
		for (int i = 0; i < 2; i++) {
			tapRow(list, i);
			Intent event = shadowOf(mine).getNextStartedActivity();
			assertEquals(JiuXunDetail.class.getName(), event.getComponent().getClassName());
			// Adding up the ids opened from both rows (2 + 1 = 3) checks that each row opens its
			// own event, whatever order the rows come in.
			opened += event.getIntExtra("JiuXunId", 0);
		}
		assertEquals(3, opened);

		// more than a page: pulling up at the end fetches the rest after the last row's JoinId
		for (int i = 0; i < 14; i++)
			signUp(1, 2, 1, "张三", "13800138000");
		JiuXunJoinList joins = open(JiuXunJoinList.class, new Intent(app, JiuXunJoinList.class));
		ListView all = joins.findViewById(R.id.ListView01);
		waitFor(() -> rowCount(all) == 15);
		all.setSelection(14);
		idleFor(100);
		drag(joins.findViewById(R.id.main_pull_refresh_view), 400, 100);
		waitFor(() -> rowCount(all) == 16);
	}

	@Test
	public void theOrganiserSeesWhoSignedUp() throws Exception {
		startApp();
		// 2 + 3 = 5 places on event 2, the total the organiser's manage button shows.
		signUp(1, 2, 2, "张三", "13800138000");
		signUp(2, 2, 3, "李四", "13900139000");
		login("sommelier", "654321");
		JiuXunDetail detail = openEvent(2);
		assertEquals(app.getString(R.string.jiuxiu_baoming_count, 5), text(detail, R.id.btnManage));
		detail.findViewById(R.id.btnManage).performClick();
		JiuXunManage manage = (JiuXunManage) openNext(detail);
		EditText pwd = manage.findViewById(R.id.txtPwd);
		manage.findViewById(R.id.btnSubmit).performClick();
		// An empty password is refused on the form itself, before any list opens.
		assertEquals(app.getString(R.string.validate_error_empty), pwd.getError().toString());
		// a wrong password: the server's message, then the list closes
		pwd.setText("000000");
		// Only the list screen's request checks the password, so the list opens even with a wrong
		// one, then shows the server's message and closes on OK.
		manage.findViewById(R.id.btnSubmit).performClick();
		JiuXunBMList wrong = (JiuXunBMList) openNext(manage);
		loaded(wrong);
		assertEquals("管理密码错误", latestDialogMessage());
		clickOk();
		assertTrue(wrong.isFinishing());

		pwd.setText("666666");
		manage.findViewById(R.id.btnSubmit).performClick();
		JiuXunBMList list = (JiuXunBMList) openNext(manage);
		ListView rows = list.findViewById(R.id.ListView01);
		// The right password shows both sign-ups, and the title counts the 5 places.
		waitFor(() -> rowCount(rows) == 2);
		assertEquals(app.getString(R.string.jiuxiu_baoming_list, 5), text(list, R.id.labTitle));
		String shown = visibleTexts(rows);
		assertTrue(shown, shown.contains(app.getString(R.string.jiuxiu_baoming_list_name, "李四"))
				&& shown.contains(app.getString(R.string.jiuxiu_baoming_list_count, 3))
				&& shown.contains(app.getString(R.string.jiuxiu_baoming_list_mobile, "13800138000")));
	}
}
