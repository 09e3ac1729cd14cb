/*
 * Pairs a numeric id with a display name. The @Key fields let the Google HTTP client JSON parser
 * fill it, and the Parcelable methods carry it between components, writing and reading the id and
 * then the name.
 */
package it.jalrarel.android.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.api.client.util.Key;

/**
 * A download category of the server. Built-in categories have an id of 0 or below, custom ones
 * above 0. Stored in categories.json and shown in the category spinners by its name.
 */
public class Category implements Parcelable {

	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
		public Category createFromParcel(Parcel in) {
			return new Category(in);
		}

		public Category[] newArray(int size) {
			return new Category[size];
		}
	};

	@Key
	private int id;
	@Key
	private String name;

	public Category() {
	}

	public Category(int id, String name) {
		this.id = id;
		this.name = name;
	}

	protected Category(Parcel in) {
		id = in.readInt();
		name = in.readString();
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
	}
}
