/*
 * Represents one history entry: a type code, a list of string parameters, a title, a picture URL
 * and a creation time. The entry is read from JSON and written back to JSON. Text goes through
 * json-simple into parseJson(JSONObject), which fills every field straight from jo.get. toJson and
 * toJsonArray write under the same five keys that parseJson reads, so written entries can be
 * parsed back.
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

public class HistoryView extends BaseEntity implements Serializable{
	/**
	 * These are type codes 0 to 8. parseJson stores whatever integer arrives in Type without
	 * checking it against this set.
	 */
	public static final int HISTORY_TYPE_PINGJIU = 0;
	public static final int HISTORY_TYPE_SHOPDETAIL = 1;
	public static final int HISTORY_TYPE_MAIJIUDETAIL = 2;
	public static final int HISTORY_TYPE_JIUXUNDETAIL = 3;
	public static final int HISTORY_TYPE_CANGJIUDETAIL = 4;	
	public static final int HISTORY_TYPE_CANGJIUADD = 5;
	public static final int HISTORY_TYPE_DR = 6;
	public static final int HISTORY_TYPE_GRAPEDETAIL = 7;
	public static final int HISTORY_TYPE_WINERYDETAIL = 8;
	
	public Integer Type;
	public ArrayList<String> Pars;
	public String Title;
	public String PicUrl;
	public Long Created;
	
	
	public static HistoryView parseJson(String json){
		if (json == null) {
			return null;
		}
			
		HistoryView value = null;
		try {
			JSONParser parser = new JSONParser();
			JSONObject jo = (JSONObject) parser.parse(json);
			value = HistoryView.parseJson(jo);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return value;
	}
	
	public static HistoryView parseJson(JSONObject jo){
		if (jo == null) {
			return null;
		}
		
		HistoryView value = new HistoryView();
		
		value.Type = parseInt(jo.get("Type"));
		// Pars must be a JSON array or absent; any other value makes the cast throw
		// ClassCastException. A missing key leaves Pars null.
		value.Pars = HistoryView.parseJsonStringArray((JSONArray) jo.get("Pars"));
		value.Title = parseString(jo.get("Title"));
		value.PicUrl = parseString(jo.get("PicUrl"));
		value.Created = parseLong(jo.get("Created"));
		
		return value;
	}
	
	/**
	 * Converts each element with toString, so a JSON null element throws NullPointerException. A
	 * null array returns null, and an empty array returns an empty list.
	 */
	public static ArrayList<String> parseJsonStringArray(JSONArray ja){

		if(ja==null) return null;
		
		ArrayList<String> values = new ArrayList<String>();
		for (int i = 0; i < ja.size(); i++) {
			values.add(ja.get(i).toString());
		}
		return values;
		
	}

	/**
	 * Catches only ParseException, which yields null. A top-level value that is not an array
	 * throws on the cast.
	 */
	public static ArrayList<HistoryView> parseJsonArray(String json){
		ArrayList<HistoryView> value = null;
		
		try {
			JSONParser parser = new JSONParser();
			JSONArray ja = (JSONArray) parser.parse(json);
			value = HistoryView.parseJsonArray(ja);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return value;
	}
	
	/**
	 * A JSON null element makes parseJson return null, and that entry is skipped. A non-object
	 * element throws on the cast.
	 */
	public static ArrayList<HistoryView> parseJsonArray(JSONArray ja){
		if (ja == null) {
			return null;
		}
		
		ArrayList<HistoryView> values = new ArrayList<HistoryView>();
		
		for (int i = 0; i < ja.size(); i++) {
			JSONObject jo = (JSONObject) ja.get(i);
			HistoryView value = HistoryView.parseJson(jo);
			if (value != null) {
				values.add(value);
			}
		}
		
		return values;
	}
	
	public String toJson(){
		Map<String, Object> map = new HashMap<String, Object>();
		
		map.put("Type", Type);
		map.put("Pars", Pars);
		map.put("Title", Title);
		map.put("PicUrl", PicUrl);
		map.put("Created", Created);

		String value = JSONObject.toJSONString(map);
		return value;
	}
	
	/**
	 * The opening "[" makes the length 1, so a comma goes in only before the second and later
	 * entries. For example, two entries give [a,b], none gives [], and a null list gives null.
	 */
	public static String toJsonArray(ArrayList<HistoryView> values){
		String value = null;
		
		if(values==null) return value;
		
		StringBuilder sb = new StringBuilder("[");
		
		for(HistoryView sp:values){
			
			if(sb.length()>1)
				sb.append(",");
			sb.append(sp.toJson());
			
		}
		sb.append("]");
		
		return sb.toString();
	}
	
	@Override
	public String toString() {
		return toJson();
	}
}
