package com.calmetra.wmc.contacts.entities;

/**
 * A way to reach a contact: a phone number or an email address.
 */
public interface IContactPoint {

    /**
     * Get the value (the number or the address).
     *
     * @return The value.
     */
    String getValue();

    /**
     * Get the value in its normalized form (a number without its formatting).
     *
     * @return The normalized value.
     */
    String getNormalizedValue();

    /**
     * Get the type, as the contacts provider defines it for its data kind.
     *
     * @return The type.
     */
    int getType();

    /**
     * Get the label shown for the contact point.
     *
     * @return The custom label, else the name of the type.
     */
    String getLabel();

    /**
     * Get the custom label, which only a custom type has.
     *
     * @return The custom label, or null.
     */
    String getCustomLabel();
}
