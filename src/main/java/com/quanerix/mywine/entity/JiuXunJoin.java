/*
 * Flattens a JiuXun record and one Join entry into one object. The JiuXun-prefixed fields hold
 * title, start time, province, city, picture, address, contact details, count and charge. The
 * Join-prefixed fields hold ids, name, count, contact details, time, and should and actual
 * charges. JSON only flows in: text is parsed by json-simple, every field is assigned from jo.get
 * without presence checks, and arrays are mapped one element at a time. Unlike the sibling
 * entities, it has no toJson or toString override.
 */
package com.quanerix.mywine.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JiuXunJoin extends BaseEntity implements Serializable{
	
	public Integer JiuXunId;
	public String JiuXunTitle;
	public Long JiuXunStartTime;
	
	/**
	 * Its JSON key is JiuXunProvinceID with a capital ID, unlike JiuXunCityId. Keys are matched
	 * case-sensitively, so these spellings must stay exactly as written.
	 */
	public Integer JiuXunProvinceID;
	public String JiuXunProvinceName;
	public Integer JiuXunCityId;
	public String JiuXunCityName;
	public String JiuXunPicUrl;
	public String JiuXunAddress;
	
	public String JiuXunPhone;
	public String JiuXunContact;
	public String JiuXunEmail;
	public Long JiuXunCreated;
	
	public Integer JiuXunJoinCount;
	public Double JiuXunChargesAmount;
	
	public Integer JoinId;
	public Integer JoinMid;
	public String JoinName;
	public Integer JoinCount;
	
	public String JoinTel;
	public String JoinEmail;
	public String JoinQQ;
	public String JoinOrganization;
	
	public Long JoinTime;
	public Double JoinShouldCharges;
	public Double JoinActualCharges;
	
	
	/**
	 * Returns null for null text or when parsing fails, after printing the stack trace. A valid
	 * value that is not an object throws ClassCastException from the cast.
	 */
	public static JiuXunJoin parseJson(String json){
		if (json == null) {
			return null;
		}
		
		JiuXunJoin value = null;
		try {
			JSONParser parser = new JSONParser();
			JSONObject jo = (JSONObject) parser.parse(json);
			value = JiuXunJoin.parseJson(jo);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return value;
	}
	
	public static JiuXunJoin parseJson(JSONObject jo){
		if (jo == null) {
			return null;
		}
		
		JiuXunJoin value = new JiuXunJoin();
		
		// No key here is checked with containsKey, so each missing key reaches its helper as null.
		value.JiuXunId = parseInt(jo.get("JiuXunId"));
		value.JiuXunTitle = parseString(jo.get("JiuXunTitle"));
		value.JiuXunStartTime = parseLong(jo.get("JiuXunStartTime"));
		value.JiuXunProvinceID = parseInt(jo.get("JiuXunProvinceID"));
		value.JiuXunProvinceName = parseString(jo.get("JiuXunProvinceName"));
		value.JiuXunCityId = parseInt(jo.get("JiuXunCityId"));
		value.JiuXunCityName = parseString(jo.get("JiuXunCityName"));
		value.JiuXunPicUrl = parseString(jo.get("JiuXunPicUrl"));
		value.JiuXunAddress = parseString(jo.get("JiuXunAddress"));

		value.JiuXunPhone = parseString(jo.get("JiuXunPhone"));
		value.JiuXunContact = parseString(jo.get("JiuXunContact"));
		value.JiuXunEmail = parseString(jo.get("JiuXunEmail"));
		value.JiuXunCreated = parseLong(jo.get("JiuXunCreated"));
		
		value.JiuXunJoinCount = parseInt(jo.get("JiuXunJoinCount"));
		value.JiuXunChargesAmount = parseDouble(jo.get("JiuXunChargesAmount"));
		
		// The Join fields are read from the same flat object as the JiuXun fields, not from a
		// nested object.
		value.JoinId = parseInt(jo.get("JoinId"));
		value.JoinMid = parseInt(jo.get("JoinMid"));
		value.JoinName = parseString(jo.get("JoinName"));
		value.JoinCount = parseInt(jo.get("JoinCount"));
		
		value.JoinTel = parseString(jo.get("JoinTel"));
		value.JoinEmail = parseString(jo.get("JoinEmail"));
		value.JoinQQ = parseString(jo.get("JoinQQ"));
		value.JoinOrganization = parseString(jo.get("JoinOrganization"));
		
		value.JoinTime = parseLong(jo.get("JoinTime"));
		// Each charge is parsed on its own; nothing here compares the should and actual amounts.
		value.JoinShouldCharges = parseDouble(jo.get("JoinShouldCharges"));
		value.JoinActualCharges = parseDouble(jo.get("JoinActualCharges"));
		
		return value;
	}
	
	/**
	 * A ParseException yields null after the trace is printed. A top-level value that is not an
	 * array throws on the cast.
	 */
	public static ArrayList<JiuXunJoin> parseJsonArray(String json){
		ArrayList<JiuXunJoin> value = null;
		
		try {
			JSONParser parser = new JSONParser();
			JSONArray ja = (JSONArray) parser.parse(json);
			value = JiuXunJoin.parseJsonArray(ja);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return value;
	}
	
	/**
	 * A JSON null element gets null back from parseJson and is dropped, so the list can be shorter
	 * than the array. Any non-object element makes the cast throw ClassCastException.
	 */
	public static ArrayList<JiuXunJoin> parseJsonArray(JSONArray ja){
		if (ja == null) {
			return null;
		}
		
		ArrayList<JiuXunJoin> values = new ArrayList<JiuXunJoin>();
		
		for (int i = 0; i < ja.size(); i++) {
			JSONObject jo = (JSONObject) ja.get(i);
			JiuXunJoin value = JiuXunJoin.parseJson(jo);
			if (value != null) {
				values.add(value);
			}
		}
		
		return values;
	}
	
}
