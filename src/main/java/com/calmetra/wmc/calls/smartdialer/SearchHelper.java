package com.calmetra.wmc.calls.smartdialer;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.IContactPoint;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Search contact helper class.
 *
 */
public class SearchHelper {

    /**
     * Match enumeration indicating the type of match.
     */
    public enum Match {
        NO_CRITERIA,
        NO_MATCH,
        MATCH_NAME,
        MATCH_NUMBER
    }

    /**
     * Structure with details about the entity that matched, its value and the match locations.
     * If the entity is a number it can be a partial (or exact) representation of the number.
     */
    public static class Result {

        public Match match;
        public String source;
        public List<SmartDialMatchPosition> matchPositions;

        public Result(Match match) {
            this.match = match;
        }

        public Result(Match match, String source, List<SmartDialMatchPosition> matchPositions) {
            this.match = match;
            this.source = source;
            this.matchPositions = matchPositions;
        }

        /**
         * Every value except NO_MATCH counts as a match, including NO_CRITERIA.
         */
        public boolean matches() {
            return match != Match.NO_MATCH;
        }
    }

    /**
     * Search for a contact based on the search criteria, in the name and numbers.
     * A smartdial search will also be executed if the criteria is just digits.
     *
     * @param contact Contact to search.
     * @param criteria Search criteria.
     * @return Result with the results of the search and information about the match location if any.
     */
    public static Result search(Contact contact, String criteria) {
        return search(contact, criteria, true);
    }

    /**
     * Search for a contact based on the search criteria, in the name and numbers.
     * A smartdial search will also be executed if the criteria is just digits.
     *
     * @param contact Contact to search.
     * @param criteria Search criteria.
     * @param smartdial Whether the search should consider smartdial search.
     * @return Result with the results of the search and information about the match location if any.
     */
    public static Result search(Contact contact, String criteria, boolean smartdial) {
        // Empty or null criteria skips every search.
        if (TextUtils.isEmpty(criteria)) {
            return new Result(Match.NO_CRITERIA);
        }

        // Passing smartdial false forces the literal search even for digit-only criteria.
        return !smartdial || !isInteger(criteria) ? literalSearch(contact, criteria) : smartSearch(contact, criteria);
    }

    /**
     * Search for a contact based on the search criteria, in the numbers.
     * A smartdial search will also be executed if the criteria is just digits.
     *
     * @param contact Contact to search.
     * @param criteria Search criteria.
     * @return Result with the results of the search and information about the match location if any.
     */
    public static Result searchNumber(Contact contact, String criteria) {
        if (TextUtils.isEmpty(criteria)) {
            return new Result(Match.NO_CRITERIA);
        }

        return !isInteger(criteria) ? literalNumberSearch(contact, criteria) : smartNumberSearch(contact, criteria);
    }

    /**
     * Search for a contact based on the search criteria, in the name.
     * A smartdial search will also be executed if the criteria is just digits.
     *
     * @param contact Contact to search.
     * @param criteria Search criteria.
     * @return Result with the results of the search and information about the match location if any.
     */
    public static Result searchName(Contact contact, String criteria) {
        if (TextUtils.isEmpty(criteria)) {
            return new Result(Match.NO_CRITERIA);
        }

        return !isInteger(criteria) ? literalNameSearch(contact, criteria) : smartNameSearch(contact, criteria);
    }

    //---------------------------------------------------------------------------------------------------
    // Search helpers
    //---------------------------------------------------------------------------------------------------

