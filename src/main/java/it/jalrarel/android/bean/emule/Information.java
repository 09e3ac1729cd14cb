/*
 * Holds a status snapshot of application name, version, session and current or maximum transfer,
 * connection and user figures, filled by the data mapper through @Key and parceled for Android.
 * Strings are written as they are. Each boxed number is preceded by a marker byte: 0 means null
 * with nothing after it, 1 means the value follows. Graphs and Transfer call this class's Parcel
 * constructor and writeToParcel before handling their own fields. A change of order here therefore
 * shifts their layout too.
 */
package it.jalrarel.android.bean.emule;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.api.client.util.Key;

public class Information implements Parcelable {

	public static final Parcelable.Creator<Information> CREATOR = new Parcelable.Creator<Information>() {

		public Information createFromParcel(Parcel source) {
			return new Information(source);
		}

		public Information[] newArray(int size) {
			return new Information[size];
		}
	};
	/**
	 * Field names double as data keys, so their mixed casing must stay as it is.
	 */
	@Key
	private String eMuleAppName;
	@Key
	private String version;
	@Key
	private String VersionCheck;
	@Key
	private Long Session;
	@Key
	private String CurFiles;
	@Key
	private Float CurDownload;
	@Key
	private String MaxDownload;
	@Key
	private Float CurUpload;
	@Key
	private String MaxUpload;
	@Key
	private Long CurConnection;
	@Key
	private Long MaxConnection;
	@Key
	private String CurUsers;
	@Key
	private String MaxUsers;

	public Information() {
		super();
	}
	/**
	 * Constructor used for creating the object from a parcel instance
	 * 
	 * @param in
	 *            The parcel instance
	 */
	protected Information(Parcel in) {
		this.eMuleAppName = in.readString();
		this.version = in.readString();
		this.VersionCheck = in.readString();
		// The marker is read first, and a long is read only when it is non-zero. For example, a
		// Session of 3600 arrives as 1 then 3600, and a null Session uses only the 0.
		this.Session = (in.readByte() == 0) ? null : in.readLong();
		this.CurFiles = in.readString();
		this.CurDownload = (in.readByte() == 0) ? null : in.readFloat();
		this.MaxDownload = in.readString();
		this.CurUpload = (in.readByte() == 0) ? null : in.readFloat();
		this.MaxUpload = in.readString();
		this.CurConnection = (in.readByte() == 0) ? null : in.readLong();
		this.MaxConnection = (in.readByte() == 0) ? null : in.readLong();
		this.CurUsers = in.readString();
		this.MaxUsers = in.readString();
	}

	public String geteMuleAppName() {
		return eMuleAppName;
	}

	public void seteMuleAppName(String eMuleAppName) {
		this.eMuleAppName = eMuleAppName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Long getSession() {
		return Session;
	}

	public void setSession(Long session) {
		Session = session;
	}

	public String getCurFiles() {
		return CurFiles;
	}

	public void setCurFiles(String curFiles) {
		CurFiles = curFiles;
	}

	public Float getCurDownload() {
		return CurDownload;
	}

	public void setCurDownload(Float curDownload) {
		CurDownload = curDownload;
	}

	public String getMaxDownload() {
		return MaxDownload;
	}

	public void setMaxDownload(String maxDownload) {
		MaxDownload = maxDownload;
	}

	public Float getCurUpload() {
		return CurUpload;
	}

	public void setCurUpload(Float curUpload) {
		CurUpload = curUpload;
	}

	public String getMaxUpload() {
		return MaxUpload;
	}

	public void setMaxUpload(String maxUpload) {
		MaxUpload = maxUpload;
	}

	public Long getCurConnection() {
		return CurConnection;
	}

	public void setCurConnection(Long curConnection) {
		CurConnection = curConnection;
	}

	public Long getMaxConnection() {
		return MaxConnection;
	}

	public void setMaxConnection(Long maxConnection) {
		MaxConnection = maxConnection;
	}

	public String getCurUsers() {
		return CurUsers;
	}

	public void setCurUsers(String curUsers) {
		CurUsers = curUsers;
	}

	public String getMaxUsers() {
		return MaxUsers;
	}

	public void setMaxUsers(String maxUsers) {
		MaxUsers = maxUsers;
	}
	
	public String getVersionCheck() {
		return VersionCheck;
	}

	public void setVersionCheck(String versionCheck) {
		VersionCheck = versionCheck;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The sequence from eMuleAppName to MaxUsers is the layout the Parcel constructor reads.
		dest.writeString(eMuleAppName);
		dest.writeString(version);
		dest.writeString(VersionCheck);
		// Writing only 0 for null stops the reader from consuming a value that was never written.
		if (Session == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeLong(Session);
		}
		dest.writeString(CurFiles);
		if (CurDownload == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeFloat(CurDownload);
		}
		dest.writeString(MaxDownload);
		if (CurUpload == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeFloat(CurUpload);
		}
		dest.writeString(MaxUpload);
		// The two connection numbers sit next to each other, so each needs its own marker. For
		// example, null and 500 give 0, then 1, 500.
		if (CurConnection == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeLong(CurConnection);
		}
		if (MaxConnection == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeLong(MaxConnection);
		}
		dest.writeString(CurUsers);
		dest.writeString(MaxUsers);
		
	}
}
