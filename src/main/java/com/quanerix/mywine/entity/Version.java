/*
 * Holds one app version record read from a JSON object and passes it between Android components as
 * a Parcelable. parseJson fills it from JSON, and writeToParcel and CREATOR copy the same five
 * fields in a fixed order.
 */
package com.quanerix.mywine.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Version extends BaseEntity implements Parcelable {
    public int VersionCode = 0;
    public String VersionName = "";
    public String UpdateLog = "";
    public String Url = "";
    public boolean Necessary = false;

    /**
     * Returns null for null input or for text that is not valid JSON. A top-level value that is
     * not an object fails the cast with an uncaught ClassCastException. Each field goes through an
     * inherited parse helper, so every field default is overwritten.
     */
    public static Version parseJson(String json) {
        if (json == null) return null;
        try {
            JSONParser parser = new JSONParser();
            JSONObject jsonObj = (JSONObject) parser.parse(json);
            Version version = new Version();
            version.VersionCode = parseInt(jsonObj.get("VersionCode"));
            version.VersionName = parseString(jsonObj.get("VersionName"));
            version.UpdateLog = parseString(jsonObj.get("UpdateLog"));
            version.Url = parseString(jsonObj.get("Url"));
            version.Necessary = parseBoolean(jsonObj.get("Necessary"));
            return version;
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other shifts every later value.
     */
    public static final Parcelable.Creator<Version> CREATOR = new Parcelable.Creator<Version>() {
        @Override
        public Version createFromParcel(Parcel in) {
            Version version = new Version();
            version.VersionCode = in.readInt();
            version.VersionName = in.readString();
            version.UpdateLog = in.readString();
            version.Url = in.readString();
            // Necessary travels as a byte, 1 for true and 0 for false, so any positive byte reads
            // back as true.
            version.Necessary = in.readByte() > 0;
            return version;
        }

        @Override
        public Version[] newArray(int size) {
            return new Version[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.VersionCode);
        parcel.writeString(this.VersionName);
        parcel.writeString(this.UpdateLog);
        parcel.writeString(this.Url);
        parcel.writeByte((byte) (this.Necessary ? 1 : 0));
    }
}
