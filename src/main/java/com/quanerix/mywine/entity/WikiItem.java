/*
 * Holds one item with a Name and Content tied to a WineId and Year, plus a static table of Option
 * pairs that getWikiText searches. Parsing works as in the other entities: the string overloads
 * parse text and delegate to the JSONObject and JSONArray overloads, which map each key. toJson
 * writes the fields back through a HashMap, and toString returns the same text. findWikiItemByName
 * and getWikiText are linear lookups, over a caller's list and over the static table.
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

public class WikiItem extends BaseEntity implements Serializable {
    /**
     * Filled once by the static initializer below with thirteen Option entries, in insertion
     * order; getWikiText searches it.
     */
    public static ArrayList<Option> WikiItemNames;

    static {
        WikiItemNames = new ArrayList<Option>();
        WikiItemNames.add(new Option("Name", "\u4e2d\u6587\u5168\u540d"));
        WikiItemNames.add(new Option("EName", "\u82f1\u6587\u540d\u79f0"));
        WikiItemNames.add(new Option("Factory", "\u9152\u5e84"));
        WikiItemNames.add(new Option("Country", "\u51fa\u4ea7\u56fd"));
        WikiItemNames.add(new Option("Area", "\u4ea7\u533a"));
        WikiItemNames.add(new Option("Type", "\u7c7b\u578b"));
        WikiItemNames.add(new Option("Year", "\u5e74\u4efd"));
        WikiItemNames.add(new Option("Vinifera", "\u8461\u8404\u54c1\u79cd"));
        WikiItemNames.add(new Option("Alcoholic", "\u9152\u7cbe\u5ea6"));
        WikiItemNames.add(new Option("NetWeight", "\u51c0\u542b\u91cf"));
        WikiItemNames.add(new Option("Sugar", "\u542b\u7cd6\u91cf"));
        WikiItemNames.add(new Option("Price", "\u53c2\u8003\u4ef7\u683c"));
        WikiItemNames.add(new Option("Description", "\u8be6\u7ec6\u63cf\u8ff0"));
    }

    public static final String WIKI_TYPE_NAME = "Name";
    public static final String WIKI_TYPE_DESC = "Description";
    public static final String WIKI_TYPE_NETWEIGHT = "NetWeight";
    public static final String WIKI_TYPE_YEAR = "Year";
    public static final String WIKI_TYPE_BRAND = "Brand";
    public static final String WIKI_TYPE_BOUQUET = "Bouquet";
    public static final String WIKI_TYPE_PRICE = "Price";
    public static final String WIKI_TYPE_COLOR = "Color";
    public static final String WIKI_TYPE_GRADE = "Grade";
    public static final String WIKI_TYPE_STOREUP = "Storeup";
    public static final String WIKI_TYPE_FACTORY = "Factory";
    public static final String WIKI_TYPE_ALCOHOLIC = "Alcoholic";
    public static final String WIKI_TYPE_AREA = "Area";
    public static final String WIKI_TYPE_CODE = "Code";
    public static final String WIKI_TYPE_COUNTRY = "Country";
    public static final String WIKI_TYPE_BARCODE = "Barcode";
    public static final String WIKI_TYPE_MARKED_PRICE = "MarkedPrice";
    public static final String WIKI_TYPE_CORK = "Cork";
    public static final String WIKI_TYPE_SOBER = "Sober";
    public static final String WIKI_TYPE_WINERY = "Winery";
    public static final String WIKI_TYPE_TYPE = "Type";
    public static final String WIKI_TYPE_VINIFERA = "Vinifera";
    public static final String WIKI_TYPE_ENAME = "EName";
    public static final String WIKI_TYPE_SUGAR = "Sugar";

    public Integer ItemId;
    public String Name;
    public String Content;
    public Integer WineId;
    public Integer Year;
    public Integer Wikier;
    public Long LastModify;
    public Integer Status;

    public WikiItem() {
    }

    /**
     * Leaves ItemId, LastModify and Status null; those come from parseJson or from later
     * assignment.
     */
    public WikiItem(String name, String content, Integer wineId, Integer year, Integer wikier) {
        this.Name = name;
        this.Content = content;
        this.WineId = wineId;
        this.Wikier = wikier;
        this.Year = year;
    }

    /**
     * Scans WikiItemNames in order and returns the Text of the first Option whose Value equals the
     * argument. An argument with no match, including null, yields null.
     */
    public static String getWikiText(String value) {
        for (Option i : WikiItemNames) {
            if (i.Value.equals(value)) return i.Text;
        }
        return null;
    }

    public static int STATUS_WIKI = 0;
    public static int STATUS_PASS = 1;

    /**
     * Returns the first item whose Name equals the given name exactly (case-sensitive), or null
     * when the list is null or has no match. Each item's Name is dereferenced, so it must be
     * non-null.
     */
    public static WikiItem findWikiItemByName(ArrayList<WikiItem> list, String name) {
        if (list != null)
            for (WikiItem item : list) {
                if (item.Name.equals(name)) return item;
            }
        return null;
    }

    /**
     * Returns null for null or unparsable text; a top-level array or other non-object value fails
     * the cast with an uncaught ClassCastException.
     */
    public static WikiItem parseJson(String json) {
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

    public static WikiItem parseJson(JSONObject jsonObj) {
        if (jsonObj == null) return null;
        WikiItem item = new WikiItem();
        item.ItemId = parseInt(jsonObj.get("ItemId"));
        // Name and LastModify are cast directly instead of going through a parse helper. Name must
        // therefore be a JSON string, and LastModify a whole number, which json-simple reads as a
        // Long; a value like 1.5 would fail the Long cast.
        item.Name = (String) jsonObj.get("Name");
        item.Content = parseString(jsonObj.get("Content"));
        item.WineId = parseInt(jsonObj.get("WineId"));
        item.Year = parseInt(jsonObj.get("Year"));
        item.Wikier = parseInt(jsonObj.get("Wikier"));
        item.LastModify = (Long) jsonObj.get("LastModify");
        item.Status = parseInt(jsonObj.get("Status"));
        return item;
    }

    public static ArrayList<WikiItem> parseJsonArray(String json) {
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
     * Each element must be a JSON object. Null elements give null from parseJson and are dropped,
     * so the result never holds nulls.
     */
    public static ArrayList<WikiItem> parseJsonArray(JSONArray jsonArr) {
        if (jsonArr == null) return null;
        ArrayList<WikiItem> list = new ArrayList<WikiItem>();
        for (int i = 0; i < jsonArr.size(); i++) {
            WikiItem item = parseJson((JSONObject) jsonArr.get(i));
            if (item != null) list.add(item);
        }
        return list;
    }

    /**
     * The HashMap gives no fixed key order in the output, and fields still null are written as
     * JSON null.
     */
    public String toJson() {
        Map obj = new HashMap();
        obj.put("ItemId", ItemId);
        obj.put("Name", Name);
        obj.put("Content", Content);
        obj.put("WineId", WineId);
        obj.put("Year", Year);
        obj.put("Wikier", Wikier);
        obj.put("LastModify", LastModify);
        obj.put("Status", Status);

        return JSONObject.toJSONString(obj);
    }

    @Override
    public String toString() {
        return toJson();
    }
}
