/*
 * Gives an int-to-String SparseArray Parcelable support. It writes the entry count and then each
 * key and value pair in index order. The creator reads the count and puts the pairs back.
 */
package it.jalrarel.android.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

/**
 * The language strings of the server, by id, that travel in EMuleContext.
 */
public class SparseStringArrayParcelable extends SparseArray<String> implements Parcelable {

	public static final Parcelable.Creator<SparseStringArrayParcelable> CREATOR = new Parcelable.Creator<SparseStringArrayParcelable>() {
		public SparseStringArrayParcelable createFromParcel(Parcel in) {
			SparseStringArrayParcelable array = new SparseStringArrayParcelable();
			int size = in.readInt();
			for (int i = 0; i < size; i++) {
				array.put(in.readInt(), in.readString());
			}
			return array;
		}

		public SparseStringArrayParcelable[] newArray(int size) {
			return new SparseStringArrayParcelable[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(size());
		// In a SparseArray, index order is ascending key order. For example, {3: a, 7: b} is
		// written as 2, 3, a, 7, b.
		for (int i = 0; i < size(); i++) {
			dest.writeInt(keyAt(i));
			dest.writeString(valueAt(i));
		}
	}
}
