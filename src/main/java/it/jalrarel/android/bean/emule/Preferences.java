package it.jalrarel.android.bean.emule;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.api.client.util.Key;

/**
 * Limit settings, all nullable Integers so that a key absent from the JSON stays null. Field names
 * double as JSON keys.
 */
public class Preferences extends Information implements Parcelable {
	@Key
	private Integer MaxCapDownVal;
	@Key
	private Integer MaxCapUpVal;
	@Key
	private Integer MaxDownVal;
	@Key
	private Integer MaxUpVal;
	@Key
	private Integer MaxSourcesVal;
	@Key
	private Integer MaxConnectionsVal;
	@Key
	private Integer MaxConnectionsPer5Val;

	public Preferences() {
	}

	/**
	 * The Information fields come first. Then each field is read as a one-byte marker, then an int
	 * only when the marker is non-zero. A zero marker leaves the field null. Fields are read in
	 * declaration order, from MaxCapDownVal to MaxConnectionsPer5Val.
	 */
	public Preferences(Parcel in) {
		super(in);
		this.MaxCapDownVal = (in.readByte() == 0) ? null : in.readInt();
		this.MaxCapUpVal = (in.readByte() == 0) ? null : in.readInt();
		this.MaxDownVal = (in.readByte() == 0) ? null : in.readInt();
		this.MaxUpVal = (in.readByte() == 0) ? null : in.readInt();
		this.MaxSourcesVal = (in.readByte() == 0) ? null : in.readInt();
		this.MaxConnectionsVal = (in.readByte() == 0) ? null : in.readInt();
		this.MaxConnectionsPer5Val = (in.readByte() == 0) ? null : in.readInt();
	}

	/**
	 * Android finds this field by name; it rebuilds instances through the Parcel constructor
	 * above.
	 */
	public static final Parcelable.Creator<Preferences> CREATOR = new Parcelable.Creator<Preferences>() {
		public Preferences createFromParcel(Parcel source) {
			return new Preferences(source);
		}

		public Preferences[] newArray(int size) {
			return new Preferences[size];
		}
	};

	/**
	 * @return the MaxCapDownVal
	 */
	public Integer getMaxCapDownVal() {
		return MaxCapDownVal;
	}

	/**
	 * @param maxCapDownVal
	 *            the MaxCapDownVal to set
	 */
	public void setMaxCapDownVal(Integer maxCapDownVal) {
		MaxCapDownVal = maxCapDownVal;
	}

	/**
	 * @return the MaxCapUpVal
	 */
	public Integer getMaxCapUpVal() {
		return MaxCapUpVal;
	}

	/**
	 * @param maxCapUpVal
	 *            the MaxCapUpVal to set
	 */
	public void setMaxCapUpVal(Integer maxCapUpVal) {
		MaxCapUpVal = maxCapUpVal;
	}

	/**
	 * @return the MaxDownVal
	 */
	public Integer getMaxDownVal() {
		return MaxDownVal;
	}

	/**
	 * @param maxDownVal
	 *            the MaxDownVal to set
	 */
	public void setMaxDownVal(Integer maxDownVal) {
		MaxDownVal = maxDownVal;
	}

	/**
	 * @return the MaxUpVal
	 */
	public Integer getMaxUpVal() {
		return MaxUpVal;
	}

	/**
	 * @param maxUpVal
	 *            the MaxUpVal to set
	 */
	public void setMaxUpVal(Integer maxUpVal) {
		MaxUpVal = maxUpVal;
	}

	/**
	 * @return the MaxSourcesVal
	 */
	public Integer getMaxSourcesVal() {
		return MaxSourcesVal;
	}

	/**
	 * @param maxSourcesVal
	 *            the MaxSourcesVal to set
	 */
	public void setMaxSourcesVal(Integer maxSourcesVal) {
		MaxSourcesVal = maxSourcesVal;
	}

	/**
	 * @return the MaxConnectionsVal
	 */
	public Integer getMaxConnectionsVal() {
		return MaxConnectionsVal;
	}

	/**
	 * @param maxConnectionsVal
	 *            the MaxConnectionsVal to set
	 */
	public void setMaxConnectionsVal(Integer maxConnectionsVal) {
		MaxConnectionsVal = maxConnectionsVal;
	}

	/**
	 * @return the MaxConnectionsPer5Val
	 */
	public Integer getMaxConnectionsPer5Val() {
		return MaxConnectionsPer5Val;
	}

	/**
	 * @param maxConnectionsPer5Val
	 *            the MaxConnectionsPer5Val to set
	 */
	public void setMaxConnectionsPer5Val(Integer maxConnectionsPer5Val) {
		MaxConnectionsPer5Val = maxConnectionsPer5Val;
	}

	/**
	 * Fields are written in the same sequence the constructor reads them, after the Information
	 * fields. Each starts with a presence marker written as an int: 1 and then the value when set,
	 * or only 0 when null. For example, a MaxUpVal of 50 gives 1, 50, and a null MaxUpVal gives a
	 * lone 0.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// MaxCapDownVal
		if (MaxCapDownVal != null) {
			dest.writeInt(1);
			dest.writeInt(MaxCapDownVal);
		} else {
			dest.writeInt(0);
		}
		// MaxCapUpVal
		if (MaxCapUpVal != null) {
			dest.writeInt(1);
			dest.writeInt(MaxCapUpVal);
		} else {
			dest.writeInt(0);
		}
		// MaxDownVal
		if (MaxDownVal != null) {
			dest.writeInt(1);
			dest.writeInt(MaxDownVal);
		} else {
			dest.writeInt(0);
		}
		// MaxUpVal
		if (MaxUpVal != null) {
			dest.writeInt(1);
			dest.writeInt(MaxUpVal);
		} else {
			dest.writeInt(0);
		}
		// MaxSourcesVal
		if (MaxSourcesVal != null) {
			dest.writeInt(1);
			dest.writeInt(MaxSourcesVal);
		} else {
			dest.writeInt(0);
		}
		// MaxConnectionsVal
		if (MaxConnectionsVal != null) {
			dest.writeInt(1);
			dest.writeInt(MaxConnectionsVal);
		} else {
			dest.writeInt(0);
		}
		// MaxConnectionsPer5Val
		if (MaxConnectionsPer5Val != null) {
			dest.writeInt(1);
			dest.writeInt(MaxConnectionsPer5Val);
		} else {
			dest.writeInt(0);
		}
	}
}
