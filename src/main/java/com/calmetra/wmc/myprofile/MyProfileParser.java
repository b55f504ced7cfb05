package com.calmetra.wmc.myprofile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.contacts.entities.Email;
import com.calmetra.wmc.contacts.entities.MyContact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible to handle the information of user profile converting
 * into/from JSON object.
 */
public class MyProfileParser {

    /**
     * Parse the profile information (MyContact) given a JSON object
     *
     * @param contactInfo
     * @return MyContact
     */
    public static MyContact parse(JSONObject contactInfo) {
        MyContact contact = null;
        try {
            // Id, lookup key, display name, starred and ringtone are required; if any is missing,
            // the whole contact is null. The list parsers catch their own errors and return an
            // empty list, so a bad list never fails the contact.
            contact = contactInfo == null ? null : new MyContact(contactInfo.getLong("my_profile_json_id"),
                    contactInfo.getString("my_profile_json_lookupkey"),
                    contactInfo.getString("my_profile_json_display_name"),
                    contactInfo.getBoolean("my_profile_json_starred"),
                    Uri.parse(contactInfo.getString("my_profile_json_ringtone")),
                    parsePhoneNumbers(contactInfo),
                    parseEmails(contactInfo),
                    parseOrganizations(contactInfo),
                    getPhoto());
        } catch (JSONException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "MyProfileParser",
                    "Failed parsing user profile: " + e.getMessage());
        }
        return contact;
    }

    /**
     * Parse the user profile telephone numbers given a JSON object
     *
     * @param contactInfo
     * @return List<PhoneNumber>
     */
    private static List<PhoneNumber> parsePhoneNumbers(JSONObject contactInfo) {
        // Get phone numbers
        try {
            // A missing key throws and is caught by the outer handler. A present key of the wrong
            // type takes the branch below. Both cases yield an empty list.
            Object numbers = contactInfo.get("my_profile_json_phone_numbers");
            if (numbers == null || !(numbers instanceof JSONObject)) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "MyProfileParser",
                        "Failed parsing user profile phone numbers. Numbers object: " + numbers);
                return new ArrayList<>();
            }
            JSONObject phoneEntries = (JSONObject) numbers;

            try {
                // Get the array
                JSONArray array = phoneEntries.getJSONArray("my_profile_json_phone_numbers_list");

                // One malformed entry aborts the loop, and the whole list comes back empty, not
                // partial.
                List<PhoneNumber> phoneNumbers = new ArrayList<>();
                // Iterate the JSON array of numbers
                for (int i = 0; i < array.length(); i++) {
                    // Get the phone number object
                    JSONObject number = array.getJSONObject(i);

                    // Add the created phone number object to the list
                    phoneNumbers.add(new PhoneNumber(
                            number.getString("my_profile_json_phone_numbers_values"),
                            number.getInt("my_profile_json_phone_numbers_type"),
                            number.getString("my_profile_json_phone_numbers_label")));
                }
                return phoneNumbers;
            } catch (JSONException e) {
                // Reached when the wrapper object lacks the list key or an entry lacks a field.
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "MyProfileParser",
                        "Failed parsing user profile phone numbers: " + e.getMessage());
            }
        } catch (JSONException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "MyProfileParser",
                    "Failed parsing user profile phone numbers: " + e.getMessage());
        }
        return new ArrayList<>();
    }

    /**
     * Parse the user profile emails given a JSON object
     *
     * @param contactInfo
     * @return List<Email>
     */
    private static List<Email> parseEmails(JSONObject contactInfo) {
        // Get email numbers
        try {
            // The key must match the one toJson writes for emails. A missing key or a non-object
            // value gives an empty list.
            Object emails = contactInfo.get("my_profile_json_email_numbers");
            if (emails == null || !(emails instanceof JSONObject)) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "MyProfileParser",
                        "Failed parsing user profile emails. Emails object: " + emails);
                return new ArrayList<>();
            }
            JSONObject emailEntries = (JSONObject) emails;

            try {
                // Get the array
                JSONArray jsonArray = emailEntries.getJSONArray("my_profile_json_email_list");

                // A single entry missing a field empties the whole email list.
                List<Email> emailAddresses = new ArrayList<>();
                // Iterate the JSON array of emails
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Get the email
                    JSONObject email = (JSONObject) jsonArray.get(i);

                    // Add the created email object to the list
                    emailAddresses.add(new Email(
                            email.getString("my_profile_json_email_values"),
                            email.getInt("my_profile_json_email_type"),
                            email.getString("my_profile_json_email_label")));
                }
                return emailAddresses;
            } catch (JSONException e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "MyProfileParser",
                        "Failed parsing user profile emails: " + e.getMessage());
            }
        } catch (JSONException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "MyProfileParser",
                    "Failed parsing user profile emails: " + e.getMessage());
        }

        return new ArrayList<>();
    }

    /**
     * Parse the user profile organizations given a JSON object
     *
     * @param contactInfo
     * @return List<String>
     */
    private static List<String> parseOrganizations(JSONObject contactInfo) {
        // Get organizations names...
        try {
            // Same shape as phone numbers and emails: an object wrapping a named array. A missing
            // key or wrong type gives an empty list.
            Object organizations = contactInfo.get("my_profile_json_organizations");

            if (organizations == null || !(organizations instanceof JSONObject)) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "MyProfileParser",
                        "Failed parsing user profile organizations. Organizations object: " + organizations);
                return new ArrayList<>();
            }

            JSONObject organizationObj = (JSONObject) organizations;

            try {
                // Get the array
                JSONArray array = organizationObj.getJSONArray("my_profile_json_organizations_list");

                List<String> organizationsLists = new ArrayList<>();
                // Iterate the JSON array of organizations
                for (int i = 0; i < array.length(); i++) {
                    // Add the organization name to the list
                    organizationsLists.add(array.getString(i));
                }
                return organizationsLists;
            } catch (JSONException e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "MyProfileParser",
                        "Failed parsing user profile organizations: " + e.getMessage());
            }
        } catch (JSONException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "MyProfileParser",
                    "Failed parsing user profile organizations: " + e.getMessage());
        }
        return new ArrayList<>();
    }

    /**
     * Returns the user profile photo (Bitmap)
     *
     * @return the photo, or null if it could not be read
     */
    private static Bitmap getPhoto() {
        // Read the profile photo of the user from its file
        Bitmap photo = null;
        try {
            // Uses the same name and app-private directory that savePhotoToFile writes.
            FileInputStream stream = WmcApplication.getContext().openFileInput("myProfilePhoto");
            photo = BitmapFactory.decodeStream(stream);
            if (stream != null) {
                stream.close();
            }
        } catch (FileNotFoundException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "MyProfileParser",
                    "Failed parsing user profile photo: " + e.getMessage());
        } catch (IOException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "MyProfileParser",
                    "Failed parsing user profile photo: " + e.getMessage());
        }
        // Null when the file is absent or BitmapFactory cannot decode its contents, so a contact
        // may carry no photo.
        return photo;
    }

    /**
     * Create a JSON object given some MyContact
     *
     * @param contact
     * @return JSONObject
     */
    public static JSONObject toJson(MyContact contact) {
        // Callers rely on this null: saveProfileToFile writes nothing for it.
        if (contact == null) {
            return null;
        }
        JSONObject jsonContact = new JSONObject();
        try {
            jsonContact.put("my_profile_json_id", contact.getId());
            jsonContact.put("my_profile_json_lookupkey", contact.getLookupKey() == null ? ""
                    : contact.getLookupKey());
            jsonContact.put("my_profile_json_starred", contact.isStarred());
            // A null display name is not replaced the way the lookup key is. org.json's put
            // removes the key for a null value, and parse then fails on the missing key and
            // returns null.
            jsonContact.put("my_profile_json_display_name", contact.getDisplayName());
            // A null ringtone is written as an empty string, so after a round trip the contact
            // holds an empty Uri rather than null.
            jsonContact.put("my_profile_json_ringtone",
                    contact.getCustomRingtone() == null ? "" : contact.getCustomRingtone().toString());
            // Store numbers as json
            jsonContact.put("my_profile_json_phone_numbers",
                    phoneNumbersToJson(contact.getNumbers()));
            // Store emails as json
            jsonContact.put("my_profile_json_email_numbers",
                    emailAddressToJson(contact.getEmails()));
            // Store organizations as json
            jsonContact.put("my_profile_json_organizations",
                    organizationsToJson(contact.getOrganizations()));
            // Write photo object to its own file and store only the file name in the json
            if (contact.getPhoto() != null) {
                // The photo is written as a side effect of building the JSON. parse never reads
                // this key; getPhoto always opens the fixed file name.
                savePhotoToFile(contact.getPhoto());
                jsonContact.put("my_profile_json_contact", "myProfilePhoto");
            } else {
                // Remove any earlier photo file so getPhoto does not return it.
                WmcApplication.getContext().deleteFile("myProfilePhoto");
                jsonContact.put("my_profile_json_contact", "");
            }
        } catch (JSONException e) {
            // Keys written before the failure remain, so the object returned may be partial.
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "MyProfileParser",
                    "Error storing myprofile photo to json file: " + e.getMessage());
        }
        return jsonContact;
    }

    /**
     * Saves the image Bitmap into a file
     *
     * @param photo
     */
    private static void savePhotoToFile(Bitmap photo) {
        try {
            FileOutputStream outputStream = WmcApplication.getContext()
                    .openFileOutput("myProfilePhoto",
                            Context.MODE_PRIVATE);
            // PNG is lossless, so the quality value of 100 is ignored. An existing photo file is
            // overwritten.
            photo.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        } catch (FileNotFoundException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "MyProfileParser",
                    "Failed saving the user profile photo to file: " + e.getMessage());
        }
    }

    /**
     * Method responsible to creates and returns the telephone numbers as a JSON object.
     *
     * @param contactNumbers
     * @return JSONObject
     */
    private static JSONObject phoneNumbersToJson(List<PhoneNumber> contactNumbers) {
        JSONObject phoneNumbers = new JSONObject();
        try {
            // Create an array of phone numbers
            JSONArray jsonNumbers = new JSONArray();
            // contactNumbers must not be null. A null label or value is dropped by put, and
            // parsePhoneNumbers then rejects the entire list.
            for (PhoneNumber number : contactNumbers) {
                // Create json object with the phone number
                JSONObject jsonNumber = new JSONObject().put("my_profile_json_phone_numbers_type",
                        number.getType())
                        .put("my_profile_json_phone_numbers_label",
                                number.getLabel())
                        .put("my_profile_json_phone_numbers_values",
                                number.getValue());

                // Add the json object to the arrays
                jsonNumbers.put(jsonNumber);
            }
            // Add the phone numbers array into the main object
            phoneNumbers.put("my_profile_json_phone_numbers_list", jsonNumbers);
        } catch (JSONException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "MyProfileParser",
                    "Failed building a JSON object using the user profile phone numbers: "
                            + e.getMessage());
        }

        // Return the json object
        return phoneNumbers;
    }

    /**
     * Method responsible to create and return the user profile emails as a JSON object
     *
     * @param contactEmails
     * @return JSONObject
     */
    private static JSONObject emailAddressToJson(List<Email> contactEmails) {
        JSONObject emails = new JSONObject();
        try {
            // Create an array of emails
            JSONArray jsonEmails = new JSONArray();
            // contactEmails must not be null. A null label or value is dropped by put, and
            // parseEmails then rejects every email.
            for (Email mail : contactEmails) {
                // Create json object with the email
                JSONObject jsonMail = new JSONObject().put("my_profile_json_email_type", mail.getType())
                        .put("my_profile_json_email_label", mail.getLabel())
                        .put("my_profile_json_email_values",
                                mail.getValue());
                // Add the json object to the arrays
                jsonEmails.put(jsonMail);
            }
            // Add the emails array into the main object
            emails.put("my_profile_json_email_list", jsonEmails);
        } catch (JSONException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "MyProfileParser",
                    "Failed building a JSON object using the user profile emails: "
                            + e.getMessage());
        }

        // Return the json object
        return emails;
    }

    /**
     * Method responsible to create and return the user profile organizations as a json object
     *
     * @param contactOrganizations
     * @return JSONObject
     */
    private static JSONObject organizationsToJson(List<String> contactOrganizations) {
        JSONObject organizations = new JSONObject();
        try {
            // Create an array of organizations
            JSONArray jsonOrganizations = new JSONArray();
            // contactOrganizations must not be null. Entries are stored as plain strings in order,
            // and parseOrganizations reads them back by index.
            for (String organization : contactOrganizations) {
                // Add the organization to the array
                jsonOrganizations.put(organization);
            }
            // Add the organizations array into the main object
            organizations.put("my_profile_json_organizations_list", jsonOrganizations);
        } catch (JSONException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "MyProfileParser",
                    "Failed building a JSON object using the user profile organizations: "
                            + e.getMessage());
        }
        // Return the json object
        return organizations;
    }
}
