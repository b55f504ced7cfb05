package com.calmetra.wmc.contacts.utils;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.VolatileContact;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.StringFormatter;

import it.fastweb.tryllo.R;

/**
 * This class features the method needed to get the correct name according to the contact and
 * contact's attributes.
 */
public class ContactNameFormatter {

    /**
     * Builder for start(). Every setter chains except setIncludeSurname, which returns void. The
     * surname is included by default.
     */
    public static class Params {
        private boolean includeSurname = true;
        private URI mPeer;
        private Contact mContact;
        private StringFormatter.Style mFirstNameStyle;
        private StringFormatter.Style mSurnameStyle;

        public URI getPeer() {
            return mPeer;
        }

        public Params setPeer(URI peer) {
            this.mPeer = peer;
            return this;
        }

        public Contact getContact() {
            return mContact;
        }

        /**
         * A VolatileContact counts as no contact. setContact stores one in place of null, so this
         * is false after setContact(null).
         */
        public boolean hasValidContact() {
            return mContact != null && !(mContact instanceof VolatileContact);
        }

        public Params setContact(Contact contact) {
            // Null is replaced by a VolatileContact, so getContact never returns null once
            // setContact has been called.
            this.mContact = contact == null ? new VolatileContact() : contact;
            return this;
        }

        public StringFormatter.Style getFirstNameStyle() {
            return mFirstNameStyle;
        }

        public Params setFirstNameStyle(StringFormatter.Style firstNameStyle) {
            this.mFirstNameStyle = firstNameStyle;
            return this;
        }

        public StringFormatter.Style getSurnameStyle() {
            return mSurnameStyle;
        }

        public Params setSurnameStyle(StringFormatter.Style surnameStyle) {
            this.mSurnameStyle = surnameStyle;
            return this;
        }

        public void setIncludeSurname(boolean includeSurname) {
            this.includeSurname = includeSurname;
        }
    }

    /**
     * Gets formatted contact name
     *
     * @param params the formatting parameters
     * @return formatted contact name
     */
    public static CharSequence start(Params params) {
        final CharSequence entryName;
        // The checks run in order: empty text, anonymous, real contact, cached contact, alias,
        // then phone number. Anonymous wins even if a contact was given.
        if (params.getPeer() == null && !params.hasValidContact()) {
            entryName = "";
        } else if (WmcCall.isCallerAnonymous(params.getPeer())) {
            entryName = getFormattedAnonymousName(params.getFirstNameStyle());
        } else if (params.hasValidContact()) {
            entryName =
                    getFormattedContactName(params.getContact(), params.getFirstNameStyle(), params.getSurnameStyle(), params.includeSurname);
        } else {
            Contact contact = null;
            // The cache is only consulted when setContact was never called. A VolatileContact,
            // including one made from null, goes straight to the alias lookup.
            if (params.getContact() == null) {
                // Try to get cached contact
                contact = ContactUtils.getCachedContact(params.getPeer());
            }

            if (contact != null) {
                entryName = getFormattedContactName(contact, params.getFirstNameStyle(), params.getSurnameStyle(), params.includeSurname);
            } else {
                //Look for alias
                String alias = ChatUtils.getAlias(params.getPeer());
                if (!TextUtils.isEmpty(alias)) {
                    entryName = getFormattedAlias(alias, params.getFirstNameStyle());
                } else { // All searches failed
                    //get the phone number
                    final String phoneNumber = params.getPeer().getUsername(false);

                    //number is the entry name
                    entryName = getFormattedPhoneNumber(phoneNumber, params.getFirstNameStyle());
                }
            }
        }

        return entryName;
    }

    /**
     * Gets a formatted contact name
     *
     * @param contact    the contact
     * @param firstStyle the first name style
     * @param lastStyle  the surname style
     * @return formatted contact name
     */
    private static CharSequence getFormattedContactName(Contact contact,
                                                        StringFormatter.Style firstStyle,
                                                        StringFormatter.Style lastStyle,
                                                        boolean includeSurname) {

        // Create the string builder that will hold the contact name
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        // First name
        CharSequence firstname = StringFormatter.format(contact.getFirstName(), firstStyle);
        // The first name is always appended. The surname follows after a single space only if it
        // is non-empty and included. Example: "Ana" and "Silva" give "Ana Silva"; an empty surname
        // gives "Ana".
        ssb.append(firstname);

        // Last name
        if (includeSurname && !TextUtils.isEmpty(contact.getSurname())) {
            CharSequence surname = StringFormatter.format(contact.getSurname(), lastStyle);
            ssb.append(" ");
            ssb.append(surname);
        }

        return ssb;
    }

    /**
     * Gets the formatted anonymous name
     *
     * @param firstStyle the first name style
     * @return formatted anonymous name
     */
    private static CharSequence getFormattedAnonymousName(StringFormatter.Style firstStyle) {
        // If contact is anonymous, always show it as Anonymous
        String name = WmcApplication.getContext().getString(R.string.anonymous_call_label);
        return StringFormatter.format(name, firstStyle);
    }

    /**
     * Get the formatted alias
     *
     * @param alias      the alias
     * @param firstStyle the first name style
     * @return formatted alias
     */
    private static CharSequence getFormattedAlias(String alias, StringFormatter.Style firstStyle) {
        CharSequence formattedName = StringFormatter.format(alias, firstStyle);
        // Aliases may be shown in italic, depending on the theme attribute
        if (BaseActivity
                .getAttributeBoolean(R.attr.use_different_style_for_alias)) {
            // Italic is applied on top of firstStyle, not instead of it.
            formattedName = StringFormatter.format(formattedName, StringFormatter.Style.ITALIC);
        }
        return formattedName;
    }

    /**
     * Get the formatted phone number
     *
     * @param phoneNumber the phone number
     * @param firstStyle  the first name style
     * @return formatted phone number
     */
    private static CharSequence getFormattedPhoneNumber(final String phoneNumber, StringFormatter.Style firstStyle) {
        return StringFormatter.format(phoneNumber, firstStyle);
    }

}
