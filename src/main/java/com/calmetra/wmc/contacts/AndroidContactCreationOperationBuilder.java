package com.calmetra.wmc.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.Email;
import com.calmetra.wmc.contacts.entities.PhoneNumber;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Create Android contact changes for commit
 */
public class AndroidContactCreationOperationBuilder {

    /**
     * Operations accumulate in call order and nothing is written until commit. createRawContact
     * must come first, because every data row back-references operation index 0.
     */
    protected Contact mContact;
    protected Bitmap mContactPhoto;
    protected ContentResolver mContentResolver;
    protected ArrayList<ContentProviderOperation> mOperations = new ArrayList<>();

    /**
     * Index in mOperations of the raw-contact insert. The back references resolve to the row id
     * produced by that insert.
     */
    private int mRawContactOperationIndex = 0;

    /**
     * Constructor of {@link AndroidContactCreationOperationBuilder}
     *
     * @param contentResolver ContentResolver to commit the batch operation
     * @param contact         Contact to be used
     * @param contactPhoto    Contact photo to be used
     */
    public AndroidContactCreationOperationBuilder(ContentResolver contentResolver, Contact contact, Bitmap contactPhoto) {
        mContentResolver = contentResolver;
        mContact = contact;
        mContactPhoto = contactPhoto;
    }

