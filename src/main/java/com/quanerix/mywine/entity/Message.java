/*
 * Holds one message between users and converts it to and from JSON text with json-simple. The
 * String overloads parse the text and pass the resulting object or array to the JSONObject and
 * JSONArray overloads, which read each field by its key. toJson goes the other way through a map,
 * and toJsonArray joins toJson results into one array string. On malformed text the ParseException
 * is printed and null is returned instead of thrown.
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

public class Message extends BaseEntity implements Serializable {
	public Integer MessageId;
	public Integer UserId;
	public String Nick;
	public String Icon;
	public String Subject;
	public String Content;
	public Integer ToUserId;
	public String ToUserNick;
	/**
	 * Both flags start true, and parseJson overwrites them only when the key is present, so a JSON
	 * object without IsReaded or IsPublish yields a message that is read and published.
	 */
	public Boolean IsReaded = true;
	public Boolean IsPublish = true;
	public Long CreateTime;
	
	public static Message parseJson(String jsonString) {
		if(jsonString == null) return null;
		Message item = null;
		JSONParser parser = new JSONParser();
		try {
			JSONObject json = (JSONObject)parser.parse(jsonString);
			item = Message.parseJson(json);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return item;
	}
	
	public static Message parseJson(JSONObject json) {
		if(json == null) return null;
		Message item = new Message();
		item.MessageId = BaseEntity.parseInt(json.get("MessageId"));
		item.UserId = BaseEntity.parseInt(json.get("UserId"));
		item.Nick = BaseEntity.parseString(json.get("Nick"));
		item.Icon = BaseEntity.parseString(json.get("Icon"));
		item.Subject = BaseEntity.parseString(json.get("Subject"));
		item.Content = BaseEntity.parseString(json.get("Content"));
		item.ToUserId = BaseEntity.parseInt(json.get("ToUserId"));
		item.ToUserNick = BaseEntity.parseString(json.get("ToUserNick"));
		if(json.containsKey("IsPublish")) {
			item.IsPublish = BaseEntity.parseBoolean(json.get("IsPublish"));
		}
		if(json.containsKey("IsReaded")) {
			item.IsReaded = BaseEntity.parseBoolean(json.get("IsReaded"));
		}
		item.CreateTime = BaseEntity.parseLong(json.get("CreateTime"));
		return item;
	}
	
	public static ArrayList<Message> parseJsonArray(String jsonArrayString) {
		ArrayList<Message> itemList = null;
		JSONParser parser = new JSONParser();
		try {
			JSONArray jsonArray = (JSONArray)parser.parse(jsonArrayString);
			itemList = Message.parseJsonArray(jsonArray);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return itemList;
	}
	
	public static ArrayList<Message> parseJsonArray(JSONArray jsonArray) {
		if (jsonArray == null) return null;
		ArrayList<Message> itemList = new ArrayList<Message>();
		// A JSON null element makes parseJson return null and is left out, so the list can be
		// shorter than the array; an empty array gives an empty list, not null.
		for (int i=0; i<jsonArray.size(); ++i) {
			Message item = Message.parseJson((JSONObject)jsonArray.get(i));
			if(item != null) {
				itemList.add(item);
			}
		}
		return itemList;
	}
	
	@SuppressWarnings("unchecked")
	public String toJson() {
		// A HashMap gives no fixed key order in the output; null fields are still put, so they are
		// written as JSON null and every key appears.
		Map map = new HashMap();
		map.put("MessageId", MessageId);
		map.put("UserId", UserId);
		map.put("Nick", Nick);
		map.put("Icon", Icon);
		map.put("Subject", Subject);
		map.put("Content", Content);
		map.put("ToUserId", ToUserId);
		map.put("ToUserNick", ToUserNick);
		map.put("CreateTime", CreateTime);
		map.put("IsPublish", IsPublish);
		map.put("IsReaded", IsReaded);
		return JSONObject.toJSONString(map);
	}
	
	public static String toJsonArray(ArrayList<Message> list) {
		if (list == null) return null;
		StringBuilder sb = new StringBuilder("[");
		for(Message item : list) {
			// A length above 1 means an item already follows the opening bracket, so commas go
			// only between items: two messages give [{..},{..}] and an empty list gives [].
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
