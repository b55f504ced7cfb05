package com.calmetra.wmc.contacts.list.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.contacts.ContactValues.ContactsListMode;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Contact list information
 *
 */
public class ContactListData implements Parcelable {
    /**
     * Values for mShowSubject. Other ints are stored and parceled as given; nothing here checks
     * the range.
     */
    public static int SHOW_SUBJECT_NEVER = -1;
    public static int SHOW_SUBJECT_ALWAYS = 0;

    private ContactsListMode mListMode;
    private CapabilityService mPickerService;
    private String mTitle;
    private String mSubject;
    private int mPickerLimit;
    private int mShowSubject;
    private boolean mCreatingGroupChat;
    private boolean mShowMyContact;
    private List<Contact> mAdditionalContacts;
    private List<Contact> mSelectedContacts;
    private List<PhoneNumber> mExcludedNumbers;
    private List<PhoneNumber> mSelectedNumbers;
    private List<PhoneNumber> mPermanentSelectedNumbers;

    /**
     * Empty constructor
     */
    public ContactListData() {
    }

    /**
     * Constructor with values from parcel
     *
     * @param source Parcel
     */
    public ContactListData(Parcel source) {
        // List mode
        int listModeOrdinal = source.readInt();
        // An out-of-range ordinal leaves the field null instead of throwing. Ordinals depend on
        // enum declaration order, so the writer and the reader must share the same enum.
        if (listModeOrdinal >= 0 && listModeOrdinal < ContactsListMode.values().length) {
            mListMode = ContactsListMode.values()[listModeOrdinal];
        }
        // Capability
        int serviceOrdinal = source.readInt();
        // The -1 that writeToParcel sends for a null service falls outside the range and maps back
        // to null.
        if (serviceOrdinal >= 0 && serviceOrdinal < CapabilityService.values().length) {
            mPickerService = CapabilityService.values()[serviceOrdinal];
        }
        // Miscelaneous
        mTitle = source.readString();
        mSubject = source.readString();
        mPickerLimit = source.readInt();
        mShowSubject = source.readInt();
        // Each boolean travels as one byte: 1 means true and any other value means false.
        mCreatingGroupChat = source.readByte() == 1;
        mShowMyContact = source.readByte() == 1;
        // Additional contacts
        Parcelable contacts[] = source.readParcelableArray(Contact.class.getClassLoader());
        // The writer sends an empty array for a null list, so every list read here is non-null.
        // This one is rebuilt as a LinkedList and the others as ArrayLists.
        mAdditionalContacts = new LinkedList<Contact>();
        for (Parcelable contact : contacts) {
            // Each element is cast, so the array must hold only Contact instances.
            mAdditionalContacts.add((Contact) contact);
        }
        // Selected contacts
        contacts = source.readParcelableArray(Contact.class.getClassLoader());
        mSelectedContacts = new ArrayList<Contact>();
        for (Parcelable contact : contacts) {
            mSelectedContacts.add((Contact) contact);
        }
        // Excluded numbers
        Parcelable[] numbers = source.readParcelableArray(PhoneNumber.class.getClassLoader());
        mExcludedNumbers = new ArrayList<PhoneNumber>();
        for (Parcelable number : numbers) {
            // Each element is cast, so the array must hold only PhoneNumber instances.
            mExcludedNumbers.add((PhoneNumber)number);
        }
        // Selected numbers
        numbers = source.readParcelableArray(PhoneNumber.class.getClassLoader());
        mSelectedNumbers = new ArrayList<PhoneNumber>();
        for (Parcelable number : numbers) {
            mSelectedNumbers.add((PhoneNumber)number);
        }
        // Permanent selected numbers
        numbers = source.readParcelableArray(PhoneNumber.class.getClassLoader());
        mPermanentSelectedNumbers = new ArrayList<>();
        for (Parcelable number : numbers) {
            mPermanentSelectedNumbers.add((PhoneNumber)number);
        }
    }

    /**
     * Get list mode
     *
     * @return ContactsListMode
     */
    public ContactsListMode getListMode() {
        return mListMode;
    }

    /**
     * Get service associated with contact picker
     *
     * @return Capability service
     */
    public CapabilityService getPickerService() {
        return mPickerService;
    }

    /**
     * Get title associated with contact picker
     *
     * @return Title string
     */
    public String getPickerTitle() {
        return mTitle;
    }

    /**
     * Get subject
     *
     * @return Subject
     */
    public String getSubject() {
        return mSubject;
    }

    /**
     * Get picker limit
     *
     * @return Picker limit
     */
    public int getPickerLimit() {
        return mPickerLimit;
    }

    /**
     * Get how should the subject be shown on the contact list.
     *
     * @return One of the following options:
     *         {@link #SHOW_SUBJECT_NEVER}, {@link #SHOW_SUBJECT_ALWAYS}
     */
    public int getShowSubject() {
        return mShowSubject;
    }

    /**
     * Get flag indicating whether group chat is being created or not
     *
     * @return Flag indicating whether group chat is being created or not
     */
    public boolean getCreatingGroupChat() {
        return mCreatingGroupChat;
    }

