/*
 * Extends the status bean with three graph strings and parcels them after the inherited fields.
 * The Parcel constructor calls super(in) before reading its own fields, and writeToParcel calls
 * super before writing. Parent and child data therefore stay in step only while both sides keep
 * that order.
 */
package it.jalrarel.android.bean.emule;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.api.client.util.Key;

public class Graphs extends Information implements Parcelable {

	/**
	 * Class.getField also finds inherited static fields, so without this declaration the
	 * Information CREATOR would be used and would build a plain Information.
	 */
	public static final Parcelable.Creator<Graphs> CREATOR = new Creator<Graphs>() {

		@Override
		public Graphs createFromParcel(Parcel source) {
			return new Graphs(source);
		}

		@Override
		public Graphs[] newArray(int size) {
			return new Graphs[size];
		}
	};
	@Key
	private String GraphDownload;
	@Key
	private String GraphUpload;
	@Key
	private String GraphConnections;



	public Graphs() {
	}

	/**
	 * The parent fields come first, then the graph strings in download, upload, connections order.
	 */
	public Graphs(Parcel in) {
		super(in);
		GraphDownload = in.readString();
		GraphUpload = in.readString();
		GraphConnections = in.readString();
	}

	/**
	 * @return the uploadgraph
	 */
	public String getGraphUpload() {
		return GraphUpload;
	}

	/**
	 * @param graphString
	 *            the uploadgraph to set
	 */
	public void setGraphUpload(String graphString) {
		GraphUpload = graphString;
	}

	/**
	 * @return the connectiongraph
	 */
	public String getGraphConnections() {
		return GraphConnections;
	}

	/**
	 * @param graphString
	 *            the connectiongraph to set
	 */
	public void setGraphConnections(String graphString) {
		GraphConnections = graphString;
	}

	/**
	 * @return the downloadgraph
	 */
	public String getGraphDownload() {
		return GraphDownload;
	}

	/**
	 * @param downloadinfo
	 *            the downloadgraph to set
	 */
	public void setGraphDownload(final String downloadinfo) {
		GraphDownload = downloadinfo;
	}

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
		// This call must stay first to match super(in) in the Parcel constructor.
		super.writeToParcel(dest, flags);
		dest.writeString(GraphDownload);
		dest.writeString(GraphUpload);
		dest.writeString(GraphConnections);
	}
}
