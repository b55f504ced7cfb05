package com.calmetra.wmc.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.vcard.VCard;
import com.dortatra.wcl.vcard.VCardProperty;

import java.util.List;

/**
 * Reads the fields of a {@link VCard} that the app shows or imports.
 */
public class VCardUtils {

    /**
     * Gets the name of the vCard: the formatted name, or else first name and surname from the
     * name property.
     *
     * @param vCard The vCard.
     * @return The name, empty when the vCard has none.
     */
    public static String getName(VCard vCard) {
        String formattedName = getFirstValue(vCard, VCardProperty.VCARD_FORMATTED_NAME);
        if (!formattedName.trim().isEmpty()) {
            return formattedName.trim();
        }
        List<VCardProperty> names = vCard.getProperties(VCardProperty.VCARD_NAME);
        if (names.isEmpty() || names.get(0).getValues() == null) {
            return "";
        }
        // N holds the surname first, then the first name
        List<String> values = names.get(0).getValues();
        String surname = values.size() > 0 && values.get(0) != null ? values.get(0) : "";
        String firstName = values.size() > 1 && values.get(1) != null ? values.get(1) : "";
        return (firstName + " " + surname).trim();
    }

    /**
     * @param vCard The vCard.
     * @return The first phone number, empty when there is none.
     */
    public static String getNumber(VCard vCard) {
        return getFirstValue(vCard, VCardProperty.VCARD_TELEPHONE);
    }

    /**
     * @param vCard The vCard.
     * @return The first email address, empty when there is none.
     */
    public static String getEmail(VCard vCard) {
        return getFirstValue(vCard, VCardProperty.VCARD_EMAIL);
    }

    /**
     * @param vCard The vCard.
     * @return The bytes of the photo (BASE64 in the vCard), or null without one.
     */
    public static byte[] getPhoto(VCard vCard) {
        String value = getFirstValue(vCard, VCardProperty.VCARD_PHOTO);
        if (value.isEmpty()) {
            return null;
        }
        try {
            return Base64.decode(value, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            ReportManagerAPI.warn("VCardUtils", "Invalid vCard photo: " + e.getMessage());
            return null;
        }
    }

    /**
     * @param vCard The vCard.
     * @return The photo, or null without one.
     */
    public static Bitmap getPhotoBitmap(VCard vCard) {
        byte[] photo = getPhoto(vCard);
        return photo == null ? null : BitmapFactory.decodeByteArray(photo, 0, photo.length);
    }

    private static String getFirstValue(VCard vCard, String name) {
        List<VCardProperty> properties = vCard.getProperties(name);
        if (properties.isEmpty() || properties.get(0).getValues() == null) {
            return "";
        }
        return properties.get(0).getValue();
    }
}
