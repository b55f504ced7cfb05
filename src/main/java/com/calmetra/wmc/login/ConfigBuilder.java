package com.calmetra.wmc.login;

import android.text.TextUtils;
import android.util.Xml;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.login.entities.Config;
import com.calmetra.wmc.login.entities.ConfigCharacteristic;
import com.calmetra.wmc.login.entities.ConfigParam;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import org.xmlpull.v1.XmlSerializer;

/**
 * Builds the XML configuration file
 */
public abstract class ConfigBuilder {

    /**
     * Provides values for placeholders filling
     */
    public interface IPlaceHolderValuesProvider {
        /**
         * @param param
         * @return the value to be replaced in the placeholder
         */
        String getValue(int param);

        /**
         * @param param
         * @return the overwrite to be set in the placeholder
         */
        boolean getOverwrite(int param);
    }

    /**
     * Returns null when serialization fails. With a null provider, every placeholder is written as
     * the raw template text.
     */
    public static String build(Config config, IPlaceHolderValuesProvider provider) {
        ReportManagerAPI.debug("ConfigBuilder", "Building local template config");
        String xml = null;
        try {
            XmlSerializer xmlSerializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            xmlSerializer.setOutput(writer);
            // Indentation only affects layout and does not change the parsed content.
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            xmlSerializer.startDocument("UTF-8", null);
            xmlSerializer.startTag(ConfigValues.XML_NS, "wap-provisioningdoc");
            xmlSerializer.attribute(ConfigValues.XML_NS, "version", config.getVersion());
            // Get a sorted list of all the placeholder positions in the template
            List<Integer> placeHolderPositions = new ArrayList<>(getPlaceholderPositions(config.getCharacteristics()));
            // Sorting turns sparse template positions into dense provider indexes. For example,
            // positions {7, 3, 12} become 3→0, 7→1 and 12→2.
            Collections.sort(placeHolderPositions);
            // Write all the characteristics tags
            for (ConfigCharacteristic characteristic : config.getCharacteristics()) {
                serializeCharacteristic(xmlSerializer, characteristic, provider, placeHolderPositions);
            }
            xmlSerializer.endTag(ConfigValues.XML_NS, "wap-provisioningdoc");
            xmlSerializer.endDocument();
            // Get the XML string
            xml = writer.toString();
        } catch (Exception e) {
            ReportManagerAPI.error("ConfigBuilder", "Failed trying to save the config file: " + e.getLocalizedMessage());
        }
        return xml;
    }

    /**
     * Returns a set containing the positions of all parameter value placeholders in the
     * specified list of characteristics, including their children.
     *
     * @param characteristics
     * @return set of placeholder positions
     */
    private static Collection<Integer> getPlaceholderPositions(List<ConfigCharacteristic> characteristics) {
        // The set merges duplicate positions, so params that share a position get the same index
        // and the same provided value.
        Set<Integer> positions = new HashSet<>();
        for (ConfigCharacteristic characteristic : characteristics) {
            for (ConfigParam param : characteristic.getParams()) {
                if (param.hasPlaceholder()) {
                    // Add the position of this parameter value placeholder
                    positions.add(param.getPlaceholder().getPosition());
                }
            }
            // Recurses so that nested placeholders share one index space with the top level.
            if (characteristic.hasCharacteristics()) {
                // Add all the placeholder positions of the child characteristics
                final Collection<Integer> childrenPositions = getPlaceholderPositions(characteristic.getCharacteristics());
                positions.addAll(childrenPositions);
            }
        }
        return positions;
    }

    /**
     * Serializes a characteristic
     *
     * @param xmlSerializer
     * @param characteristic
     * @param provider
     * @param sortedPositions
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    private static void serializeCharacteristic(XmlSerializer xmlSerializer, ConfigCharacteristic characteristic, IPlaceHolderValuesProvider provider, List<Integer> sortedPositions)
            throws IllegalArgumentException, IllegalStateException, IOException {
        xmlSerializer.startTag(ConfigValues.XML_NS, "characteristic");
        xmlSerializer.attribute(ConfigValues.XML_NS, "type", characteristic.getType());
        for (ConfigParam param : characteristic.getParams()) {
            xmlSerializer.startTag(ConfigValues.XML_NS, "parm");
            xmlSerializer.attribute(ConfigValues.XML_NS, "name", param.getName());
            if (param.hasPlaceholder() && provider != null) {
                // If this parameter value has a placeholder then replace it with the value provided by the provider
                int index = sortedPositions.indexOf(param.getPlaceholder().getPosition());
                String providedParam = provider.getValue(index);
                String value = applyPlaceholderValue(param.getValue(), providedParam);
                xmlSerializer.attribute(ConfigValues.XML_NS, "value", value);
            } else {
                // If this parameter value does not have a placeholder then use the original value
                xmlSerializer.attribute(ConfigValues.XML_NS, "value", param.getValue());
            }
            if (param.hasOverwritePlaceholder() && provider != null) {
                // If this parameter overwrite value has a placeholder then replace it with the value provided by the provider
                int index = sortedPositions.indexOf(param.getOverwritePlaceholder().getPosition());
                // The boolean is written as "1" or "0" in place of the overwrite placeholder.
                String providedParam = provider.getOverwrite(index) ? "1" : "0";
                String value = applyPlaceholderValue(param.getOverwrite(), providedParam);
                xmlSerializer.attribute(ConfigValues.XML_NS, "overwrite", value);
            } else if (!TextUtils.isEmpty(param.getOverwrite())) {
                // If this parameter overwrite value does not have a placeholder then use the original overwrite value
                xmlSerializer.attribute(ConfigValues.XML_NS, "overwrite", param.getOverwrite());
            }
            xmlSerializer.endTag(ConfigValues.XML_NS, "parm");
        }
        // Child characteristics are always written after all params of their parent.
        for (ConfigCharacteristic child : characteristic.getCharacteristics()) {
            serializeCharacteristic(xmlSerializer, child, provider, sortedPositions);
        }
        xmlSerializer.endTag(ConfigValues.XML_NS, "characteristic");
    }

    /**
     * Replaces the first bracketed placeholder in the specified value with the provided value
     *
     * @param placeholder
     * @param providedValue
     * @return the value with the placeholder replaced
     */
    private static String applyPlaceholderValue(String placeholder, String providedValue) {
        // The match is greedy, from the first '[' to the last ']'. For example, "a[1]b[2]c" with
        // "x" gives "axc". providedValue is copied literally, including any '$' and '\' in it.
        return placeholder.replaceFirst("\\[(.*)\\]", Matcher.quoteReplacement(providedValue));
    }

}
