/*
 * Drives the account screens under Robolectric the way a user would: it clicks views, then reads
 * the toasts, dialogs and field errors they show. Each test checks both the login state held on
 * Utility and the records in server.store. Tests move between screens with openNext and
 * returnResult, and use waitFor to let background replies arrive before asserting. Third-party
 * login is steered by the mywine.oauth system properties, which the @After method clears.
 */
package com.quanerix.mywine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The account jobs, from the screens a user opens, against the replacement server. */
public class AccountTest extends AppTestBase {

	@After
	public void clearPlatformAccount() {
		System.clearProperty("mywine.oauth.uid");
		System.clearProperty("mywine.oauth.name");
	}

	/** Setting › Login, name and password with auto login → Home; the ticket outlives a restart. */
	@Test
	public void logsInFromSettingAndKeepsTheTicket() throws Exception {
		Setting setting = open(Setting.class, new Intent(app, Setting.class));
		setting.findViewById(R.id.btnLogin).performClick();
		Login login = (Login) openNext(setting);
		// Setting finishes itself when it starts Login.
		assertTrue(setting.isFinishing());
		type(login, R.id.txtUserName, "Tester");
		type(login, R.id.txtPassword, "123456");
		((CheckBox) login.findViewById(R.id.chkAutoLogin)).setChecked(true);
		login.findViewById(R.id.btnOK).performClick();
		waitFor(() -> login.isFinishing());

		assertEquals(Home.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// The new ticket's auth code must map to user id 1 in the server's ticket table.
		assertEquals(Long.valueOf(1), server.store.tickets.get(Utility.ticket.AuthCode));
		String authCode = Utility.ticket.AuthCode;
		// a new process: no ticket in memory, the last user offered, the stored ticket read back at start
		Utility.ticket = null;
		Login again = open(Login.class, new Intent(app, Login.class));
		// The name typed as Tester is offered again in lower case.
		assertEquals("tester", text(again, R.id.txtUserName));
		// With no ticket in memory, getTicket is expected to return the stored one with the same
		// auth code.
		assertEquals(authCode, Utility.getTicket(app).AuthCode);
	}

	/** Login's checks: an empty field shows its error on the field; a wrong password shows the server's message. */
	@Test
	public void loginShowsFieldErrorsAndTheServersMessage() {
		Login login = open(Login.class, new Intent(app, Login.class));
		// Checks run in field order: the empty name is reported first, and the empty-password
		// error appears only once a name is given.
		type(login, R.id.txtUserName, "");
		login.findViewById(R.id.btnOK).performClick();
		assertEquals(app.getString(R.string.login_username_empty), error(login, R.id.txtUserName));
		type(login, R.id.txtUserName, "tester");
		login.findViewById(R.id.btnOK).performClick();
		assertEquals(app.getString(R.string.login_password_empty), error(login, R.id.txtPassword));
		type(login, R.id.txtPassword, "654321");
		login.findViewById(R.id.btnOK).performClick();
		// The wrong-password reply arrives in the background, so the test waits for a toast before
		// reading it.
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(Utility.isLogin());
		assertFalse(login.isFinishing());
	}

	/** Third-party login: no platform account → a failure toast; with one → ThirdPartyLogin logs in. */
	@Test
	public void logsInWithAPlatformAccount() throws Exception {
		Login login = open(Login.class, new Intent(app, Login.class));
		// Without the oauth properties the platform authorization fails, and the toast starts with
		// the authorization error text.
		login.findViewById(R.id.btnLoginWeixin).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("授权错误"));
		assertFalse(Utility.isLogin());

		// With a uid and name set, the same button logs in, and the server holds a user whose
		// nickname is the platform name.
		System.setProperty("mywine.oauth.uid", "WX1001");
		System.setProperty("mywine.oauth.name", "微信用户");
		login.findViewById(R.id.btnLoginWeixin).performClick();
		waitFor(() -> login.isFinishing());
		assertEquals("微信用户", Utility.ticket.NickName);
		long userId = server.store.tickets.get(Utility.ticket.AuthCode);
		assertEquals("微信用户", server.store.users.get(userId).get("NickName"));
		assertEquals(Home.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	/** Login › register; each rule shows its message; success comes back to Login, which confirms and logs in. */
	@Test
	public void registersAndLogsIn() throws Exception {
		Login login = open(Login.class, new Intent(app, Login.class));
		login.findViewById(R.id.btnReg).performClick();
		Register register = (Register) openNext(login);
		// Each bad value is corrected before the next one is tried, so every submit fails on
		// exactly one field.
		type(register, R.id.txtUser, "ab");
		register.findViewById(R.id.btnSubmit).performClick();
		assertEquals(app.getString(R.string.register_username_error), error(register, R.id.txtUser));
		type(register, R.id.txtUser, "New_User1");
		type(register, R.id.txtPwd, "secret1");
		type(register, R.id.txtPwdAgain, "secret2");
		register.findViewById(R.id.btnSubmit).performClick();
		assertEquals(app.getString(R.string.register_pwd_again_error), error(register, R.id.txtPwdAgain));
		type(register, R.id.txtPwdAgain, "secret1");
		type(register, R.id.txtEmail, "new.user@");
		register.findViewById(R.id.btnSubmit).performClick();
		assertEquals(app.getString(R.string.validate_error_format), error(register, R.id.txtEmail));
		// The mixed-case name and email end up lower-cased, both in the server record and in the
		// success message.
		type(register, R.id.txtEmail, "New.User@Example.com");
		register.findViewById(R.id.btnSubmit).performClick();
		waitFor(() -> register.isFinishing());
		assertEquals("new.user@example.com", server.store.userByName("new_user1").get("Email"));

		// Handing Register's result back to Login makes Login offer to log in as the new user;
		// confirming logs in without retyping the password.
		returnResult(login, register);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.register_success, "new_user1"), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> Utility.isLogin());
		assertEquals("new_user1", Utility.ticket.UserName);
	}