    /**
     * Get flag indicating whether the my profile option will be displayed on the contacts list
     *
     * @return Flag indicating whether the my profile option will be displayed on the contacts list or not
     */
    public boolean getShowMyContact() {
        return mShowMyContact;
    }

    /**
     * Get additional contacts
     *
     * @return Additional contacts
     */
    public List<Contact> getAdditionalContacts() {
        return mAdditionalContacts;
    }

    /**
     * Get selected contacts
     *
     * @return Selected contacts
     */
    public List<Contact> getSelectedContacts() {
        return mSelectedContacts;
    }

    /**
     * Get excluded numbers
     *
     * @return Excluded numbers
     */
    public List<PhoneNumber> getExcludedNumbers() {
        return mExcludedNumbers;
    }

    /**
     * Get selected numbers
     *
     * @return Selected numbers
     */
    public List<PhoneNumber> getSelectedNumbers() {
        return mSelectedNumbers;
    }

    /**
     * Get permanent selected numbers
     *
     * @return Permanent selected numbers
     */
    public List<PhoneNumber> getPermanentSelectedNumbers() {
        return mPermanentSelectedNumbers;
    }

    /**
     * The write order must match the Parcel constructor read for read: mode, service, title,
     * subject, limit, show-subject, the two flags, then the five lists. A new field must go at the
     * same position on both sides.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // List mode
        dest.writeInt(mListMode.ordinal());
        // Capability
        dest.writeInt(mPickerService != null ? mPickerService.ordinal() : -1);
        // Miscelaneous
        dest.writeString(mTitle);
        dest.writeString(mSubject);
        dest.writeInt(mPickerLimit);
        dest.writeInt(mShowSubject);
        dest.writeByte((byte) (mCreatingGroupChat ? 1 : 0));
        dest.writeByte((byte) (mShowMyContact ? 1 : 0));
        // Additional contacts
        Parcelable[] contacts;
        // A null list is sent as an empty array so the reader always has an array to loop over.
        if (mAdditionalContacts != null) {
            contacts = mAdditionalContacts.toArray(new Parcelable[mAdditionalContacts.size()]);
        } else {
            contacts = new Parcelable[0];
        }
        // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, passed on to each element's
        // writeToParcel.
        dest.writeParcelableArray(contacts, 1);
        // Selected contacts
        if (mSelectedContacts != null) {
            contacts = mSelectedContacts.toArray(new Parcelable[mSelectedContacts.size()]);
        } else {
            contacts = new Parcelable[0];
        }
        dest.writeParcelableArray(contacts, 1);
        // Excluded numbers
        Parcelable[] numbers;
        if (mExcludedNumbers != null) {
            numbers = mExcludedNumbers.toArray(new Parcelable[mExcludedNumbers.size()]);
        } else {
            numbers = new Parcelable[0];
        }
        dest.writeParcelableArray(numbers, 1);
        // Selected numbers
        if (mSelectedNumbers != null) {
            numbers = mSelectedNumbers.toArray(new Parcelable[mSelectedNumbers.size()]);
        } else {
            numbers = new Parcelable[0];
        }
        dest.writeParcelableArray(numbers, 1);
        // Permanent selected numbers
        if (mPermanentSelectedNumbers != null) {
            numbers = mPermanentSelectedNumbers.toArray(new Parcelable[mPermanentSelectedNumbers.size()]);
        } else {
            numbers = new Parcelable[0];
        }
        dest.writeParcelableArray(numbers, 1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * ContactListData builder
     *
     */
    public static class Builder {
        /**
         * Holds values until build() copies them into a new ContactListData. Lists are handed over
         * by reference.
         */
        private ContactsListMode mListMode;
        private CapabilityService mPickerService;
        private String mTitle;
        private String mSubject;
        private int mPickerLimit;
        private int mShowSubject;
        private boolean mCreatingGroupChat;
        private boolean mShowMyContact;
        private List<Contact> mAdditionalContacts;
        private List<Contact> mSelectedContacts;
        private List<PhoneNumber> mExcludedNumbers;
        private List<PhoneNumber> mSelectedNumbers;
        private List<PhoneNumber> mPermanentSelectedNumbers;

        /**
         * Constructor
         */
        public Builder() {
            // Starts with no mode; build() then falls back to ADDRESS_BOOK.
            this(null);
        }

        /**
         * Constructor
         *
         * @param mode List mode
         */
        public Builder(ContactsListMode mode) {
            // Defaults: picker limit -1 and SHOW_SUBJECT_NEVER. Every list starts empty rather
            // than null.
            mPickerLimit = -1;
            mShowSubject = SHOW_SUBJECT_NEVER;
            mCreatingGroupChat = false;
            mShowMyContact = false;
            mAdditionalContacts = new ArrayList<Contact>();
            mSelectedContacts = new ArrayList<Contact>();
            mExcludedNumbers = new ArrayList<PhoneNumber>();
            mSelectedNumbers = new ArrayList<PhoneNumber>();
            mPermanentSelectedNumbers = new ArrayList<>();
            mListMode = mode;
        }

