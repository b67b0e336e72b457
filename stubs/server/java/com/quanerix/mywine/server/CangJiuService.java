/*
 * Stand-in for the maker's backend server (which can't be had): /CangJiuService/ — the user's cellar entries,
 * their tags (categories) and photos.
 */
package com.quanerix.mywine.server;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

class CangJiuService {
	/** The cellar fields a user writes (CangJiu.toJson's keys less ids and photos). */
	private static final String[] TEXT_FIELDS = { "Name", "BarCode", "Type", "Country", "Place", "Year", "Intro", "Note" };

	static Object handle(Req r, String action) {
		Store s = r.s;
		if (action.equals("AddPhoto")) return WineService.addPhoto(r);
		long me = Req.num(r.me().get("UserId"));
		switch (action) {
		case "GetList": {
			int thisYear = Calendar.getInstance().get(Calendar.YEAR);
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject c : s.cellar.values()) {
				if (Req.num(c.get("UserId")) != me) continue;
				if (r.has("place") && !r.str("place").equals(c.get("Place"))) continue;
				if (r.has("country") && !r.str("country").equals(c.get("Country"))) continue;
				if (r.has("type") && !r.str("type").equals(c.get("Type"))) continue;
				if (r.has("year") && Req.num(r.str("year")) != Req.num(c.get("Year"))) continue;
				long begin = Req.num(c.get("BestDrinkBegin")), end = Req.num(c.get("BestDrinkEnd"));
				String best = r.has("bestDrink") ? r.str("bestDrink") : "";
				if (best.equals("1") && !(begin > 0 && begin <= thisYear && (end <= 0 || end >= thisYear))) continue;
				if (best.equals("2") && !(end > 0 && end < thisYear)) continue;
				if (best.equals("3") && !(begin > thisYear)) continue;
				l.add(c);
			}
			List<JSONObject> out = new ArrayList<JSONObject>();
			for (JSONObject c : r.keyset(l, "CangJiuId"))
				out.add(s.cellarOut(c));
			return r.fit(out);
		}
		case "GetCangJiu":
			return r.fit(s.cellarOut(own(r, me, r.num("cangJiuId", 0))));
		case "Create": {
			JSONObject in = r.json("cangJiu");
			JSONObject w = s.wines.get(r.num("wineId", Req.num(in.get("WineId"))));
			if (w == null) throw new Req.Fail("酒款不存在");
			long id = s.newId();
			JSONObject c = new JSONObject();
			c.put("CangJiuId", id);
			c.put("UserId", me);
			c.put("WineId", w.get("WineId"));
			c.put("Photos", new JSONArray());
			write(c, in);
			if (c.get("Name") == null) c.put("Name", w.get("Name"));
			c.put("CreateDate", in.get("CreateDate") == null ? System.currentTimeMillis() : Req.num(in.get("CreateDate")));
			s.cellar.put(id, c);
			s.applyWiki(r.jsonArray("wikiItems"), me);
			return id;
		}
		case "Update": {
			JSONObject in = r.json("cangJiu");
			write(own(r, me, Req.num(in.get("CangJiuId"))), in);
			s.applyWiki(r.jsonArray("wikiItems"), me);
			return 1;
		}
		case "Delete":
			s.cellar.remove(Req.num(own(r, me, r.num("cangJiuId", 0)).get("CangJiuId")));
			return 1;
		case "GetTags": {
			JSONObject o = new JSONObject();
			for (String group : (r.has("groups") ? r.str("groups") : "Place,Country,Type,Year").split(",")) {
				Map<String, Long> count = new LinkedHashMap<String, Long>();
				for (JSONObject c : s.cellar.values())
					if (Req.num(c.get("UserId")) == me && c.get(group) != null && !c.get(group).toString().isEmpty())
						count.merge(c.get(group).toString(), 1L, Long::sum);
				JSONArray tags = new JSONArray();
				for (Map.Entry<String, Long> e : count.entrySet()) {
					String key = me + ":" + group + ":" + e.getKey();
					if (!s.tagIds.containsKey(key)) s.tagIds.put(key, s.newId());
					JSONObject t = new JSONObject();
					t.put("TagId", s.tagIds.get(key));
					t.put("Name", e.getKey());
					t.put("Group", group);
					t.put("Count", e.getValue());
					t.put("Creator", me);
					tags.add(t);
				}
				o.put(group, r.fit(tags));
			}
			return o;
		}
		case "DeletePhoto":
			return WineService.deletePhoto(r);
		}
		throw new Req.Fail("未知的操作：" + action);
	}

	private static JSONObject own(Req r, long me, long id) {
		JSONObject c = r.s.cellar.get(id);
		if (c == null || Req.num(c.get("UserId")) != me) throw new Req.Fail("藏酒不存在");
		return c;
	}

	private static void write(JSONObject c, JSONObject in) {
		if (in.get("Place") == null || in.get("Place").toString().trim().isEmpty()) throw new Req.Fail("请输入存放位置");
		for (String k : TEXT_FIELDS)
			c.put(k, Req.str(in.get(k)));
		if (c.get("Year") == null) c.put("Year", "0");
		c.put("Num", Req.num(in.get("Num")));
		c.put("Price", Req.dblOrNull(in.get("Price")));
		c.put("BestDrinkBegin", Req.num(in.get("BestDrinkBegin")));
		c.put("BestDrinkEnd", Req.num(in.get("BestDrinkEnd")));
	}
}
