/*
 * Carries download totals, three as strings and the speed as a nullable Float, and parcels them so
 * Transfer can pass them along with its download list.
 */
package it.jalrarel.android.bean.emule;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.api.client.util.Key;

public class DownloadsStats implements Parcelable {
	@Key
	private String TotalDownSize;
	@Key
	private String TotalDownTransferred;
	/**
	 * Boxed so it can be null, which is why the parcel puts a marker before it.
	 */
	@Key
	private Float TotalDownSpeed;
	@Key
	private String TotalFiles;

	public String getTotalDownSize() {
		return TotalDownSize;
	}

	public void setTotalDownSize(String totalDownSize) {
		this.TotalDownSize = totalDownSize;
	}

	public String getTotalDownTransferred() {
		return TotalDownTransferred;
	}

	public void setTotalDownTransferred(String totalDownTransferred) {
		this.TotalDownTransferred = totalDownTransferred;
	}

	public Float getTotalDownSpeed() {
		return TotalDownSpeed;
	}

	public void setTotalDownSpeed(Float totalDownSpeed) {
		this.TotalDownSpeed = totalDownSpeed;
	}

	public String getTotalFiles() {
		return TotalFiles;
	}

	public void setTotalFiles(String TotalFiles) {
		this.TotalFiles = TotalFiles;
	}

	public DownloadsStats() {

	}

	public DownloadsStats(Parcel in) {
		TotalDownSize = in.readString();
		TotalDownTransferred = in.readString();
		// A zero marker means null and no float follows. For example, a speed of 12.5 arrives as
		// marker 1 then 12.5.
		TotalDownSpeed = (in.readByte() == 0) ? null : in.readFloat();
		TotalFiles = in.readString();
	}
	
	public static final Creator<DownloadsStats> CREATOR = new Creator<DownloadsStats>() {
		public DownloadsStats[] newArray(int size) {
			return new DownloadsStats[size];
		}

		public DownloadsStats createFromParcel(Parcel source) {
			return new DownloadsStats(source);
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(TotalDownSize);
		dest.writeString(TotalDownTransferred);
		// The marker must come before the float, as the constructor reads it; skipping it would
		// shift the read of TotalFiles.
		if (TotalDownSpeed == null) {
			dest.writeByte((byte) 0);
		}else{
			dest.writeByte((byte) 1);
			dest.writeFloat(TotalDownSpeed);
		}
		dest.writeString(TotalFiles);
		
	}
}
