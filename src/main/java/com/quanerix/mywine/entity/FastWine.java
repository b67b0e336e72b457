/*
 * Holds one quickly entered wine record (barcode, name, price, three photo references and a
 * creation time) together with upload state and a thumbnail that toJson never writes. The String
 * overloads of parseJson and parseJsonArray parse the text with json-simple and hand the result to
 * the JSONObject overloads. toJson goes the other way, and toString returns the same text. Parsing
 * leaves UploadHandler, UploadStatus, UploadProgress and Thumb at their defaults, so only the
 * eight JSON-backed fields round-trip.
 */
package com.quanerix.mywine.entity;

import android.graphics.Bitmap;

import com.quanerix.mywine.trans.ResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class FastWine extends BaseEntity{
	public String Id = null;
	public String Barcode = null;
	public String Name = null;
	public double Price = 0d;
	public String FrontPhoto = null;
	public String BackPhoto = null;
	public String OverallPhoto = null;
	/**
	 * Starts at 0L rather than null, so toJson writes Created unless parsing set it to null.
	 */
	public Long Created = 0L;
	public ResponseHandler UploadHandler;
	public int UploadStatus = 0;
	public int UploadProgress = 0;
	public Bitmap Thumb = null;

	public FastWine(){
	}
	
	/**
	 * Returns null for null text or for text the parser rejects, after printing the stack trace. A
	 * valid JSON value that is not an object makes the cast throw ClassCastException, and that
	 * exception is not caught.
	 */
	public static FastWine parseJson(String json){
		if (json == null) {
			return null;
		}
		
		FastWine value = null;
		
		try {
			JSONParser parser = new JSONParser();
			JSONObject jo = (JSONObject) parser.parse(json);
			value = FastWine.parseJson(jo);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return value;
	}
	
	public static FastWine parseJson(JSONObject jo){
		if (jo == null) {
			return null;
		}
		
		FastWine wine = new FastWine();
		
		// A field is copied only when its key is present, so a missing key keeps the default; for
		// example, a response without Price leaves Price at 0.0.
		if (jo.containsKey("Id")) {
			wine.Id = parseString(jo.get("Id"));
		}
		if (jo.containsKey("Barcode")) {
			wine.Barcode = parseString(jo.get("Barcode"));
		}
		if (jo.containsKey("Name")) {
			wine.Name = parseString(jo.get("Name"));
		}
		if (jo.containsKey("Price")) {
			wine.Price = parseDouble(jo.get("Price"));
		}
		if (jo.containsKey("FrontPhoto")) {
			wine.FrontPhoto = parseString(jo.get("FrontPhoto"));
		}
		if (jo.containsKey("BackPhoto")) {
			wine.BackPhoto = parseString(jo.get("BackPhoto"));
		}
		if (jo.containsKey("OverallPhoto")) {
			wine.OverallPhoto = parseString(jo.get("OverallPhoto"));
		}
		if (jo.containsKey("Created")) {
			wine.Created = parseLong(jo.get("Created"));
		}
		
		wine.Created = parseLong(jo.get("Created"));
		
		return wine;
	}
	
	public static ArrayList<FastWine> parseJsonArray(String json){
		ArrayList<FastWine> value = null;
		
		try {
			JSONParser parser = new JSONParser();
			JSONArray ja = (JSONArray) parser.parse(json);
			value = FastWine.parseJsonArray(ja);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return value;
	}
	
	/**
	 * A JSON null element gets null back from parseJson and is dropped, so the list can be shorter
	 * than the array. Any non-object element makes the cast throw.
	 */
	public static ArrayList<FastWine> parseJsonArray(JSONArray ja){
		if (ja == null) {
			return null;
		}
		
		ArrayList<FastWine> values = new ArrayList<FastWine>();
		
		for (int i = 0; i < ja.size(); i++) {

			JSONObject jo = (JSONObject) ja.get(i);
			FastWine value = FastWine.parseJson(jo);
			if (value != null) {
				values.add(value);
			}
		}
		
		return values;
	}
	
	/**
	 * Leaves out null fields and a Price of zero or below. For example, Name "A", Price 0 and
	 * Created 0L give only the Name and Created keys. Key order follows the HashMap, not the order
	 * of these put calls.
	 */
	public String toJson(){
		Map<String, Object> map = new HashMap<String, Object>();

		
		if (Id != null) {
			map.put("Id", Id);
		}
		if (Barcode != null) {
			map.put("Barcode", Barcode);
		}
		if (Name != null) {
			map.put("Name", Name);
		}
		if (Price > 0) {
			map.put("Price", Price);
		}
		if (FrontPhoto != null) {
			map.put("FrontPhoto", FrontPhoto);
		}
		if (BackPhoto != null) {
			map.put("BackPhoto", BackPhoto);
		}
		if (OverallPhoto != null) {
			map.put("OverallPhoto", OverallPhoto);
		}
		if (Created != null) {
			map.put("Created", Created);
		}

		String value = JSONObject.toJSONString(map);
		return value;
	}
	
	@Override
	public String toString() {
		return toJson();
	}
}
