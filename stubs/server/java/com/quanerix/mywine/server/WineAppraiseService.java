/*
 * Stand-in for the maker's backend server (which can't be had): /WineAppraiseService/ — users' tasting notes, the
 * lists of notes, wines with a specialist's appraisal, follows between users, and the social account bindings.
 * A note with ShareTo 0 is private: the newest-notes feed, the attention list and a user's list leave it out for
 * others; a vintage's notes and a single note are served whole, since the app asks for them without its ticket and
 * takes its user's own note out itself.
 */
package com.quanerix.mywine.server;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

class WineAppraiseService {
	private static final String[] SCORES = { "OverallScore", "Packaging", "Mouthfeel", "Color", "Performance", "Aroma",
			"Recommend", "ShareTo" };

	static Object handle(Req r, String action) {
		Store s = r.s;
		long uid = r.uid();
		switch (action) {
		case "Create": {
			long me = Req.num(r.me().get("UserId"));
			JSONObject in = r.json("wineAppraise");
			long wineId = r.num("wineId", Req.num(in.get("WineId")));
			if (!s.wines.containsKey(wineId)) throw new Req.Fail("酒款不存在");
			long id = s.newId();
			JSONObject a = new JSONObject();
			a.put("AppraiseId", id);
			a.put("UserId", me);
			a.put("WineId", wineId);
			a.put("Year", in.get("Year") == null ? "0" : in.get("Year").toString());
			a.put("CreateTime", System.currentTimeMillis());
			write(a, in);
			s.appraisals.put(id, a);
			return id;
		}
		case "Update": {
			JSONObject in = r.json("wineAppraise");
			JSONObject a = own(r, Req.num(in.get("AppraiseId")));
			write(a, in);
			return Req.num(a.get("AppraiseId"));
		}
		case "Delete":
			s.appraisals.remove(Req.num(own(r, r.num("appraiseId", 0)).get("AppraiseId")));
			return 1;
		case "GetList": {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject a : s.appraisals.values()) {
				if (!r.has("wineId") && !visible(a, uid)) continue;
				if (r.has("wineId") && Req.num(a.get("WineId")) != r.num("wineId", 0)) continue;
				if (r.has("year") && Req.num(a.get("Year")) != r.num("year", 0)) continue;
				l.add(a);
			}
			return list(r, l);
		}
		case "GetWineAppraise": {
			JSONObject a = s.appraisals.get(r.num("appraiseId", 0));
			if (a == null) throw new Req.Fail("品酒记录不存在");
			return r.fit(s.appraiseOut(a));
		}
		case "GetListByUser": {
			long user = r.num("userId", uid);
			boolean all = "0".equals(r.str("shareTo")) && user == uid;
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject a : s.appraisals.values())
				if (Req.num(a.get("UserId")) == user && (all || Req.num(a.get("ShareTo")) != 0)) l.add(a);
			return list(r, l);
		}
		case "GetListOfAttention": {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject a : s.appraisals.values())
				if (s.userAttention.contains(uid + ":" + Req.num(a.get("UserId"))) && visible(a, uid)) l.add(a);
			return list(r, l);
		}
		case "GetWineListBySpecialist": {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject w : s.wines.values()) {
				List<Object> vs = new ArrayList<Object>();
				for (Object v : (JSONArray) w.get("Vintages"))
					if (((JSONObject) v).get("Appraise") != null) vs.add(v);
				if (!vs.isEmpty()) l.add(s.wineOut(w, vs));
			}
			return r.fit(r.offset(l));
		}
		case "GetWineAppraiser": {
			JSONObject o = s.appraiserOut(r.num("appraiserId", r.num("userId", 0)));
			if (o == null) throw new Req.Fail("用户不存在");
			return r.fit(o);
		}
		case "CheckAttention":
			return s.userAttention.contains(uid + ":" + r.num("appraiserId", r.num("userId", 0))) ? 1 : 0;
		case "Attention":
		case "CancelAttention": {
			long me = Req.num(r.me().get("UserId")), other = r.num("appraiserId", r.num("userId", 0));
			if (!s.users.containsKey(other)) throw new Req.Fail("用户不存在");
			if (other == me) throw new Req.Fail("不能关注自己");
			if (action.equals("Attention")) s.userAttention.add(me + ":" + other);
			else s.userAttention.remove(me + ":" + other);
			return 1;
		}
		case "GetOAuthBinds": {
			JSONArray l = new JSONArray();
			for (Object o : s.oauthBinds) {
				JSONObject b = Req.copy((JSONObject) o);
				String code = (String) b.get("Code");
				String account = s.bindings.get(uid + ":" + code);
				b.put("UserId", uid);
				b.put("Status", account != null ? 1L : 0L);
				b.put("Account", account);
				b.put("OAuthTime", s.bindTimes.get(uid + ":" + code));
				b.put("OAuthUrl", "/OAuth/Bind.aspx?code=" + code + (r.has("authCode") ? "&authCode=" + r.str("authCode") : ""));
				l.add(b);
			}
			return r.fit(l);
		}
		}
		throw new Req.Fail("未知的操作：" + action);
	}

	private static boolean visible(JSONObject a, long uid) {
		return Req.num(a.get("ShareTo")) != 0 || uid > 0 && Req.num(a.get("UserId")) == uid;
	}

	private static Object list(Req r, List<JSONObject> l) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject a : r.keyset(l, "AppraiseId"))
			out.add(r.s.appraiseOut(a));
		return r.fit(out);
	}

	private static JSONObject own(Req r, long id) {
		JSONObject a = r.s.appraisals.get(id);
		if (a == null || Req.num(a.get("UserId")) != Req.num(r.me().get("UserId"))) throw new Req.Fail("品酒记录不存在");
		return a;
	}

	private static void write(JSONObject a, JSONObject in) {
		long score = Req.num(in.get("OverallScore")), recommend = Req.num(in.get("Recommend"));
		if (score < 0 || score > 100) throw new Req.Fail("综合评分须在0到100之间");
		if (recommend < 0 || recommend > 10) throw new Req.Fail("推荐指数须在0到10之间");
		for (String k : SCORES)
			a.put(k, Req.numOrNull(in.get(k)));
		if (a.get("ShareTo") == null) a.put("ShareTo", 0L);
		a.put("Price", Req.dblOrNull(in.get("Price")));
		a.put("Comment", Req.str(in.get("Comment")));
		a.put("ModifiedTime", System.currentTimeMillis());
	}
}
