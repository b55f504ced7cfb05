package com.calmetra.wmc.login;

import android.content.res.AssetManager;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.login.entities.Config;
import com.calmetra.wmc.login.entities.ConfigCharacteristic;
import com.calmetra.wmc.login.entities.ConfigParam;
import com.calmetra.wmc.utils.CipherUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses the template XML configuration file
 */
public abstract class ConfigParser {

    /**
     * Both are reset at the start of every parse call, so concurrent parses share and overwrite
     * this state.
     */
    private static Config sConfig;
    private static Stack<ConfigCharacteristic> sCurrentCharacteristics;

    /**
     * Reads and parses the local template config file
     *
     * @return parsed template
     */
    public static Config parseTemplate() {
        ReportManagerAPI.debug("TemplateConfigParser", "Parsing the local template config");
        Config template = null;
        try {
            AssetManager assetManager = WmcApplication.getContext().getAssets();
            // Open the template file
            InputStream is = assetManager.open(ConfigValues.TEMPLATE_XML_FILENAME);
            // Parse the template file
            template = parse(CipherUtils.decryptStream(is));
            is.close();
        } catch (Exception e) {
            ReportManagerAPI.error("TemplateConfigParser", "Failed reading the template config: " + e.getLocalizedMessage());
        }
        return template;
    }

    /**
     * Returns null on XML or read errors. Other runtime exceptions from parseTagLogin are not
     * caught here.
     */
    public static Config parse(InputStream is) {
        ReportManagerAPI.debug("TemplateConfigParser", "Parsing the config file");
        sConfig = new Config();
        sCurrentCharacteristics = new Stack<>();

        try {
            // Instantiate an XmlPullParser
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);
            XmlPullParser parser = pullParserFactory.newPullParser();
            // Set the input stream to parse
            parser.setInput(is, "UTF-8");
            // Parse all the XML content
            int eventType = parser.getEventType();
            // Every event, including START_DOCUMENT and text, goes through parseTagLogin, which
            // ignores anything that is not a start or end tag.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                parseTagLogin(parser, eventType);
                // Move forward to the next tag
                eventType = parser.next();
            }
            is.close();
            return sConfig;
        } catch (XmlPullParserException e) {
            ReportManagerAPI.error("TemplateConfigParser", "Failed parsing the config: " + e.getLocalizedMessage());
        } catch (IOException e) {
            ReportManagerAPI.error("TemplateConfigParser", "Failed reading the config: " + e.getLocalizedMessage());
        }

        return null;
    }

    /**
     * Parse a content tag
     *
     * @param parser
     * @param eventType
     */
    private static void parseTagLogin(XmlPullParser parser, int eventType) {
        // This is null for non-tag events. equalsIgnoreCase then returns false, so those events
        // match nothing.
        String tagName = parser.getName();
        switch (eventType) {
            case XmlPullParser.START_TAG:
                // Has found the start tag to a characteristic
                if ("characteristic".equalsIgnoreCase(tagName)) {
                    // Get values for creating the characteristic entity
                    String type = parser.getAttributeValue(ConfigValues.XML_NS, "type");
                    ConfigCharacteristic characteristic = new ConfigCharacteristic(type);
                    // Add this characteristic to the current characteristic stack
                    sCurrentCharacteristics.add(characteristic);

                } else if ("parm".equalsIgnoreCase(tagName)) {
                    // Get values for creating the parameter entity
                    String name = parser.getAttributeValue(ConfigValues.XML_NS, "name");
                    String value = parser.getAttributeValue(ConfigValues.XML_NS, "value");
                    String overwrite = parser.getAttributeValue(ConfigValues.XML_NS, "overwrite");
                    ConfigParam param = new ConfigParam(name, value, overwrite);
                    // Get the current characteristic and add it there
                    ConfigCharacteristic currentCharacteristic = sCurrentCharacteristics.peek();
                    currentCharacteristic.addParam(param);

                } else if ("wap-provisioningdoc".equalsIgnoreCase(tagName)) {
                    // Get the version
                    String version = parser.getAttributeValue(ConfigValues.XML_NS, "version");
                    sConfig.setVersion(version);
                }
                break;
            case XmlPullParser.END_TAG:
                // Has found the end tag to a characteristic
                if ("characteristic".equalsIgnoreCase(tagName)) {
                    // Remove the characteristic from the stack
                    ConfigCharacteristic characteristic = sCurrentCharacteristics.pop();
                    // Top-level characteristics are added to the config in document order.
                    if (!sCurrentCharacteristics.isEmpty()) {
                        // Still in a characteristic; add the current characteristic to its parent
                        sCurrentCharacteristics.peek().addCharacteristic(characteristic);
                    } else {
                        // No longer in a characteristic; add the current characteristic to the config
                        sConfig.addCharacteristic(characteristic);
                    }
                }
                break;
            default:
                break;
        }
    }

}
