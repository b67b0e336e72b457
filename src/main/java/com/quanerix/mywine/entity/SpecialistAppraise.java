/*
 * Holds one appraisal record for a wine and year, with score, recommendation, comment and date,
 * and converts it to and from JSON with json-simple. The String overloads parse text and hand the
 * object or array to the JSONObject and JSONArray overloads, which read fields by key, and toJson
 * writes them back through a map. Malformed text prints the ParseException and returns null.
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

public class SpecialistAppraise extends BaseEntity implements Serializable {
	public Integer WineId;
	public Integer Year;
	public Integer OverallScore;
	public Integer Recommend;
	public String Comment;
	public Long Date;
	
	public static SpecialistAppraise parseJson(String jsonString) {
		if(jsonString == null) return null;
		SpecialistAppraise item = null;
		JSONParser parser = new JSONParser();
		try {
			JSONObject json = (JSONObject)parser.parse(jsonString);
			item = SpecialistAppraise.parseJson(json);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return item;
	}
	
	/**
	 * Fields missing from the object reach the BaseEntity helpers as null, since JSONObject.get
	 * returns null for an absent key.
	 */
	public static SpecialistAppraise parseJson(JSONObject json) {
		if(json == null) return null;
		SpecialistAppraise item = new SpecialistAppraise();
		item.WineId = BaseEntity.parseInt(json.get("WineId"));
		item.Year = BaseEntity.parseInt(json.get("Year"));
		item.OverallScore = BaseEntity.parseInt(json.get("OverallScore"));
		item.Recommend = BaseEntity.parseInt(json.get("Recommend"));
		item.Comment = BaseEntity.parseString(json.get("Comment"));
		item.Date = BaseEntity.parseLong(json.get("Date"));
		return item;
	}
	
	public static ArrayList<SpecialistAppraise> parseJsonArray(String jsonArrayString) {
		ArrayList<SpecialistAppraise> itemList = null;
		JSONParser parser = new JSONParser();
		try {
			JSONArray jsonArray = (JSONArray)parser.parse(jsonArrayString);
			itemList = SpecialistAppraise.parseJsonArray(jsonArray);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return itemList;
	}
	
	public static ArrayList<SpecialistAppraise> parseJsonArray(JSONArray jsonArray) {
		if (jsonArray == null) return null;
		ArrayList<SpecialistAppraise> itemList = new ArrayList<SpecialistAppraise>();
		// JSON null elements produce a null item and are skipped; an empty array yields an empty
		// list.
		for (int i=0; i<jsonArray.size(); ++i) {
			SpecialistAppraise item = SpecialistAppraise.parseJson((JSONObject)jsonArray.get(i));
			if(item != null) {
				itemList.add(item);
			}
		}
		return itemList;
	}
	
	@SuppressWarnings("unchecked")
	public String toJson() {
		// Every field is written, nulls as JSON null, and the key order follows the HashMap.
		Map map = new HashMap();
		map.put("WineId", WineId);
		map.put("Year", Year);
		map.put("OverallScore", OverallScore);
		map.put("Recommend", Recommend);
		map.put("Comment", Comment);
		map.put("Date", Date);
		return JSONObject.toJSONString(map);
	}
	
	@Override
	public String toString() {
		return this.toJson();
	}
}