    /**
     * Search for a {@link Contact} based on a criteria in smartdial mode.
     *
     * @param contact {@link com.calmetra.wmc.contacts.entities.Contact} Instance.
     * @param criteria String: Search criteria.
     * @return Result indicating whether the {@link com.calmetra.wmc.contacts.entities.Contact} matches the search criteria.
     */
    private static Result smartSearch(Contact contact, String criteria) {
        // The matcher is built per call from the criteria and the shared prefix map.
        SmartDialNameMatcher matcher = new SmartDialNameMatcher(criteria, SmartDialPrefix.getMap());
        ArrayList<SmartDialMatchPosition> matchPositions = new ArrayList<>();

        // A name match is tried first, so it wins over any number match. The matcher fills
        // matchPositions with the name ranges it finds.
        if (matcher.matchesCombination(contact.getDisplayName(), criteria, matchPositions) ||
                matcher.matchesFirstLetterCombination(contact.getDisplayName(), criteria, matchPositions)) {
            return new Result(Match.MATCH_NAME, contact.getDisplayName(), matchPositions);
        }

        // Match the phone numbers
        for (IContactPoint pn : contact.getNumbers()) {
            // The number matcher returns at most one position per number. The first number that
            // matches wins.
            SmartDialMatchPosition match = matcher.matchesNumber(pn.getNormalizedValue(), criteria);
            if (match != null) {
                List<SmartDialMatchPosition> matches = new ArrayList<>();
                matches.add(match);
                return new Result(Match.MATCH_NUMBER, pn.getNormalizedValue(), matches);
            }
        }

        return new Result(Match.NO_MATCH);
    }

    private static Result smartNameSearch(Contact contact, String criteria) {
        SmartDialNameMatcher matcher = new SmartDialNameMatcher(criteria, SmartDialPrefix.getMap());
        ArrayList<SmartDialMatchPosition> matchPositions = new ArrayList<>();

        if (matcher.matchesCombination(contact.getDisplayName(), criteria, matchPositions) ||
                matcher.matchesFirstLetterCombination(contact.getDisplayName(), criteria, matchPositions)) {
            return new Result(Match.MATCH_NAME, contact.getDisplayName(), matchPositions);
        }

        return new Result(Match.NO_MATCH);
    }

    private static Result smartNumberSearch(Contact contact, String criteria) {
        SmartDialNameMatcher matcher = new SmartDialNameMatcher(criteria, SmartDialPrefix.getMap());

        // Match the phone numbers
        for (IContactPoint pn : contact.getNumbers()) {
            SmartDialMatchPosition match = matcher.matchesNumber(pn.getNormalizedValue(), criteria);
            if (match != null) {
                List<SmartDialMatchPosition> matches = new ArrayList<>();
                matches.add(match);
                return new Result(Match.MATCH_NUMBER, pn.getNormalizedValue(), matches);
            }
        }

        return new Result(Match.NO_MATCH);
    }

    private static Result literalSearch(Contact contact, String criteria) {
        // The criteria is quoted, so regex characters in it are matched literally.
        String quotedSearchCriteria = Pattern.quote(Utils.allCharsToAscii(criteria));
        // The "(^|\s+)" prefix makes the criteria match only at the start of a word. The match
        // start includes any leading whitespace, so highlight ranges can begin on the space before
        // the word.
        Pattern pattern = Pattern.compile("(^|\\s+)" + quotedSearchCriteria, Pattern.CASE_INSENSITIVE);

        // The name goes through the same conversion as the criteria, so both compare alike. The
        // result source is this converted name, not the original display name.
        String displayName = Utils.allCharsToAscii(contact.getDisplayName());
        Matcher matcher = pattern.matcher(displayName);
        ArrayList<SmartDialMatchPosition> matchPositions;

        if (matcher.find()) {
            matchPositions = new ArrayList<>();
            matchPositions.add(new SmartDialMatchPosition(matcher.start(), matcher.end()));

            return new Result(Match.MATCH_NAME, displayName, matchPositions);
        }

        // Numbers are searched anywhere, not only at word starts. The first number with any hit
        // wins, and every hit in it is recorded.
        pattern = Pattern.compile(quotedSearchCriteria, Pattern.CASE_INSENSITIVE);
        for (IContactPoint pn : contact.getNumbers()) {
            matcher = pattern.matcher(pn.getNormalizedValue());
            if (matcher.find()) {
                matchPositions = new ArrayList<>();
                do {
                    matchPositions.add(new SmartDialMatchPosition(matcher.start(), matcher.end()));
                } while (matcher.find());

                return new Result(Match.MATCH_NUMBER, pn.getNormalizedValue(), matchPositions);
            }
        }

        return new Result(Match.NO_MATCH);
    }

