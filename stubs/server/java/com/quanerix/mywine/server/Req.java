/*
 * Stand-in for the maker's backend server (which can't be had): one request's arguments, the current user, and the
 * shared helpers for paging, the `fields` projection, absolute URLs and error bodies.
 */
package com.quanerix.mywine.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

class Req {
	/** An application error, answered as {"Code":n,"Message":"…"} with HTTP 200. */
	static class Fail extends RuntimeException {
		final int code;

		Fail(String message) {
			this(1, message);
		}

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	final Store s;
	final String host;
	final Map<String, String> p = new HashMap<String, String>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	final Map<String, String> fileNames = new HashMap<String, String>();

	Req(Store s, String host) {
		this.s = s;
		this.host = host;
	}

	String str(String k) {
		return p.get(k);
	}

	boolean has(String k) {
		return p.get(k) != null && p.get(k).trim().length() > 0;
	}

	long num(String k, long def) {
		try {
			return has(k) ? (long) Double.parseDouble(p.get(k).trim()) : def;
		} catch (NumberFormatException e) {
			throw new Fail("参数错误：" + k);
		}
	}

	Double dbl(String k) {
		try {
			return has(k) ? Double.valueOf(p.get(k).trim()) : null;
		} catch (NumberFormatException e) {
			throw new Fail("参数错误：" + k);
		}
	}

	JSONObject json(String k) {
		Object o = has(k) ? JSONValue.parse(p.get(k)) : null;
		if (!(o instanceof JSONObject)) throw new Fail("参数错误：" + k);
		return (JSONObject) o;
	}

	JSONArray jsonArray(String k) {
		Object o = has(k) ? JSONValue.parse(p.get(k)) : null;
		return o instanceof JSONArray ? (JSONArray) o : new JSONArray();
	}

	/** The user of the authCode sent, or null. */
	JSONObject user() {
		Long id = has("authCode") ? s.tickets.get(p.get("authCode")) : null;
		return id == null ? null : s.users.get(id);
	}

	/** The user of the authCode sent; an error when none. */
	JSONObject me() {
		JSONObject u = user();
		if (u == null) throw new Fail("请先登录");
		return u;
	}

	long uid() {
		JSONObject u = user();
		return u == null ? 0 : num(u.get("UserId"));
	}

	/** Projects to the `fields` asked for (dotted sub-paths, names compared ignoring case); all when none. */
	Object fit(Object v) {
		return has("fields") ? project(v, List.of(p.get("fields").split(","))) : v;
	}

	static Object project(Object v, List<String> fields) {
		if (v instanceof List) {
			JSONArray a = new JSONArray();
			for (Object o : (List) v)
				a.add(project(o, fields));
			return a;
		}
		if (!(v instanceof Map)) return v;
		Map<String, List<String>> groups = new LinkedHashMap<String, List<String>>();
		for (String f : fields) {
			f = f.trim();
			int i = f.indexOf('.');
			String head = (i < 0 ? f : f.substring(0, i)).toLowerCase();
			List<String> subs = groups.computeIfAbsent(head, k -> new ArrayList<String>());
			subs.add(i < 0 ? "" : f.substring(i + 1));
		}
		JSONObject o = new JSONObject();
		for (Object e : ((Map) v).entrySet()) {
			Map.Entry en = (Map.Entry) e;
			List<String> subs = groups.get(en.getKey().toString().toLowerCase());
			if (subs == null) continue;
			o.put(en.getKey(), subs.contains("") ? en.getValue() : project(en.getValue(), subs));
		}
		return o;
	}

	/** A deep copy in which host-relative links ("/files/…", "/OAuth/…", also in HTML) become absolute. */
	static Object abs(Object v, String base) {
		if (v instanceof Map) {
			JSONObject o = new JSONObject();
			for (Object e : ((Map) v).entrySet())
				o.put(((Map.Entry) e).getKey(), abs(((Map.Entry) e).getValue(), base));
			return o;
		}
		if (v instanceof Collection) {
			JSONArray a = new JSONArray();
			for (Object o : (Collection) v)
				a.add(abs(o, base));
			return a;
		}
		if (v instanceof String) {
			String t = (String) v;
			if (t.startsWith("/files/") || t.startsWith("/OAuth/")) return base + t;
			return t.replace("src=\"/files/", "src=\"" + base + "/files/");
		}
		return v;
	}

	static String error(int code, String message) {
		JSONObject e = new JSONObject();
		e.put("Code", code);
		e.put("Message", message);
		return e.toJSONString();
	}

	/** Key-set paging: lowerId < id < upperId, id descending, at most pageSize. */
	List<JSONObject> keyset(Collection<JSONObject> items, String idKey) {
		long lower = num("lowerId", 0), upper = num("upperId", Integer.MAX_VALUE), size = num("pageSize", 15);
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject o : items) {
			long id = num(o.get(idKey));
			if (id > lower && id < upper) l.add(o);
		}
		l.sort(Comparator.comparingLong((JSONObject o) -> num(o.get(idKey))).reversed());
		return l.subList(0, (int) Math.min(size, l.size()));
	}

	/** Offset paging: items [lowerId, lowerId + pageSize) of the list as ordered. */
	List<JSONObject> offset(List<JSONObject> items) {
		long from = Math.min(num("lowerId", 0), items.size());
		return items.subList((int) from, (int) Math.min(from + num("pageSize", 15), items.size()));
	}

	/** Page-number paging: pageIndex from 1, pageSize items a page. */
	List<JSONObject> page(List<JSONObject> items) {
		long size = num("pageSize", 15), from = Math.min((Math.max(num("pageIndex", 1), 1) - 1) * size, items.size());
		return items.subList((int) from, (int) Math.min(from + size, items.size()));
	}

	static long num(Object o) {
		if (o == null) return 0;
		if (o instanceof Number) return ((Number) o).longValue();
		try {
			return (long) Double.parseDouble(o.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static double dbl(Object o) {
		if (o == null) return 0;
		if (o instanceof Number) return ((Number) o).doubleValue();
		try {
			return Double.parseDouble(o.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A price or other number as a JSON number with a fraction (null stays null). */
	static Double dblOrNull(Object o) {
		return o == null || o.toString().trim().isEmpty() ? null : Double.valueOf(dbl(o));
	}

	/** An integer as a JSON integer (null stays null). */
	static Long numOrNull(Object o) {
		return o == null || o.toString().trim().isEmpty() ? null : Long.valueOf(num(o));
	}

	static String str(Object o) {
		return o == null ? null : o.toString();
	}

	static boolean contains(Object text, String part) {
		return text != null && text.toString().toLowerCase().contains(part.toLowerCase());
	}

	static JSONObject copy(Map m) {
		JSONObject o = new JSONObject();
		if (m != null) o.putAll(m);
		return o;
	}
}
