/*
 * Holds a user summary with TopNum, ids, names, city, post count and icon, parsed from JSON singly
 * or in arrays and written back with toJson, which toString also returns. The string overloads
 * parse text and delegate to the JSONObject and JSONArray overloads, returning null on malformed
 * text. WineAppraise uses this class for its nested WineAppraiser object.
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

public class WineAppraiser extends BaseEntity implements Serializable {
    public Integer TopNum;
    public Integer UserId;
    public String UserName;
    public String Nick;
    public String RealName;
    public String City;
    public Integer Posts;
    public String Icon;

    /**
     * Returns null for null or unparsable text; a top-level value that is not an object fails the
     * cast with an uncaught ClassCastException.
     */
    public static WineAppraiser parseJson(String json) {
        if (json == null) return null;
        try {
            JSONParser parser = new JSONParser();
            JSONObject jsonObj = (JSONObject) parser.parse(json);
            return parseJson(jsonObj);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null for a null object, which lets WineAppraise.parseJson pass a missing
     * WineAppraiser key straight through as null.
     */
    public static WineAppraiser parseJson(JSONObject jsonObj) {
        if (jsonObj == null) return null;
        WineAppraiser obj = new WineAppraiser();

        obj.TopNum = parseInt(jsonObj.get("TopNum"));
        obj.UserId = parseInt(jsonObj.get("UserId"));
        obj.UserName = parseString(jsonObj.get("UserName"));
        obj.Nick = parseString(jsonObj.get("Nick"));
        obj.RealName = parseString(jsonObj.get("RealName"));
        obj.City = parseString(jsonObj.get("City"));
        obj.Posts = parseInt(jsonObj.get("Posts"));
        obj.Icon = parseString(jsonObj.get("Icon"));

        return obj;
    }

    public static ArrayList<WineAppraiser> parseJsonArray(String json) {
        try {
            JSONParser parser = new JSONParser();
            JSONArray jsonArr = (JSONArray) parser.parse(json);
            return parseJsonArray(jsonArr);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each element must be a JSON object; null elements are dropped, so the list holds no nulls.
     */
    public static ArrayList<WineAppraiser> parseJsonArray(JSONArray jsonArr) {
        if (jsonArr == null) return null;
        ArrayList<WineAppraiser> list = new ArrayList<WineAppraiser>();
        for (int i = 0; i < jsonArr.size(); i++) {
            WineAppraiser item = parseJson((JSONObject) jsonArr.get(i));
            if (item != null) list.add(item);
        }
        return list;
    }

    /**
     * Key order follows the HashMap, and fields left null are written as JSON null.
     */
    public String toJson() {
        Map obj = new HashMap();
        obj.put("TopNum", TopNum);
        obj.put("UserId", UserId);
        obj.put("UserName", UserName);
        obj.put("Nick", Nick);
        obj.put("RealName", RealName);
        obj.put("City", City);
        obj.put("Posts", Posts);
        obj.put("Icon", Icon);

        return JSONObject.toJSONString(obj);
    }

    @Override
    public String toString() {
        return toJson();
    }
}
