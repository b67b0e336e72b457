/*
 * Models a wine with its barcodes, names, winery and origin details, nested vintages and photos,
 * parsed from JSON and written back to a JSON string. parseJson(JSONObject) maps each key and
 * delegates the Vintages and Photos arrays to Vintage.parseJsonArray and Photo.parseJsonArray. It
 * then derives CNAliasString from the parsed CNAlias list. The string overloads parse text and
 * delegate, returning null on malformed input.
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

public class Wine extends BaseEntity implements Serializable {
    public Integer WineId;
    public String Barcode;
    public String BarcodeAlias;
    public String Code;
    public String Name;
    public String EName;
    public ArrayList<String> CNAlias;
    /**
     * Not read from JSON: parseJson derives it by joining CNAlias with newlines, and toJson does
     * not write it.
     */
    public String CNAliasString;
    public String Brand;
    public String Factory;
    public Integer Winery;
    public String WineryNameCN;
    public String WineryNameEN;
    public String Country;
    public String Area;
    public String Type;
    public String Grade;
    public String NetWeight;
    public String Sugar;
    public ArrayList<Vintage> Vintages;
    public String Sober;
    public String Storeup;
    public String Thumb;
    public Integer Status;
    public ArrayList<Photo> Photos;
    public String PicUrl;
    public String Description;
    public Integer Creator;

    public static final Integer STATUS_WIKI = 0;
    public static final Integer STATUS_PASS = 1;
    public static final Integer STATUS_FINAL = 2;

    public Wine() {
    }

    public static Wine parseJson(String json) {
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

    public static Wine parseJson(JSONObject jsonObj) {
        if (jsonObj == null) return null;
        Wine wine = new Wine();
        wine.WineId = parseInt(jsonObj.get("WineId"));
        // Barcode and BarcodeAlias are cast rather than passed through parseString, so the JSON
        // must hold strings there; a numeric barcode fails with ClassCastException.
        wine.Barcode = (String) jsonObj.get("Barcode");
        wine.BarcodeAlias = (String) jsonObj.get("BarcodeAlias");
        wine.Code = parseString(jsonObj.get("Code"));
        wine.Name = parseString(jsonObj.get("Name"));
        // CNAlias must be a JSON array when present; a missing key leaves it null.
        wine.CNAlias = parseJsonStringArray((JSONArray) jsonObj.get("CNAlias"));
        wine.EName = parseString(jsonObj.get("EName"));
        wine.Brand = parseString(jsonObj.get("Brand"));
        wine.Factory = parseString(jsonObj.get("Factory"));
        wine.Winery = parseInt(jsonObj.get("Winery"));
        wine.WineryNameCN = parseString(jsonObj.get("WineryNameCN"));
        wine.WineryNameEN = parseString(jsonObj.get("WineryNameEN"));
        wine.Country = parseString(jsonObj.get("Country"));
        wine.Area = parseString(jsonObj.get("Area"));
        wine.Type = parseString(jsonObj.get("Type"));
        wine.Grade = parseString(jsonObj.get("Grade"));
        wine.NetWeight = parseString(jsonObj.get("NetWeight"));
        wine.Sugar = parseString(jsonObj.get("Sugar"));
        // A missing Vintages key leaves Vintages null rather than empty; each vintage object goes
        // through Vintage.parseJson.
        wine.Vintages = Vintage.parseJsonArray((JSONArray) jsonObj.get("Vintages"));
        wine.Sober = parseString(jsonObj.get("Sober"));
        wine.Storeup = parseString(jsonObj.get("Storeup"));
        wine.Thumb = parseString(jsonObj.get("Thumb"));
        wine.Status = parseInt(jsonObj.get("Status"));
        wine.Photos = Photo.parseJsonArray((JSONArray) jsonObj.get("Photos"));
        wine.PicUrl = parseString(jsonObj.get("PicUrl"));
        wine.Description = parseString(jsonObj.get("Description"));
        wine.Creator = parseInt(jsonObj.get("Creator"));

        // Joins aliases with a newline between them and none leading or trailing, so ["A", "B"]
        // becomes A, a newline, then B. A null or empty CNAlias leaves CNAliasString null.
        if (wine.CNAlias != null && wine.CNAlias.size() > 0) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < wine.CNAlias.size(); i++) {
                if (sb.length() > 0) sb.append("\n");
                sb.append(wine.CNAlias.get(i));
            }
            wine.CNAliasString = sb.toString();
        }
        return wine;
    }

    public static ArrayList<Wine> parseJsonArray(String json) {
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
     * Converts each element with toString, so a number such as 1982 becomes the string 1982. A
     * null array gives null, and an empty one gives an empty list.
     */
    public static ArrayList<String> parseJsonStringArray(JSONArray jsonArr) {
        if (jsonArr == null) return null;
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < jsonArr.size(); i++) {
            //for safe
            list.add(jsonArr.get(i).toString());
        }
        return list;
    }

    /**
     * Each element must be a JSON object; null elements are skipped, so the list never contains
     * nulls.
     */
    public static ArrayList<Wine> parseJsonArray(JSONArray jsonArr) {
        if (jsonArr == null) return null;
        ArrayList<Wine> list = new ArrayList<Wine>();
        for (int i = 0; i < jsonArr.size(); i++) {
            Wine item = parseJson((JSONObject) jsonArr.get(i));
            if (item != null) list.add(item);
        }
        return list;
    }

    /**
     * CNAlias and CNAliasString are not written, and key order follows the HashMap, not this
     * listing. Vintages goes to json-simple as a list whose Vintage elements are rendered through
     * toString. That returns their toJson text, so each vintage is embedded as an object.
     */
    public String toJson() {
        Map obj = new HashMap();
        obj.put("WineId", WineId);
        obj.put("Barcode", Barcode);
        obj.put("BarcodeAlias", BarcodeAlias);
        obj.put("Code", Code);
        obj.put("Name", Name);
        obj.put("EName", EName);
        obj.put("Brand", Brand);
        obj.put("Factory", Factory);
        obj.put("Winery", Winery);
        obj.put("WineryNameCN", WineryNameCN);
        obj.put("WineryNameEN", WineryNameEN);
        obj.put("Country", Country);
        obj.put("Area", Area);
        obj.put("Type", Type);
        obj.put("Grade", Grade);
        obj.put("NetWeight", NetWeight);
        obj.put("Sugar", Sugar);
        obj.put("Vintages", Vintages);
        obj.put("Sober", Sober);
        obj.put("Storeup", Storeup);
        obj.put("Thumb", Thumb);
        obj.put("Status", Status);
        obj.put("Photos", Photos);
        obj.put("PicUrl", PicUrl);
        obj.put("Description", Description);
        obj.put("Creator", Creator);

        return JSONObject.toJSONString(obj);
    }

    @Override
    public String toString() {
        return toJson();
    }
}
