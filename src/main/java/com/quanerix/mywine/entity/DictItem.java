package com.quanerix.mywine.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Dictionary item (country, type, area, grape variety...). Code is local: null marks a section
 * header row, "" a hot row, otherwise the pinyin used for sorting. Checked is local selection
 * state and is never written.
 */
public class DictItem extends BaseEntity implements Serializable {
	public Integer ItemId;
	public String Name;
	public String Code;
	public Integer Parent;
	public boolean Checked = false;

	public DictItem() {}

	public static DictItem parseJson(JSONObject json) {
		if (json == null) return null;
		DictItem item = new DictItem();
		item.ItemId = parseInt(json.get("ItemId"));
		item.Name = parseString(json.get("Name"));
		item.Parent = parseInt(json.get("Parent"));
		item.Code = parseString(json.get("Code"));
		return item;
	}

	/**
	 * Elements must be JSON objects. A null array gives null.
	 */
	public static ArrayList<DictItem> parseJsonArray(JSONArray jsonArray) {
		if (jsonArray == null) return null;
		ArrayList<DictItem> list = new ArrayList<DictItem>();
		for (int i = 0; i < jsonArray.size(); i++) {
			DictItem item = parseJson((JSONObject) jsonArray.get(i));
			if (item != null) list.add(item);
		}
		return list;
	}

	public static ArrayList<DictItem> parseJsonArray(String json) {
		if (json == null) return null;
		try {
			return parseJsonArray((JSONArray) new JSONParser().parse(json));
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * GetDicts reply: {"Country":[...],"Type":[...],...}. Each value must be an array. Unparsable
	 * text gives null.
	 */
	public static Map<String, ArrayList<DictItem>> parseDictMap(String json) {
		if (json == null) return null;
		try {
			JSONObject obj = (JSONObject) new JSONParser().parse(json);
			if (obj == null) return null;
			Map<String, ArrayList<DictItem>> map = new HashMap<String, ArrayList<DictItem>>();
			for (Object key : obj.keySet()) {
				map.put((String) key, parseJsonArray((JSONArray) obj.get(key)));
			}
			return map;
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public String toJson() {
		Map map = new HashMap();
		map.put("ItemId", ItemId);
		map.put("Name", Name);
		map.put("Parent", Parent);
		map.put("Code", Code);
		return JSONObject.toJSONString(map);
	}

	/**
	 * A null list gives null.
	 */
	public static String toJsonArray(List<DictItem> items) {
		if (items == null) return null;
		StringBuilder sb = new StringBuilder("[");
		for (DictItem item : items) {
			if (sb.length() > 1) sb.append(",");
			sb.append(item.toJson());
		}
		return sb.append("]").toString();
	}

	@Override
	public String toString() {
		return toJson();
	}
}