    /**
     * Commits the operations
     *
     * @return true if the operations were successfully committed; otherwise false
     */
    public boolean commit() {
        // Returns true only when the provider returns at least one result, so an empty batch
        // yields false. Failures are logged and returned as false, and the operation list is kept
        // as is.
        try {
            ContentProviderResult[] result = mContentResolver.applyBatch(ContactsContract.AUTHORITY, mOperations);
            if (result != null && result.length > 0) {
                return true;
            }
        } catch (RemoteException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "AndroidContactsEditorHelper",
                    "commit: Failed to commit changes: " + e.getLocalizedMessage());
        } catch (OperationApplicationException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "AndroidContactsEditorHelper",
                    "commit: Failed to commit changes: " + e.getLocalizedMessage());
        } catch (NullPointerException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "AndroidContactsEditorHelper",
                    "commit: Unknown error commiting changes: " + e.getLocalizedMessage());
        }

        return false;
    }

    /**
     * Creates a new raw Android contact
     *
     * @return {@link AndroidContactCreationOperationBuilder}
     */
    public AndroidContactCreationOperationBuilder createRawContact() {
        // A null account type and name make a device-local raw contact. Disabled aggregation keeps
        // it from being joined with other raw contacts.
        mOperations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED)
                .build());

        // The first operation is creating a new raw contact, so the index will always be the same
        mRawContactOperationIndex = 0;

        // Calling this twice adds a second raw contact, but later data rows still link to the
        // first one.
        return this;
    }

    /**
     * Retrieves {@link ContentValues} for contact name data
     *
     * @return {@link ContentValues}
     */
    protected ContentValues getContactNameValues() {
        ContentValues values = new ContentValues();
        // Null name parts are written as null columns.
        values.put(StructuredName.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, mContact.getDisplayName());
        values.put(StructuredName.GIVEN_NAME, mContact.getFirstName());
        values.put(StructuredName.FAMILY_NAME, mContact.getSurname());

        return values;
    }

    /**
     * Creates the name record for the current raw Android contact
     *
     * @return {@link AndroidContactCreationOperationBuilder}
     */
    public AndroidContactCreationOperationBuilder createName() {
        mOperations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)

                // Link the operation with corresponding raw contact
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
                        mRawContactOperationIndex)

                        // Values
                .withValues(getContactNameValues())

                        // Build
                .build());

        return this;
    }

    /**
     * Retrieves {@link ContentValues} for an organization
     *
     * @param organization Organization to be used
     * @return {@link ContentValues}
     */
    protected ContentValues getOrganizationValues(String organization) {
        ContentValues values = new ContentValues();
        values.put(Organization.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
        values.put(Organization.COMPANY, organization);

        return values;
    }

    /**
     * Creates the organizations for the current raw Android contact
     *
     * @return {@link AndroidContactCreationOperationBuilder}
     */
    public AndroidContactCreationOperationBuilder createOrganizations() {
        // One data row per organization, so an empty list adds none.
        for (String organization : mContact.getOrganizations()) {
            mOperations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)

                            // Link the operation with corresponding raw contact
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
                            mRawContactOperationIndex)

                            // Values
                    .withValues(getOrganizationValues(organization))

                            // Build
                    .build());
        }

        return this;
    }

    /**
     * Retrieves {@link ContentValues} for a phone number
     *
     * @param phoneNumber Phone number to be used
     * @return {@link ContentValues}
     */
    protected ContentValues getPhoneNumberValues(PhoneNumber phoneNumber) {
        ContentValues values = new ContentValues();
        values.put(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(Phone.NUMBER, phoneNumber.getValue());
        // The type is written as given. The label only matters when the type is the custom one.
        values.put(Phone.TYPE, phoneNumber.getType());
        values.put(Phone.LABEL, phoneNumber.getCustomLabel());

        return values;
    }

    /**
     * Creates the phone number for the current raw Android contact
     *
     * @return {@link AndroidContactCreationOperationBuilder}
     */
    public AndroidContactCreationOperationBuilder createPhoneNumbers() {
        for (PhoneNumber phoneNumber : mContact.getNumbers()) {
            mOperations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)

                            // Link the operation with corresponding raw contact
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
                            mRawContactOperationIndex)

                            // Values
                    .withValues(getPhoneNumberValues(phoneNumber))

                            // Build
                    .build());
        }

        return this;
    }

    /**
     * Retrieves {@link ContentValues} for an email
     *
     * @param email Email to be used
     * @return {@link ContentValues}
     */
    protected ContentValues getEmailValues(Email email) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Email.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Email.DATA, email.getValue());
        values.put(ContactsContract.CommonDataKinds.Email.TYPE, email.getType());
        values.put(ContactsContract.CommonDataKinds.Email.LABEL, email.getCustomLabel());

        return values;
    }

    /**
     * Creates the email for the current raw Android contact
     *
     * @return {@link AndroidContactCreationOperationBuilder}
     */
    public AndroidContactCreationOperationBuilder createEmails() {
        for (Email email : mContact.getEmails()) {
            mOperations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)

                            // Link the operation with corresponding raw contact
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
                            mRawContactOperationIndex)

                            // Values
                    .withValues(getEmailValues(email))

                            // Build
                    .build());
        }

        return this;
    }

    /**
     * Retrieves {@link ContentValues} for a contact photo, encoded as PNG
     *
     * @return {@link ContentValues}
     */
    protected ContentValues getPhotoValues() {
        // createPhoto checks for null first, so this throws only when called directly without a
        // photo.
        if (mContactPhoto == null) {
            throw new IllegalArgumentException("Contact photo cannot be null");
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect.
        mContactPhoto.compress(Bitmap.CompressFormat.PNG, 100, stream);

        ContentValues values = new ContentValues();
        // Both flags are 0, so this photo row is not marked primary or super-primary.
        values.put(ContactsContract.Data.IS_PRIMARY, 0);
        values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 0);
        values.put(Photo.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        values.put(Photo.PHOTO, stream.toByteArray());

        return values;
    }

    /**
     * Creates the photo for the current raw Android contact, if there is one
     *
     * @return {@link AndroidContactCreationOperationBuilder}
     */
    public AndroidContactCreationOperationBuilder createPhoto() {
        // Without a photo no operation is added, unlike getPhotoValues, which throws.
        if (mContactPhoto != null) {
            mOperations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)

                            // Link the operation with corresponding raw contact
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
                            mRawContactOperationIndex)

                            // Values
                    .withValues(getPhotoValues())

                            // Build
                    .build());
        }

        return this;
    }
}
