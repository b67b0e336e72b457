/*
 * Holds one account binding record and converts it between JSON text and fields with json-simple.
 * The String overloads parse text and delegate to the JSONObject and JSONArray overloads, which
 * read fields by key, and toJson writes every field back through a map. Malformed text prints the
 * ParseException and yields null.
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

public class OAuthBind extends BaseEntity implements Serializable {
	public Integer BindId;
	public String Name;
	public String Code;
	public String Logo;
	public String OAuthUrl;
	public Integer Status;
	public String Account;
	public Long OAuthTime;
	public Integer UserId;
	
	public static OAuthBind parseJson(String jsonString) {
		if(jsonString == null) return null;
		OAuthBind item = null;
		JSONParser parser = new JSONParser();
		try {
			JSONObject json = (JSONObject)parser.parse(jsonString);
			item = OAuthBind.parseJson(json);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return item;
	}
	
	public static OAuthBind parseJson(JSONObject json) {
		if(json == null) return null;
		OAuthBind item = new OAuthBind();
		item.BindId = BaseEntity.parseInt(json.get("BindId"));
		item.UserId = BaseEntity.parseInt(json.get("UserId"));
		item.Name = BaseEntity.parseString(json.get("Name"));
		item.Code = BaseEntity.parseString(json.get("Code"));
		item.Logo = BaseEntity.parseString(json.get("Logo"));
		item.OAuthUrl = BaseEntity.parseString(json.get("OAuthUrl"));
		item.Status = BaseEntity.parseInt(json.get("Status"));
		item.Account = BaseEntity.parseString(json.get("Account"));
		// OAuthTime is cast straight to Long instead of going through a BaseEntity helper;
		// json-simple parses whole numbers as Long, so a numeric value fits, and a missing key
		// leaves null.
		item.OAuthTime = (Long)json.get("OAuthTime");
		return item;
	}
	
	public static ArrayList<OAuthBind> parseJsonArray(String jsonArrayString) {
		ArrayList<OAuthBind> itemList = null;
		JSONParser parser = new JSONParser();
		try {
			JSONArray jsonArray = (JSONArray)parser.parse(jsonArrayString);
			itemList = OAuthBind.parseJsonArray(jsonArray);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return itemList;
	}
	
	public static ArrayList<OAuthBind> parseJsonArray(JSONArray jsonArray) {
		if (jsonArray == null) return null;
		ArrayList<OAuthBind> itemList = new ArrayList<OAuthBind>();
		// Elements that are JSON null give a null item from parseJson and are skipped, so the list
		// may be shorter than the array.
		for (int i=0; i<jsonArray.size(); ++i) {
			OAuthBind item = OAuthBind.parseJson((JSONObject)jsonArray.get(i));
			if(item != null) {
				itemList.add(item);
			}
		}
		return itemList;
	}
	
	@SuppressWarnings("unchecked")
	public String toJson() {
		// Key order in the output follows the HashMap, not the put order; null fields are written
		// as JSON null.
		Map map = new HashMap();
		map.put("BindId", BindId);
		map.put("Name", Name);
		map.put("Code", Code);
		map.put("Logo", Logo);
		map.put("Status", Status);
		map.put("OAuthUrl", OAuthUrl);
		map.put("Account", Account);
		map.put("OAuthTime", OAuthTime);
		map.put("UserId", UserId);
		return JSONObject.toJSONString(map);
	}
	
	@Override
	public String toString() {
		return this.toJson();
	}
}
