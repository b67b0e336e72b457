/*
 * Converts province and city records to and from json-simple values. parseJsonArray parses the
 * reply text and passes each element to parseJson, which reads the three fields through the
 * lenient BaseEntity readers. toJson and toJsonArray write the same keys back, so their output
 * parses again. The reply must be an array whose elements are all JSON objects, because each is
 * cast before it is read.
 */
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
 * Province or city. Provinces have ParentId <= 0, cities the Id of their province.
 */
public class AreaItem extends BaseEntity implements Serializable {
	public Integer Id;
	public String Name;
	public Integer ParentId;

	public AreaItem() {}

	public static AreaItem parseJson(JSONObject json) {
		if (json == null) return null;
		AreaItem item = new AreaItem();
		// A missing key gives null. A numeric string is accepted: "12" reads as 12, and "12.7"
		// reads as 12 because parseInt goes through a double.
		item.Id = parseInt(json.get("Id"));
		item.Name = parseString(json.get("Name"));
		item.ParentId = parseInt(json.get("ParentId"));
		return item;
	}

	/**
	 * GetProvinceCity reply. Unparsable text gives null.
	 */
	public static ArrayList<AreaItem> parseJsonArray(String json) {
		if (json == null) return null;
		try {
			JSONArray array = (JSONArray) new JSONParser().parse(json);
			// The parser returns null for the literal text null, so that reply gives null rather
			// than an empty list.
			if (array == null) return null;
			ArrayList<AreaItem> list = new ArrayList<AreaItem>();
			for (int i = 0; i < array.size(); i++) {
				AreaItem item = parseJson((JSONObject) array.get(i));
				if (item != null) list.add(item);
			}
			return list;
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public String toJson() {
		Map map = new HashMap();
		// Null fields are written as JSON null, not dropped.
		map.put("Id", Id);
		map.put("Name", Name);
		map.put("ParentId", ParentId);
		return JSONObject.toJSONString(map);
	}

	/**
	 * A null list gives null.
	 */
	public static String toJsonArray(List<AreaItem> items) {
		if (items == null) return null;
		StringBuilder sb = new StringBuilder("[");
		for (AreaItem item : items) {
			// A length above 1 means an object already follows the bracket, so commas go only
			// between elements; an empty list gives "[]".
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
