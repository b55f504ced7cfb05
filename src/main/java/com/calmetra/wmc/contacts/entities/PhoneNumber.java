package com.calmetra.wmc.contacts.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;

import com.dortatra.wcl.NABContactAddr;
import com.dortatra.wcl.PhoneNumberUtils;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ChatUtils;
import com.dortatra.wcl.URI;

/**
 * A phone number of a contact.
 */
public class PhoneNumber implements IContactPoint, Parcelable {

    /**
     * The number as given.
     */
    private String mValue;

    /**
     * Number type (ContactsContract.CommonDataKinds.Phone types).
     */
    private int mType;

    /**
     * Custom label.
     */
    private String mLabel;

    public PhoneNumber(String value, int type, String label) {
        mValue = value;
        mType = type;
        mLabel = label;
    }

    public PhoneNumber(String value) {
        this(value, -1, null);
    }

    public PhoneNumber(URI uri) {
        this(uri == null ? null : uri.getUsername(), -1, null);
    }

    public PhoneNumber(NABContactAddr addr) {
        this(addr.getValue(), addr.getType(), addr.getLabel());
    }

    protected PhoneNumber(Parcel in) {
        mValue = in.readString();
        mType = in.readInt();
        mLabel = in.readString();
    }

    @Override
    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    @Override
    public String getNormalizedValue() {
        return mValue == null ? null : PhoneNumberUtils.normalizeNumber(mValue);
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
        return mType == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM ? mLabel : null;
    }

    /**
     * Get the text shown for a type: the custom label for the custom type, else the type's name.
     *
     * @param type  The type.
     * @param label The custom label, or null.
     * @return The text.
     */
    public static String getTypeLabel(int type, String label) {
        return ContactsContract.CommonDataKinds.Phone.getTypeLabel(WmcApplication.getContext().getResources(), type, label).toString();
    }

    /**
     * @return The type a new entry gets.
     */
    public static int getDefaultType() {
        return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
    }

    /**
     * Get the number in international format.
     *
     * @return The international number.
     */
    public String getInternationalValue() {
        return ChatUtils.getInternationalUsername(getUri());
    }

    /**
     * Tell if this is the same number as another one, whatever their formats.
     *
     * @param number The other number.
     * @return True when both are the same number.
     */
    public boolean sameAs(String number) {
        return mValue != null && number != null && PhoneNumberUtils.sameAs(mValue, number);
    }

    /**
     * Get the number as an URI.
     *
     * @return The URI.
     */
    public URI getUri() {
        return new URI(mValue);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PhoneNumber)) {
            return false;
        }
        PhoneNumber other = (PhoneNumber) o;
        if (mValue == null || other.mValue == null) {
            return mValue == other.mValue;
        }
        return getInternationalValue().equals(other.getInternationalValue());
    }

    @Override
    public int hashCode() {
        return mValue == null ? 0 : getInternationalValue().hashCode();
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

    public static final Parcelable.Creator<PhoneNumber> CREATOR = new Parcelable.Creator<PhoneNumber>() {
        public PhoneNumber createFromParcel(Parcel in) {
            return new PhoneNumber(in);
        }

        public PhoneNumber[] newArray(int size) {
            return new PhoneNumber[size];
        }
    };
}
