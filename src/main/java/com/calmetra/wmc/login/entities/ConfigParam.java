/*
 * Holds one configuration parameter (name, value, overwrite text) and, on construction, parses any
 * bracketed placeholder spec found in the value and in the overwrite text into placeholder
 * objects. Both parsers share extractPlaceholders, which takes the text between the first '[' and
 * the last ']' and splits it on '|'. A parameter without a valid spec keeps a null placeholder,
 * which hasPlaceholder and hasOverwritePlaceholder report.
 */
package com.calmetra.wmc.login.entities;

import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigParam {

    private String mName;
    private String mValue;
    private String mOverwrite;
    private ConfigParamPlaceholder mPlaceholder;
    private ConfigParamOverwritePlaceholder mOverwritePlaceholder;

    public ConfigParam(String name, String value, String overwrite) {
        mName = name;
        mValue = value;
        mOverwrite = overwrite;
        // Both parsers run after the fields are set, since they read mValue and mOverwrite.
        processPlaceholders();
        processOverwritePlaceholders();
    }

    private void processPlaceholders() {
        if (!TextUtils.isEmpty(mValue)) {
            String[] placeholderArray = extractPlaceholders(mValue);
            // Only 3 to 5 fields form a spec: name, position, type, then an optional default value
            // and an optional hint. Example: [user|1|string|abc|Enter] gives name user, position
            // 1, STRING, default abc, hint Enter; fewer or more fields leave mPlaceholder null
            // without logging.
            if (placeholderArray.length > 2 && placeholderArray.length < 6) {
                String name = placeholderArray[0];
                int position;
                try {
                    // A non-numeric position is logged and aborts parsing, so no placeholder is
                    // created.
                    position = Integer.parseInt(placeholderArray[1]);
                } catch (Exception e) {
                    ReportManagerAPI.error("ConfigParam", "Failed parsing the configuration file: " + e.getLocalizedMessage());
                    return;
                }

                // Type
                BaseConfigParamPlaceholder.DataType dataType = BaseConfigParamPlaceholder.DataType.fromString(placeholderArray[2]);
                if (dataType == null) {
                    ReportManagerAPI.error("ConfigParam", "Failed parsing the configuration file (Invalid placeholder type): " + placeholderArray[2]);
                    return;
                }

                // Default value
                String defValue = null;
                if (placeholderArray.length > 3) {
                    defValue = placeholderArray[3];
                }

                String hint = null;
                if (placeholderArray.length > 4) {
                    hint = placeholderArray[4];
                }

                mPlaceholder = new ConfigParamPlaceholder(name, position, dataType, hint, defValue);
            }
        }
    }

    private void processOverwritePlaceholders() {
        if (!TextUtils.isEmpty(mOverwrite)) {
            String[] placeholderArray = extractPlaceholders(mOverwrite);
            if (placeholderArray.length > 2 && placeholderArray.length < 6) {
                String name = placeholderArray[0];
                int position;
                try {
                    position = Integer.parseInt(placeholderArray[1]);
                } catch (Exception e) {
                    ReportManagerAPI.error("ConfigParam", "Failed parsing the configuration file: " + e.getLocalizedMessage());
                    return;
                }
                // Type
                BaseConfigParamPlaceholder.DataType dataType = BaseConfigParamPlaceholder.DataType.fromString(placeholderArray[2]);
                if (dataType == null) {
                    ReportManagerAPI.error("ConfigParam", "Failed parsing the configuration file (Invalid placeholder type): " + placeholderArray[2]);
                    return;
                }

                // Overwrite value
                boolean overwrite = false;
                if (placeholderArray.length > 3) {
                    // Only "true" in any case or "1" set the flag; any other fourth field, or
                    // none, leaves it false.
                    overwrite = "true".equalsIgnoreCase(placeholderArray[3]) || "1".equals(placeholderArray[3]);
                }

                String hint = null;
                if (placeholderArray.length > 4) {
                    hint = placeholderArray[4];
                }
                mOverwritePlaceholder = new ConfigParamOverwritePlaceholder(name, position, dataType, hint, overwrite);

            }
        }
    }

    private String[] extractPlaceholders(String value) {
        // The greedy group spans from the first '[' to the last ']', so "a[x]b[y]" yields x]b[y.
        // String.split drops trailing empty fields, so "[n|1|string||]" gives three fields and no
        // default or hint.
        Pattern VAR_PATTERN = Pattern.compile("\\[(.*)\\]");
        Matcher matcher = VAR_PATTERN.matcher(value);
        if (matcher.find()) {
            String s = matcher.group(1);
            if (!TextUtils.isEmpty(s)) {
                return s.split("\\|");
            }
        }

        // An empty array is returned when no brackets are found or they are empty, which fails the
        // length check in both parsers and so means no placeholder.
        return new String[0];
    }

    /**
     * Finds the bracketed part of the given parameter's value, takes the text before the '[' and
     * after the ']', and deletes every occurrence of both from this parameter's own value.
     * Example: value "pre[x]post" with this value "preABCpost" gives ABC. Without brackets it
     * returns an empty string.
     */
    public String getPlaceholderValue(ConfigParam param) {
        String value = param.getValue();
        Pattern VAR_PATTERN = Pattern.compile("\\[(.*)\\]");
        Matcher matcher = VAR_PATTERN.matcher(value);
        if (matcher.find()) {
            int start = matcher.start(1) -1;
            int end = matcher.end(1) +1;

            String before = "";
            if (start > 0) before = value.substring(0, start);

            String after = "";
            if (end < value.length()) after = value.substring(end, value.length());

            return getValue().replace(before, "").replace(after, "");
        }

        return "";
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    public String getOverwrite() {
        return mOverwrite;
    }

    public boolean hasPlaceholder() {
        return mPlaceholder != null;
    }

    public ConfigParamPlaceholder getPlaceholder() {
        return mPlaceholder;
    }

    public boolean hasOverwritePlaceholder() {
        return mOverwritePlaceholder != null;
    }

    public ConfigParamOverwritePlaceholder getOverwritePlaceholder() {
        return mOverwritePlaceholder;
    }

    @Override
    public String toString() {
        return "ConfigParam [mName=" + mName + ", mValue=" + mValue + ", mOverwrite=" + mOverwrite +  "]";
    }

}
