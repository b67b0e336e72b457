/*
 * Holds a wine's offer on one site, with separate web and wap targets and prices, and converts it
 * to and from JSON with json-simple. The String overloads parse text and delegate to the
 * JSONObject and JSONArray overloads; toJson writes a map, toJsonArray joins toJson results, and
 * parseJsonStringArray turns any array into strings. Malformed text prints the ParseException and
 * returns null.
 */
package com.quanerix.mywine.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Promotion extends BaseEntity implements Serializable {
	public Integer WineId;
	public Integer SiteId;
	public String SiteName;
	public String SiteIcon;
	public String SiteUrl;
	public String WebTarget;
	public Double WebPrice;
	public String WapTarget;
	public Double WapPrice;
	
	public static Promotion parseJson(String jsonString) {
		if(jsonString == null) return null;
		Promotion item = null;
		JSONParser parser = new JSONParser();
		try {
			JSONObject json = (JSONObject)parser.parse(jsonString);
			item = Promotion.parseJson(json);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return item;
	}
	
	public static Promotion parseJson(JSONObject json) {
		if(json == null) return null;
		Promotion item = new Promotion();
		item.WineId = BaseEntity.parseInt(json.get("WineId"));
		item.SiteId = BaseEntity.parseInt(json.get("SiteId"));
		item.SiteName = BaseEntity.parseString(json.get("SiteName"));
		item.SiteIcon = BaseEntity.parseString(json.get("SiteIcon"));
		item.SiteUrl = BaseEntity.parseString(json.get("SiteUrl"));
		item.WebTarget = BaseEntity.parseString(json.get("WebTarget"));
		item.WebPrice = BaseEntity.parseDouble(json.get("WebPrice"));
		item.WapTarget = BaseEntity.parseString(json.get("WapTarget"));
		item.WapPrice = BaseEntity.parseDouble(json.get("WapPrice"));
		return item;
	}
	
	/**
	 * Each element becomes its toString text, so numbers are kept as digits: [3,"a"] gives "3" and
	 * "a". A null array gives null and an empty one gives an empty list.
	 */
	public static ArrayList<String> parseJsonStringArray(JSONArray jsonArray) {
		if (jsonArray == null) return null;
		ArrayList<String> promotionSites = new ArrayList<String>();
		for (int i=0; i<jsonArray.size(); ++i) {
			promotionSites.add(jsonArray.get(i).toString());
		}
		return promotionSites;
	}
	
	public static ArrayList<Promotion> parseJsonArray(String jsonArrayString) {
		ArrayList<Promotion> itemList = null;
		JSONParser parser = new JSONParser();
		try {
			JSONArray jsonArray = (JSONArray)parser.parse(jsonArrayString);
			itemList = Promotion.parseJsonArray(jsonArray);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return itemList;
	}
	
	public static ArrayList<Promotion> parseJsonArray(JSONArray jsonArray) {
		if (jsonArray == null) return null;
		ArrayList<Promotion> itemList = new ArrayList<Promotion>();
		// JSON null elements give a null item and are skipped, so the list may be shorter than the
		// array.
		for (int i=0; i<jsonArray.size(); ++i) {
			Promotion item = Promotion.parseJson((JSONObject)jsonArray.get(i));
			if(item != null) {
				itemList.add(item);
			}
		}
		return itemList;
	}
	
	@SuppressWarnings("unchecked")
	public String toJson() {
		// Output key order follows the HashMap; null prices are written as JSON null.
		Map map = new HashMap();
		map.put("WineId", WineId);
		map.put("SiteId", SiteId);
		map.put("SiteName", SiteName);
		map.put("SiteIcon", SiteIcon);
		map.put("SiteUrl", SiteUrl);
		map.put("WebTarget", WebTarget);
		map.put("WebPrice", WebPrice);
		map.put("WapTarget", WapTarget);
		map.put("WapPrice", WapPrice);
		return JSONObject.toJSONString(map);
	}
	
	public static String toJsonArray(ArrayList<Promotion> list) {
		if (list == null) return null;
		StringBuilder sb = new StringBuilder("[");
		for(Promotion item : list) {
			// The comma goes in only once something follows the bracket: one item gives [{..}],
			// two give [{..},{..}], and none gives [].
			if (sb.length() > 1) {
				sb.append(",");
			}
			sb.append(item.toJson());
		}
		sb.append("]");
		return sb.toString();
	}
	
	@Override
	public String toString() {
		return this.toJson();
	}
}
