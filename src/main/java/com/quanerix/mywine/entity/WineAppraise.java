/*
 * Holds one user's appraisal of a wine: integer scores, price, comment and timestamps, plus the
 * nested wine and appraiser objects when the JSON includes them. The string overloads parse text
 * and delegate to parseJson(JSONObject), which maps each key and hands the nested Wine and
 * WineAppraiser objects to their own parsers. toJson writes the flat fields and the nested wine
 * back out.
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

public class WineAppraise extends BaseEntity implements Serializable {
    public Integer AppraiseId;
    public Integer UserId;
    public String UserNick;
    public Integer WineId;
    /**
     * Filled from the JSON key Wine, and written back under that key by toJson.
     */
    public Wine Wine_2;
    /**
     * Kept as a string read with parseString, unlike the Integer Year in Vintage and WikiItem.
     */
    public String Year;
    public Integer OverallScore;
    public Integer Packaging;
    public Integer Mouthfeel;
    public Integer Color;
    public Integer Performance;
    public Integer Aroma;
    public Integer Recommend;
    public Number Price;
    public String Comment;
    public Integer ShareTo;
    public Long CreateTime;
    public Long ModifiedTime;
    public WineAppraiser WineAppraiser_2;


    public static WineAppraise parseJson(String json) {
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

    public static WineAppraise parseJson(JSONObject jsonObj) {
        if (jsonObj == null) return null;
        WineAppraise obj = new WineAppraise();

        obj.AppraiseId = parseInt(jsonObj.get("AppraiseId"));
        obj.UserId = parseInt(jsonObj.get("UserId"));
        obj.UserNick = parseString(jsonObj.get("UserNick"));
        obj.WineId = parseInt(jsonObj.get("WineId"));
        // The nested value must be a JSON object or absent; absence yields null, since
        // Wine.parseJson returns null for null input.
        obj.Wine_2 = Wine.parseJson((JSONObject) jsonObj.get("Wine"));
        obj.Year = parseString(jsonObj.get("Year"));
        obj.OverallScore = parseInt(jsonObj.get("OverallScore"));
        obj.Packaging = parseInt(jsonObj.get("Packaging"));
        obj.Mouthfeel = parseInt(jsonObj.get("Mouthfeel"));
        obj.Color = parseInt(jsonObj.get("Color"));
        obj.Performance = parseInt(jsonObj.get("Performance"));
        obj.Aroma = parseInt(jsonObj.get("Aroma"));
        obj.Recommend = parseInt(jsonObj.get("Recommend"));
        obj.OverallScore = parseInt(jsonObj.get("OverallScore"));
        // Price goes through parseDouble, while CreateTime and ModifiedTime are cast to Long, so
        // the timestamps must be whole numbers in the JSON.
        obj.Price = parseDouble(jsonObj.get("Price"));
        obj.Comment = parseString(jsonObj.get("Comment"));
        obj.ShareTo = parseInt(jsonObj.get("ShareTo"));
        obj.CreateTime = (Long) jsonObj.get("CreateTime");
        obj.ModifiedTime = (Long) jsonObj.get("ModifiedTime");
        // The appraiser is read from the key WineAppraiser; a missing key gives null.
        obj.WineAppraiser_2 = WineAppraiser.parseJson((JSONObject) jsonObj.get("WineAppraiser"));

        return obj;
    }

    public static ArrayList<WineAppraise> parseJsonArray(String json) {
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
    public static ArrayList<WineAppraise> parseJsonArray(JSONArray jsonArr) {
        if (jsonArr == null) return null;
        ArrayList<WineAppraise> list = new ArrayList<WineAppraise>();
        for (int i = 0; i < jsonArr.size(); i++) {
            WineAppraise item = parseJson((JSONObject) jsonArr.get(i));
            if (item != null) list.add(item);
        }
        return list;
    }

    /**
     * Output key order follows the HashMap, and null fields are written as JSON null. Wine_2 is
     * rendered by json-simple through its toString, which returns the wine's toJson text.
     */
    public String toJson() {
        Map obj = new HashMap();
        obj.put("AppraiseId", AppraiseId);
        obj.put("UserId", UserId);
        obj.put("UserNick", UserNick);
        obj.put("WineId", WineId);
        obj.put("Wine", Wine_2);
        obj.put("Year", Year);
        obj.put("OverallScore", OverallScore);
        obj.put("Packaging", Packaging);
        obj.put("Mouthfeel", Mouthfeel);
        obj.put("Color", Color);
        obj.put("Performance", Performance);
        obj.put("Aroma", Aroma);
        obj.put("Recommend", Recommend);
        obj.put("Price", Price);
        obj.put("Comment", Comment);
        obj.put("ShareTo", ShareTo);
        obj.put("UserId", UserId);
        obj.put("CreateTime", CreateTime);
        obj.put("ModifiedTime", ModifiedTime);

        return JSONObject.toJSONString(obj);
    }

    @Override
    public String toString() {
        return toJson();
    }
}
