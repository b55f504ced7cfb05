package com.calmetra.wmc.contacts.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;

import com.dortatra.wcl.NABContactAddr;
import com.calmetra.wmc.WmcApplication;

/**
 * An email address of a contact.
 */
public class Email implements IContactPoint, Parcelable {

    /**
     * The address.
     */
    private String mValue;

    /**
     * Address type (ContactsContract.CommonDataKinds.Email types).
     */
    private int mType;

    /**
     * Custom label.
     */
    private String mLabel;

    public Email(String value, int type, String label) {
        mValue = value;
        mType = type;
        mLabel = label;
    }

    public Email(NABContactAddr addr) {
        this(addr.getValue(), addr.getType(), addr.getLabel());
    }

    protected Email(Parcel in) {
        mValue = in.readString();
        mType = in.readInt();
        mLabel = in.readString();
    }

    @Override
    public String getValue() {
        return mValue;
    }

    @Override
    public String getNormalizedValue() {
        return mValue == null ? null : mValue.trim();
    }

    @Override
    public int getType() {
        return mType;
    }

    /**
     * @return The custom label when there is one, else the name of the type (empty for no type).
     */
    @Override
    public String getLabel() {
        if (mLabel != null && !mLabel.isEmpty()) {
            return mLabel;
        }
        return mType < 0 ? "" : getTypeLabel(mType, null);
    }

    @Override
    public String getCustomLabel() {
        return mType == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM ? mLabel : null;
    }

    /**
     * Get the text shown for a type: the custom label for the custom type, else the type's name.
     *
     * @param type  The type.
     * @param label The custom label, or null.
     * @return The text.
     */
    public static String getTypeLabel(int type, String label) {
        return ContactsContract.CommonDataKinds.Email.getTypeLabel(WmcApplication.getContext().getResources(), type, label).toString();
    }

    /**
     * @return The type a new entry gets.
     */
    public static int getDefaultType() {
        return ContactsContract.CommonDataKinds.Email.TYPE_HOME;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Email)) {
            return false;
        }
        Email other = (Email) o;
        return mValue == null ? other.mValue == null : mValue.equalsIgnoreCase(other.mValue);
    }

    @Override
    public int hashCode() {
        return mValue == null ? 0 : mValue.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return mValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mValue);
        dest.writeInt(mType);
        dest.writeString(mLabel);
    }

    public static final Parcelable.Creator<Email> CREATOR = new Parcelable.Creator<Email>() {
        public Email createFromParcel(Parcel in) {
            return new Email(in);
        }

        public Email[] newArray(int size) {
            return new Email[size];
        }
    };
}
