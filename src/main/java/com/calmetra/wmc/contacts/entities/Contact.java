package com.calmetra.wmc.contacts.entities;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dortatra.wcl.NABContact;
import com.dortatra.wcl.NABContactAddr;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.vcard.VCard;
import com.dortatra.wcl.vcard.VCardParam;
import com.dortatra.wcl.vcard.VCardProperty;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.VCardUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class represents a contact.
 *
 */
public class Contact extends BaseContact implements Parcelable, Comparable<Contact> {

    /**
     * Loolup key.
     */
    private String mLookupKey = "default_lookup_key";

    /**
     * Flag used to identify if the contact is starred or not.
     */
    private boolean mStarred = false;

    /**
     * Flag used to identify is the contact belongs to the user.
     */
    protected boolean mIsMyProfile = false;

    /**
     * Set of phone numbers associated with the contact.
     */
    private List<PhoneNumber> mNumbers = new ArrayList<>();

    /**
     * Set of emails associated with the contact.
     */
    private List<Email> mEmails = new ArrayList<>();

    /**
     * List of organizations associated with the contact.
     */
    private List<String> mOrganizations = new ArrayList<>();

    /**
     * Custom ringtone.
     */
    private Uri mCustomRingtone;

    /**
     * Constructor used to create a new {@link Contact} with the given parameters.
     *
     * @param id              Contact id.
     * @param lookupKey       Contact loolup key.
     * @param displayName     Contact display name.
     * @param starred         Contact starred.
     * @param customRingtone  Contact custom ringtone.
     * @param numbers         Set of phone numbers associated with the contact.
     * @param emails          Set of email addreses associated with the contact.
     * @param organizations   Set of contact organizations.
     */
    public Contact(final long id, final String lookupKey, final String displayName, final boolean starred, final Uri customRingtone, List<PhoneNumber> numbers, List<Email> emails, List<String> organizations) {

        // The lists are stored as given, without a copy. setNames runs last, so an empty display
        // name can fall back to the first number.
        super(id);

        mLookupKey = lookupKey;
        mStarred = starred;
        mCustomRingtone = customRingtone;
        mNumbers = numbers;
        mEmails = emails;
        mOrganizations = organizations;

        setNames(displayName);
    }

    /**
     * Constructor used to create a new {@link Contact} from a {@link Parcel}
     *
     * @param in Parcel object
     */
    public Contact(Parcel in) {

        // Fields are read in exactly the order writeToParcel writes them; both must change
        // together.
        this.mId = in.readLong();
        this.mIsMyProfile = in.readByte() == 1;
        this.mLookupKey = in.readString();
        this.mStarred = in.readByte() == 1;
        // Only the display name is parcelled, so first name and surname are derived from it again.
        // This runs before the numbers are read, so an empty name does not fall back to a number.
        setNames(in.readString());

        //Create the phone number list
        Parcelable[] phoneNumberParcelables = in.readParcelableArray(PhoneNumber.class.getClassLoader());
        mNumbers = new ArrayList<>();
        for (int i = 0; i < phoneNumberParcelables.length; i++) {
            mNumbers.add((PhoneNumber) phoneNumberParcelables[i]);
        }

        //Create the email list
        Parcelable[] emailsParcelables = in.readParcelableArray(Email.class.getClassLoader());
        mEmails = new ArrayList<>();
        for (Parcelable emailsParcelable : emailsParcelables) {
            mEmails.add((Email) emailsParcelable);
        }

        mOrganizations = new ArrayList<>();
        // readStringList fills an existing list, so the list must be created first.
        in.readStringList(mOrganizations);

        mCustomRingtone = in.readParcelable(Uri.class.getClassLoader());
    }

