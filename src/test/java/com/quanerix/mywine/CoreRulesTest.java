/*
 * Checks the small rules other tests lean on, using the app instance from AppTestBase: how entity
 * parsers turn loose JSON values into typed fields, how Utility keeps the login ticket in memory
 * and in storage, how checkLogin routes a user through Login and back by way of
 * Login.ReturnIntent, and how dictionaries are either built from resources or read from storage.
 * Setting Utility.ticket to null before a read makes getTicket go past its in-memory copy, so the
 * value has to come from storage.
 */
package com.quanerix.mywine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quanerix.mywine.entity.BaseEntity;
import com.quanerix.mywine.entity.DictItem;
import com.quanerix.mywine.entity.Ticket;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The rules the jobs rest on — entity parsing, the stored ticket, checkLogin, the local dictionaries. */
public class CoreRulesTest extends AppTestBase {

	/** Numbers come as JSON numbers or numeric strings; nulls and unreadable text give null. */
	@Test
	public void entitiesReadNumbersStringsAndNulls() {
		// UserId arrives as the string "7" and NickName as the number 12, so an Integer field
		// accepts digits in a string and a string field takes a number as its text. An explicit
		// null (Sign) and an absent key (City) both leave the field null.
		Ticket t = Ticket.parseJson("{\"UserId\":\"7\",\"UserName\":\"bob\",\"NickName\":12,\"Sign\":null}");
		assertEquals(Integer.valueOf(7), t.UserId);
		assertEquals("12", t.NickName);
		assertNull(t.Sign);
		assertNull(t.City);
		assertNull(Ticket.parseJson("not json"));
		// parseInt truncates rather than rounds: 3.9 gives 3, and the padded text " 3.0 " also
		// gives 3, so text is trimmed and read as a decimal first. Unreadable text such as "abc"
		// gives null instead of throwing.
		assertEquals(Integer.valueOf(3), BaseEntity.parseInt(3.9));
		assertEquals(Integer.valueOf(3), BaseEntity.parseInt(" 3.0 "));
		assertNull(BaseEntity.parseInt("abc"));
		assertEquals(Long.valueOf(1700000000000L), BaseEntity.parseLong("1700000000000"));
		assertEquals(Double.valueOf(2.5), BaseEntity.parseDouble("2.5"));
		assertNull(BaseEntity.parseDouble(null));
		// Booleans come from text in any letter case or from numbers, where 0 is false; any other
		// text, such as "maybe", gives null.
		assertTrue(BaseEntity.parseBoolean("TRUE"));
		assertFalse(BaseEntity.parseBoolean(0L));
		assertNull(BaseEntity.parseBoolean("maybe"));
	}

	/** A ticket saved with auto login is read back by a new process; saved without it, it is gone. */
	@Test
	public void storedTicketIsReadBackByANewProcess() {
		Ticket t = Ticket.parseJson("{\"UserId\":1,\"UserName\":\"tester\",\"RealName\":\"张三\",\"NickName\":\"测试用户\","
				+ "\"Email\":\"t@example.com\",\"Sex\":\"男\",\"UserIcon\":\"http://h/u.png\",\"City\":\"上海\","
				+ "\"Sign\":\"爱酒\",\"AuthCode\":\"abc\"}");
		// The true flag is auto login; with it, every field below, including the non-ASCII ones,
		// must survive the trip through storage.
		Utility.saveTicket(app, t, true);
		// Clearing the static copy stands for a new process, so the next getTicket has to read
		// storage.
		Utility.ticket = null;
		Ticket back = Utility.getTicket(app);
		assertEquals(t.UserId, back.UserId);
		// Joining the nine string fields compares them all in one assert; a field lost or swapped
		// in storage changes the joined text.
		assertEquals(t.UserName + t.RealName + t.NickName + t.Email + t.Sex + t.UserIcon + t.City + t.Sign + t.AuthCode,
				back.UserName + back.RealName + back.NickName + back.Email + back.Sex + back.UserIcon + back.City
						+ back.Sign + back.AuthCode);

		// Saving again with auto login off must drop the stored copy, so a read from storage then
		// finds nothing.
		Utility.saveTicket(app, t, false);
		Utility.ticket = null;
		assertNull(Utility.getTicket(app));
	}

	/** A screen that needs login sends the user to Login and opens again after login, once; then Login goes Home. */
	@Test
	public void checkLoginRedirectsAndReturnsAfterLogin() {
		// With no ticket, the screen finishes at once and starts Login instead.
		SharetoBind bind = open(SharetoBind.class, new Intent(app, SharetoBind.class));
		assertTrue(bind.isFinishing());
		assertEquals(Login.class.getName(), shadowOf(bind).getNextStartedActivity().getComponent().getClassName());

		// After a successful login, Login finishes, starts the screen that sent it, and clears
		// ReturnIntent so that return happens only once.
		Login login = login("tester", "123456");
		waitFor(() -> login.isFinishing());
		assertEquals(SharetoBind.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertNull(Login.ReturnIntent);

		// With ReturnIntent cleared and a ticket present, a Login opened directly finishes and
		// goes to Home.
		Login again = open(Login.class, new Intent(app, Login.class));
		assertTrue(again.isFinishing());
		assertEquals(Home.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	/** PriceRate, OverallScore and Year are made locally; other dictionaries come from storage, as copies. */
	@Test
	public void localDictionariesAndCopies() {
		// PriceRate gets one item per entry of the string array, in the same order, and ItemId
		// counts from 1, so item 0 has ItemId 1.
		String[] rates = app.getResources().getStringArray(R.array.PriceRateText);
		List<DictItem> items = Utility.getDictItems(app, "PriceRate");
		assertEquals(rates.length, items.size());
		assertEquals(rates[rates.length - 1], items.get(rates.length - 1).Name);
		assertEquals(Integer.valueOf(1), items.get(0).ItemId);
		assertEquals(app.getResources().getStringArray(R.array.OverallScoreText)[0],
				Utility.getDictItems(app, "OverallScore").get(0).Name);
		// Year runs downward from the current calendar year at index 0 to 1950 at the end,
		// inclusive.
		List<DictItem> years = Utility.getDictItems(app, "Year");
		assertEquals(Integer.valueOf(Calendar.getInstance().get(Calendar.YEAR)), years.get(0).ItemId);
		assertEquals("1950", years.get(years.size() - 1).Name);

		// After clearing, a stored dictionary such as Country gives null, not an empty list.
		Utility.clearDictItems(app);
		assertNull(Utility.getDictItems(app, "Country"));
		DictItem france = new DictItem();
		france.ItemId = 9;
		france.Name = "法国";
		List<DictItem> stored = new ArrayList<DictItem>();
		stored.add(france);
		Utility.setDictItems(app, "Country", stored);
		// Renaming an item that was read out must not reach storage; the second read still has the
		// original name, which shows getDictItems hands out copies.
		Utility.getDictItems(app, "Country").get(0).Name = "changed";
		assertEquals("法国", Utility.getDictItems(app, "Country").get(0).Name);
		// getDictItemText finds the Name by ItemId, here 9.
		assertEquals("法国", Utility.getDictItemText(app, "Country", 9));
	}
}
