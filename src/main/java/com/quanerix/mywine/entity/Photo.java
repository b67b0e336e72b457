/*
 * Represents a photo both as JSON data exchanged with json-simple and as an item in an upload,
 * carrying local state that never enters the JSON. The String overloads parse text and delegate to
 * the JSONObject and JSONArray overloads, and toJson writes only the persisted fields. Malformed
 * text prints the ParseException and yields null.
 */
package com.quanerix.mywine.entity;

import android.graphics.Bitmap;

import com.quanerix.mywine.DaemonService;
import com.quanerix.mywine.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Photo extends BaseEntity implements Serializable {
	//状态
	public static final int UPLOAD_STATUS_WAIT = R.string.photoupload_status_wait;
	public static final int UPLOAD_STATUS_UPLOADING = R.string.photoupload_status_uploading;
	public static final int UPLOAD_STATUS_OK = R.string.photoupload_status_finish;
	public static final int UPLOAD_STATUS_ERROR = R.string.photoupload_status_error;
	
	public Integer PhotoId;
	public Integer UserId;
	public String Intro;
	public Number Lat;
	public Number Lng;
	public String Place;
	public Long CreateDate;
	public Long Size;
	public Integer Width;
	public Integer Height;
	public String Url;
	/**
	 * LocaPath is neither read by parseJson nor written by toJson.
	 */
	public String LocaPath;
	
	//临时属性，不输出到JSON
	public int UploadStatus = UPLOAD_STATUS_WAIT;//上传状态
	public String FileId = "";//上传文件标识
	public Bitmap Thumb = null;//照片缩略图
	public byte[] BitmapData;//照片二进制
	public int UploadCompleted = 0;
	public int CangJiuId = 0;//所属酒窖编号
	public int WineId = 0;//所属酒款编号
	public DaemonService.AsyncTaskUpload UploadTask = null;//上传任务
	
	public static Photo parseJson(String jsonString) {
		if(jsonString == null) return null;
		Photo item = null;
		JSONParser parser = new JSONParser();
		try {
			JSONObject json = (JSONObject)parser.parse(jsonString);
			item = Photo.parseJson(json);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return item;
	}
	
	public static Photo parseJson(JSONObject json) {
		if(json == null) return null;
		Photo item = new Photo();
		item.PhotoId = BaseEntity.parseInt(json.get("PhotoId"));
		item.UserId = BaseEntity.parseInt(json.get("UserId"));
		item.Intro = BaseEntity.parseString(json.get("Intro"));
		// Lat and Lng are kept as Number because json-simple returns Long for whole numbers and
		// Double for decimals; the Number cast accepts both, e.g. 31 and 31.2.
		item.Lat = (Number)json.get("Lat");
		item.Lng = (Number)json.get("Lng");
		item.Place = BaseEntity.parseString(json.get("Place"));
		// CreateDate and Size are cast straight to Long, which matches json-simple's type for
		// whole numbers; a missing key leaves null.
		item.CreateDate = (Long)json.get("CreateDate");
		item.Size = (Long)json.get("Size");
		item.Width = BaseEntity.parseInt(json.get("Width"));
		item.Height = BaseEntity.parseInt(json.get("Height"));
		item.Url = BaseEntity.parseString(json.get("Url"));
		return item;
	}
	
	public static ArrayList<Photo> parseJsonArray(String jsonArrayString) {
		ArrayList<Photo> itemList = null;
		JSONParser parser = new JSONParser();
		try {
			JSONArray jsonArray = (JSONArray)parser.parse(jsonArrayString);
			itemList = Photo.parseJsonArray(jsonArray);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return itemList;
	}
	
	public static ArrayList<Photo> parseJsonArray(JSONArray jsonArray) {
		if (jsonArray == null) return null;
		ArrayList<Photo> itemList = new ArrayList<Photo>();
		// JSON null elements produce a null Photo and are skipped.
		for (int i=0; i<jsonArray.size(); ++i) {
			Photo item = Photo.parseJson((JSONObject)jsonArray.get(i));
			if(item != null) {
				itemList.add(item);
			}
		}
		return itemList;
	}
	
	@SuppressWarnings("unchecked")
	public String toJson() {
		// Only the JSON-backed fields go into the map, so a round trip through toJson and
		// parseJson resets UploadStatus, FileId, Thumb and the other local fields to their
		// defaults.
		Map map = new HashMap();
		map.put("PhotoId", PhotoId);
		map.put("UserId", UserId);
		map.put("Intro", Intro);
		map.put("Lat", Lat);
		map.put("Lng", Lng);
		map.put("Place", Place);
		map.put("CreateDate", CreateDate);
		map.put("Size", Size);
		map.put("Width", Width);
		map.put("Height", Height);
		map.put("Url", Url);
		return JSONObject.toJSONString(map);
	}
	
	@Override
	public String toString() {
		return this.toJson();
	}
}
