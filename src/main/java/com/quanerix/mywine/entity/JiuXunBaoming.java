/*
 * Models one Baoming entry tied to a JiuXunId and a UserId, with nick, icon, name, count, contact
 * details and create and modify times. json-simple text becomes a JSONObject, and parseJson
 * assigns every field except ModifyTime straight from jo.get. ModifyTime is read only when its key
 * exists and otherwise stays null. toJson writes all thirteen fields, nulls included, under the
 * same keys parseJson reads, and toJsonArray joins several such objects into one array.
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

public class JiuXunBaoming extends BaseEntity implements Serializable{
	public Integer BaomingId;
	
	public Integer JiuXunId;//酒讯活动 的ID
	public Integer UserId;//酒友ID
	public String Nick;//酒友呢称
	public String Icon;//酒友头像
	public String Name;//酒友名称
	public Integer Count;
	public String Mobile;//酒友联系电话
	public String Organization;//酒友所在组织
	public String QQ;//报名联系人QQ
	public String Email;
	public Long CreateTime;//报名时间
	public Long ModifyTime;//最后一次修改报名时间


	
	/**
	 * Null text or text that fails to parse returns null, printing the stack trace in the second
	 * case. A valid JSON value that is not an object throws ClassCastException from the cast.
	 */
	public static JiuXunBaoming parseJson(String json){
		if (json == null) {
			return null;
		}
		
		JiuXunBaoming value = null;
		try {
			JSONParser parser = new JSONParser();
			JSONObject jo = (JSONObject) parser.parse(json);
			value = JiuXunBaoming.parseJson(jo);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return value;
	}
	
	public static JiuXunBaoming parseJson(JSONObject jo){
		if (jo == null) {
			return null;
		}
		
		JiuXunBaoming value = new JiuXunBaoming();
		
		value.BaomingId = parseInt(jo.get("BaomingId"));
		value.JiuXunId = parseInt(jo.get("JiuXunId"));
		value.UserId = parseInt(jo.get("UserId"));
		value.Nick = parseString(jo.get("Nick"));
		value.Icon = parseString(jo.get("Icon"));
		value.Name = parseString(jo.get("Name"));
		value.Count = parseInt(jo.get("Count"));
		value.Mobile = parseString(jo.get("Mobile"));
		value.Organization = parseString(jo.get("Organization"));
		value.QQ = parseString(jo.get("QQ"));
		value.Email = parseString(jo.get("Email"));
		
		value.CreateTime = parseLong(jo.get("CreateTime"));
		// Because of this check, a missing key leaves ModifyTime null instead of passing null to
		// parseLong. CreateTime just above has no such check.
		if (jo.containsKey("ModifyTime")) {
			value.ModifyTime = parseLong(jo.get("ModifyTime"));
		}
		
		return value;
	}
	
	/**
	 * Catches only ParseException. A top-level value that is not an array throws on the cast.
	 */
	public static ArrayList<JiuXunBaoming> parseJsonArray(String json){
		ArrayList<JiuXunBaoming> value = null;
		
		try {
			JSONParser parser = new JSONParser();
			JSONArray ja = (JSONArray) parser.parse(json);
			value = JiuXunBaoming.parseJsonArray(ja);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return value;
	}
	
	/**
	 * A JSON null element returns null from parseJson and is skipped. A non-object element throws
	 * on the cast.
	 */
	public static ArrayList<JiuXunBaoming> parseJsonArray(JSONArray ja){
		if (ja == null) {
			return null;
		}
		
		ArrayList<JiuXunBaoming> values = new ArrayList<JiuXunBaoming>();
		
		for (int i = 0; i < ja.size(); i++) {
			JSONObject jo = (JSONObject) ja.get(i);
			JiuXunBaoming value = JiuXunBaoming.parseJson(jo);
			if (value != null) {
				values.add(value);
			}
		}
		
		return values;
	}
	
	/**
	 * Writes every field, so a null ModifyTime appears as null in the output. Key order comes from
	 * the HashMap.
	 */
	public String toJson(){
		Map<String, Object> map = new HashMap<String, Object>();
		

		map.put("BaomingId", BaomingId);
		map.put("JiuXunId", JiuXunId);
		map.put("UserId", UserId);
		map.put("Name", Name);
		map.put("Nick", Nick);
		map.put("Icon", Icon);
		map.put("Count", Count);
		map.put("Mobile", Mobile);
		map.put("Organization", Organization);
		map.put("QQ", QQ);
		map.put("Email", Email);
		map.put("CreateTime", CreateTime);
		map.put("ModifyTime", ModifyTime);

		String value = JSONObject.toJSONString(map);
		return value;
	}
	
	/**
	 * Starting from "[", a comma is written before every element after the first. For example, two
	 * entries give [a,b], none gives [], and a null list gives null.
	 */
	public static String toJsonArray(ArrayList<JiuXunBaoming> values){
		String value = null;
		
		if(values==null) return value;
		
		StringBuilder sb = new StringBuilder("[");
		
		for(JiuXunBaoming sp:values){
			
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
