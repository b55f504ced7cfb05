package com.calmetra.wmc.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads single values from small XML files such as a shared preferences file.
 */
public final class XmlParser {

    private XmlParser() {
    }

    /**
     * The "value" attribute of the first tag element inside the root element, e.g. "true" for
     * &lt;map&gt;&lt;boolean name="x" value="true"/&gt;&lt;/map&gt; with root "map" and tag "boolean";
     * null when there is none.
     */
    public static String readXmlConfiguration(InputStream inputStream, String root, String tag)
            throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(inputStream, null);
        boolean inRoot = false;
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                if (root.equals(parser.getName())) {
                    inRoot = true;
                } else if (inRoot && tag.equals(parser.getName())) {
                    return parser.getAttributeValue(null, "value");
                }
            } else if (event == XmlPullParser.END_TAG && root.equals(parser.getName())) {
                inRoot = false;
            }
            event = parser.next();
        }
        return null;
    }
}
