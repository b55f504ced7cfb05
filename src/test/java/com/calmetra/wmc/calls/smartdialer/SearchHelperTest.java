package com.calmetra.wmc.calls.smartdialer;

import static org.junit.Assert.assertEquals;

import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/**
 * Dialer smart-dial search: digits typed on the dial pad find a contact by the keys of its name,
 * by the initials of its words or by its number.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchHelperTest {

    private final Contact mJohn = new Contact(1, "key", "John Smith", false, null,
            Arrays.asList(new PhoneNumber("+391234567")), Collections.emptyList(), Collections.<String>emptyList());

    /** Typing past the end of a word goes on into the next word ("John" + "S"). */
    @Test
    public void keysGoOnIntoNextWord() {
        SearchHelper.Result result = SearchHelper.search(mJohn, "56467");
        assertEquals(SearchHelper.Match.MATCH_NAME, result.match);
        assertEquals(2, result.matchPositions.size());
        assertEquals(5, result.matchPositions.get(1).start);
        assertEquals(6, result.matchPositions.get(1).end);
    }

    /** The initials of the words find the contact. */
    @Test
    public void initialsFindContact() {
        SearchHelper.Result result = SearchHelper.search(mJohn, "57");
        assertEquals(SearchHelper.Match.MATCH_NAME, result.match);
        assertEquals(5, result.matchPositions.get(1).start);
    }

    /** Digits that are in the number and not a name find the contact by number, marking where they are. */
    @Test
    public void digitsOfNumberFindContact() {
        SearchHelper.Result result = SearchHelper.search(mJohn, "2345");
        assertEquals(SearchHelper.Match.MATCH_NUMBER, result.match);
        String number = result.source;
        assertEquals("2345", number.substring(result.matchPositions.get(0).start, result.matchPositions.get(0).end));
    }

    /** A key not matching the first letter of a word does not match the middle of that word. */
    @Test
    public void middleOfWordIsNoNameMatch() {
        // "8" is the "t" inside "Smith" (and no digit of the number): only word starts count.
        assertEquals(SearchHelper.Match.NO_MATCH, SearchHelper.search(mJohn, "8").match);
    }
}
