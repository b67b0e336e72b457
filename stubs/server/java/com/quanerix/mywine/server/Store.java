/*
 * Stand-in for the maker's backend server (which can't be had): the data it holds in memory. What only the maker's
 * staff would enter is loaded at start from the JSON data file; what users create is kept while the server runs.
 * Records are JSON objects keyed as the app's entities read them; ids are integers (Long).
 */
package com.quanerix.mywine.server;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class Store {
	public final Map<Long, JSONObject> users = new LinkedHashMap<Long, JSONObject>();
	/** AuthCode → UserId. */
	public final Map<String, Long> tickets = new HashMap<String, Long>();
	public final Map<String, JSONArray> dicts = new LinkedHashMap<String, JSONArray>();
	public final JSONArray areas = new JSONArray();
	public final Map<Long, JSONObject> wines = new LinkedHashMap<Long, JSONObject>();
	/** Every photo by PhotoId (the same objects as in the Photos of wines and cellar entries). */
	public final Map<Long, JSONObject> photos = new LinkedHashMap<Long, JSONObject>();
	/** Stored files by name, served at /files/&lt;name&gt;. */
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	public final Map<Long, JSONObject> appraisals = new LinkedHashMap<Long, JSONObject>();
	public final Map<Long, JSONObject> cellar = new LinkedHashMap<Long, JSONObject>();
	public final Map<Long, JSONObject> grapes = new LinkedHashMap<Long, JSONObject>();
	public final Map<Long, JSONObject> wineries = new LinkedHashMap<Long, JSONObject>();
	public final Map<Long, JSONObject> shops = new LinkedHashMap<Long, JSONObject>();
	public final Map<Long, JSONObject> items = new LinkedHashMap<Long, JSONObject>();
	public final JSONArray promotions = new JSONArray();
	public final Map<Long, JSONObject> events = new LinkedHashMap<Long, JSONObject>();
	/** Event sign-ups by BaomingId (TradeNo, ShouldCharges, ActualCharges, PaySuccess included). */
	public final Map<Long, JSONObject> signups = new LinkedHashMap<Long, JSONObject>();
	public final Map<Long, JSONObject> messages = new LinkedHashMap<Long, JSONObject>();
	public final JSONArray oauthBinds = new JSONArray();
	public JSONObject bootCover, version;
	/** "userId:wineId" and "userId:followedUserId". */
	public final Set<String> wineAttention = new HashSet<String>(), userAttention = new HashSet<String>();
	/** "userId:platformCode" → account name, and the time of binding. */
	public final Map<String, String> bindings = new HashMap<String, String>();
	public final Map<String, Long> bindTimes = new HashMap<String, Long>();
	/** UserName → the SMS code last sent for a password reset. */
	public final Map<String, String> smsCodes = new HashMap<String, String>();
	/** prepay_id → out_trade_no of WeChat Pay's order service stand-in. */
	public final Map<String, String> prepayIds = new HashMap<String, String>();
	/** prepay_id → total_fee in fen. */
	public final Map<String, Long> prepayFees = new HashMap<String, Long>();
	/** "group:name" → TagId of cellar tags. */
	public final Map<String, Long> tagIds = new HashMap<String, Long>();
	public final List<JSONObject> feedback = new ArrayList<JSONObject>(), shareLog = new ArrayList<JSONObject>(),
			wikiItems = new ArrayList<JSONObject>(), fastWines = new ArrayList<JSONObject>();
	private long nextId = 1000;

	public Store(String dataFile) throws Exception {
		JSONObject d;
		try (Reader in = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
			d = (JSONObject) new JSONParser().parse(in);
		}
		load(d, "users", "UserId", users);
		load(d, "wines", "WineId", wines);
		load(d, "appraisals", "AppraiseId", appraisals);
		load(d, "grapes", "Id", grapes);
		load(d, "wineries", "Id", wineries);
		load(d, "shops", "ShopId", shops);
		load(d, "items", "ItemId", items);
		load(d, "events", "JiuXunId", events);
		JSONObject ds = (JSONObject) d.get("dicts");
		if (ds != null) for (Object k : ds.keySet())
			dicts.put(k.toString(), (JSONArray) ds.get(k));
		addAll(areas, d.get("areas"));
		addAll(promotions, d.get("promotions"));
		addAll(oauthBinds, d.get("oauthBinds"));
		bootCover = (JSONObject) d.get("bootCover");
		version = (JSONObject) d.get("version");
		for (JSONObject w : wines.values()) {
			if (w.get("Photos") == null) w.put("Photos", new JSONArray());
			for (Object p : (JSONArray) w.get("Photos"))
				photos.put(Req.num(((JSONObject) p).get("PhotoId")), (JSONObject) p);
		}
		for (JSONObject s : shops.values())
			if (s.get("Photos") != null) for (Object p : (JSONArray) s.get("Photos"))
				photos.put(Req.num(((JSONObject) p).get("PhotoId")), (JSONObject) p);
	}

	private void load(JSONObject d, String key, String idKey, Map<Long, JSONObject> into) {
		if (d.get(key) == null) return;
		for (Object o : (JSONArray) d.get(key)) {
			long id = Req.num(((JSONObject) o).get(idKey));
			into.put(id, (JSONObject) o);
			nextId = Math.max(nextId, id + 1);
		}
	}

	private static void addAll(JSONArray to, Object from) {
		if (from != null) to.addAll((JSONArray) from);
	}

	/** A new id, unique over all records. */
	public synchronized long newId() {
		return nextId++;
	}

	/** Marks the sign-up with this trade number paid: only a test calls this. */
	public synchronized void setPaid(String outTradeNo) {
		for (JSONObject b : signups.values())
			if (outTradeNo.equals(b.get("TradeNo"))) {
				b.put("PaySuccess", true);
				b.put("ActualCharges", b.get("ShouldCharges"));
				return;
			}
		throw new IllegalArgumentException("no sign-up with trade number " + outTradeNo);
	}

	/** The user named so (ignoring case), or null. */
	public synchronized JSONObject userByName(String name) {
		for (JSONObject u : users.values())
			if (name != null && name.equalsIgnoreCase((String) u.get("UserName"))) return u;
		return null;
	}

	JSONObject oauthBind(String code) {
		for (Object o : oauthBinds)
			if (code.equals(((JSONObject) o).get("Code"))) return (JSONObject) o;
		return null;
	}

	/** The name of a dictionary item, or null. */
	String dictName(String dict, Object itemId) {
		JSONArray items = dicts.get(dict);
		if (items != null && itemId != null) for (Object o : items)
			if (Req.num(((JSONObject) o).get("ItemId")) == Req.num(itemId)) return (String) ((JSONObject) o).get("Name");
		return null;
	}

	/** A wine as sent: the given vintages (all when null), PicUrl from its first photo, winery names. */
	JSONObject wineOut(JSONObject w, List<Object> vintages) {
		if (w == null) return null;
		JSONObject o = Req.copy(w);
		if (vintages != null) {
			JSONArray a = new JSONArray();
			a.addAll(vintages);
			o.put("Vintages", a);
		}
		JSONArray photos = (JSONArray) w.get("Photos");
		if (o.get("PicUrl") == null && photos != null && !photos.isEmpty())
			o.put("PicUrl", ((JSONObject) photos.get(0)).get("Url"));
		if (o.get("Winery") == null) o.put("Winery", 0L);
		JSONObject winery = wineries.get(Req.num(w.get("Winery")));
		if (winery != null && o.get("WineryNameCN") == null) {
			o.put("WineryNameCN", winery.get("NameCN"));
			o.put("WineryNameEN", winery.get("NameEN"));
		}
		return o;
	}

	JSONObject vintage(JSONObject w, long year) {
		if (w != null && w.get("Vintages") != null) for (Object v : (JSONArray) w.get("Vintages"))
			if (Req.num(((JSONObject) v).get("Year")) == year) return (JSONObject) v;
		return null;
	}

	/** A user as a tasting-note author (WineAppraiser). */
	JSONObject appraiserOut(long userId) {
		JSONObject u = users.get(userId);
		if (u == null) return null;
		JSONObject o = new JSONObject();
		o.put("TopNum", Req.numOrNull(u.get("TopNum")) == null ? 0L : Req.num(u.get("TopNum")));
		o.put("UserId", userId);
		o.put("UserName", u.get("UserName"));
		o.put("Nick", u.get("NickName"));
		o.put("RealName", u.get("RealName"));
		o.put("City", u.get("City"));
		long posts = 0;
		for (JSONObject a : appraisals.values())
			if (Req.num(a.get("UserId")) == userId) posts++;
		o.put("Posts", posts);
		o.put("Icon", u.get("UserIcon"));
		return o;
	}

	/** A tasting note as sent, with its author's nick, the wine and the author. */
	JSONObject appraiseOut(JSONObject a) {
		JSONObject o = Req.copy(a);
		JSONObject u = users.get(Req.num(a.get("UserId")));
		o.put("UserNick", u == null ? null : u.get("NickName"));
		o.put("Wine", wineOut(wines.get(Req.num(a.get("WineId"))), null));
		o.put("WineAppraiser", appraiserOut(Req.num(a.get("UserId"))));
		return o;
	}

	/** A shop item as sent: the wine with the item's vintage, and the shop. */
	JSONObject itemOut(JSONObject it) {
		JSONObject o = Req.copy(it);
		JSONObject w = wines.get(Req.num(it.get("WineId")));
		JSONObject v = vintage(w, Req.num(it.get("Year")));
		o.put("Wine", wineOut(w, v == null ? null : List.of(v)));
		JSONObject shop = shops.get(Req.num(it.get("ShopId")));
		o.put("WineShop", shop == null ? null : shopOut(shop));
		return o;
	}

	JSONObject shopOut(JSONObject s) {
		JSONObject o = Req.copy(s);
		JSONArray photos = (JSONArray) s.get("Photos");
		if (o.get("PicUrl") == null && photos != null && !photos.isEmpty())
			o.put("PicUrl", ((JSONObject) photos.get(0)).get("Url"));
		return o;
	}

	/** A cellar entry as sent, with its wine and PicUrl from its first photo. */
	JSONObject cellarOut(JSONObject c) {
		JSONObject o = Req.copy(c);
		o.put("Wine", wineOut(wines.get(Req.num(c.get("WineId"))), null));
		JSONArray photos = (JSONArray) c.get("Photos");
		o.put("PicUrl", photos != null && !photos.isEmpty() ? ((JSONObject) photos.get(0)).get("Url") : null);
		return o;
	}

	/** Stores the wiki items (field edits) and applies them to the wine, as a wiki does. */
	void applyWiki(JSONArray list, long userId) {
		for (Object o : list) {
			JSONObject item = Req.copy((JSONObject) o);
			item.put("ItemId", newId());
			item.put("Wikier", userId);
			item.put("LastModify", System.currentTimeMillis());
			item.put("Status", 1L);
			wikiItems.add(item);
			JSONObject w = wines.get(Req.num(item.get("WineId")));
			String name = (String) item.get("Name");
			Object content = item.get("Content");
			if (w == null || name == null) continue;
			long year = Req.num(item.get("Year"));
			if (year == -1) {
				w.put(name, name.equals("Winery") ? (Object) Req.num(content) : Req.str(content));
			} else {
				JSONObject v = vintage(w, year);
				if (v == null) continue;
				boolean number = name.equals("Alcoholic") || name.equals("MarkedPrice") || name.equals("Price");
				v.put(name, number ? (Object) Req.dblOrNull(content) : Req.str(content));
			}
		}
	}

	/** A stored photo made from an upload: the file is kept and served at the photo's Url. */
	JSONObject addPhoto(byte[] data, String ext, JSONObject info, long userId) {
		long id = newId();
		String name = "photo" + id + ext;
		files.put(name, data);
		JSONObject p = new JSONObject();
		p.put("PhotoId", id);
		p.put("UserId", userId > 0 ? userId : Req.numOrNull(info == null ? null : info.get("UserId")));
		p.put("Intro", info == null ? null : info.get("Intro"));
		p.put("Lat", info == null ? null : Req.dblOrNull(info.get("Lat")));
		p.put("Lng", info == null ? null : Req.dblOrNull(info.get("Lng")));
		p.put("Place", info == null ? null : info.get("Place"));
		p.put("CreateDate", System.currentTimeMillis());
		p.put("Size", (long) data.length);
		p.put("Width", info == null ? null : Req.numOrNull(info.get("Width")));
		p.put("Height", info == null ? null : Req.numOrNull(info.get("Height")));
		p.put("Url", "/files/" + name);
		photos.put(id, p);
		return p;
	}
}
