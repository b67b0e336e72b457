/*
 * Maps a shop's wine listing to and from JSON text with json-simple. The String overloads parse
 * the text and pass the resulting JSON node to the node overloads. Those copy each key into a
 * public field through BaseEntity's converters, and hand the nested "WineShop" and "Wine" objects
 * to those classes' own parsers. toJson builds the reverse map, and toString returns the same
 * text.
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

public class WineItem extends BaseEntity implements Serializable
{
	public Integer ItemId;
	public Integer ShopId;
	/**
	 * Filled from the JSON key "WineShop", not "WineShop_2", and toJson writes it back under that
	 * same key; Wine_2 likewise uses the key "Wine".
	 */
	public WineShop WineShop_2;
	public Integer WineId;
	public Wine Wine_2;
	public Double Price;
	public Double Discount;
	public Double Postfee;
	public Double Num;
	public String Intro;
	public Integer Hits;
	public Long Created;
	public Long Modified;
	public Integer Status;
	public String BuyNow;
	
	public static WineItem parseJson(String jsonString)
	{
		if(jsonString == null)
			return null;
		
		WineItem item = null;
		JSONParser jsonParser = new JSONParser();
		try
		{
			// A syntax error lands in the catch below and the method returns null; valid JSON
			// whose top level is not an object throws a ClassCastException, which is not caught
			// here.
			JSONObject object = (JSONObject) jsonParser.parse(jsonString);
			item = parseJson(object);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		
		return item;
	}
	
	public static WineItem parseJson(JSONObject object)
	{
		if(object == null)
			return null;
		WineItem item = new WineItem();
		item.ItemId = parseInt(object.get("ItemId"));
		item.ShopId = parseInt(object.get("ShopId"));
		// A missing key gives a null JSONObject, which WineShop.parseJson turns into a null field
		// rather than an error.
		item.WineShop_2 = WineShop.parseJson((JSONObject)object.get("WineShop"));
		item.WineId = parseInt(object.get("WineId"));
		item.Wine_2 = Wine.parseJson((JSONObject)object.get("Wine"));
		item.Price = parseDouble(object.get("Price"));
		item.Discount = parseDouble(object.get("Discount"));
		item.Postfee = parseDouble(object.get("Postfee"));
		item.Num = parseDouble(object.get("Num"));
		item.Intro = parseString(object.get("Intro"));
		item.Hits = parseInt(object.get("Hits"));
		item.Intro = parseString(object.get("Intro"));
		item.Created = parseLong(object.get("Created"));
		item.Modified = parseLong(object.get("Modified"));
		item.Status = parseInt(object.get("Status"));
		item.BuyNow = parseString(object.get("BuyNow"));
		
		return item;
	}
	
	public static ArrayList<WineItem> parseJsonArray(String jsonString)
	{
		ArrayList<WineItem> items = null;
		JSONParser jsonParser = new JSONParser();
		try
		{
			JSONArray array = (JSONArray) jsonParser.parse(jsonString);
			items = parseJsonArray(array);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		
		return items;
	}
	
	public static ArrayList<WineItem> parseJsonArray(JSONArray array)
	{
		if(array == null)
			return null;
		ArrayList<WineItem> items = new ArrayList<WineItem>();
		for(int i=0; i<array.size(); i++)
		{
			// JSON null entries cast to a null JSONObject, parse to null and are skipped, so the
			// list can be shorter than the array; an empty array gives an empty list, not null.
			WineItem item = WineItem.parseJson((JSONObject)array.get(i));
			if(item != null)
				items.add(item);
		}
		
		return items;
	}
	
	public String toJson()
	{
		// HashMap keeps no key order, so the field order in the output text is not fixed; null
		// fields are still written, as JSON null.
		Map<String, Object> jsonMap = new HashMap<String, Object>();
		jsonMap.put("ItemId", this.ItemId);
		jsonMap.put("ShopId", this.ShopId);
		jsonMap.put("WineShop", this.WineShop_2);
		jsonMap.put("WineId", this.WineId);
		jsonMap.put("Wine", this.Wine_2);
		jsonMap.put("Price", this.Price);
		jsonMap.put("Discount", this.Discount);
		jsonMap.put("Postfee", this.Postfee);
		jsonMap.put("Num", this.Num);
		jsonMap.put("Intro", this.Intro);
		jsonMap.put("Hits", this.Hits);
		jsonMap.put("Created", this.Created);
		jsonMap.put("Modified", this.Modified);
		jsonMap.put("Status", this.Status);
		jsonMap.put("BuyNow", this.BuyNow);
		
		return JSONObject.toJSONString(jsonMap);
	}
	
	public static String toJsonArray(ArrayList<Wine> items)
	{
		if(items == null)
			return null;
		StringBuilder builder = new StringBuilder("[");
		for(Wine item : items)
		{
			if(builder.length() > 1)
				builder.append(",");
			builder.append(item.toJson());
		}
		
		return builder.append("]").toString();
	}
	
	/**
	 * Delegating to toJson means logging or concatenating an item prints its JSON text.
	 */
	@Override
	public String toString()
	{
		return toJson();
	}
}
