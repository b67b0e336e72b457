/*
 * Models one vintage of a wine, parsed from json-simple objects one at a time or as arrays, and
 * written back to a JSON string. The string overloads parse text and hand the result to the object
 * or array overloads, which do the field mapping. toString returns the same JSON as toJson.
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

public class Vintage extends BaseEntity implements Serializable {
    public Integer WineId;
    public Integer Year;
    public String Vinifera;
    public Number Alcoholic;
    public String Color;
    public String Bouquet;
    public Number MarkedPrice;
    public Number Price;
    public String Cork;
    public SpecialistAppraise Appraise;

    /**
     * Returns null for null or unparsable text; text whose top level is not an object fails the
     * cast with an uncaught ClassCastException.
     */
    public static Vintage parseJson(String json) {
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

    public static Vintage parseJson(JSONObject jsonObj) {
        if (jsonObj == null) return null;
        Vintage vintage = new Vintage();
        vintage.WineId = parseInt(jsonObj.get("WineId"));
        vintage.Year = parseInt(jsonObj.get("Year"));
        vintage.Vinifera = parseString(jsonObj.get("Vinifera"));
        // Numeric fields are cast, not converted: json-simple yields a Long for 12 and a Double
        // for 12.5, so Alcoholic and both prices keep whichever type the JSON held.
        vintage.Alcoholic = (Number) jsonObj.get("Alcoholic");
        vintage.Color = parseString(jsonObj.get("Color"));
        vintage.Bouquet = parseString(jsonObj.get("Bouquet"));
        vintage.MarkedPrice = (Number) jsonObj.get("MarkedPrice");
        vintage.Price = (Number) jsonObj.get("Price");
        vintage.Appraise = SpecialistAppraise.parseJson((JSONObject) jsonObj.get("Appraise"));
        vintage.Cork = parseString(jsonObj.get("Cork"));
        return vintage;
    }


    public static ArrayList<Vintage> parseJsonArray(String json) {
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
     * Each element must be a JSON object. Null elements parse to null and are skipped, so the list
     * never holds nulls and may be shorter than the array.
     */
    public static ArrayList<Vintage> parseJsonArray(JSONArray jsonArr) {
        if (jsonArr == null) return null;
        ArrayList<Vintage> list = new ArrayList<Vintage>();
        for (int i = 0; i < jsonArr.size(); i++) {
            Vintage item = parseJson((JSONObject) jsonArr.get(i));
            if (item != null) list.add(item);
        }
        return list;
    }

    /**
     * Builds a HashMap, so key order in the output is not fixed; fields left null are written as
     * JSON null.
     */
    public String toJson() {
        Map obj = new HashMap();
        obj.put("WineId", WineId);
        obj.put("Year", Year);
        obj.put("Vinifera", Vinifera);
        obj.put("Alcoholic", Alcoholic);
        obj.put("Color", Color);
        obj.put("Bouquet", Bouquet);
        obj.put("MarkedPrice", MarkedPrice);
        obj.put("Price", Price);
        obj.put("Cork", Cork);
        obj.put("Appraise", Appraise);

        return JSONObject.toJSONString(obj);
    }

    @Override
    public String toString() {
        return toJson();
    }
}
