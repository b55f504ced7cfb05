package com.calmetra.wmc.contacts.entities;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.dortatra.wcl.NABContact;
import com.dortatra.wcl.NABContactAddr;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.WmcApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds network address book contacts from the app's contacts.
 */
public class NABContactFactory {

    /**
     * Make a network address book contact from a contact, with the picture at the given path.
     *
     * @param contact     The contact.
     * @param picturePath Path of the contact picture, or null.
     * @return The network address book contact.
     */
    public static NABContact makeContact(Contact contact, String picturePath) {
        NABContact nabContact = new NABContact();
        nabContact.setId((int) contact.getId());
        nabContact.setDisplayName(contact.getDisplayName());
        nabContact.setFirstName(contact.getFirstName());
        nabContact.setSurname(contact.getSurname());
        nabContact.setStarred(contact.isStarred());
        nabContact.setIsMyProfile(contact.isMyProfile());

        List<NABContactAddr> numbers = new ArrayList<>();
        if (contact.getNumbers() != null) {
            for (PhoneNumber number : contact.getNumbers()) {
                numbers.add(new NABContactAddr(number.getValue(), number.getType(), number.getLabel()));
            }
        }
        nabContact.setNumbers(numbers);

        List<NABContactAddr> emails = new ArrayList<>();
        if (contact.getEmails() != null) {
            for (Email email : contact.getEmails()) {
                emails.add(new NABContactAddr(email.getValue(), email.getType(), email.getLabel()));
            }
        }
        nabContact.setEmails(emails);

        if (contact.getOrganizations() != null) {
            nabContact.setOrganizations(new ArrayList<>(contact.getOrganizations()));
        }

        if (!TextUtils.isEmpty(picturePath)) {
            nabContact.setPicturePath(new FileStorePath(picturePath));
        }
        return nabContact;
    }

    /**
     * Make a network address book contact from a contact and its photo. The photo is written to a
     * file of the app, which becomes the picture path.
     *
     * @param contact The contact.
     * @param photo   The photo, or null.
     * @return The network address book contact.
     */
    public static NABContact makeContact(Contact contact, Bitmap photo) {
        String picturePath = null;
        if (photo != null) {
            File file = new File(WmcApplication.getContext().getFilesDir(),
                    "nab_photo_" + System.nanoTime() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                photo.compress(Bitmap.CompressFormat.PNG, 100, out);
                picturePath = file.getAbsolutePath();
            } catch (IOException e) {
                ReportManagerAPI.warn("NABContactFactory", "Failed saving the contact photo: " + e.getMessage());
            }
        }
        return makeContact(contact, picturePath);
    }
}
