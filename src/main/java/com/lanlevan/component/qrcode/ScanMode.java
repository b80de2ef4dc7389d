/*
 * Parcelable value holding a scan type and a single-result flag, written as an int then a byte and
 * read back in that same order.
 */
package com.lanlevan.component.qrcode;

import android.os.Parcel;
import android.os.Parcelable;

public class ScanMode implements Parcelable {
    public enum Type{
        noLimit,
    };
    Type type = Type.noLimit;
    boolean singleResult = true;

    public ScanMode(Type type,boolean singleResult){
        this.type = type;
        this.singleResult = singleResult;
    }

    protected ScanMode(Parcel in) {
        int tmpType = in.readInt();
        // -1 stands for a null type; any other value is used as an index into Type.values(), so
        // the enum order must match on the writing and reading sides.
        type = tmpType == -1 ? null : Type.values()[tmpType];
        singleResult = in.readByte() != 0;
    }

    public static final Creator<ScanMode> CREATOR = new Creator<ScanMode>() {
        @Override
        public ScanMode createFromParcel(Parcel in) {
            return new ScanMode(in);
        }

        @Override
        public ScanMode[] newArray(int size) {
            return new ScanMode[size];
        }
    };

    public Type getType() {
        return type;
    }
    public boolean isSingleResult() {
        return singleResult;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type == null ? -1 : type.ordinal());
        dest.writeByte((byte) (singleResult ? 1 : 0));
    }
}
