/*
 * Recognises an error reply made of just Code and Message in JSON text, and writes it back out
 * with json-simple.
 */
package com.quanerix.mywine.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ResponseError extends  BaseEntity implements Serializable {
	public Integer Code;
	public String Message;
	
	public static ResponseError parseJson(String jsonString) {
		// An indexOf of -1 or 0 both reject. Text lacking either key is never parsed, and a key
		// cannot sit at index 0 of object text, which starts with a brace.
		if(jsonString == null || jsonString.indexOf("Code") <= 0 || jsonString.indexOf("Message") <= 0) return null;
		ResponseError me = null;
		JSONParser parser = new JSONParser();
		try {
			JSONObject json = (JSONObject)parser.parse(jsonString);
			// Only objects with exactly two keys count, so {"Code":1,"Message":"x"} becomes an
			// error, while a reply with a third key returns null.
			if(json.size() == 2) {
				me = new ResponseError();
				me.Code = BaseEntity.parseInt(json.get("Code"));
				me.Message = (String)json.get("Message");
				// Text like {"a":"Code","b":"Message"} passes both the substring check and the
				// size check, but both fields read as null, so it is rejected here.
				if(me.Code == null && me.Message == null) {
					me = null;
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return me;
	}
	
	@SuppressWarnings("unchecked")
	public String toJson() {
		Map map = new HashMap();
		map.put("Code", Code);
		map.put("Message", Message);
		return JSONObject.toJSONString(map);
	}
	
	@Override
	public String toString() {
		return this.toJson();
	}
}
