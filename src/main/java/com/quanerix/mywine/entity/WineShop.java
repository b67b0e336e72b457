/*
 * Converts a wine shop record between JSON text and public fields, in the same layered shape as
 * the other entities. The text overloads parse with json-simple and pass the node to the node
 * overloads. Those read one key per field through BaseEntity converters and hand the "Photos"
 * array to Photo.parseJsonArray. toJson and toJsonArray go the other way, and toString returns
 * toJson's output.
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

public class WineShop extends BaseEntity implements Serializable
{
	public Integer ShopId;
	public Integer UserId;
	public String Name;
	public Integer Type;
	public Integer Status;
	/**
	 * Set from whatever Photo.parseJsonArray returns for the "Photos" value, which is passed as
	 * null when the key is absent.
	 */
	public ArrayList<Photo> Photos;
	public String PermitsNO;
	public Integer CityId;
	public String Logo;
	public String PicUrl;
	public String Intro;
	public String Address;
	public String Zipcode;
	public String Phone;
	public String Contact;
	public String Email;
	public Long Regdate;
	public Integer Enabled;
	public Integer Weight;
	public Long Created;
	public String QQ;
	public String Website;
	
	public static WineShop parseJson(String jsonString)
	{
		if(jsonString == null)
			return null;
		
		WineShop wine = null;
		JSONParser jsonParser = new JSONParser();
		try
		{
			// Malformed text is caught below and yields null; a top-level array instead of an
			// object fails this cast with an uncaught ClassCastException.
			JSONObject object = (JSONObject) jsonParser.parse(jsonString);
			wine = parseJson(object);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		
		return wine;
	}
	
	public static WineShop parseJson(JSONObject object)
	{
		if(object == null)
			return null;
		WineShop shop = new WineShop();
		shop.ShopId = parseInt(object.get("ShopId"));
		shop.UserId = parseInt(object.get("UserId"));
		shop.Name = parseString(object.get("Name"));
		shop.Type = parseInt(object.get("Type"));
		shop.Status = parseInt(object.get("Status"));
		// A "Photos" value that is present but not an array fails this cast.
		shop.Photos = Photo.parseJsonArray((JSONArray)object.get("Photos"));
		shop.PermitsNO = parseString(object.get("PermitsNO"));
		shop.CityId = parseInt(object.get("CityId"));
		shop.Logo = parseString(object.get("Logo"));
		shop.PicUrl = parseString(object.get("PicUrl"));
		shop.Intro = parseString(object.get("Intro"));
		shop.Address = parseString(object.get("Address"));
		shop.Zipcode = parseString(object.get("Zipcode"));
		shop.Phone = parseString(object.get("Phone"));
		shop.Contact = parseString(object.get("Contact"));
		shop.Email = parseString(object.get("Email"));
		shop.Regdate = parseLong(object.get("Regdate"));
		shop.Enabled = parseInt(object.get("Enabled"));
		shop.Weight = parseInt(object.get("Weight"));
		shop.Created = parseLong(object.get("Created"));
		shop.QQ = parseString(object.get("QQ"));
		shop.Website = parseString(object.get("Website"));
		
		return shop;
	}
	
	public static ArrayList<WineShop> parseJsonArray(String jsonString)
	{
		ArrayList<WineShop> shops = null;
		JSONParser jsonParser = new JSONParser();
		try
		{
			// Parse errors are printed and give null; a top-level object instead of an array fails
			// this cast.
			JSONArray array = (JSONArray) jsonParser.parse(jsonString);
			shops = parseJsonArray(array);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		
		return shops;
	}
	
	public static ArrayList<WineShop> parseJsonArray(JSONArray array)
	{
		if(array == null)
			return null;
		ArrayList<WineShop> shops = new ArrayList<WineShop>();
		for(int i=0; i<array.size(); i++)
		{
			// Null array entries come back null and are dropped, so the result may have fewer
			// elements than the input; an empty array gives an empty list, not null.
			WineShop shop = WineShop.parseJson((JSONObject)array.get(i));
			if(shop != null)
				shops.add(shop);
		}
		
		return shops;
	}
	
	public String toJson()
	{
		// Every field is written even when it is null, as JSON null, and key order follows HashMap
		// rather than this listing.
		Map<String, Object> jsonMap = new HashMap<String, Object>();
		jsonMap.put("ShopId", this.ShopId);
		jsonMap.put("UserId", this.UserId);
		jsonMap.put("Name", this.Name);
		jsonMap.put("Type", this.Type);
		jsonMap.put("Status", this.Status);
		jsonMap.put("Photos", this.Photos);
		jsonMap.put("PermitsNO", this.PermitsNO);
		jsonMap.put("CityId", this.CityId);
		jsonMap.put("Intro", this.Intro);
		jsonMap.put("Logo", this.Logo);
		jsonMap.put("PicUrl", this.PicUrl);
		jsonMap.put("Address", this.Address);
		jsonMap.put("Zipcode", this.Zipcode);
		jsonMap.put("Phone", this.Phone);
		jsonMap.put("Contact", this.Contact);
		jsonMap.put("Email", this.Email);
		jsonMap.put("Regdate", this.Regdate);
		jsonMap.put("Enabled", this.Enabled);
		jsonMap.put("Weight", this.Weight);
		jsonMap.put("Created", this.Created);
		jsonMap.put("QQ", this.QQ);
		jsonMap.put("Website", this.Website);
		
		return JSONObject.toJSONString(jsonMap);
	}
	
	public static String toJsonArray(ArrayList<WineShop> shops)
	{
		if(shops == null)
			return null;
		// The builder starts as "[", so a length above one means an element is already present and
		// a comma is needed first; two shops give "[{...},{...}]", and an empty list gives "[]".
		StringBuilder builder = new StringBuilder("[");
		for(WineShop shop : shops)
		{
			if(builder.length() > 1)
				builder.append(",");
			builder.append(shop.toJson());
		}
		
		return builder.append("]").toString();
	}
	
	@Override
	public String toString()
	{
		return toJson();
	}
}
