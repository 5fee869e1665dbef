/*
 * Holds one release as the update server sends it: build, package path, md5 and the force and wipe
 * flags. Gson fills it from the server's JSON, and Parcelable carries it in Bundles between
 * screens. The Parcel constructor reads the fields in the same order that writeToParcel writes
 * them.
 */
package com.brimevia.services.newapiretrofit.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A release as the update server describes it (read with Gson from its JSON): the build it
 * installs, where the package is, its md5 and how it is to be installed.
 */
public class Rom implements Parcelable {
    private String build;
    private String path;
    private String md5;
    private boolean forceUpdate;
    private boolean wipeData;

    /**
     * Used when Gson creates a Rom, which then sets the fields by their names.
     */
    public Rom() {
    }

    /**
     * The read order must match writeToParcel exactly: build, path, md5, forceUpdate, wipeData.
     */
    protected Rom(Parcel in) {
        build = in.readString();
        path = in.readString();
        md5 = in.readString();
        // Booleans travel as single bytes, and any non-zero byte reads as true.
        forceUpdate = in.readByte() != 0;
        wipeData = in.readByte() != 0;
    }

    public static final Creator<Rom> CREATOR = new Creator<Rom>() {
        @Override
        public Rom createFromParcel(Parcel in) {
            return new Rom(in);
        }

        @Override
        public Rom[] newArray(int size) {
            return new Rom[size];
        }
    };

    public String getBuild() {
        return build;
    }

    public String getPath() {
        return path;
    }

    /**
     * The only setter, so path is the one field that can change after parsing.
     */
    public void setPath(String path) {
        this.path = path;
    }

    public String getMd5() {
        return md5;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public boolean isWipeData() {
        return wipeData;
    }

    @Override
    public int describeContents() {
        // 0: a Rom holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(build);
        dest.writeString(path);
        dest.writeString(md5);
        dest.writeByte((byte) (forceUpdate ? 1 : 0));
        dest.writeByte((byte) (wipeData ? 1 : 0));
    }
}
