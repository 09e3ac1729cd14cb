/*
 * One search result row held as five strings, with setters for building it and Parcelable support
 * for passing it between components. The Parcel constructor reads name, size, hash, sources and
 * type in the order writeToParcel writes them.
 */
package it.jalrarel.android.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the server's search results.
 */
public class SearchResult implements Parcelable {

	public static final Parcelable.Creator<SearchResult> CREATOR = new Parcelable.Creator<SearchResult>() {
		public SearchResult createFromParcel(Parcel in) {
			return new SearchResult(in);
		}

		public SearchResult[] newArray(int size) {
			return new SearchResult[size];
		}
	};

	private String fileName;
	private String fileSize;
	private String fileHash;
	private String sources;
	private String fileType;

	/**
	 * This constructor sits beside the Parcel one so callers can build an empty row and fill it
	 * with the setters.
	 */
	public SearchResult() {
	}

	/**
	 * A Parcel holds values without names, so reading in any other order would put, for example,
	 * the hash into fileSize.
	 */
	protected SearchResult(Parcel in) {
		fileName = in.readString();
		fileSize = in.readString();
		fileHash = in.readString();
		sources = in.readString();
		fileType = in.readString();
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public String getFileHash() {
		return fileHash;
	}

	public void setFileHash(String fileHash) {
		this.fileHash = fileHash;
	}

	public String getSources() {
		return sources;
	}

	public void setSources(String sources) {
		this.sources = sources;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fileName);
		dest.writeString(fileSize);
		dest.writeString(fileHash);
		dest.writeString(sources);
		dest.writeString(fileType);
	}
}