        /**
         * Build instance containing all information received
         *
         * @return ContactListData
         */
        public ContactListData build() {
            ContactListData obj = new ContactListData();
            // A null mode becomes ADDRESS_BOOK, so every built object has a mode for
            // writeToParcel.
            obj.mListMode = (mListMode != null ? mListMode : ContactsListMode.ADDRESS_BOOK);
            obj.mPickerService = mPickerService;
            obj.mTitle = mTitle;
            obj.mSubject = mSubject;
            obj.mPickerLimit = mPickerLimit;
            obj.mShowSubject = mShowSubject;
            obj.mCreatingGroupChat = mCreatingGroupChat;
            obj.mShowMyContact = mShowMyContact;
            // Lists are shared, not copied. Changes to a list passed to the builder show in the
            // built object, and two build() calls yield objects that share the same lists.
            obj.mAdditionalContacts = mAdditionalContacts;
            obj.mSelectedContacts = mSelectedContacts;
            obj.mExcludedNumbers = mExcludedNumbers;
            obj.mSelectedNumbers = mSelectedNumbers;
            obj.mPermanentSelectedNumbers = mPermanentSelectedNumbers;
            return obj;
        }

        /**
         * Set the destination capability service
         *
         * @param service One of the supported CapabilityService values
         * @return Builder
         */
        public Builder setPickerService(CapabilityService service) {
            mPickerService = service;
            return this;
        }

        /**
         * Set picker title
         *
         * @param title Title
         * @return Builder
         */
        public Builder setPickerTitle(String title) {
            mTitle = title;
            return this;
        }

        /**
         * Set subject
         *
         * @param subject Subject
         * @return Builder
         */
        public Builder setSubject(String subject) {
            mSubject = subject;
            return this;
        }

        /**
         * Set the picker limit, that is, the maximum number of allowed contacts
         *
         * @param limit Picker limit
         * @return Builder
         */
        public Builder setPickerLimit(int limit) {
            // No range check; the value is stored as given.
            mPickerLimit = limit;
            return this;
        }

        /**
         * Set how should the subject be shown on the contact list.
         *
         * @param showSubject   One of the following options:
         *                      {@link #SHOW_SUBJECT_NEVER}, {@link #SHOW_SUBJECT_ALWAYS}
         * @return  Builder
         */
        public Builder setShowSubject(int showSubject) {
            mShowSubject = showSubject;
            return this;
        }

        /**
         * Set flag indicating whether group chat is being created or not
         *
         * @param creatingGroupChat Flag
         * @return Builder
         */
        public Builder setCreatingGroupChat(boolean creatingGroupChat) {
            mCreatingGroupChat = creatingGroupChat;
            return this;
        }

        /**
         * Set flag indicating whether my profile option should be displayed on the contacts list
         *
         * @param showMyProfile My profile flag
         * @return Builder
         */
        public Builder setShowMyContact(boolean showMyProfile) {
            mShowMyContact = showMyProfile;
            return this;
        }

        /**
         * Set additional contacts
         *
         * @param additionalContacts  Contacts
         * @return Builder
         */
        public Builder setAdditionalContacts(List<Contact> additionalContacts) {
            // Null is accepted and kept; writeToParcel sends it as an empty array, so it comes
            // back as an empty list.
            mAdditionalContacts = additionalContacts;
            return this;
        }

        /**
         * Set selected contacts
         *
         * @param selectedContacts  Contacts
         * @return Builder
         */
        public Builder setSelectedContacts(List<Contact> selectedContacts) {
            mSelectedContacts = selectedContacts;
            return this;
        }

        /**
         * Set excluded numbers
         *
         * @param excludedNumbers  Excluded numbers
         * @return Builder
         */
        public Builder setExcludedNumbers(List<PhoneNumber> excludedNumbers) {
            mExcludedNumbers = excludedNumbers;
            return this;
        }

        /**
         * Set selected numbers
         *
         * @param selectedNumbers Selected numbers
         * @return Builder
         */
        public Builder setSelectedNumbers(List<PhoneNumber> selectedNumbers) {
            mSelectedNumbers = selectedNumbers;
            return this;
        }

        /**
         * Set permanent selected numbers
         *
         * @param permanentSelectedNumbers Permanent selected numbers
         * @return Builder
         */
        public Builder setPermanentSelectedNumbers(List<PhoneNumber> permanentSelectedNumbers) {
            mPermanentSelectedNumbers = permanentSelectedNumbers;
            return this;
        }
    }

    /**
     * Parcelable requires this field, named CREATOR, to rebuild instances from a Parcel.
     */
    public static final Creator<ContactListData> CREATOR = new Creator<ContactListData>() {
        @Override
        public ContactListData createFromParcel(Parcel source) {
            return new ContactListData(source);
        }

        @Override
        public ContactListData[] newArray(int size) {
            return new ContactListData[size];
        }
    };
}