	/** Login › forget, SMS code, new password → Login with the name; the new password logs in, the old one not. */
	@Test
	public void resetsAForgottenPassword() throws Exception {
		Login login = open(Login.class, new Intent(app, Login.class));
		login.findViewById(R.id.btnForget).performClick();
		ForgetPWD forget = (ForgetPWD) openNext(login);
		type(forget, R.id.txtUser, "tester");
		forget.findViewById(R.id.btnGetCode).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		String mobile = (String) server.store.userByName("tester").get("Mobile");
		// The toast masks the mobile number, keeping characters 0-2 and those from index 7 on, so
		// an 11-digit number shows 3 leading and 4 trailing digits.
		assertEquals(app.getString(R.string.forgetpwd_getcode, mobile.substring(0, 3) + "****" + mobile.substring(7)),
				ShadowToast.getTextOfLatestToast());
		// the code the user reads in the SMS
		type(forget, R.id.txtCode, server.store.smsCodes.get("tester"));
		// Typing the code alone reveals the password panel; no submit is needed for that step.
		assertEquals(View.VISIBLE, forget.findViewById(R.id.pnlPassword).getVisibility());
		type(forget, R.id.txtPwd, "newpass");
		type(forget, R.id.txtPwdAgain, "newpass");
		forget.findViewById(R.id.btnSubmit).performClick();
		waitFor(() -> forget.isFinishing());

		// ForgetPWD opens Login with the user name already filled in.
		Login relogin = (Login) openNext(forget);
		assertEquals("tester", text(relogin, R.id.txtUserName));
		type(relogin, R.id.txtPassword, "123456");
		// The count is taken before the click, because toasts shown earlier in this test would
		// make a greater-than-zero wait pass at once.
		int toasts = ShadowToast.shownToastCount();
		relogin.findViewById(R.id.btnOK).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(Utility.isLogin());
		type(relogin, R.id.txtPassword, "newpass");
		relogin.findViewById(R.id.btnOK).performClick();
		waitFor(() -> Utility.isLogin());
	}

	/** log out by Setting's button after its confirm, and by a list screen's menu "exit"; login is asked again. */
	@Test
	public void logsOut() throws Exception {
		login("tester", "123456");
		Setting setting = open(Setting.class, new Intent(app, Setting.class));
		setting.findViewById(R.id.btnLogout).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirm message names the logged-in user.
		assertEquals(app.getString(R.string.login_comfing_logout, "tester"), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !Utility.isLogin());
		// Logging out removes the stored ticket as well as the one in memory.
		assertNull(Utility.getTicket(app));
		assertTrue(setting.isFinishing());

		login("tester", "123456");
		WineShopList list = open(WineShopList.class, new Intent(app, WineShopList.class));
		// The menu's exit logs out at once, with no confirm, and finishes the list screen.
		shadowOf(list).clickMenuItem(R.string.optionmenu_exit);
		assertFalse(Utility.isLogin());
		assertTrue(list.isFinishing());
		// Opened without a login, this screen finishes itself and starts Login.
		SharetoBind bind = open(SharetoBind.class, new Intent(app, SharetoBind.class));
		assertTrue(bind.isFinishing());
		assertEquals(Login.class.getName(), shadowOf(bind).getNextStartedActivity().getComponent().getClassName());
	}

