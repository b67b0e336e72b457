/*
 * Stand-in for the maker's backend server (which can't be had): /SecurityService/ — accounts, tickets (AuthCode),
 * third-party login, and the password reset by SMS code (the SMS gateway's stand-in prints the code on the console).
 */
package com.quanerix.mywine.server;

import java.util.Random;
import java.util.UUID;

import org.json.simple.JSONObject;

class SecurityService {
	private static final Random random = new Random();

	static Object handle(Req r, String action) {
		Store s = r.s;
		switch (action) {
		case "Login": {
			JSONObject u = s.userByName(r.str("userName"));
			if (u == null) throw new Req.Fail("用户名不存在");
			if (u.get("Password") == null || !u.get("Password").equals(r.str("password"))) throw new Req.Fail("密码错误");
			return ticket(s, u);
		}
		case "ThirdPartyLogin": {
			String platform = r.str("platform");
			String uid, nick, icon;
			if ("sina".equals(platform)) {
				uid = r.str("sina_uid");
				nick = r.str("sina_nickName");
				icon = r.str("sina_headImgUrl");
			} else if ("qq".equals(platform)) {
				uid = r.str("qq_openid");
				nick = r.str("qq_nickName");
				icon = r.str("qq_headImgUrl");
			} else if ("weixin".equals(platform)) {
				uid = r.str("weixin_unionid");
				nick = r.str("weixin_nickName");
				icon = r.str("weixin_headImgUrl");
			} else {
				throw new Req.Fail("不支持的登录平台");
			}
			if (uid == null || uid.isEmpty()) throw new Req.Fail("第三方帐号无效");
			String name = platform + "_" + uid.toLowerCase();
			JSONObject u = s.userByName(name);
			if (u == null) {
				u = newUser(s, name, null, null);
				u.put("NickName", nick);
				u.put("UserIcon", icon);
			}
			long id = Req.num(u.get("UserId"));
			s.bindings.put(id + ":" + platform, nick);
			s.bindTimes.put(id + ":" + platform, System.currentTimeMillis());
			return ticket(s, u);
		}
		case "Register": {
			String name = r.str("userName");
			if (name == null || !name.matches("^[a-z0-9_]{5,25}$")) throw new Req.Fail("用户名须为5-25位字母、数字或下划线");
			if (!r.has("password")) throw new Req.Fail("请输入密码");
			if (s.userByName(name) != null) throw new Req.Fail("用户名已存在");
			return Req.num(newUser(s, name, r.str("password"), r.str("email")).get("UserId"));
		}
		case "GetSMSSeccode": {
			JSONObject u = s.userByName(r.str("userName"));
			if (u == null) throw new Req.Fail("用户名不存在");
			String mobile = (String) u.get("Mobile");
			if (mobile == null || mobile.length() < 7) throw new Req.Fail("该帐号未绑定手机号码");
			String code = String.format("%05d", random.nextInt(100000));
			s.smsCodes.put(((String) u.get("UserName")).toLowerCase(), code);
			System.out.println("SMS " + mobile + " " + u.get("UserName") + " " + code);
			System.out.flush();
			return mobile.substring(0, 3) + "****" + mobile.substring(mobile.length() - 4);
		}
		case "ResetPassword": {
			JSONObject u = s.userByName(r.str("userName"));
			if (u == null) throw new Req.Fail("用户名不存在");
			String key = ((String) u.get("UserName")).toLowerCase();
			if (s.smsCodes.get(key) == null || !s.smsCodes.get(key).equals(r.str("smsSeccode"))) throw new Req.Fail("验证码错误");
			if (!r.has("password")) throw new Req.Fail("请输入新密码");
			s.smsCodes.remove(key);
			u.put("Password", r.str("password"));
			return Req.num(u.get("UserId"));
		}
		}
		throw new Req.Fail("未知的操作：" + action);
	}

	private static JSONObject newUser(Store s, String name, String password, String email) {
		JSONObject u = new JSONObject();
		long id = s.newId();
		u.put("UserId", id);
		u.put("UserName", name);
		u.put("Password", password);
		u.put("Email", email);
		u.put("NickName", name);
		u.put("Sex", "");
		u.put("Sign", "");
		s.users.put(id, u);
		return u;
	}

	/** A new ticket (AuthCode) for the user. */
	private static JSONObject ticket(Store s, JSONObject u) {
		String code = UUID.randomUUID().toString().replace("-", "");
		s.tickets.put(code, Req.num(u.get("UserId")));
		JSONObject t = new JSONObject();
		for (String k : new String[] { "UserId", "UserName", "RealName", "NickName", "Email", "UserIcon", "City" })
			t.put(k, u.get(k));
		t.put("Sex", u.get("Sex") == null ? "" : u.get("Sex"));
		t.put("Sign", u.get("Sign") == null ? "" : u.get("Sign"));
		t.put("AuthCode", code);
		return t;
	}
}
