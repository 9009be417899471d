/*
 * Holds one download's source URL, target path, expected MD5 and size in bytes, and travels
 * through a Bundle as a Parcelable. The fields are set once and afterwards only read.
 */
package com.calmebex.sisyphus;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * It's responsible for information of a download request.
 */
public final class DownloadRequest implements Parcelable {
    /**
     * Rebuilds a request from a Parcel written by writeToParcel.
     */
    public static final Parcelable.Creator<DownloadRequest> CREATOR = new Parcelable.Creator<DownloadRequest>() {
        public DownloadRequest createFromParcel(Parcel in) {
            return new DownloadRequest(in);
        }

        public DownloadRequest[] newArray(int size) {
            return new DownloadRequest[size];
        }
    };

    private String url;
    private String path;
    private String md5;
    private int size;

    public DownloadRequest(String url, String path, String md5, int size) {
        this.url = url;
        this.path = path;
        this.md5 = md5;
        this.size = size;
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them (url, path, md5, size); a
     * change on one side needs the same change on the other.
     */
    private DownloadRequest(Parcel in) {
        this.url = in.readString();
        this.path = in.readString();
        this.md5 = in.readString();
        this.size = in.readInt();
    }

    public String getMd5() {
        return md5;
    }

    public String getPath() {
        return path;
    }

    public int getSize() {
        return size;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(path);
        out.writeString(md5);
        out.writeInt(size);
    }
}