	/** logged in, Setting shows the log-out button with the user's name and the profile panel. */
	@Test
	public void settingShowsTheLoggedInUser() {
		login("tester", "123456");
		Setting setting = open(Setting.class, new Intent(app, Setting.class));
		TextView logout = setting.findViewById(R.id.btnLogout);
		// Once logged in, the logout button replaces the login button and carries the user name.
		assertTrue(logout.isShown());
		assertEquals(app.getString(R.string.Setting_logout, "tester"), logout.getText().toString());
		assertFalse(setting.findViewById(R.id.btnLogin).isShown());
		assertTrue(setting.findViewById(R.id.pnlUserInfo).isShown());
		assertEquals(Utility.ticket.NickName, text(setting, R.id.labUserNick));
	}

	/** Setting › share binding lists the platforms; a platform's page binds it and SharetoBind shows it bound. */
	@Test
	public void bindsAShareAccount() throws Exception {
		login("tester", "123456");
		Setting setting = open(Setting.class, new Intent(app, Setting.class));
		clickText(setting, "分享绑定");
		SharetoBind bind = (SharetoBind) openNext(setting);
		ListView list = bind.findViewById(R.id.ListView01);
		// The list fills in the background; the wait ends once there is one row for each entry in
		// the server's bind list.
		waitFor(() -> list.getAdapter() != null && list.getChildCount() == server.store.oauthBinds.size());
		String platform = (String) ((Map<?, ?>) server.store.oauthBinds.get(0)).get("Name");
		String nick = (String) server.store.users.get(1L).get("NickName");
		// Before binding, the first platform shows its unbound label.
		assertTrue(list.getChildAt(0).findViewById(R.id.labUnbind).isShown());

		shadowOf(list).performItemClick(0);
		OAuthWeb oauth = (OAuthWeb) openNext(bind);
		WebView web = oauth.findViewById(R.id.webView);
		// the browser loads the page (the server binds) and hands its alert to the page's chrome client
		String page;
		// Robolectric's WebView records the URL without fetching it, so the test opens the URL
		// itself to get the page text.
		try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Takes the first alert call's argument, a quoted JSON-style string, which JSONValue.parse
		// below turns into the message text with its escapes resolved.
		Matcher alert = Pattern.compile("alert\\((\".*?\")\\)").matcher(page);
		assertTrue(alert.find());
		// Handing the alert to the chrome client is what makes OAuthWeb finish; the JsResult
		// callback does nothing.
		shadowOf(web).getWebChromeClient().onJsAlert(web, web.getUrl(), (String) JSONValue.parse(alert.group(1)),
				new JsResult(r -> { }));
		assertTrue(oauth.isFinishing());
		// The binding is keyed by user id and platform code joined by a colon, and holds the bound
		// nickname.
		assertEquals(nick, server.store.bindings.get("1:sina"));

		returnResult(bind, oauth);
		waitFor(() -> true);
		// Each visible text is followed by a newline: the platform name, then the bound nickname,
		// with the unbound label no longer shown.
		assertEquals(platform + "\n" + nick + "\n", visibleTexts(list.getChildAt(0)));
		// reopened, the list comes from the server
		ListView reloaded = open(SharetoBind.class, new Intent(app, SharetoBind.class)).findViewById(R.id.ListView01);
		waitFor(() -> reloaded.getAdapter() != null && reloaded.getChildCount() == server.store.oauthBinds.size());
		assertEquals(platform + "\n" + nick + "\n", visibleTexts(reloaded.getChildAt(0)));
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String error(Activity a, int id) {
		// Returns the error shown on the field, or null when none is set.
		CharSequence e = ((TextView) a.findViewById(id)).getError();
		return e == null ? null : e.toString();
	}
}
