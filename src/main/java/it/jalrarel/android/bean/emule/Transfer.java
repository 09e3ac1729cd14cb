/*
 * Bundles the inherited status fields with download and upload lists, their stats objects and a
 * CatBox string, and parcels the whole tree. Parcel.writeList writes each element with its class
 * name, so DownloadInfo and UploadInfo are rebuilt through their own CREATOR fields. The stats
 * objects go through writeValue, which records either null or the Parcelable with its class. The
 * Parcel constructor mirrors writeToParcel step by step after super(in).
 */
package it.jalrarel.android.bean.emule;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.api.client.util.Key;

import java.util.ArrayList;
import java.util.List;

public class Transfer extends Information implements Parcelable {
	@Key
	private List<DownloadInfo> TransferDown;
	@Key
	private DownloadsStats TransferDownStats;
	@Key
	private List<UploadInfo> TransferUp;
	@Key
	private UploadsStats TransferUpStats;
	@Key
	private String CatBox;
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// The marker keeps null and empty apart. A null list reads back as null, and an empty one
		// reads back as a new empty ArrayList.
		if (TransferDown == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeList(TransferDown);
		}
		// writeValue tags null itself, so the stats objects need no separate marker.
		dest.writeValue(TransferDownStats);
		if (TransferUp == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeList(TransferUp);
		}
		dest.writeValue(TransferUpStats);
		dest.writeString(CatBox);
	}

	public Transfer() {
	}

	/**
	 * Reads in the same order writeToParcel writes: parent fields, download list, download stats,
	 * upload list, upload stats, category box.
	 */
	protected Transfer(Parcel in) {
		super(in);
		// This checks for exactly 1, the value the writer uses. The class loader lets readList
		// resolve the app's DownloadInfo class.
		if (in.readByte() == 1) {
			this.TransferDown = new ArrayList<DownloadInfo>();
			in.readList(this.TransferDown, DownloadInfo.class.getClassLoader());
		} else {
			this.TransferDown = null;
		}
		// The cast holds only while the writer puts a DownloadsStats or null at this position.
		this.TransferDownStats = (DownloadsStats) in
				.readValue(DownloadsStats.class.getClassLoader());
		if (in.readByte() == 1) {
			this.TransferUp = new ArrayList<UploadInfo>();
			in.readList(this.TransferUp, UploadInfo.class.getClassLoader());
		} else {
			this.TransferUp = null;
		}
		this.TransferUpStats = (UploadsStats) in
				.readValue(UploadsStats.class.getClassLoader());
		this.CatBox = in.readString();

	}

	/**
	 * Declared here so that unparceling builds a Transfer rather than using the CREATOR inherited
	 * from Information.
	 */
	public static final Parcelable.Creator<Transfer> CREATOR = new Parcelable.Creator<Transfer>() {

		public Transfer createFromParcel(Parcel in) {
			return new Transfer(in);
		}

		public Transfer[] newArray(int size) {
			return new Transfer[size];
		}
	};

	// TransferDown
	/**
	 * @return the TransferDown
	 */
	public List<DownloadInfo> getTransferDown() {
		return TransferDown;
	}

	/**
	 * @param transferDown
	 *            the TransferDown to set
	 */
	public void setTransferDown(List<DownloadInfo> transferDown) {
		TransferDown = transferDown;
	}

	// TransferDownStats
	public DownloadsStats getTransferDownStats() {
		return TransferDownStats;
	}

	public void setTransferDownStats(
			DownloadsStats transferDownStats) {
		TransferDownStats = transferDownStats;
	}

	// TransferUp
	/**
	 * @return the Uploadinfo
	 */
	public List<UploadInfo> getTransferUp() {
		return TransferUp;
	}

	/**
	 * @param uploadinfo
	 *            the Uploadinfo to set
	 */
	public void setTransferUp(List<UploadInfo> uploadinfo) {
		TransferUp = uploadinfo;
	}

	// TransferUpStats
	public UploadsStats getTransferUpStats() {
		return TransferUpStats;
	}

	public void setTransferUpStats(UploadsStats transferUpStats) {
		TransferUpStats = transferUpStats;
	}

	/**
	 * @return the CatBox
	 */
	public String getCatBox() {
		return CatBox;
	}

	/**
	 * @param catBox the CatBox to set
	 */
	public void setCatBox(String catBox) {
		CatBox = catBox;
	}
}
