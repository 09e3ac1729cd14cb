/*
 * Holds one upload-list entry as six nullable strings and parcels them. Transfer parcels a list of
 * these and rebuilds each one through CREATOR. The Parcel constructor reads in the order
 * writeToParcel writes, ClientState first and Speed last.
 */
package it.jalrarel.android.bean.emule;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.api.client.util.Key;

public class UploadInfo implements Parcelable {
	@Key
	private String ClientState;
	@Key
	private String ClientSoftV;
	@Key
	private String Username;
	@Key
	private String FileName;
	@Key
	private String SessionRatio;
	@Key
	private String Speed;

	public UploadInfo() {
	}

	/**
	 * This is protected, so other code creates an instance from a parcel through CREATOR.
	 */
	protected UploadInfo(Parcel in) {
		this.ClientState = in.readString();
		this.ClientSoftV = in.readString();
		this.Username = in.readString();
		this.FileName = in.readString();
		this.SessionRatio = in.readString();
		this.Speed = in.readString();
	}

	public static final Parcelable.Creator<UploadInfo> CREATOR = new Parcelable.Creator<UploadInfo>() {

		public UploadInfo createFromParcel(Parcel in) {
			return new UploadInfo(in);
		}

		public UploadInfo[] newArray(int size) {
			return new UploadInfo[size];
		}
	};

	public String getClientState() {
		return ClientState;
	}

	public void setClientState(String clientState) {
		this.ClientState = clientState;
	}

	public String getClientSoftV() {
		return ClientSoftV;
	}

	public void setClientSoftV(String clientSoftV) {
		this.ClientSoftV = clientSoftV;
	}

	public String getUsername() {
		return Username;
	}

	public void setUsername(String username) {
		Username = username;
	}

	public String getFileName() {
		return FileName;
	}

	public void setFileName(String fileName) {
		this.FileName = fileName;
	}

	public String getSessionRatio() {
		return SessionRatio;
	}

	public void setSessionRatio(String sessionRatio) {
		this.SessionRatio = sessionRatio;
	}

	public String getSpeed() {
		return Speed;
	}

	public void setSpeed(String speed) {
		this.Speed = speed;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Changing this order without changing the constructor puts each later string into the
		// wrong field.
		dest.writeString(ClientState);
		dest.writeString(ClientSoftV);
		dest.writeString(Username);
		dest.writeString(FileName);
		dest.writeString(SessionRatio);
		dest.writeString(Speed);
		
	}
}
