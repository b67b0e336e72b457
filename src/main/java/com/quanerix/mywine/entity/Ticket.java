/*
 * Carries a user's profile fields and an auth code, built from JSON with json-simple and passed
 * between Android components as a Parcelable. writeToParcel and CREATOR must write and read the
 * fields in the same order, because a Parcel is read back in sequence. Malformed JSON prints the
 * ParseException and yields null.
 */
package com.quanerix.mywine.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Ticket extends BaseEntity implements Parcelable {
	public Integer UserId;
	public String UserName;
	public String RealName;
	public String NickName;
	public String Email;
	public String Sex;
	public String UserIcon;
	public String City;
	public String Sign;
	public String AuthCode;
	
	public static Ticket parseJson(String jsonString) {
		if(jsonString == null) return null;
		JSONParser parser = new JSONParser();
		Ticket ticket = null;
		try {
			JSONObject json = (JSONObject)parser.parse(jsonString);
			// Fields missing from the object reach the BaseEntity helpers as null, since
			// JSONObject.get returns null for an absent key.
			ticket = new Ticket();
			ticket.UserId = BaseEntity.parseInt(json.get("UserId"));
			ticket.UserName = BaseEntity.parseString(json.get("UserName"));
			ticket.RealName = BaseEntity.parseString(json.get("RealName"));
			ticket.NickName = BaseEntity.parseString(json.get("NickName"));
			ticket.Email = BaseEntity.parseString(json.get("Email"));
			ticket.Sex = BaseEntity.parseString(json.get("Sex"));
			ticket.UserIcon = BaseEntity.parseString(json.get("UserIcon"));
			ticket.Sign = BaseEntity.parseString(json.get("Sign"));
			ticket.City = BaseEntity.parseString(json.get("City"));
			ticket.AuthCode = BaseEntity.parseString(json.get("AuthCode"));
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
		return ticket;
	}

	public int describeContents() {
		// Zero means the parcel holds no file descriptors.
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// writeInt unboxes UserId, so it must be set before parcelling. The write order UserId,
		// UserName, RealName, NickName, Email, Sex, UserIcon, City, Sign, AuthCode must match
		// createFromParcel.
		dest.writeInt(UserId);
		dest.writeString(UserName);
		dest.writeString(RealName);
		dest.writeString(NickName);
		dest.writeString(Email);
		dest.writeString(Sex);
		dest.writeString(UserIcon);
		dest.writeString(City);
		dest.writeString(Sign);
		dest.writeString(AuthCode);
	}
	
	/*
	 * Parcelable Objects
	 */
	public static final Parcelable.Creator<Ticket> CREATOR = new Parcelable.Creator<Ticket>() {

		// Swapping two reads here would give one field another's value, as Parcel data carries no
		// field names.
		public Ticket createFromParcel(Parcel source) {
			Ticket t = new Ticket();
			t.UserId = source.readInt();
			t.UserName = source.readString();
			t.RealName = source.readString();
			t.NickName = source.readString();
			t.Email = source.readString();
			t.Sex = source.readString();
			t.UserIcon = source.readString();
			t.City = source.readString();
			t.Sign = source.readString();
			t.AuthCode = source.readString();
			return t;
		}

		public Ticket[] newArray(int size) {
			return new Ticket[size];
		}

	};
}
