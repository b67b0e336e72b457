/*
 * Maps a grape-variety record (ids, type, two index strings, name, content, picture URL, time and
 * alias list) between JSON and public fields. The String overloads parse the text with json-simple
 * and hand the result to the JSONObject overloads, which return null for null input. Every field
 * is assigned straight from jo.get with no presence check, so a missing key reaches the BaseEntity
 * helpers as null. toJson, toJsonArray and toString produce JSON text from instances.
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

public class GrapeInfo extends BaseEntity implements Serializable{
	
	public Integer Id;// 葡萄品种ID
	public Integer Type;
	public String CnIndex;
	public String EnIndex;
	public String Name;//	中文名 
	public String Content;//	简介 
	public String Pic;//	葡萄品种图片URL         
	public Long DateTime;
	/**
	 * parseJson fills this from the CNAlias key, while toJson writes it under the AliasName key.
	 */
	public ArrayList<String> AliasName;
	
	
	public static GrapeInfo parseJson(String json){
		if (json == null) {
			return null;
		}
			
		GrapeInfo value = null;
		try {
			JSONParser parser = new JSONParser();
			JSONObject jo = (JSONObject) parser.parse(json);
			value = GrapeInfo.parseJson(jo);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return value;
	}
	
	public static GrapeInfo parseJson(JSONObject jo){
		if (jo == null) {
			return null;
		}
		
		GrapeInfo value = new GrapeInfo();
		
		value.Id = parseInt(jo.get("Id"));
		
		value.Type = parseInt(jo.get("Type"));
		value.EnIndex = parseString(jo.get("EnIndex"));
		value.CnIndex = parseString(jo.get("CnIndex"));
		value.Name = parseString(jo.get("Name"));
		value.Content = parseString(jo.get("Content"));
		value.Pic = parseString(jo.get("Pic"));
		value.DateTime = parseLong(jo.get("DateTime"));
		// The cast throws ClassCastException if CNAlias holds something other than an array. A
		// missing key gives null, and parseJsonStringArray returns null for that.
		value.AliasName = GrapeInfo.parseJsonStringArray( (JSONArray) jo.get("CNAlias") );
		
		return value;
	}
	
	/**
	 * Converts each element with toString, so a number such as 5 becomes "5" and a JSON null
	 * element throws NullPointerException. An empty array gives an empty list.
	 */
	public static ArrayList<String> parseJsonStringArray(JSONArray ja){

		if(ja==null) return null;
		
		ArrayList<String> values = new ArrayList<String>();
		for (int i = 0; i < ja.size(); i++) {
			values.add(ja.get(i).toString());
		}
		return values;
		
	}

	public static ArrayList<GrapeInfo> parseJsonArray(String json){
		ArrayList<GrapeInfo> value = null;
		
		try {
			JSONParser parser = new JSONParser();
			JSONArray ja = (JSONArray) parser.parse(json);
			value = GrapeInfo.parseJsonArray(ja);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return value;
	}
	
	public static ArrayList<GrapeInfo> parseJsonArray(JSONArray ja){
		if (ja == null) {
			return null;
		}
		
		ArrayList<GrapeInfo> values = new ArrayList<GrapeInfo>();
		
		for (int i = 0; i < ja.size(); i++) {
			JSONObject jo = (JSONObject) ja.get(i);
			GrapeInfo value = GrapeInfo.parseJson(jo);
			if (value != null) {
				values.add(value);
			}
		}
		
		return values;
	}
	
	/**
	 * Writes every key even when its field is null. json-simple writes a null value as null and
	 * writes the AliasName list as a JSON array.
	 */
	public String toJson(){
		Map<String, Object> map = new HashMap<String, Object>();
		
		map.put("Id", Id);
		
		map.put("Type", Type);
		map.put("EnIndex", EnIndex);
		map.put("CnIndex", CnIndex);
		map.put("Name", Name);
		map.put("Content", Content);
		map.put("Pic", Pic);
		map.put("DateTime", DateTime);
		map.put("AliasName", AliasName);

		String value = JSONObject.toJSONString(map);
		return value;
	}
	
	
	/**
	 * The buffer starts as "[", so a length above 1 means an element is already written and a
	 * comma must come first. Two items give [a,b], an empty list gives [], and a null list returns
	 * null.
	 */
	public static String toJsonArray(ArrayList<GrapeInfo> values){
		String value = null;
		
		if(values==null) return value;
		
		StringBuilder sb = new StringBuilder("[");
		
		for(GrapeInfo sp:values){
			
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