    private static Result literalNameSearch(Contact contact, String criteria) {
        String quotedSearchCriteria = Pattern.quote(Utils.allCharsToAscii(criteria));
        Pattern pattern = Pattern.compile("(^|\\s+)" + quotedSearchCriteria, Pattern.CASE_INSENSITIVE);

        String displayName = Utils.allCharsToAscii(contact.getDisplayName());
        Matcher matcher = pattern.matcher(displayName);
        ArrayList<SmartDialMatchPosition> matchPositions;

        if (matcher.find()) {
            matchPositions = new ArrayList<>();
            matchPositions.add(new SmartDialMatchPosition(matcher.start(), matcher.end()));

            return new Result(Match.MATCH_NAME, displayName, matchPositions);
        }

        return new Result(Match.NO_MATCH);
    }

    private static Result literalNumberSearch(Contact contact, String criteria) {
        String quotedSearchCriteria = Pattern.quote(Utils.allCharsToAscii(criteria));
        Pattern pattern = Pattern.compile(quotedSearchCriteria, Pattern.CASE_INSENSITIVE);

        ArrayList<SmartDialMatchPosition> matchPositions;

        for (IContactPoint pn : contact.getNumbers()) {
            Matcher matcher = pattern.matcher(pn.getNormalizedValue());
            if (matcher.find()) {
                matchPositions = new ArrayList<>();
                do {
                    matchPositions.add(new SmartDialMatchPosition(matcher.start(), matcher.end()));
                } while (matcher.find());

                return new Result(Match.MATCH_NUMBER, pn.getNormalizedValue(), matchPositions);
            }
        }

        return new Result(Match.NO_MATCH);
    }

