/*
 * Stand-in for the maker's backend server (which can't be had): /SystemService/ — version check, boot cover,
 * provinces and cities, feedback, share log, messages by subject, and the pay result of a sign-up.
 */
package com.quanerix.mywine.server;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;

class SystemService {
	static Object handle(Req r, String action) {
		Store s = r.s;
		switch (action) {
		case "CheckVersion":
			return s.version != null && Req.num(s.version.get("VersionCode")) > r.num("versionCode", 0) ? s.version : "";
		case "GetBootCovers":
			return s.bootCover == null ? "" : s.bootCover;
		case "GetProvinceCity":
			return r.fit(s.areas);
		case "Feedback": {
			if (!r.has("content")) throw new Req.Fail("请输入反馈内容");
			JSONObject f = new JSONObject();
			f.put("UserId", r.uid());
			f.put("Type", r.num("type", 0));
			f.put("Content", r.str("content"));
			f.put("Created", System.currentTimeMillis());
			s.feedback.add(f);
			return 1;
		}
		case "ShareLog": {
			JSONObject l = new JSONObject();
			for (String k : new String[] { "userId", "targetId", "action", "type", "client" })
				l.put(k, r.str(k));
			l.put("Created", System.currentTimeMillis());
			s.shareLog.add(l);
			return 1;
		}
		case "GetMessageListBySubject": {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject m : s.messages.values())
				if (m.get("Subject") != null && m.get("Subject").equals(r.str("subject"))) l.add(m);
			return r.fit(r.keyset(l, "MessageId"));
		}
		case "PostMessage": {
			JSONObject me = r.me();
			JSONObject in = r.json("message");
			if (in.get("Content") == null || in.get("Content").toString().trim().isEmpty()) throw new Req.Fail("请输入内容");
			JSONObject m = new JSONObject();
			long id = s.newId();
			m.put("MessageId", id);
			m.put("UserId", me.get("UserId"));
			m.put("Nick", me.get("NickName"));
			m.put("Icon", me.get("UserIcon"));
			m.put("Subject", in.get("Subject"));
			m.put("Content", in.get("Content"));
			JSONObject to = s.users.get(Req.num(in.get("ToUserId")));
			m.put("ToUserId", to == null ? 0L : to.get("UserId"));
			m.put("ToUserNick", to == null ? null : to.get("NickName"));
			m.put("IsPublish", true);
			m.put("IsReaded", false);
			m.put("CreateTime", System.currentTimeMillis());
			s.messages.put(id, m);
			return id;
		}
		case "GetPayBusinessResult": {
			JSONObject b = null;
			for (JSONObject x : s.signups.values())
				if (x.get("TradeNo").equals(r.str("tradeNo"))) b = x;
			if (b == null) throw new Req.Fail("订单不存在");
			JSONObject o = new JSONObject();
			o.put("Business", r.num("business", 1));
			o.put("TradeNo", b.get("TradeNo"));
			o.put("PaySuccess", Boolean.TRUE.equals(b.get("PaySuccess")));
			o.put("ActualCharges", Req.dbl(b.get("ActualCharges")));
			return o;
		}
		}
		throw new Req.Fail("未知的操作：" + action);
	}
}
