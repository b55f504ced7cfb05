package com.calmetra.wmc.calls.smartdialer;

/**
 * Interface that maps T9 numbers to characters.
 */
public interface SmartDialMap {

    /**
     * Returns whether the character is a valid number to be input from
     * a dialer.
     * @param c The character to match
     */
    boolean isValidDialpadCharacter(char c);

    /**
     * Returns whether the character is a valid alphabetic character
     * on the dialer, as defined by the mapping.
     * @param c The character to match
     */
    boolean isValidDialpadAlphabeticChar(char c);

    /**
     * Returns the mapping for the input character.
     * @param c The character to get the mapping for
     * @return The character that maps to the input character on a phone dialer
     */
    char getDialpadNumericCharacter(char c);

    /**
     * Normalizes the input character.
     */
    char normalizeCharacter(char c);
}
