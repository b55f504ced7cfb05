package com.calmetra.wmc.contacts;

import static org.junit.Assert.assertEquals;

import com.dortatra.wcl.vcard.VCard;
import com.dortatra.wcl.vcard.VCardGlobals;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.Email;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.utils.VCardUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A contact shared as a vCard (chat, profile share) reads back as the same contact.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactVCardTest {

    private static Contact anna() {
        Contact anna = new Contact(-1, "default_lookup_key", "Anna Maria Verdi");
        anna.addNumber(new PhoneNumber("+391234567", 2, null));
        anna.addEmail(new Email("anna@example.com", 1, null));
        anna.addOrganization("Acme");
        return anna;
    }

    /** A 3.0 vCard of a contact gives back its names, number, email and organization. */
    @Test
    public void vCardRoundTripKeepsTheContact() {
        String text = anna().toVCard().toByteArray(VCardGlobals.VCardVersion.VCARD_3_0);
        VCard card = VCard.fromByteArray(text).get(0);

        assertEquals("Anna Maria Verdi", VCardUtils.getName(card));
        assertEquals("+391234567", VCardUtils.getNumber(card));
        assertEquals("anna@example.com", VCardUtils.getEmail(card));

        Contact read = new Contact(card);
        assertEquals("Anna", read.getFirstName());
        assertEquals("Maria Verdi", read.getSurname());
        assertEquals("Acme", read.getOrganizations().get(0));
        assertEquals("+391234567", read.getNumbers().get(0).getValue());
        assertEquals("anna@example.com", read.getEmails().get(0).getValue());
    }

    /** Accented names survive a 2.1 vCard, which writes them quoted-printable. */
    @Test
    public void accentedNameSurvivesVersion21() {
        Contact jose = new Contact(-1, "default_lookup_key", "José Núñez");
        jose.addNumber(new PhoneNumber("+34600111222", 2, null));
        String text = jose.toVCard().toByteArray(VCardGlobals.VCardVersion.VCARD_2_1);

        VCard card = VCard.fromByteArray(text).get(0);
        assertEquals("José Núñez", VCardUtils.getName(card));
    }

    /** A vCard without a name takes its number as the contact's name. */
    @Test
    public void namelessVCardIsNamedByItsNumber() {
        String text = "BEGIN:VCARD\r\nVERSION:3.0\r\nTEL;TYPE=2:+397654321\r\nEND:VCARD\r\n";
        Contact read = new Contact(VCard.fromByteArray(text).get(0));

        assertEquals("+397654321", read.getDisplayName());
        assertEquals(2, read.getNumbers().get(0).getType());
    }

    /** A vCard without a name whose number is empty reads as a contact without a name. */
    @Test
    public void namelessVCardWithAnEmptyNumberHasNoName() {
        String text = "BEGIN:VCARD\r\nVERSION:3.0\r\nTEL;TYPE=2:;\r\nEND:VCARD\r\n";
        Contact read = new Contact(VCard.fromByteArray(text).get(0));

        assertEquals("", read.getDisplayName());
    }
}
