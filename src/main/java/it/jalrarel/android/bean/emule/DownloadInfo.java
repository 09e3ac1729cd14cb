/*
 * Holds one download-list entry as twelve nullable strings and moves it between Android components
 * as a Parcel. The @Key annotations let the Google client data mapper fill each field from the
 * data key with the same name. Because of that, each field name keeps the exact spelling and case
 * of its key. The Parcel constructor reads the strings in the order writeToParcel writes them.
 * Transfer rebuilds each list element through CREATOR.
 */
package it.jalrarel.android.bean.emule;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.api.client.util.Key;

public class DownloadInfo implements Parcelable{

    /**
     * Android finds this by name through reflection when unparceling, so it must stay public,
     * static and named CREATOR.
     */
    public static final Parcelable.Creator<DownloadInfo> CREATOR = new Parcelable.Creator<DownloadInfo>() {
        public DownloadInfo createFromParcel(Parcel source) {
            return new DownloadInfo(source);
        }

        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };
    @Key
    private String fname;
    @Key
    private String DownState;
    @Key
    private String FileType;
    @Key
    private String filehash;
    @Key
    private String Size;
    @Key
    private String Completed;
    @Key
    private String Speed;
    @Key
    private String Sources;
    @Key
    private String PrioVal;
    @Key
    private String Category;
    @Key
    private String FileInfo;
    @Key
    private String ed2k;

    /**
     * Every field starts null; the no-argument form lets the data mapper create the object before
     * setting the annotated fields.
     */
    public DownloadInfo() {

    }

    /**
     * Moving or adding a read here without the same change in writeToParcel shifts every later
     * string into the wrong field. A string written as null reads back as null.
     */
    public DownloadInfo(Parcel in) {
        fname = in.readString();
        DownState = in.readString();
        FileType = in.readString();
        filehash = in.readString();
        Size = in.readString();
        Completed = in.readString();
        Speed = in.readString();
        Sources = in.readString();
        PrioVal = in.readString();
        Category = in.readString();
        FileInfo = in.readString();
        ed2k = in.readString();
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public String getDownState() {
        return DownState;
    }

    public void setDownState(String downState) {
        DownState = downState;
    }

    public String getFilehash() {
        return filehash;
    }

    public void setFilehash(String filehash) {
        this.filehash = filehash;
    }

    public String getSize() {

        return this.Size;
    }

    public void setSize(String size) {
        Size = size;
    }

    public String getCompleted() {
        return this.Completed;
    }

    public void setCompleted(String completed) {
        Completed = completed;
    }

    public String getSpeed() {
        return this.Speed;
    }

    public void setSpeed(String speed) {
        Speed = speed;
    }

    public String getSources() {
        return Sources;
    }

    public void setSources(String sources) {
        Sources = sources;
    }

    public String getPrioVal() {
        return PrioVal;
    }

    public void setPrioVal(String prioVal) {
        PrioVal = prioVal;
    }

    public String getCategory() {
        return Category;
    }

    public void setCategory(String category) {
        Category = category;
    }

    public String getFileInfo() {
        return FileInfo;
    }

    public void setFileInfo(String fileInfo) {
        FileInfo = fileInfo;
    }

    public String getEd2k() {
        return ed2k;
    }

    public void setEd2k(String ed2k) {
        this.ed2k = ed2k;
    }

    public String getFileType() {
        return FileType;
    }

    public void setFileType(String fileType) {
        FileType = fileType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * FileType goes third, right after DownState, even though its accessors sit last in the class;
     * the constructor relies on this sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fname);
        dest.writeString(DownState);
        dest.writeString(FileType);
        dest.writeString(filehash);
        dest.writeString(Size);
        dest.writeString(Completed);
        dest.writeString(Speed);
        dest.writeString(Sources);
        dest.writeString(PrioVal);
        dest.writeString(Category);
        dest.writeString(FileInfo);
        dest.writeString(ed2k);
    }
}
