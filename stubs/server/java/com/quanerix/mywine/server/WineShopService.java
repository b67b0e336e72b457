/*
 * Stand-in for the maker's backend server (which can't be had): /WineShopService/ — shops and the wines they
 * offer (items) with search, filter, sort and paging, recommended items, and online shops' promotions.
 * An item sells one vintage of a wine (its "Year").
 */
package com.quanerix.mywine.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

class WineShopService {
	static Object handle(Req r, String action) {
		Store s = r.s;
		switch (action) {
		case "GetRecommendItem": {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject it : s.items.values())
				if (Boolean.TRUE.equals(it.get("Recommend")) && Req.num(it.get("Status")) == 1) l.add(s.itemOut(it));
			return r.fit(l);
		}
		case "SearchWineItem": {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject it : s.items.values()) {
				if (Req.num(it.get("Status")) != 1) continue;
				JSONObject w = s.wines.get(Req.num(it.get("WineId")));
				JSONObject shop = s.shops.get(Req.num(it.get("ShopId")));
				JSONObject v = s.vintage(w, Req.num(it.get("Year")));
				if (w == null || shop == null || v == null) continue;
				if (r.has("wineId") && r.num("wineId", 0) != Req.num(w.get("WineId"))) continue;
				if (r.has("shopId") && r.num("shopId", 0) != Req.num(shop.get("ShopId"))) continue;
				if (r.has("barcode") && !r.str("barcode").equals(w.get("Barcode")) && !r.str("barcode").equals(w.get("BarcodeAlias"))) continue;
				if (r.has("country") && !r.str("country").equals(w.get("Country"))) continue;
				if (r.has("type") && !r.str("type").equals(w.get("Type"))) continue;
				if (r.has("name") && !Req.contains(w.get("Name"), r.str("name")) && !Req.contains(w.get("EName"), r.str("name"))) continue;
				if (r.num("cityId", 0) > 0 && !NewsService.inCity(s, shop.get("CityId"), r.num("cityId", 0))) continue;
				if (!WineService.vintageOk(r, v, "vintage", Req.dbl(it.get("Price")))) continue;
				l.add(it);
			}
			String order = r.has("orderBy") ? r.str("orderBy") : "0";
			Comparator<JSONObject> by = null;
			if (order.equals("1") || order.equals("2")) by = Comparator.comparingLong(it -> recommend(s, it));
			if (order.equals("3") || order.equals("4")) by = Comparator.comparingDouble(it -> Req.dbl(it.get("Price")));
			if (order.equals("5") || order.equals("6")) by = Comparator.comparingLong(it -> Req.num(it.get("Year")));
			if (by != null) l.sort(order.equals("1") || order.equals("3") || order.equals("5") ? by.reversed() : by);
			List<JSONObject> out = new ArrayList<JSONObject>();
			for (JSONObject it : r.page(l))
				out.add(s.itemOut(it));
			return r.fit(out);
		}
		case "SearchSameItem": {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject it : s.items.values())
				if (Req.num(it.get("WineId")) == r.num("wineId", 0) && Req.num(it.get("Status")) == 1) l.add(s.itemOut(it));
			return r.fit(l);
		}
		case "GetWineItem": {
			JSONObject it = s.items.get(r.num("ItemId", r.num("itemId", 0)));
			if (it == null) throw new Req.Fail("商品不存在");
			it.put("Hits", Req.num(it.get("Hits")) + 1);
			return r.fit(s.itemOut(it));
		}
		case "GetWinePromotionList": {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (Object o : s.promotions)
				if (Req.num(((JSONObject) o).get("WineId")) == r.num("wineId", 0)) l.add((JSONObject) o);
			l.sort(Comparator.comparingDouble(p -> price(p)));
			return r.fit(l);
		}
		case "SearchWineShop": {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject shop : s.shops.values()) {
				if (r.num("cityId", 0) > 0 && !NewsService.inCity(s, shop.get("CityId"), r.num("cityId", 0))) continue;
				if (r.has("name") && !Req.contains(shop.get("Name"), r.str("name"))) continue;
				l.add(s.shopOut(shop));
			}
			return r.fit(r.page(l));
		}
		case "GetWineShop": {
			JSONObject shop = s.shops.get(r.num("shopId", 0));
			if (shop == null) throw new Req.Fail("酒商不存在");
			JSONObject o = s.shopOut(shop);
			if (o.get("Photos") == null) o.put("Photos", new JSONArray());
			return r.fit(o);
		}
		}
		throw new Req.Fail("未知的操作：" + action);
	}

	private static long recommend(Store s, JSONObject it) {
		JSONObject v = s.vintage(s.wines.get(Req.num(it.get("WineId"))), Req.num(it.get("Year")));
		JSONObject a = v == null ? null : (JSONObject) v.get("Appraise");
		return a == null ? 0 : Req.num(a.get("Recommend"));
	}

	private static double price(JSONObject p) {
		double wap = Req.dbl(p.get("WapPrice")), web = Req.dbl(p.get("WebPrice"));
		return wap > 0 ? wap : web > 0 ? web : Double.MAX_VALUE;
	}
}
