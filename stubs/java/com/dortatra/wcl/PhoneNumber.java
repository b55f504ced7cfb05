// Engine stand-in: a phone number as text.
package com.dortatra.wcl;

/**
 * Engine stand-in: a phone number as text.
 */
public class PhoneNumber {

    private final String mValue;

    public PhoneNumber(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
