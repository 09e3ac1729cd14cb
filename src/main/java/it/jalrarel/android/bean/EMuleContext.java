/*
 * Parcelable holder for session state passed between Android components: transfer data, user info,
 * language strings, categories, the current category and template info. The Parcel constructor
 * must read fields in exactly the order writeToParcel writes them, because a Parcel is a plain
 * sequence with no field names; CREATOR ties the two together.
 */
package it.jalrarel.android.bean;

import android.os.Parcel;
import android.os.Parcelable;

import it.jalrarel.android.Utility;
import it.jalrarel.android.bean.emule.Transfer;

public class EMuleContext implements Parcelable {

	private Transfer transfer;
	private MyInfo myInfo;
	private SparseStringArrayParcelable languageStrings;
	private Category[] categories;
	/**
	 * Starting value kept until setCurrentCategory is called; it travels through the parcel
	 * unchanged.
	 */
	private int currentCategory = -999;
	private TemplateInfo templateInfo;
	
	public EMuleContext() {
		super();
	}

	protected EMuleContext(Parcel in) {
		// readValue needs each type's class loader to rebuild nested objects; any of these fields
		// comes back null if it was null when written.
		transfer = (Transfer) in.readValue(Transfer.class.getClassLoader());
		myInfo = (MyInfo) in.readValue(MyInfo.class.getClassLoader());
		languageStrings = (SparseStringArrayParcelable) in.readValue(SparseStringArrayParcelable.class.getClassLoader());
		// readArray yields an Object[], which cannot be cast straight to Category[], so
		// Utility.castArray is used to get the typed array.
		categories = Utility.castArray(in.readArray(Category.class.getClassLoader()), Category.class);
		currentCategory = in.readInt();
		templateInfo = (TemplateInfo) in.readValue(TemplateInfo.class.getClassLoader());
	}

	public Transfer getTransfer() {
		return transfer;
	}

	public void setTransfer(Transfer transfer) {
		this.transfer = transfer;
	}

	public MyInfo getMyInfo() {
		return myInfo;
	}

	public void setMyInfo(MyInfo myInfo) {
		this.myInfo = myInfo;
	}

	public SparseStringArrayParcelable getLanguageStrings() {
		return languageStrings;
	}

	public void setLanguageStrings(SparseStringArrayParcelable languageStrings) {
		this.languageStrings = languageStrings;
	}

	public Category[] getCategories() {
		return categories;
	}

	public void setCategories(Category[] categories) {
		this.categories = categories;
	}

	public int getCurrentCategory() {
		return currentCategory;
	}

	public void setCurrentCategory(int currentCategory) {
		this.currentCategory = currentCategory;
	}

	public TemplateInfo getTemplateInfo() {
		return templateInfo;
	}

	public void setTemplateInfo(TemplateInfo templateInfo) {
		this.templateInfo = templateInfo;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(transfer);
		dest.writeValue(myInfo);
		dest.writeValue(languageStrings);
		dest.writeArray(categories);
		dest.writeInt(currentCategory);
		dest.writeValue(templateInfo);
	}

	public static final Parcelable.Creator<EMuleContext> CREATOR = new Parcelable.Creator<EMuleContext>() {
		@Override
		public EMuleContext createFromParcel(Parcel in) {
			return new EMuleContext(in);
		}

		@Override
		public EMuleContext[] newArray(int size) {
			return new EMuleContext[size];
		}
	};

}
