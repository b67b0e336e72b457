/*
 * Carries a home-screen ad's duration, picture URL and click URL. parseJson takes all three keys
 * from a JSON object without presence checks, and toJson writes them back under the same keys;
 * toString reuses toJson.
 */
package com.quanerix.mywine.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class HomeAd extends BaseEntity implements Serializable{
	public Integer Duration;
	public String PicUrl;
	public String ClickUrl;
	
	
	/**
	 * Returns null for null text or for text json-simple cannot parse; a parse error only prints a
	 * stack trace. A non-object value makes the cast throw ClassCastException.
	 */
	public static HomeAd parseJson(String json){
		if (json == null) {
			return null;
		}
			
		HomeAd value = null;
		try {
			JSONParser parser = new JSONParser();
			JSONObject jo = (JSONObject) parser.parse(json);
			value = HomeAd.parseJson(jo);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return value;
	}
	
	public static HomeAd parseJson(JSONObject jo){
		if (jo == null) {
			return null;
		}
		
		HomeAd value = new HomeAd();

		value.Duration = parseInt(jo.get("Duration"));
		value.PicUrl = parseString(jo.get("PicUrl"));
		value.ClickUrl = parseString(jo.get("ClickUrl"));
		
		return value;
	}
	

	
	public String toJson(){
		Map<String, Object> map = new HashMap<String, Object>();

		map.put("Duration", Duration);
		map.put("PicUrl", PicUrl);
		map.put("ClickUrl", ClickUrl);

		String value = JSONObject.toJSONString(map);
		return value;
	}

	
	@Override
	public String toString() {
		return toJson();
	}
}
