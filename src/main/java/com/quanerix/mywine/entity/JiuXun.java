/*
 * Holds a JiuXun record (ids, title, city, picture, intro, address and contact details, start and
 * creation times) plus Baoming data and a charge amount. Text is parsed by json-simple into
 * parseJson(JSONObject), and lists go through the same method one element at a time. toJson and
 * toJsonArray write every field back under the keys that parseJson reads. The four Baoming and
 * charge fields keep their initial values when their keys are absent; the other fields take
 * whatever the BaseEntity helpers return for null.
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

public class JiuXun extends BaseEntity implements Serializable{
	public Integer JiuXunId;
	public Integer UserId;
	public String Title;
	
	public Integer CityId;
	
	public String PicUrl;
	public String Intro;
	public String Address;
	public String Zipcode;
	
	public String Phone;
	public String Contact;
	public String Email;
	public Long StartTime;
	
	public Long Created;

	/**
	 * These defaults survive parsing only because parseJson checks these keys with containsKey.
	 * For example, a response without BaomingCount leaves it at 0, and one without ChargesAmount
	 * leaves 0.0.
	 */
	public Boolean Baoming = false;
	public Integer BaomingCount = 0;
	public Integer BaomingId = 0;
	public Double ChargesAmount = 0.0;
	
	
	public static JiuXun parseJson(String json){
		if (json == null) {
			return null;
		}
			
		JiuXun value = null;
		try {
			JSONParser parser = new JSONParser();
			JSONObject jo = (JSONObject) parser.parse(json);
			value = JiuXun.parseJson(jo);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return value;
	}
	
	public static JiuXun parseJson(JSONObject jo){
		if (jo == null) {
			return null;
		}
		
		JiuXun value = new JiuXun();

		// Fields from here down to Created are assigned without a presence check, so a missing key
		// passes null to the helper.
		value.JiuXunId = parseInt(jo.get("JiuXunId"));
		value.UserId = parseInt(jo.get("UserId"));
		value.Title = parseString(jo.get("Title"));
		
		value.CityId = parseInt(jo.get("CityId"));
		
		value.PicUrl = parseString(jo.get("PicUrl"));
		value.Intro = parseString(jo.get("Intro"));
		value.Address = parseString(jo.get("Address"));
		value.Zipcode = parseString(jo.get("Zipcode"));
		value.Phone = parseString(jo.get("Phone"));
		value.Contact = parseString(jo.get("Contact"));
		value.Email = parseString(jo.get("Email"));
		value.StartTime = parseLong(jo.get("StartTime"));
		value.Created = parseLong(jo.get("Created"));
		// Only present keys overwrite the defaults. A key that is present with a JSON null value
		// still passes null to the helper.
		if(jo.containsKey("Baoming")){
			value.Baoming = parseBoolean(jo.get("Baoming"));
		}
		if(jo.containsKey("BaomingId")){
			value.BaomingId = parseInt(jo.get("BaomingId"));
		}
		if(jo.containsKey("BaomingCount")){
			value.BaomingCount = parseInt(jo.get("BaomingCount"));
		}
		if(jo.containsKey("ChargesAmount")){
			value.ChargesAmount = parseDouble(jo.get("ChargesAmount"));
		}
		
		return value;
	}
	
	/**
	 * Returns null after printing the stack trace when parsing fails. A top-level value that is
	 * not an array throws ClassCastException.
	 */
	public static ArrayList<JiuXun> parseJsonArray(String json){
		ArrayList<JiuXun> value = null;
		
		try {
			JSONParser parser = new JSONParser();
			JSONArray ja = (JSONArray) parser.parse(json);
			value = JiuXun.parseJsonArray(ja);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return value;
	}
	
	/**
	 * A JSON null element gives a null entity and is left out, so the result can be shorter than
	 * the array. A non-object element throws on the cast.
	 */
	public static ArrayList<JiuXun> parseJsonArray(JSONArray ja){
		if (ja == null) {
			return null;
		}
		
		ArrayList<JiuXun> values = new ArrayList<JiuXun>();
		
		for (int i = 0; i < ja.size(); i++) {
			JSONObject jo = (JSONObject) ja.get(i);
			JiuXun value = JiuXun.parseJson(jo);
			if (value != null) {
				values.add(value);
			}
		}
		
		return values;
	}
	
	/**
	 * Unlike FastWine, writes all 17 keys, including those whose values are null. The order of the
	 * output follows the HashMap, not these calls.
	 */
	public String toJson(){
		Map<String, Object> map = new HashMap<String, Object>();

		map.put("JiuXunId", JiuXunId);
		map.put("UserId", UserId);
		map.put("Title", Title);
		map.put("CityId", CityId);
		map.put("PicUrl", PicUrl);
		map.put("StartTime", StartTime);
		map.put("Intro", Intro);
		map.put("Address", Address);
		map.put("Zipcode", Zipcode);
		map.put("Phone", Phone);
		map.put("Contact", Contact);
		map.put("Email", Email);
		map.put("Created", Created);
		map.put("Baoming", Baoming);
		map.put("BaomingCount", BaomingCount);
		map.put("BaomingId", BaomingId);
		map.put("ChargesAmount", ChargesAmount);

		String value = JSONObject.toJSONString(map);
		return value;
	}
	
	/**
	 * A comma is added only once the buffer holds more than the opening "["; for example, three
	 * items give [a,b,c]. An empty list yields [] and a null list yields null.
	 */
	public static String toJsonArray(ArrayList<JiuXun> values){
		String value = null;
		
		if(values==null) return value;
		
		StringBuilder sb = new StringBuilder("[");
		
		for(JiuXun sp:values){
			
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
