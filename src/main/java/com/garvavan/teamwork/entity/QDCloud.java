/*
 * Holds one cloud-drive entry as a mutable bean with a getter and setter per field, and implements
 * Parcelable so entries can travel in Intents and Bundles. CREATOR calls the protected Parcel
 * constructor, which reads the sixteen fields in the exact order writeToParcel writes them.
 * Strings use readString. type, status, power and moreCount use ints, and createTime, size, opTime
 * and readLength use longs. A new field must be written and read at the same position and with the
 * same primitive width, or every later value is misread.
 */
package com.garvavan.teamwork.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A cloud-drive entry. type: 2 folder, 3 file, 4 company root, 5 recent file, 7 date header,
 * 8 image in the recent grid; status: 0 uploading, 2 uploaded, 3 normal; times in seconds;
 * power bits: 1 download, 2 upload/create, 4 rename/delete (0 = unrestricted).
 */
public class QDCloud implements Parcelable {
    private String id;
    private String name;
    private int type;
    private int status;
    private String createName;
    private String createId;
    private long createTime;
    private String rootId;
    private String pId;
    /**
     * Byte count kept as a long, so sizes beyond the int range of about 2 GB still fit.
     */
    private long size;
    private String url;
    private String md5;
    private long opTime;
    /**
     * Bit mask of the flags in the class comment. For example 5 is 1|4, allowing download and
     * rename/delete but not upload/create, while 0 means no restriction.
     */
    private int power;
    private long readLength;
    private int moreCount;

    /**
     * Leaves every string null and every number 0; callers fill the entry through the setters.
     */
    public QDCloud() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getCreateName() {
        return createName;
    }

    public void setCreateName(String createName) {
        this.createName = createName;
    }

    public String getCreateId() {
        return createId;
    }

    public void setCreateId(String createId) {
        this.createId = createId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getRootId() {
        return rootId;
    }

    public void setRootId(String rootId) {
        this.rootId = rootId;
    }

    public String getpId() {
        return pId;
    }

    public void setpId(String pId) {
        this.pId = pId;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public long getOpTime() {
        return opTime;
    }

    public void setOpTime(long opTime) {
        this.opTime = opTime;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public long getReadLength() {
        return readLength;
    }

    public void setReadLength(long readLength) {
        this.readLength = readLength;
    }

    public int getMoreCount() {
        return moreCount;
    }

    public void setMoreCount(int moreCount) {
        this.moreCount = moreCount;
    }

    /**
     * Each read mirrors the matching write in writeToParcel. Reading size before pId, for
     * instance, would take the string's bytes as a long and shift everything after it.
     */
    protected QDCloud(Parcel in) {
        id = in.readString();
        name = in.readString();
        type = in.readInt();
        status = in.readInt();
        createName = in.readString();
        createId = in.readString();
        createTime = in.readLong();
        rootId = in.readString();
        pId = in.readString();
        size = in.readLong();
        url = in.readString();
        md5 = in.readString();
        opTime = in.readLong();
        power = in.readInt();
        readLength = in.readLong();
        moreCount = in.readInt();
    }

    /**
     * A null string field is recorded by Parcel.writeString and comes back as null from
     * readString, so unset fields round-trip unchanged.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeInt(status);
        dest.writeString(createName);
        dest.writeString(createId);
        dest.writeLong(createTime);
        dest.writeString(rootId);
        dest.writeString(pId);
        dest.writeLong(size);
        dest.writeString(url);
        dest.writeString(md5);
        dest.writeLong(opTime);
        dest.writeInt(power);
        dest.writeLong(readLength);
        dest.writeInt(moreCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<QDCloud> CREATOR = new Creator<QDCloud>() {
        @Override
        public QDCloud createFromParcel(Parcel in) {
            // Delegates to the protected constructor, which is where all field reads happen.
            return new QDCloud(in);
        }

        @Override
        public QDCloud[] newArray(int size) {
            // Returns an array of nulls of the requested length, which Parcel uses when reading
            // typed arrays.
            return new QDCloud[size];
        }
    };
}
