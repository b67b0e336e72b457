/*
 * Holds a winery profile and converts it between JSON text and public fields with json-simple. The
 * text overloads parse and pass the node on. parseJson(JSONObject) reads each key through
 * BaseEntity converters, turns the two variety id arrays into integer lists with
 * parseJsonIntegerArray, and turns the two variety detail arrays into GrapeInfo lists. toJson
 * writes the same keys back into a map, toJsonArray joins several items into one array text, and
 * toString returns toJson's output.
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

public class WineryInfo extends BaseEntity implements Serializable
{
	public Integer Id;
	public String NameEN;//酒庄英文名称
	public String NameCN;//酒庄中文名称
	public String Pic;//酒庄图片
	public String Intro;//酒庄简介
	public Integer CountryId;//国家Id
	public String CountryName;//国家名称
	public Integer AreaId;//产区Id
	public String AreaName;//产区名称
	public String Owner;//所属人
	public String Grade;//酒庄等级
	public String Production;//年酿造产量
	public String RedArea;
	public String WhiteArea;
	public String RedProportion;
	public String WhiteProportion;
	/**
	 * Read and written under its own key, separately from MajorVarietiesInfo; nothing here checks
	 * that the ids and the details match in count or order.
	 */
	public ArrayList<Integer> MajorVarietiesID;//主要品种id
	public ArrayList<GrapeInfo> MajorVarietiesInfo;//主要品种
	public ArrayList<Integer> OtherVarietiesID;//其他品种id
	public ArrayList<GrapeInfo> OtherVarietiesInfo;//其他品种
	public String AverageAge;//平均树龄
	public String SoilType;//土壤类型
	public String PickingMethod;//采摘方式
	public String VineyardArea;//葡萄园面积
	public String Website;//网址
	public String ReceptionHours;//接待时间
	public String Address;//地址
	public String Tel;//酒庄电话
	public String Fax;//传真
	public String Email;//邮箱
	/**
	 * A primitive, so it cannot be null: a missing "DateTime" key leaves 0, and toJson always
	 * writes a number.
	 */
	public long DateTime;
	
	
	public static WineryInfo parseJson(String jsonString)
	{
		if(jsonString == null)
			return null;
		
		WineryInfo item = null;
		JSONParser jsonParser = new JSONParser();
		try
		{
			// Syntax errors are caught and yield null; valid JSON with an array at the top level
			// throws a ClassCastException here instead.
			JSONObject object = (JSONObject) jsonParser.parse(jsonString);
			item = parseJson(object);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		
		return item;
	}
	
	public static WineryInfo parseJson(JSONObject object)
	{
		if(object == null)
			return null;
		WineryInfo item = new WineryInfo();
		
		item.Id=parseInt(object.get("Id"));
		item.NameEN=parseString(object.get("NameEN"));
		item.NameCN=parseString(object.get("NameCN"));
		item.Pic=parseString(object.get("Pic"));
		item.Intro=parseString(object.get("Intro"));
		item.CountryId=parseInt(object.get("CountryId"));
		item.CountryName=parseString(object.get("CountryName"));
		item.AreaId=parseInt(object.get("AreaId"));
		item.AreaName=parseString(object.get("AreaName"));
		item.Owner=parseString(object.get("Owner"));
		item.Grade=parseString(object.get("Grade"));
		item.Production=parseString(object.get("Production"));
		item.RedArea=parseString(object.get("RedArea"));
		item.WhiteArea=parseString(object.get("WhiteArea"));
		item.RedProportion=parseString(object.get("RedProportion"));
		item.WhiteProportion=parseString(object.get("WhiteProportion"));
		// An absent key passes null, and the field stays null; a value that is present but not an
		// array fails the cast.
		item.MajorVarietiesID=parseJsonIntegerArray((JSONArray)object.get("MajorVarietiesID"));
		item.MajorVarietiesInfo=GrapeInfo.parseJsonArray((JSONArray)object.get("MajorVarietiesInfo"));
		item.OtherVarietiesID=parseJsonIntegerArray((JSONArray)object.get("OtherVarietiesID"));
		item.OtherVarietiesInfo=GrapeInfo.parseJsonArray((JSONArray)object.get("OtherVarietiesInfo"));
		item.AverageAge=parseString(object.get("AverageAge"));
		
		item.SoilType=parseString(object.get("SoilType"));
		item.PickingMethod=parseString(object.get("PickingMethod"));
		item.VineyardArea=parseString(object.get("VineyardArea"));
		item.Website=parseString(object.get("Website"));
		item.ReceptionHours=parseString(object.get("ReceptionHours"));
		item.Address=parseString(object.get("Address"));
		item.Tel=parseString(object.get("Tel"));
		item.Fax=parseString(object.get("Fax"));
		item.Email=parseString(object.get("Email"));
		
		// An absent or JSON-null key short-circuits to 0, so parseLong only sees present values
		// before its result is unboxed into the primitive field; for example, no key gives 0.
		item.DateTime=object.get("DateTime")==null?0:parseLong(object.get("DateTime"));
		
		
		return item;
	}
	
	/**
	 * Converts each element through its string form, so both the number 7 and the string "7"
	 * become 7. json-simple reads whole numbers as Long, whose text parses only if it fits in an
	 * int. A fractional value such as 7.5, a number outside int range, or a null element throws,
	 * and the exception is not caught here.
	 */
	public static ArrayList<Integer> parseJsonIntegerArray(JSONArray array)
	{
		// A missing array gives null rather than an empty list, so callers can tell an absent key
		// from "[]".
		if(array == null) return null;
		ArrayList<Integer> items = new ArrayList<Integer>();
		for(int i=0; i<array.size(); i++)
		{
			items.add(Integer.parseInt(array.get(i).toString()));
		}
		return items;
	}
	
	public static ArrayList<WineryInfo> parseJsonArray(String jsonString)
	{
		ArrayList<WineryInfo> items = null;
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
	
	public static ArrayList<WineryInfo> parseJsonArray(JSONArray array)
	{
		if(array == null)
			return null;
		ArrayList<WineryInfo> items = new ArrayList<WineryInfo>();
		for(int i=0; i<array.size(); i++)
		{
			// JSON null entries are skipped, so the list may be shorter than the input array; an
			// empty array gives an empty list.
			WineryInfo item = WineryInfo.parseJson((JSONObject)array.get(i));
			if(item != null)
				items.add(item);
		}
		
		return items;
	}
	
	public String toJson()
	{
		// Null fields are written as JSON null, and the order of keys in the text follows HashMap,
		// not the order of these calls.
		Map<String, Object> jsonMap = new HashMap<String, Object>();
		jsonMap.put("Id", this.Id);
		jsonMap.put("NameCN", this.NameCN);
		jsonMap.put("NameEN", this.NameEN);
		jsonMap.put("Pic",this.Pic);
		jsonMap.put("Intro",this.Intro);
		jsonMap.put("CountryId",this.CountryId);
		jsonMap.put("CountryName",this.CountryName);
		jsonMap.put("AreaId",this.AreaId);
		jsonMap.put("AreaName",this.AreaName);
		jsonMap.put("Owner",this.Owner);
		jsonMap.put("Grade",this.Grade);
		jsonMap.put("Production",this.Production);
		jsonMap.put("RedArea",this.RedArea);
		jsonMap.put("WhiteArea",this.WhiteArea);
		jsonMap.put("RedProportion",this.RedProportion);
		jsonMap.put("WhiteProportion",this.WhiteProportion);
		jsonMap.put("MajorVarietiesID",this.MajorVarietiesID);
		jsonMap.put("MajorVarietiesInfo",this.MajorVarietiesInfo);
		jsonMap.put("OtherVarietiesID",this.OtherVarietiesID);
		jsonMap.put("OtherVarietiesInfo",this.OtherVarietiesInfo);
		jsonMap.put("AverageAge",this.AverageAge);
		jsonMap.put("SoilType",this.SoilType);
		jsonMap.put("PickingMethod",this.PickingMethod);
		jsonMap.put("VineyardArea",this.VineyardArea);
		jsonMap.put("Website",this.Website);
		jsonMap.put("ReceptionHours",this.ReceptionHours);
		jsonMap.put("Address",this.Address);
		jsonMap.put("Tel",this.Tel);
		jsonMap.put("Fax",this.Fax);
		jsonMap.put("Email",this.Email);
		
		jsonMap.put("DateTime",this.DateTime);
		
		
		return JSONObject.toJSONString(jsonMap);
	}
	
	public static String toJsonArray(ArrayList<WineryInfo> items)
	{
		if(items == null)
			return null;
		// Starting at "[" makes a length above one mean an item is already written, so a comma
		// goes before each later item: three items give "[a,b,c]", an empty list gives "[]", and a
		// null list gives null.
		StringBuilder builder = new StringBuilder("[");
		for(WineryInfo item : items)
		{
			if(builder.length() > 1)
				builder.append(",");
			builder.append(item.toJson());
		}
		
		return builder.append("]").toString();
	}
	
	@Override
	public String toString()
	{
		return toJson();
	}
}