    /**
     * Constructor used to create a new {@link Contact} from a {@link NABContact}
     *
     * @param nabContact {@link NABContact} Contact object to be converted to {@link Contact}
     */
    public Contact(NABContact nabContact) {

        // The lookup key keeps its default and the custom ringtone stays null; NABContact supplies
        // neither here.
        super(nabContact.getId());

        List<PhoneNumber> numbers = new ArrayList<>();
        if (nabContact.getNumbers() != null) {
            for (NABContactAddr nabContactAddr : nabContact.getNumbers()) {
                // Numbers that fail validation are dropped without notice.
                if (PhoneNumberUtils.isValidNumber(nabContactAddr.getValue())) {
                    numbers.add(new PhoneNumber(nabContactAddr));
                }
            }
        }

        List<Email> emails = new ArrayList<>();
        if (nabContact.getEmails() != null) {
            for (NABContactAddr nabContactAddr : nabContact.getEmails()) {
                emails.add(new Email(nabContactAddr));
            }
        }

        List<String> organizations = new ArrayList<>();
        if (nabContact.getOrganizations() != null) {
            for (String organization : nabContact.getOrganizations()) {
                organizations.add(organization);
            }
        }

        mStarred = nabContact.getStarred();
        mNumbers = numbers;
        mEmails = emails;
        mOrganizations = organizations;
        mIsMyProfile = nabContact.getIsMyProfile();
        // Taken as is, not through setNames, so the display name may be null or differ from first
        // name plus surname.
        mDisplayName = nabContact.getDisplayName();

        if (!TextUtils.isEmpty(nabContact.getFirstName())) {
            mFirstName = nabContact.getFirstName();
        } else {

            // Without a first name, fall back to the first number if there is one
            if (!mNumbers.isEmpty()) {
                mFirstName = mNumbers.get(0).getValue();
            } else {
                mFirstName = "";
            }
        }

        if (!TextUtils.isEmpty(nabContact.getSurname())) {
            mSurname = nabContact.getSurname();
        } else {
            mSurname = "";
        }
    }

    /**
     * Constructor used to create a new {@link Contact} with the given {@link VCard}.
     *
     * @param vcard {@link VCard} of the contact to be created.
     */
    public Contact(VCard vcard) {

        // The id stays -1. Each property's first parameter becomes the type when it starts with a
        // digit, otherwise the type is -1. For example "2" gives 2 and "HOME" gives -1, as does a
        // property without parameters (toVCard writes none). One like "2x" that fails parseInt is
        // logged and skipped.
        List<VCardProperty> telephones = vcard.getProperties(VCardProperty.VCARD_TELEPHONE);
        for (VCardProperty number : telephones) {
            try {

                String value = number.getValue();
                String param = number.getParams().isEmpty() ? "" : number.getParams().get(0).getValue().trim();
                int type = -1;
                if (!param.isEmpty() && Character.isDigit(param.charAt(0))) {
                    type = Integer.parseInt(param);
                }
                PhoneNumber pn = new PhoneNumber(value, type, null);
                mNumbers.add(pn);
            } catch (Exception e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "Contact", "Error parsing value | Reason: " + e.getMessage());
            }
        }

