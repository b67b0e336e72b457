/*
 * Reads a payment result from JSON with json-simple: the String overload parses the text and
 * passes the object to the JSONObject overload, which fills the fields by key. Malformed text
 * prints the ParseException and returns null; there is no way back to JSON here.
 */
package com.quanerix.mywine.entity;

import java.io.Serializable;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class PayBusinessResult extends BaseEntity implements Serializable {
	public Integer Business;
	public String TradeNo;
	public boolean PaySuccess;
	public double ActualCharges;
	
	public static PayBusinessResult parseJson(String jsonString) {
		if(jsonString == null) return null;
		PayBusinessResult item = null;
		JSONParser parser = new JSONParser();
		try {
			JSONObject json = (JSONObject)parser.parse(jsonString);
			item = PayBusinessResult.parseJson(json);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return item;
	}
	
	public static PayBusinessResult parseJson(JSONObject json) {
		if(json == null) return null;
		PayBusinessResult item = new PayBusinessResult();
		
		item.Business = BaseEntity.parseInt(json.get("Business"));
		// TradeNo is cast directly, so it must be a JSON string or absent, which leaves null.
		item.TradeNo = (String)json.get("TradeNo");
		item.PaySuccess = BaseEntity.parseBoolean(json.get("PaySuccess"));
		item.ActualCharges = BaseEntity.parseDouble(json.get("ActualCharges"));
		
		return item;
	}
}
