/*
 * Stand-in for the maker's backend server (which can't be had): /NewsService/ — grapes, events (JiuXun) with
 * sign-up, the organiser's sign-up list behind the event's password, the user's sign-ups, and wineries.
 * A paid sign-up stays unpaid (PaySuccess false) until a test marks it paid (Store.setPaid).
 */
package com.quanerix.mywine.server;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

class NewsService {
	static Object handle(Req r, String action) {
		Store s = r.s;
		switch (action) {
		case "GetGrapeInfo": {
			JSONObject g = s.grapes.get(r.num("id", 0));
			if (g == null) throw new Req.Fail("葡萄品种不存在");
			return r.fit(g);
		}
		case "GetJiuXunList": {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject e : s.events.values()) {
				if (r.num("cityId", 0) > 0 && !inCity(s, e.get("CityId"), r.num("cityId", 0))) continue;
				if (r.has("name") && !Req.contains(e.get("Title"), r.str("name"))) continue;
				l.add(e);
			}
			l.sort((a, b) -> Long.compare(Req.num(b.get("StartTime")), Req.num(a.get("StartTime"))));
			return r.fit(r.page(l));
		}
		case "GetJiuXun": {
			JSONObject e = s.events.get(r.num("jiuxiuId", 0));
			if (e == null) throw new Req.Fail("活动不存在");
			JSONObject o = Req.copy(e);
			o.remove("Password");
			long uid = r.uid(), count = 0, mine = 0;
			for (JSONObject b : s.signups.values())
				if (Req.num(b.get("JiuXunId")) == Req.num(e.get("JiuXunId"))) {
					count += Req.num(b.get("Count"));
					if (uid > 0 && Req.num(b.get("UserId")) == uid) mine = Req.num(b.get("BaomingId"));
				}
			o.put("Baoming", Req.num(e.get("StartTime")) > System.currentTimeMillis());
			o.put("BaomingCount", count);
			o.put("BaomingId", mine);
			o.put("ChargesAmount", Req.dbl(e.get("ChargesAmount")));
			return r.fit(o);
		}
		case "JiuXunBaoming": {
			JSONObject me = r.me();
			JSONObject e = s.events.get(r.num("jiuxiuId", 0));
			if (e == null) throw new Req.Fail("活动不存在");
			if (Req.num(e.get("StartTime")) <= System.currentTimeMillis()) throw new Req.Fail("活动已开始，不能再报名");
			long count = r.num("count", 0);
			if (count < 1 || count > 100) throw new Req.Fail("报名人数须在1到100之间");
			if (!r.has("name") || !r.has("mobile")) throw new Req.Fail("请填写姓名和手机号码");
			JSONObject b;
			long now = System.currentTimeMillis();
			if (r.num("baomingId", 0) > 0) {
				b = s.signups.get(r.num("baomingId", 0));
				if (b == null || Req.num(b.get("UserId")) != Req.num(me.get("UserId"))) throw new Req.Fail("报名记录不存在");
				b.put("ModifyTime", now);
			} else {
				long id = s.newId();
				b = new JSONObject();
				b.put("BaomingId", id);
				b.put("JiuXunId", e.get("JiuXunId"));
				b.put("UserId", me.get("UserId"));
				b.put("CreateTime", now);
				b.put("TradeNo", String.format("JX%d%06d", now / 1000, id));
				b.put("ActualCharges", 0.0);
				b.put("PaySuccess", false);
				s.signups.put(id, b);
			}
			b.put("Nick", me.get("NickName"));
			b.put("Icon", me.get("UserIcon"));
			b.put("Name", r.str("name"));
			b.put("Count", count);
			b.put("Mobile", r.str("mobile"));
			b.put("Organization", r.str("organization"));
			b.put("QQ", r.str("qq"));
			b.put("Email", r.str("email"));
			b.put("ShouldCharges", count * Req.dbl(e.get("ChargesAmount")));
			return b.get("TradeNo");
		}
		case "GetJiuXunBaomingList": {
			r.me();
			JSONObject e = s.events.get(r.num("jiuxiuId", 0));
			if (e == null) throw new Req.Fail(1, "活动不存在");
			if (e.get("Password") == null || !e.get("Password").equals(r.str("password"))) throw new Req.Fail(1, "管理密码错误");
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject b : s.signups.values())
				if (Req.num(b.get("JiuXunId")) == Req.num(e.get("JiuXunId"))) l.add(b);
			return r.fit(r.keyset(l, "BaomingId"));
		}
		case "GetJiuXunJoinList": {
			long me = Req.num(r.me().get("UserId"));
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject b : s.signups.values()) {
				JSONObject e = s.events.get(Req.num(b.get("JiuXunId")));
				if (Req.num(b.get("UserId")) != me || e == null) continue;
				JSONObject j = new JSONObject();
				j.put("JoinId", b.get("BaomingId"));
				j.put("JiuXunId", e.get("JiuXunId"));
				j.put("JiuXunTitle", e.get("Title"));
				j.put("JiuXunStartTime", e.get("StartTime"));
				JSONObject city = area(s, e.get("CityId")), province = city == null ? null : area(s, city.get("ParentId"));
				j.put("JiuXunCityId", e.get("CityId"));
				j.put("JiuXunCityName", city == null ? null : city.get("Name"));
				j.put("JiuXunProvinceID", province == null ? 0L : province.get("Id"));
				j.put("JiuXunProvinceName", province == null ? null : province.get("Name"));
				j.put("JiuXunPicUrl", e.get("PicUrl"));
				j.put("JiuXunAddress", e.get("Address"));
				j.put("JiuXunPhone", e.get("Phone"));
				j.put("JiuXunContact", e.get("Contact"));
				j.put("JiuXunEmail", e.get("Email"));
				j.put("JiuXunCreated", e.get("Created"));
				long joined = 0;
				for (JSONObject x : s.signups.values())
					if (Req.num(x.get("JiuXunId")) == Req.num(e.get("JiuXunId"))) joined += Req.num(x.get("Count"));
				j.put("JiuXunJoinCount", joined);
				j.put("JiuXunChargesAmount", Req.dbl(e.get("ChargesAmount")));
				j.put("JoinMid", b.get("UserId"));
				j.put("JoinName", b.get("Name"));
				j.put("JoinCount", b.get("Count"));
				j.put("JoinTel", b.get("Mobile"));
				j.put("JoinEmail", b.get("Email"));
				j.put("JoinQQ", b.get("QQ"));
				j.put("JoinOrganization", b.get("Organization"));
				j.put("JoinTime", b.get("CreateTime"));
				j.put("JoinShouldCharges", b.get("ShouldCharges"));
				j.put("JoinActualCharges", b.get("ActualCharges"));
				l.add(j);
			}
			return r.fit(r.keyset(l, "JoinId"));
		}
		case "GetWineryInfo": {
			JSONObject w = s.wineries.get(r.num("id", 0));
			if (w == null) throw new Req.Fail("酒庄不存在");
			JSONObject o = Req.copy(w);
			o.put("CountryName", s.dictName("Country", w.get("CountryId")));
			o.put("AreaName", s.dictName("Area", w.get("AreaId")));
			for (String k : new String[] { "MajorVarieties", "OtherVarieties" }) {
				JSONArray ids = (JSONArray) w.get(k + "ID");
				JSONArray info = new JSONArray();
				if (ids != null) for (Object id : ids)
					if (s.grapes.get(Req.num(id)) != null) info.add(s.grapes.get(Req.num(id)));
				o.put(k + "ID", ids == null ? new JSONArray() : ids);
				o.put(k + "Info", info);
			}
			return r.fit(o);
		}
		case "GetWineryWine": {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject w : s.wines.values())
				if (Req.num(w.get("Winery")) == r.num("wineryId", 0)) l.add(s.wineOut(w, null));
			return r.fit(r.offset(l));
		}
		case "GetWineryList": {
			JSONArray l = new JSONArray();
			for (JSONObject w : s.wineries.values()) {
				if (r.num("countryId", 0) > 0 && Req.num(w.get("CountryId")) != r.num("countryId", 0)) continue;
				if (r.num("areaId", 0) > 0 && Req.num(w.get("AreaId")) != r.num("areaId", 0)) continue;
				JSONObject o = new JSONObject();
				o.put("Id", w.get("Id"));
				o.put("NameCN", w.get("NameCN") == null ? "" : w.get("NameCN"));
				o.put("NameEN", w.get("NameEN") == null ? "" : w.get("NameEN"));
				l.add(o);
			}
			return l;
		}
		}
		throw new Req.Fail("未知的操作：" + action);
	}

	static JSONObject area(Store s, Object id) {
		for (Object o : s.areas)
			if (Req.num(((JSONObject) o).get("Id")) == Req.num(id)) return (JSONObject) o;
		return null;
	}

	/** Whether the city is the one asked for, or lies in the province asked for. */
	static boolean inCity(Store s, Object cityId, long asked) {
		JSONObject city = area(s, cityId);
		return Req.num(cityId) == asked || city != null && Req.num(city.get("ParentId")) == asked;
	}
}
