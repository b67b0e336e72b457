/*
 * Holds a tag with its group, count and creator, and converts it between JSON and fields with
 * json-simple, including a JSON object whose values are tag arrays. The String overloads parse
 * text and delegate to the JSONObject and JSONArray overloads, and parseTagMap applies
 * parseJsonArray to each value of an object. Malformed text prints the ParseException and returns
 * null.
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

public class Tag extends BaseEntity implements Serializable {
	public Integer TagId;
	public String Name;
	public String Group;
	public Integer Count;
	public Integer Creator;
	/**
	 * Checked is not read or written by the JSON methods, so each parsed Tag starts unchecked.
	 */
	public Boolean Checked = false;
	
	public Tag() {}
	public Tag(int tagId, String name) {
		this.TagId = tagId;
		this.Name = name;
	}
	public static Tag parseJson(String jsonString) {
		if(jsonString == null) return null;
		Tag item = null;
		JSONParser parser = new JSONParser();
		try {
			JSONObject json = (JSONObject)parser.parse(jsonString);
			item = Tag.parseJson(json);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return item;
	}
	
	public static Tag parseJson(JSONObject json) {
		if(json == null) return null;
		Tag item = new Tag();
		item.TagId = BaseEntity.parseInt(json.get("TagId"));
		// Name and Group are cast directly, so each must be a JSON string or absent.
		item.Name = (String)json.get("Name");
		item.Group = (String)json.get("Group");
		item.Count = BaseEntity.parseInt(json.get("Count"));
		item.Creator = BaseEntity.parseInt(json.get("Creator"));
		return item;
	}
	
	public static ArrayList<Tag> parseJsonArray(String jsonArrayString) {
		ArrayList<Tag> itemList = null;
		JSONParser parser = new JSONParser();
		try {
			JSONArray jsonArray = (JSONArray)parser.parse(jsonArrayString);
			itemList = Tag.parseJsonArray(jsonArray);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return itemList;
	}
	
	public static ArrayList<Tag> parseJsonArray(JSONArray jsonArray) {
		if (jsonArray == null) return null;
		ArrayList<Tag> itemList = new ArrayList<Tag>();
		for (int i=0; i<jsonArray.size(); ++i) {
			Tag item = Tag.parseJson((JSONObject)jsonArray.get(i));
			if(item != null) {
				itemList.add(item);
			}
		}
		return itemList;
	}
	
	public static Map<String, ArrayList<Tag>> parseTagMap(String jsonString) {
		Map<String, ArrayList<Tag>> itemMap = null;
		JSONParser parser = new JSONParser();
		try {
			JSONObject json = (JSONObject)parser.parse(jsonString);
			if (json != null) {
				itemMap = new HashMap<String, ArrayList<Tag>>();
				// Each value must be an array: {"A":[{..},{..}],"B":[]} gives A with two tags and
				// B with an empty list, while a JSON null value is stored as a null list.
				for(Object key : json.keySet()) {
					itemMap.put((String)key, Tag.parseJsonArray((JSONArray)json.get(key)));
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return itemMap;
	}
	
	@SuppressWarnings("unchecked")
	public String toJson() {
		// Checked is left out, matching parseJson.
		Map map = new HashMap();
		map.put("TagId", TagId);
		map.put("Group", Group);
		map.put("Name", Name);
		map.put("Count", Count);
		map.put("Creator", Creator);
		return JSONObject.toJSONString(map);
	}
	
	@Override
	public String toString() {
		return this.toJson();
	}
}
