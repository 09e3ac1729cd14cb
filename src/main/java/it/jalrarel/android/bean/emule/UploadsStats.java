/*
 * Keeps three upload totals as nullable strings and parcels them in TotalUp, TotalUpTransferred,
 * TotalUpSpeed order. Transfer writes it with writeValue and gets it back by casting readValue.
 */
package it.jalrarel.android.bean.emule;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.api.client.util.Key;

public class UploadsStats implements Parcelable {

	public static final Parcelable.Creator<UploadsStats> CREATOR = new Parcelable.Creator<UploadsStats>() {
		public UploadsStats createFromParcel(Parcel in) {
			return new UploadsStats(in);
		}

		public UploadsStats[] newArray(int size) {
			return new UploadsStats[size];
		}
	};
	@Key
	private String TotalUp;
	@Key
	private String TotalUpTransferred;
	/**
	 * This speed is a String, unlike TotalDownSpeed in DownloadsStats, so the parcel needs no
	 * marker for it.
	 */
	@Key
	private String TotalUpSpeed;

	public UploadsStats() {

	}

	/**
	 * This is protected, so code outside the package that is not a subclass gets parceled
	 * instances through CREATOR.
	 */
	protected UploadsStats(Parcel in) {
		this.TotalUp = in.readString();
		this.TotalUpTransferred = in.readString();
		this.TotalUpSpeed = in.readString();
	}

	/**
	 * @return the TotalUpTransferred
	 */
	public String getTotalUpTransferred() {
		return TotalUpTransferred;
	}

	/**
	 * @param totalUpTransferred
	 *            the TotalUpTransferred to set
	 */
	public void setTotalUpTransferred(String totalUpTransferred) {
		TotalUpTransferred = totalUpTransferred;
	}

	/**
	 * @return the TotalUpSpeed
	 */
	public String getTotalUpSpeed() {
		return TotalUpSpeed;
	}

	/**
	 * @param totalUpSpeed
	 *            the TotalUpSpeed to set
	 */
	public void setTotalUpSpeed(String totalUpSpeed) {
		TotalUpSpeed = totalUpSpeed;
	}

	/**
	 * @return the TotalUp
	 */
	public String getTotalUp() {
		return TotalUp;
	}

	/**
	 * @param totalUp
	 *            the TotalUp to set
	 */
	public void setTotalUp(String totalUp) {
		TotalUp = totalUp;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match the constructor's reads, or the values land in the wrong fields.
		dest.writeString(TotalUp);
		dest.writeString(TotalUpTransferred);
		dest.writeString(TotalUpSpeed);
	}
}
