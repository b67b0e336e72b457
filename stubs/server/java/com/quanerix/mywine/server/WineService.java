/*
 * Stand-in for the maker's backend server (which can't be had): /WineService/ — wines and vintages, search,
 * dictionaries, follows, temporary (wiki) wines and wiki items, photo uploads and the fast add of a label.
 */
package com.quanerix.mywine.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

class WineService {
	/** The wine fields a user may write (Wine.toJson's keys less ids, status, photos). */
	private static final String[] WINE_FIELDS = { "Barcode", "BarcodeAlias", "Code", "Name", "EName", "Brand", "Factory",
			"WineryNameCN", "WineryNameEN", "Country", "Area", "Type", "Grade", "NetWeight", "Sugar", "Sober", "Storeup",
			"Thumb", "Description" };

	static Object handle(Req r, String action) {
		Store s = r.s;
		switch (action) {
		case "GetWine": {
			JSONObject w = s.wines.get(r.num(r.has("WineId") ? "WineId" : "wineId", 0));
			if (w == null) throw new Req.Fail("酒款不存在");
			return r.fit(s.wineOut(w, null));
		}
		case "SearchWine": {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject w : s.wines.values()) {
				if (r.has("name") && !Req.contains(w.get("Name"), r.str("name")) && !Req.contains(w.get("EName"), r.str("name"))
						&& !Req.contains(w.get("CNAlias"), r.str("name"))) continue;
				if (r.has("barcode") && !r.str("barcode").equals(w.get("Barcode")) && !r.str("barcode").equals(w.get("BarcodeAlias"))) continue;
				if (r.has("country") && !r.str("country").equals(w.get("Country"))) continue;
				if (r.has("type") && !r.str("type").equals(w.get("Type"))) continue;
				if (r.has("brand") && !Req.contains(w.get("Brand"), r.str("brand"))) continue;
				List<Object> vs = vintages(r, w, "vinifera");
				if (vs == null) continue;
				l.add(s.wineOut(w, vs));
			}
			return r.fit(l);
		}
		case "SearchSameWine": {
			JSONObject w = s.wines.get(r.num("wineId", 0));
			List<JSONObject> l = new ArrayList<JSONObject>();
			if (w != null) for (Object v : (JSONArray) w.get("Vintages"))
				l.add(s.wineOut(w, List.of(v)));
			return r.fit(l);
		}
		case "GetDicts": {
			JSONObject o = new JSONObject();
			for (String name : (r.has("dicts") ? r.str("dicts") : "").split(","))
				if (s.dicts.containsKey(name.trim())) o.put(name.trim(), r.fit(s.dicts.get(name.trim())));
			return o;
		}
		case "GetDictItemRecently": {
			String dict = r.has("dicts") ? r.str("dicts") : "Country";
			JSONObject o = new JSONObject();
			o.put(dict, r.fit(hot(s, dict)));
			return o;
		}
		case "CheckAttention":
			return s.wineAttention.contains(Req.num(r.me().get("UserId")) + ":" + r.num("wineId", 0)) ? 1 : 0;
		case "Attention":
		case "CancelAttention": {
			long wineId = r.num("wineId", 0);
			if (!s.wines.containsKey(wineId)) throw new Req.Fail("酒款不存在");
			String key = Req.num(r.me().get("UserId")) + ":" + wineId;
			if (action.equals("Attention")) s.wineAttention.add(key);
			else s.wineAttention.remove(key);
			return 1;
		}
		case "DeletePhoto":
			return deletePhoto(r);
		case "CreateTemp": {
			JSONObject me = r.me();
			JSONObject in = r.json("wine");
			long id = s.newId();
			JSONObject w = new JSONObject();
			w.put("WineId", id);
			w.put("Status", 0L);
			w.put("Creator", me.get("UserId"));
			w.put("Photos", new JSONArray());
			write(s, w, in);
			List<String> copies = List.of((r.has("copyPhotoIds") ? r.str("copyPhotoIds") : "").split(","));
			for (String pid : (r.has("photoIds") ? r.str("photoIds") : "").split(",")) {
				JSONObject p = s.photos.get(Req.num(pid));
				if (p != null && !copies.contains(pid)) ((JSONArray) w.get("Photos")).add(p);
			}
			JSONObject from = s.wines.get(r.num("copyWineId", 0));
			if (from != null) for (String pid : copies) {
				for (Object o : (JSONArray) from.get("Photos"))
					if (Req.num(((JSONObject) o).get("PhotoId")) == Req.num(pid)) {
						JSONObject p = Req.copy((JSONObject) o);
						p.put("PhotoId", s.newId());
						s.photos.put(Req.num(p.get("PhotoId")), p);
						((JSONArray) w.get("Photos")).add(p);
					}
			}
			s.wines.put(id, w);
			return id;
		}
		case "EditTempWine": {
			JSONObject me = r.me();
			JSONObject in = r.json("wine");
			JSONObject w = s.wines.get(Req.num(in.get("WineId")));
			if (w == null) throw new Req.Fail("酒款不存在");
			if (Req.num(w.get("Creator")) != Req.num(me.get("UserId")) || Req.num(w.get("Status")) != 0)
				throw new Req.Fail("只能修改自己创建且未审核的酒款");
			write(s, w, in);
			return Req.num(w.get("WineId"));
		}
		case "PostWikiItems":
			s.applyWiki(r.jsonArray("wikiItems"), Req.num(r.me().get("UserId")));
			return 1;
		case "AddPhoto":
			return addPhoto(r);
		case "FastAddWine": {
			JSONObject me = r.me();
			if (r.files.isEmpty() && !r.has("barcode") && !r.has("name")) throw new Req.Fail("没有上传的内容");
			JSONObject f = new JSONObject();
			f.put("Id", s.newId());
			f.put("UserId", me.get("UserId"));
			f.put("Barcode", r.str("barcode"));
			f.put("Name", r.str("name"));
			f.put("Price", r.dbl("price"));
			for (String k : new String[] { "frontPhoto", "backPhoto" })
				if (r.files.get(k) != null)
					f.put(k.substring(0, 1).toUpperCase() + k.substring(1), s.addPhoto(r.files.get(k), ".jpg", null, Req.num(me.get("UserId"))).get("Url"));
			f.put("Created", System.currentTimeMillis());
			s.fastWines.add(f);
			return f.get("Id");
		}
		}
		throw new Req.Fail("未知的操作：" + action);
	}

	/**
	 * The vintages of the wine that pass the vintage filters (price, recommendation, year, score, grape), or null
	 * when none does; all vintages when no such filter is asked for.
	 */
	static List<Object> vintages(Req r, JSONObject w, String grapeArg) {
		JSONArray all = (JSONArray) w.get("Vintages");
		if (all == null) all = new JSONArray();
		boolean filtered = r.has("priceBegin") || r.has("priceEnd") || r.has("recommendBegin") || r.has("recommendEnd")
				|| r.has("year") || r.has("overallScore") || r.has(grapeArg);
		if (!filtered) return all;
		List<Object> l = new ArrayList<Object>();
		for (Object o : all)
			if (vintageOk(r, (JSONObject) o, grapeArg, Req.dbl(((JSONObject) o).get("Price")))) l.add(o);
		return l.isEmpty() ? null : l;
	}

	/** Whether a vintage (sold at the price) passes the filters asked for. */
	static boolean vintageOk(Req r, JSONObject v, String grapeArg, double price) {
		if (r.has("priceBegin") && price < r.dbl("priceBegin")) return false;
		if (r.has("priceEnd") && r.dbl("priceEnd") > 0 && price > r.dbl("priceEnd")) return false;
		JSONObject a = (JSONObject) v.get("Appraise");
		long recommend = a == null ? 0 : Req.num(a.get("Recommend")), score = a == null ? 0 : Req.num(a.get("OverallScore"));
		if (r.has("recommendBegin") && r.num("recommendBegin", 0) > 0 && recommend < r.num("recommendBegin", 0)) return false;
		if (r.has("recommendEnd") && r.num("recommendEnd", 0) > 0 && recommend > r.num("recommendEnd", 0)) return false;
		if (r.has("year")) {
			long year = r.num("year", -1), y = Req.num(v.get("Year"));
			if (year > 0 ? y != year : year == 0 && y > 0) return false;
		}
		if (r.has("overallScore")) {
			String[] range = r.str("overallScore").split(",");
			if (score < Req.num(range[0]) || range.length > 1 && Req.num(range[1]) > 0 && score > Req.num(range[1])) return false;
		}
		if (r.has(grapeArg)) {
			boolean any = false;
			for (String g : r.str(grapeArg).split(","))
				for (String x : (v.get("Vinifera") == null ? "" : v.get("Vinifera").toString()).split(","))
					if (!g.trim().isEmpty() && g.trim().equals(x.trim())) any = true;
			if (!any) return false;
		}
		return true;
	}

	/** The dictionary's items most used by the wines, most used first. */
	private static List<Object> hot(Store s, String dict) {
		Map<Long, Integer> count = new HashMap<Long, Integer>();
		for (JSONObject w : s.wines.values()) {
			if (dict.equals("Vinifera")) {
				for (Object v : (JSONArray) w.get("Vintages"))
					for (String g : (((JSONObject) v).get("Vinifera") == null ? "" : ((JSONObject) v).get("Vinifera").toString()).split(","))
						if (!g.trim().isEmpty()) count.merge(Req.num(g), 1, Integer::sum);
			} else if (w.get(dict) != null) {
				count.merge(Req.num(w.get(dict)), 1, Integer::sum);
			}
		}
		List<Object> l = new ArrayList<Object>();
		JSONArray items = s.dicts.get(dict);
		if (items != null) for (Object o : items)
			if (count.containsKey(Req.num(((JSONObject) o).get("ItemId")))) l.add(o);
		l.sort((a, b) -> count.get(Req.num(((JSONObject) b).get("ItemId"))) - count.get(Req.num(((JSONObject) a).get("ItemId"))));
		return l.subList(0, Math.min(10, l.size()));
	}

	/** Writes the user-editable fields and the vintages of Wine.toJson onto the stored wine. */
	private static void write(Store s, JSONObject w, JSONObject in) {
		if (in.get("Name") == null || in.get("Name").toString().trim().isEmpty()) throw new Req.Fail("请输入酒名");
		for (String k : WINE_FIELDS)
			w.put(k, Req.str(in.get(k)));
		w.put("Winery", Req.num(in.get("Winery")));
		// a winery picked by id: its own names, not the picker's text the app sends
		JSONObject winery = s.wineries.get(Req.num(in.get("Winery")));
		if (winery != null) {
			w.put("WineryNameCN", winery.get("NameCN"));
			w.put("WineryNameEN", winery.get("NameEN"));
		}
		if (in.get("CNAlias") instanceof JSONArray) w.put("CNAlias", in.get("CNAlias"));
		JSONArray vs = new JSONArray();
		if (in.get("Vintages") instanceof JSONArray) for (Object o : (JSONArray) in.get("Vintages")) {
			JSONObject v = (JSONObject) o;
			JSONObject old = null;
			if (w.get("Vintages") != null) for (Object x : (JSONArray) w.get("Vintages"))
				if (Req.num(((JSONObject) x).get("Year")) == Req.num(v.get("Year"))) old = (JSONObject) x;
			JSONObject n = new JSONObject();
			n.put("WineId", w.get("WineId"));
			n.put("Year", Req.num(v.get("Year")));
			n.put("Vinifera", Req.str(v.get("Vinifera")));
			n.put("Alcoholic", Req.dblOrNull(v.get("Alcoholic")));
			n.put("MarkedPrice", Req.dblOrNull(v.get("MarkedPrice")));
			n.put("Price", Req.dblOrNull(v.get("Price")));
			n.put("Cork", Req.str(v.get("Cork")));
			n.put("Color", Req.str(v.get("Color")));
			n.put("Bouquet", Req.str(v.get("Bouquet")));
			n.put("Appraise", old == null ? null : old.get("Appraise"));
			vs.add(n);
		}
		w.put("Vintages", vs);
	}

	/** WineService/DeletePhoto and CangJiuService/DeletePhoto: removes the photo from its wine or cellar entry. */
	static Object deletePhoto(Req r) {
		Store s = r.s;
		JSONObject me = r.me();
		long photoId = r.num("photoId", 0);
		JSONObject owner;
		if (r.num("cangJiuId", 0) > 0) {
			owner = s.cellar.get(r.num("cangJiuId", 0));
			if (owner == null || Req.num(owner.get("UserId")) != Req.num(me.get("UserId"))) throw new Req.Fail("藏酒不存在");
		} else {
			owner = s.wines.get(r.num(r.has("WineId") ? "WineId" : "wineId", 0));
			if (owner == null) throw new Req.Fail("酒款不存在");
		}
		JSONArray photos = (JSONArray) owner.get("Photos");
		for (Object o : photos)
			if (Req.num(((JSONObject) o).get("PhotoId")) == photoId) {
				photos.remove(o);
				s.photos.remove(photoId);
				return photoId;
			}
		throw new Req.Fail("照片不存在");
	}

	/** WineService/AddPhoto and CangJiuService/AddPhoto: stores the uploaded picture; the answer is its PhotoId. */
	static Object addPhoto(Req r) {
		Store s = r.s;
		byte[] data = r.files.get("form1");
		if (data == null && !r.files.isEmpty()) data = r.files.values().iterator().next();
		if (data == null || data.length == 0) throw new Req.Fail("没有上传的照片");
		JSONObject owner = null;
		long cangJiuId = r.num("cangJiuId", 0), wineId = r.num("wineId", 0);
		if (cangJiuId > 0) {
			owner = s.cellar.get(cangJiuId);
			if (owner == null) throw new Req.Fail("藏酒不存在");
		} else if (wineId > 0) {
			owner = s.wines.get(wineId);
			if (owner == null) throw new Req.Fail("酒款不存在");
		}
		JSONObject info = r.has("photo") ? r.json("photo") : null;
		String name = r.fileNames.getOrDefault("form1", "photo.jpg").toLowerCase();
		JSONObject p = s.addPhoto(data, name.endsWith(".png") ? ".png" : ".jpg", info, r.uid());
		if (owner != null) ((JSONArray) owner.get("Photos")).add(p);
		return p.get("PhotoId");
	}
}
