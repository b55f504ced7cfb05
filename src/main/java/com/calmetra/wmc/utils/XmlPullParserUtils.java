package com.calmetra.wmc.utils;

import com.dortatra.wcl.ReportManagerAPI;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Extra functions of the XMLPullParser to parse particular cases.
 */
public abstract class XmlPullParserUtils
{
    /**
     * Parse a given text field in an XML
     *
     * @param parser The parser
     * @return The value parsed
     * @throws IOException If the parser fail reading
     * @throws XmlPullParserException If the XML is wrongly formatted
     */
    public static String parseText(final XmlPullParser parser)
            throws IOException, XmlPullParserException
    {
        String value = null;

        // Expects the parser on the element's start tag. If the next event is not text (e.g. an
        // empty element), null is returned and the parser stays on that event.
        if (parser.next() == XmlPullParser.TEXT)
        {
            value = parser.getText();

            // Moves to the end tag so the caller resumes after this element; nextTag throws if
            // anything but whitespace and a tag follows the text.
            parser.nextTag();
        }

        return value;
    }

    /**
     * Parse a given numeric field in an XML
     *
     * @param parser The parser
     * @return The value parsed
     * @throws IOException If the parser fail reading
     * @throws XmlPullParserException If the XML is wrongly formatted
     */
    public static int parseInt(final XmlPullParser parser)
            throws IOException, XmlPullParserException
    {
        final String value = parseText(parser);

        int result;

        try
        {
            // Null text from an empty element also lands in the catch below, so it gives -1, which
            // callers cannot tell apart from a real -1.
            result = Integer.valueOf(value);
        }
        catch (NumberFormatException nfe)
        {
            ReportManagerAPI.warn("XmlPullParserUtils", "parseInt. Invalid nueric value: " + value);
            result = -1;
        }

        return result;
    }

    /**
     * Parse a given boolean field in an XML
     *
     * @param parser The parser
     * @return The value parsed
     * @throws IOException If the parser fail reading
     * @throws XmlPullParserException If the XML is wrongly formatted
     */
    public static boolean parseBoolean(final XmlPullParser parser)
            throws IOException, XmlPullParserException
    {
        final String value = parseText(parser);

        // Only "true", ignoring case, gives true; null, empty or any other text gives false.
        return Boolean.parseBoolean(value);
    }

    /**
     * Parse a given float field in an XML
     *
     * @param parser The parser
     * @return The value parsed
     * @throws IOException If the parser fail reading
     * @throws XmlPullParserException If the XML is wrongly formatted
     */
    public static float parseFloat(final XmlPullParser parser)
            throws IOException, XmlPullParserException
    {
        final String value = parseText(parser);

        float result;

        try
        {
            // Accepts forms such as "1e3", "NaN" or "2.5f"; unparsable text gives -1.
            if (value == null)
            {
                throw new NumberFormatException("Empty numeric value");
            }
            result = Float.valueOf(value);
        }
        catch (NumberFormatException nfe)
        {
            ReportManagerAPI.warn("XmlPullParserUtils", "parseInt. Invalid nueric value: " + value);
            result = -1;
        }

        return result;
    }

    /**
     * Parse a given date field in an XML
     *
     * @param parser The parser
     * @param format Format of the date
     * @return The timestamp parsed
     * @throws IOException If the parser fail reading
     * @throws XmlPullParserException If the XML is wrongly formatted
     */
    public static long parseDate(final XmlPullParser parser,
                                 final DateFormat format)
            throws IOException, XmlPullParserException
    {
        final String text = parseText(parser);

        long timestamp;

        try
        {
            // Parses from the start of the text and may ignore trailing characters. A DateFormat
            // instance is not thread-safe, so it must not be shared across parsing threads.
            if (text == null)
            {
                throw new ParseException("Empty date value", 0);
            }
            final Date date = format.parse(text);

            timestamp = date.getTime();
        }
        catch (ParseException e)
        {
            ReportManagerAPI.warn("XmlPullParserUtils", "parseInt. Invalid date value: " + text);
            // -1 is also a valid timestamp, one millisecond before the epoch.
            timestamp = -1;
        }

        return timestamp;
    }
}
