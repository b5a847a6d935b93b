// Stand-in for the outside controller service's API: what the service knows of one controller.
package com.greenthrottle.gcs.api;

import android.os.Parcel;
import android.os.Parcelable;

public class ControllerInfo implements Parcelable {
    private final String mBtAddress;
    private final String mName;
    private final String mSysCName;
    private final String mState;
    private final boolean mSaved;

    /**
     * @param name     the controller's own name, null when it is not in range
     * @param sysCName the player name the service gave it, null when it is not connected
     * @param state    CONNECTED, IN_RANGE or OUT_OF_RANGE
     */
    public ControllerInfo(String btAddress, String name, String sysCName, String state, boolean saved) {
        mBtAddress = btAddress;
        mName = name;
        mSysCName = sysCName;
        mState = state;
        mSaved = saved;
    }

    public String btAddress() {
        return mBtAddress;
    }

    public String name() {
        return mName;
    }

    public String sysCName() {
        return mSysCName;
    }

    public String state() {
        return mState;
    }

    public boolean isSaved() {
        return mSaved;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mBtAddress);
        out.writeString(mName);
        out.writeString(mSysCName);
        out.writeString(mState);
        out.writeInt(mSaved ? 1 : 0);
    }

    public static final Creator<ControllerInfo> CREATOR = new Creator<ControllerInfo>() {
        public ControllerInfo createFromParcel(Parcel in) {
            return new ControllerInfo(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readInt() != 0);
        }

        public ControllerInfo[] newArray(int size) {
            return new ControllerInfo[size];
        }
    };
}
