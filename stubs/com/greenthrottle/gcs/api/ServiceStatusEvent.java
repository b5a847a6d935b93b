// Stand-in for the outside controller service's API: a status report, its data mostly an address or
// "address=value".
package com.greenthrottle.gcs.api;

import android.os.Parcel;
import android.os.Parcelable;

public class ServiceStatusEvent implements Parcelable {
    public enum StatusCode {
        INVALID,
        NEW_CONTROLLER_FOUND,
        CONTROLLER_CONNECT_ATTEMPT,
        CONTROLLER_CONNECTED,
        CONTROLLER_CONNECT_FAILED,
        CONTROLLER_DISCONNECTED,
        CONTROLLER_VERSION,
        CONTROLLER_DISCOVERYSCAN_STARTED,
        CONTROLLER_DISCOVERYSCAN_FINISHED,
        QUERY_BOUND_CONTROLLERS_VALUE,
        AUTOCONNECT_ENABLED,
        AUTOCONNECT_DISABLED,
        AUTOCONNECT_BEGIN,
        AUTOCONNECT_END,
        AUTOCONNECT_SKIP
    }

    private final StatusCode mCode;
    private final String mEncodedData;

    public ServiceStatusEvent(StatusCode code, String encodedData) {
        mCode = code;
        mEncodedData = encodedData;
    }

    public StatusCode code() {
        return mCode;
    }

    public String encodedData() {
        return mEncodedData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mCode.name());
        out.writeString(mEncodedData);
    }

    public static final Creator<ServiceStatusEvent> CREATOR = new Creator<ServiceStatusEvent>() {
        public ServiceStatusEvent createFromParcel(Parcel in) {
            return new ServiceStatusEvent(StatusCode.valueOf(in.readString()), in.readString());
        }

        public ServiceStatusEvent[] newArray(int size) {
            return new ServiceStatusEvent[size];
        }
    };
}