    /**
     * Only ASCII '0' to '9' count. A '+' or '*' sends the criteria to the literal search. An empty
     * string yields true, but every caller rejects it first.
     */
    private static boolean isInteger(String input) {
        for (char c : input.toCharArray()) {
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    //---------------------------------------------------------------------------------------------------
    // Highlight helpers - Apply highlights to the results matched applying the highlight color
    //---------------------------------------------------------------------------------------------------

    /**
     * Return the firstname and apply a highlight with the <i>highlightColor</i> on the locations
     * that the search criteria matched
     *
     * @param contact {@link com.calmetra.wmc.contacts.entities.Contact} Instance.
     * @param result Search result object with information about the match and its locations.
     * @param highlightColor colour to use in the highlight.
     * @return the contact firstname with a colour highlight on the matched locations if the match occurred with the firstname.
     */
    public static CharSequence getFirstname(Contact contact, Result result, ForegroundColorSpan highlightColor) {
        CharSequence firstname = contact.getFirstName();
        if (result.match == Match.MATCH_NAME) {
            SpannableStringBuilder expectedText = new SpannableStringBuilder(firstname);

            for (SmartDialMatchPosition position : result.matchPositions) {
                // Only matches that start inside the first name are kept; the rest belong to the
                // surname.
                if (position.start < firstname.length()) {
                    // A match that runs past the first name, such as 0..6 on "Ana Silva", is cut
                    // to the first name's length, giving 0..3.
                    int end = position.end > expectedText.length() ? expectedText.length() : position.end;
                    if (isValidRange(expectedText, position.start, end)) {
                        // SPAN_EXCLUSIVE_INCLUSIVE lets text inserted at the span's end take the
                        // highlight.
                        expectedText.setSpan(highlightColor, position.start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                }
            }

            return expectedText;
        }
        return firstname;
    }

    /**
     * Return the surname and apply a highlight with the <i>highlightColor</i> on the locations
     * that the search criteria matched
     *
     * @param contact {@link com.calmetra.wmc.contacts.entities.Contact} Instance.
     * @param result Search result object with information about the match and its locations.
     * @param highlightColor colour to use in the highlight.
     * @return the contact surname with a colour highlight on the matched locations if the match occurred with the surname.
     */
    public static CharSequence getSurname(Contact contact, Result result, ForegroundColorSpan highlightColor) {
        CharSequence surname = contact.getSurname();
        if (result.match == Match.MATCH_NAME) {
            // The surname's spans come from positions measured on the display name, so this
            // assumes it is the first name, one separator character, then the surname. With first
            // name "Ana", offset is 4 and a match at 5..8 lands at 1..4 in the surname.
            int offset = contact.getFirstName().length() + 1;
            SpannableStringBuilder expectedText = new SpannableStringBuilder(surname);

            for (SmartDialMatchPosition position : result.matchPositions) {
                // Matches that end before the offset lie wholly in the first name and are skipped.
                if (position.end >= offset) {
                    // A match that begins inside the first name or at the separator is clamped to
                    // the start of the surname. The literal search "si" on "Ana Silva" matches
                    // 3..6, including the space, and this maps it to 0..2.
                    int start = position.start > offset ? position.start - offset : 0;
                    int end = position.end - offset;
                    if (isValidRange(expectedText, start, end)) {
                        expectedText.setSpan(highlightColor, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                }
            }

            return expectedText;
        }
        return surname;
    }

    /**
     * Return the phone number that matched the search criteria.
     *
     * @param contact {@link com.calmetra.wmc.contacts.entities.Contact} Instance.
     * @param result Search result object with information about the match and its locations.
     * @return the phone number that matched the search criteria.
     */
    public static PhoneNumber getNumber(Contact contact, Result result) {
        if (result.match == Match.MATCH_NUMBER) {
            for (PhoneNumber phoneNumber : contact.getNumbers()) {
                // The result source is the normalized value that matched, compared here with each
                // number of the contact.
                if (phoneNumber.sameAs(result.source)) {
                    return phoneNumber;
                }
            }
        }
        // The first number is the fallback for a name match or no match, so the contact needs at
        // least one number.
        return contact.getNumbers().get(0);
    }

    /**
     * Return the number and apply a highlight with the <i>highlightColor</i> on the locations
     * that the search criteria matched
     *
     * @param number {@link com.calmetra.wmc.contacts.entities.PhoneNumber} Instance.
     * @param result Search result object with information about the match and its locations.
     * @param highlightColor colour to use in the highlight.
     * @return the phone number with a colour highlight on the matched locations if the match occurred with the number.
     */
    public static CharSequence highlightNumber(PhoneNumber number, Result result, ForegroundColorSpan highlightColor) {
        if (result.match == Match.MATCH_NUMBER) {
            SpannableStringBuilder expectedText = new SpannableStringBuilder(number.getNormalizedValue());

            for (SmartDialMatchPosition position : result.matchPositions) {
                // These spans have no bounds check. The positions must have been computed against
                // this same normalized value, as the number returned by getNumber for this result
                // is.
                expectedText.setSpan(highlightColor, position.start, position.end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }

            return expectedText;
        }
        return number.getNormalizedValue();
    }

    /**
     * Check if a range (start to end) is valid (within bounds) for a given text.
     *
     * @param text Text used to validate the range.
     * @param start Start position of the range.
     * @param end End position of the range.
     * @return whether the range is valid and within the bounds of the text.
     */
    private static boolean isValidRange(SpannableStringBuilder text, int start, int end) {
        // Both ends must lie in the text, and end must be greater than 0, so an empty span at
        // position 0 is rejected.
        return start >= 0 && end > 0 && end >= start && start < text.length() && end <= text.length();
    }
}