        List<VCardProperty> emails = vcard.getProperties(VCardProperty.VCARD_EMAIL);
        for (VCardProperty email : emails) {
            try {

                String value = email.getValue();
                String param = email.getParams().isEmpty() ? "" : email.getParams().get(0).getValue().trim();
                int type = -1;
                if (!param.isEmpty() && Character.isDigit(param.charAt(0))) {
                    type = Integer.parseInt(param);
                }
                Email em = new Email(value, type, null);
                mEmails.add(em);
            } catch (Exception e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "Contact", "Error parsing value | Reason: " + e.getMessage());
            }
        }

        List<VCardProperty> properties = vcard.getProperties(VCardProperty.VCARD_ORGANIZATION);
        // Only the first organization property is used, and only when its value is non-empty.
        if (!properties.isEmpty() && !properties.get(0).getValue().isEmpty()) {
            String organization = properties.get(0).getValue();
            mOrganizations.add(organization);
        }

        // Runs after the numbers are added, so a vCard without a name takes the first number as
        // its name.
        setNames(VCardUtils.getName(vcard));
    }

    /**
     * Constructor used to create a new empty {@link Contact}.
     */
    public Contact() {
        this(-1);
    }

    /**
     * Constructor used to create a new {@link Contact}.
     *
     * @param id Contact id.
     */
    public Contact(long id) {
        // Uses the same lookup key as the field default.
        this(id, "default_lookup_key", null);
    }

    /**
     * Constructor used to create a new {@link Contact}.
     *
     * @param id          Contact id.
     * @param lookupKey   Contact loolup key.
     * @param displayName Contact display name.
     */
    public Contact(long id, String lookupKey, String displayName) {
        this(id, lookupKey, displayName, false);
    }

    /**
     * Constructor used to create a new {@link Contact}.
     *
     * @param id          Contact id.
     * @param lookupKey   Contact loolup key.
     * @param displayName Contact display name.
     * @param starred     Contact starred.
     */
    public Contact(long id, String lookupKey, String displayName, boolean starred) {
        this(id, lookupKey, displayName, starred, null);
    }

    /**
     * Constructor used to create a new {@link Contact}.
     *
     * @param id          Contact id.
     * @param lookupKey   Contact loolup key.
     * @param displayName Contact display name.
     * @param starred     Contact starred.
     * @param ringtone    Contact custom ringtone.
     */
    public Contact(long id, String lookupKey, String displayName, boolean starred, Uri ringtone) {
        this(id, lookupKey, displayName, starred, ringtone, new ArrayList<PhoneNumber>(), new ArrayList<Email>(), new ArrayList<String>());
    }

    /**
     * Gets the contact as a {@link VCard}
     *
     * @return Contact {@link VCard} version
     */
    public VCard toVCard() {

        VCard vc = new VCard();
        // Null parts become empty, and trim drops the separating space. For example "Ann" with a
        // null surname gives "Ann".
        String name = (mFirstName != null ? mFirstName : "") + " " + (mSurname != null ? mSurname : "");
        vc.setName(name.trim());
        VCardProperty vcName = VCardProperty.createName(mFirstName, mSurname, null, null, null, null);
        vc.addProperty(vcName);
        for (PhoneNumber number : mNumbers) {
            // Only the value is written; the number type is not.
            VCardProperty p_number = new VCardProperty(VCardProperty.VCARD_TELEPHONE, number.getValue());
            vc.addProperty(p_number);
        }
        for (Email email : mEmails) {
            VCardProperty p_email = new VCardProperty(VCardProperty.VCARD_EMAIL, email.getValue());
            vc.addProperty(p_email);
        }
        // Only supports 1 organization. Can't do organizations.get(0) directly since
        // the list might be empty.
        if (mOrganizations.size() > 0) {
            vc.addProperty(VCardProperty.createOrganization(mOrganizations.get(0), new ArrayList<String>(), new ArrayList<VCardParam>()));
        }

        return vc;
    }

    /**
     * Gets the contact reference.
     *
     * @return Contact {@link ContactReference}
     */
    public ContactReference getReference() {
        return new ContactReference(mId, mLookupKey);
    }

    /**
     * Gets the contact lookupKey
     *
     * @return Contact lookupKey
     */
    public String getLookupKey() {
        return mLookupKey;
    }

    /**
     * Define if the contact is starred or non-starred
     */
    public boolean isStarred() {
        return mStarred;
    }

    /**
     * Sets the contact favorite/non-favorite state. ' true' is favorite, 'false' is non-starred
     *
     * @param favorite Tells if the contact is favorite or non favorite
     */
    public void setStarred(boolean favorite) {
        this.mStarred = favorite;
    }

    /**
     * Define if the contact is the user profile or other contact
     */
    public boolean isMyProfile() {
        return this.mIsMyProfile;
    }

    /**
     * Get a contact phone numbers list
     *
     * @return Contact phone numbers list
     */
    public List<PhoneNumber> getNumbers() {
        return mNumbers;
    }

    /**
     * Set a contact phone numbers list
     *
     * @param numbers Contact phone numbers list
     */
    public void setNumbers(List<PhoneNumber> numbers) {
        // Builds a new CopyOnWriteArrayList. Entries with empty values, and duplicates by equals,
        // are dropped; the first occurrence is kept. The argument must not be null.
        mNumbers = new CopyOnWriteArrayList<>();
        for (PhoneNumber number : numbers) {
            if (!(TextUtils.isEmpty(number.getValue())) && !mNumbers.contains(number)) {
                mNumbers.add(number);
            }
        }
    }

    /**
     * Add a contact phone number.
     *
     * @param number Contact phone number to be added.
     */
    public void addNumber(PhoneNumber number) {
        // Same filter as setNumbers: empty values and numbers already present by equals are
        // ignored.
        if (!(TextUtils.isEmpty(number.getValue())) && !mNumbers.contains(number)) {
            mNumbers.add(number);
        }
    }

    /**
     * Get the number of phone numbers of a contact
     *
     * @return Contact phone numbers count
     */
    public int getNumbersCount() {
        // Null check because the list is assigned without one in the constructor and setNumbers.
        return mNumbers == null ? 0 : mNumbers.size();
    }

    /**
     * Check if a contact has a number or not
     *
     * @return true in case of the contact has the number or false if the contact does not have
     */
    public boolean hasNumber(PhoneNumber number) {
        return mNumbers.contains(number);
    }

    /**
     * Get a contact email list
     *
     * @return Contact email list
     */
    public List<Email> getEmails() {
        return mEmails;
    }

    /**
     * Get a contact email list
     *
     * @return Contact email list
     */
    public List<String> getEmailValues() {
        List<String> emails = new ArrayList<>();
        if (mEmails != null) {
            for (IContactPoint contactPoint : mEmails) {
                emails.add(contactPoint.getValue());
            }
        }
        return emails;
    }

    /**
     * Set a contact email list
     *
     * @param contactEmails Contact email list
     */
    public void setEmails(List<Email> contactEmails) {
        // Same filter as setNumbers, but into a plain ArrayList.
        mEmails = new ArrayList<>();
        for (Email email : contactEmails) {
            if (!(TextUtils.isEmpty(email.getValue())) && !mEmails.contains(email)) {
                mEmails.add(email);
            }
        }
    }

    /**
     * Add a contact email.
     *
     * @param email Contact email to be added.
     */
    public void addEmail(Email email) {
        if (!(TextUtils.isEmpty(email.getValue())) && !mEmails.contains(email)) {
            mEmails.add(email);
        }
    }

    /**
     * Get the number of emails of a contact
     *
     * @return Contact emails count
     */
    public int getEmailsCount() {
        return mEmails == null ? 0 : mEmails.size();
    }

    /**
     * Get contact organizations list
     *
     * @return Contact organizations list
     */
    public List<String> getOrganizations() {
        return mOrganizations;
    }

    /**
     * Set the contact organization list
     *
     * @param organizations Contact organizations list
     */
    public void setOrganizations(List<String> organizations) {
        // Stored without a copy. getOrganizationsCount tolerates null, but addOrganization, equals
        // and hashCode do not.
        this.mOrganizations = organizations;
    }

    /**
     * Add a organization to the organizations.
     *
     * @param organization Contact organization to be added.
     */
    public void addOrganization(String organization) {
        // No duplicate or empty check, unlike addNumber and addEmail.
        mOrganizations.add(organization);
    }

    /**
     * Get the number of organizations of a contact
     *
     * @return Contact organizations count
     */
    public int getOrganizationsCount() {
        return mOrganizations == null ? 0 : mOrganizations.size();
    }

    /**
     * Get contact ringtone
     *
     * @return Contact ringtone
     */
    public Uri getCustomRingtone() {
        return this.mCustomRingtone;
    }

    /**
     * Set the contact ringtone
     *
     * @param aRingtone Contact ringtone
     */
    public void setCustomRingtone(Uri aRingtone) {
        this.mCustomRingtone = aRingtone;
    }

    /**
     * Sets the contacts names. If name is not null the {@link Contact#mFirstName} and {@link Contact#mSurname} from name.
     *
     * @param name Contact name.
     */
    @Override
    protected void setNames(final CharSequence name) {

        // The display name keeps the raw text. A valid number becomes the whole first name.
        // Otherwise whitespace is collapsed and the text is split at the first space: "  Ann
        // Marie Smith " gives first name "Ann" and surname "Marie Smith". An empty name falls back
        // to the first number, and with no numbers everything becomes empty.
        if (!TextUtils.isEmpty(name)) {

            mDisplayName = name.toString();

            // if it has a valid number, then use it as display name and first name
            if (PhoneNumberUtils.isValidNumber(mDisplayName)) {
                mFirstName = mDisplayName;
                mSurname = "";
            } else {
                String formattedName = name.toString().replaceAll("\\s+", " ").trim();
                final String[] displayNameParts = formattedName.split(" ");
                mFirstName = displayNameParts.length > 0 ? displayNameParts[0] : "";
                mSurname = displayNameParts.length > 1 ? formattedName.substring(formattedName.indexOf(' ') + 1) : "";
            }

        } else if (mNumbers != null && !mNumbers.isEmpty() && !TextUtils.isEmpty(mNumbers.get(0).getValue())) {
            setNames(mNumbers.get(0).getValue());
        } else {
            mDisplayName = "";
            mFirstName = "";
            mSurname = "";
        }
    }

    /**
     * Sets the contacts display name. If name the {@link Contact#mDisplayName} from {@link Contact#mFirstName} and {@link Contact#mSurname}.
     */
    @Override
    protected void setDisplayName() {

        // For example "Ann" and "" give "Ann". When both parts are empty, the first number's value
        // is used instead.
        mDisplayName = mFirstName + " " + mSurname;
        mDisplayName = mDisplayName.trim();

        if (TextUtils.isEmpty(mDisplayName) && (mNumbers != null && !mNumbers.isEmpty())) {
            mDisplayName = mNumbers.get(0).getValue();
        }

        // Collapses runs of whitespace, including any inside the fallback number.
        mDisplayName = mDisplayName.replaceAll("\\s+", " ").trim();
    }

    @Override
    public String toString() {
        return "id: " + mId + ", lookupKey: " + mLookupKey + ", displayName: " + mDisplayName + ", numbers: " + mNumbers + ", emails: " + mEmails + ", organizations: " + mOrganizations;
    }

    @Override
    public Contact clone() {

        // Shallow: the clone shares the same list instances. Its first name and surname are
        // derived from the display name again, and mIsMyProfile is not carried over.
        return new Contact(this.mId, this.mLookupKey, this.mDisplayName, this.mStarred, this.mCustomRingtone, this.mNumbers, this.mEmails, this.mOrganizations);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        Contact contact = (Contact) obj;
        // Compares id, lookup key, display name and the three lists; starred, ringtone, first name
        // and surname are ignored.
        if (contact.getId() != mId) {
            return false;
        }
        if ((contact.getLookupKey() == null && mLookupKey != null) || (mLookupKey == null && contact.getLookupKey() != null) || (contact.getLookupKey() != null && !contact.getLookupKey().equals(mLookupKey))) {
            return false;
        }
        if ((contact.getDisplayName() == null && mDisplayName != null) || (mDisplayName == null && contact.getDisplayName() != null) || (contact.getDisplayName() != null && !contact.getDisplayName().equals(mDisplayName))) {
            return false;
        }
        // Lists are compared by size, then by whether each element here has an equal one there.
        // Order does not matter, so [a, a, b] equals [a, b, b].
        if (contact.getNumbers().size() != mNumbers.size()) {
            return false;
        } else {
            // Same numbers size, test one by one
            for (IContactPoint pn1 : mNumbers) {

                boolean equal = false;
                for (IContactPoint pn2 : contact.getNumbers()) {
                    if (pn1.equals(pn2)) {
                        equal = true;
                        break;
                    }
                }
                // No equal phone numbers for number 1, so different contacts
                if (!equal) {
                    return false;
                }
            }
        }
        if (contact.getEmails().size() != mEmails.size()) {
            return false;
        } else {
            // Same emails size, test one by one
            for (IContactPoint email1 : mEmails) {

                boolean equal = false;
                for (IContactPoint email2 : contact.getEmails()) {
                    if (email1.equals(email2)) {
                        equal = true;
                        break;
                    }
                }
                // No equal emails for email 1, so different contacts
                if (!equal) {
                    return false;
                }
            }
        }
        if (contact.getOrganizations().size() != mOrganizations.size()) {
            return false;
        } else {
            // Same organizations size, test one by one
            for (String org1 : mOrganizations) {

                boolean equal = false;
                for (String org2 : contact.getOrganizations()) {
                    if (org1.equals(org2)) {
                        equal = true;
                        break;
                    }
                }
                // No equal organizations for organization 1, so different contacts
                if (!equal) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public int hashCode() {

        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into 32 bits by xor of its upper and lower halves.
        result = prime * result + (int) (mId ^ (mId >>> 32));
        result = prime * result + ((mDisplayName == null) ? 0 : mDisplayName.hashCode());
        result = prime * result + ((mLookupKey != null) ? mLookupKey.hashCode() : 0);
        // equals ignores list order and multiplicity, so only the list sizes are hashed.
        result = prime * result + getNumbers().size();
        result = prime * result + getEmails().size();
        result = prime * result + getOrganizations().size();

        return result;
    }

    @Override
    public int compareTo(Contact o) {
        // Orders by display name only, with the shared collator, so contacts with the same name
        // compare as 0 even when equals is false.
        return ContactUtils.sCollator.compare(getDisplayName(), o.getDisplayName());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // This order must match Contact(Parcel).
        dest.writeLong(mId);
        dest.writeByte((byte) (mIsMyProfile ? 1 : 0));
        dest.writeString(mLookupKey);
        dest.writeByte((byte) (mStarred ? 1 : 0));
        // First name and surname are not written; the reader derives them from this display name.
        dest.writeString(mDisplayName);

        //Write the contact phone numbers
        Parcelable[] pnums = new Parcelable[mNumbers.size()];
        pnums = mNumbers.toArray(pnums);
        dest.writeParcelableArray(pnums, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        //write the contact emails
        Parcelable[] emails = new Parcelable[mEmails.size()];
        emails = mEmails.toArray(emails);
        dest.writeParcelableArray(emails, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        //write the contact organiztion
        dest.writeStringList(mOrganizations);
        //write the contact custom ringtone
        dest.writeParcelable(mCustomRingtone, flags);
    }

    /**
     * Required by Parcelable to rebuild contacts; delegates to Contact(Parcel).
     */
    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}
