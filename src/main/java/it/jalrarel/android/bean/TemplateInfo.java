/*
 * Carries three values parsed through its @Key fields and passes them between components as a
 * Parcelable, with the two ints first and the charset string last.
 */
package it.jalrarel.android.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.api.client.util.Key;

/**
 * What the login page of the server's web template says of itself: its type (0 lite, 1 full),
 * its version and the charset of its pages.
 */
public class TemplateInfo implements Parcelable {

	public static final Parcelable.Creator<TemplateInfo> CREATOR = new Parcelable.Creator<TemplateInfo>() {
		public TemplateInfo createFromParcel(Parcel in) {
			return new TemplateInfo(in);
		}

		public TemplateInfo[] newArray(int size) {
			return new TemplateInfo[size];
		}
	};

	@Key
	private int tmplType;
	@Key
	private int tmplVersion;
	@Key
	private String charset;

	/**
	 * The JSON parser uses this constructor to create an instance before filling it. Any int
	 * missing from the input stays 0.
	 */
	public TemplateInfo() {
	}

	/**
	 * The read order matches writeToParcel: type, then version, then charset.
	 */
	protected TemplateInfo(Parcel in) {
		tmplType = in.readInt();
		tmplVersion = in.readInt();
		charset = in.readString();
	}

	public int getTmplType() {
		return tmplType;
	}

	public int getTmplVersion() {
		return tmplVersion;
	}

	public String getCharset() {
		return charset;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(tmplType);
		dest.writeInt(tmplVersion);
		dest.writeString(charset);
	}
}
