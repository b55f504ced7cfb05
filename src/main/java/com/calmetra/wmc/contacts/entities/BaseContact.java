package com.calmetra.wmc.contacts.entities;

/**
 * Base class for {@link Contact}
 *
 */
public abstract class BaseContact {

    /**
     * Contact id.
     */
    protected long mId = -1;

    /**
     * Contact first name.
     */
    protected String mFirstName;

    /**
     * Contact surname.
     */
    protected String mSurname;

    /**
     * Contact display name.
     */
    protected String mDisplayName;

    /**
     * Leaves the id at its default of -1, which marks a contact without an id.
     */
    protected BaseContact() {
    }

    protected BaseContact(long id) {
        mId = id;
    }

    /**
     * Get contact id.
     *
     * @return Contact id.
     */
    public long getId() {
        return mId;
    }

    /**
     * Get contact display name.
     *
     * @return Contact display name.
     */
    public String getDisplayName() {
        return mDisplayName;
    }

    /**
     * Get contact first name.
     *
     * @return Contact first name.
     */
    public String getFirstName() {
        return mFirstName;
    }

    /**
     * Get contact surname.
     *
     * @return Contact surname.
     */
    public String getSurname() {
        return mSurname;
    }

    /**
     * Sets the contact names. If the display name is not null the {@link BaseContact#mFirstName} and {@link BaseContact#mSurname} from display name.
     *
     * @param displayName Contact display name.
     */
    public void setDisplayName(final String displayName) {

        // Delegates to setNames, so the subclass decides how one value fills the display name,
        // first name and surname.
        setNames(displayName);
    }

    /**
     * Sets the contact details. If the display name is not null the {@link BaseContact#mFirstName} and {@link BaseContact#mSurname} from display name.
     *
     * @param name Contact detail.
     */
    protected abstract void setNames(final CharSequence name);

    /**
     * Sets the contact display name. If the {@link BaseContact#mFirstName} and {@link BaseContact#mSurname} are not null the {@link BaseContact#mDisplayName} from details.
     */
    protected abstract void setDisplayName();

    /**
     * Sets the contact first name. If the {@link BaseContact#mFirstName} is not null the {@link BaseContact#mDisplayName} from name.
     *
     * @param firstName Contact detail.
     */
    public void setFirstName(final String firstName) {
        mFirstName = firstName;

        // The subclass rebuilds the display name from the new first name and the current surname.
        setDisplayName();
    }

    /**
     * Sets the contact first name.
     *
     * @param firstName Contact detail.
     */
    public void setFirstNamePresenvingDisplayName(final String firstName) {
        // Unlike setFirstName, this leaves the display name untouched, so it may no longer match
        // first name plus surname.
        mFirstName = firstName;
    }

    /**
     * Sets the contact surname. If the {@link BaseContact#mSurname} is not null the {@link BaseContact#mDisplayName} from name.
     *
     * @param surname Contact detail.
     */
    public void setSurname(final String surname) {
        mSurname = surname;

        // The subclass rebuilds the display name from the current first name and the new surname.
        setDisplayName();
    }

    /**
     * Sets the contact surname.
     *
     * @param surname Contact detail.
     */
    public void setSurnamePresenvingDisplayName(final String surname) {
        // Unlike setSurname, this leaves the display name untouched.
        mSurname = surname;
    }
}
