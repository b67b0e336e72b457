package com.quanerix.mywine.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * An entry of the user's cellar. The nested wine sits under the key "Wine" and is kept in Wine_2.
 * Type and Country hold dictionary display texts; Year is a year as text, "0" for NV.
 */
public class CangJiu extends BaseEntity implements Serializable {
	public Integer CangJiuId;
	public Integer UserId;
	public Integer WineId;
	public Wine Wine_2;
	public String Name;
	public String BarCode;
	public String Year;
	public String Country;
	public String Type;
	public String Place;
	public String Intro;
	public String Note;
	public String PicUrl;
	public Integer Num;
	public Integer BestDrinkBegin;
	public Integer BestDrinkEnd;
	public Double Price;
	public Long CreateDate;
	public ArrayList<Photo> Photos;

	public CangJiu() {}

	/**
	 * Null input or unparsable text gives null.
	 */
	public static CangJiu parseJson(String json) {
		if (json == null) return null;
		try {
			return parseJson((JSONObject) new JSONParser().parse(json));
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * "Wine" must be a JSON object and "Photos" a JSON array, or absent.
	 */
	public static CangJiu parseJson(JSONObject json) {
		if (json == null) return null;
		CangJiu item = new CangJiu();
		item.CangJiuId = parseInt(json.get("CangJiuId"));
		item.UserId = parseInt(json.get("UserId"));
		item.WineId = parseInt(json.get("WineId"));
		item.Wine_2 = Wine.parseJson((JSONObject) json.get("Wine"));
		item.Name = parseString(json.get("Name"));
		item.BarCode = parseString(json.get("BarCode"));
		item.Year = parseString(json.get("Year"));
		item.Country = parseString(json.get("Country"));
		item.Type = parseString(json.get("Type"));
		item.Place = parseString(json.get("Place"));
		item.Intro = parseString(json.get("Intro"));
		item.Note = parseString(json.get("Note"));
		item.PicUrl = parseString(json.get("PicUrl"));
		item.Num = parseInt(json.get("Num"));
		item.BestDrinkBegin = parseInt(json.get("BestDrinkBegin"));
		item.BestDrinkEnd = parseInt(json.get("BestDrinkEnd"));
		item.Price = parseDouble(json.get("Price"));
		item.CreateDate = parseLong(json.get("CreateDate"));
		item.Photos = Photo.parseJsonArray((JSONArray) json.get("Photos"));
		return item;
	}

	public static ArrayList<CangJiu> parseJsonArray(String json) {
		if (json == null) return null;
		try {
			return parseJsonArray((JSONArray) new JSONParser().parse(json));
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Elements that parse to null are skipped.
	 */
	public static ArrayList<CangJiu> parseJsonArray(JSONArray jsonArray) {
		if (jsonArray == null) return null;
		ArrayList<CangJiu> list = new ArrayList<CangJiu>();
		for (int i = 0; i < jsonArray.size(); i++) {
			CangJiu item = parseJson((JSONObject) jsonArray.get(i));
			if (item != null) list.add(item);
		}
		return list;
	}

	/**
	 * Writes every field under its own name, the nested wine under "Wine"; parseJson reads this
	 * output back, Photos included.
	 */
	@SuppressWarnings("unchecked")
	public String toJson() {
		Map map = new HashMap();
		map.put("CangJiuId", CangJiuId);
		map.put("UserId", UserId);
		map.put("WineId", WineId);
		map.put("Wine", Wine_2);
		map.put("Name", Name);
		map.put("BarCode", BarCode);
		map.put("Year", Year);
		map.put("Country", Country);
		map.put("Type", Type);
		map.put("Place", Place);
		map.put("Intro", Intro);
		map.put("Note", Note);
		map.put("PicUrl", PicUrl);
		map.put("Num", Num);
		map.put("BestDrinkBegin", BestDrinkBegin);
		map.put("BestDrinkEnd", BestDrinkEnd);
		map.put("Price", Price);
		map.put("CreateDate", CreateDate);
		map.put("Photos", Photos);
		return JSONObject.toJSONString(map);
	}

	@Override
	public String toString() {
		return toJson();
	}
}
