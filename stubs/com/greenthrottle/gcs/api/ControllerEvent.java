// Stand-in for the outside controller service's API: a button or stick event of a connected controller.
package com.greenthrottle.gcs.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ControllerEvent implements Parcelable {
    private final String mId;
    private final String mCode;
    private final String mAction;
    private final List<Float> mAnalogData;

    public ControllerEvent(String id, String code, String action, List<Float> analogData) {
        mId = id;
        mCode = code;
        mAction = action;
        mAnalogData = analogData;
    }

    /** the controller's Bluetooth address */
    public String id() {
        return mId;
    }

    public String cCode() {
        return mCode;
    }

    public String action() {
        return mAction;
    }

    /** empty for a button, the axis values for a stick */
    public List<Float> analogData() {
        return mAnalogData;
    }

    public String analogValuesToString() {
        return mAnalogData.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mId);
        out.writeString(mCode);
        out.writeString(mAction);
        out.writeInt(mAnalogData.size());
        for (float value : mAnalogData) {
            out.writeFloat(value);
        }
    }

    public static final Creator<ControllerEvent> CREATOR = new Creator<ControllerEvent>() {
        public ControllerEvent createFromParcel(Parcel in) {
            String id = in.readString();
            String code = in.readString();
            String action = in.readString();
            List<Float> analogData = new ArrayList<Float>();
            for (int n = in.readInt(); n > 0; n--) {
                analogData.add(in.readFloat());
            }
            return new ControllerEvent(id, code, action, analogData);
        }

        public ControllerEvent[] newArray(int size) {
            return new ControllerEvent[size];
        }
    };
}
