/*
 * Reads the app_config.xml asset, passes the stream through CipherUtils.decryptStream, and
 * SAX-parses the result with a nested handler that builds an AppConfig holding modules, themes and
 * a tree of settings. The handler is stateful. startElement creates modules and settings. Flags,
 * pending names and a stack of open group ids record where in the document the reader is.
 * endElement consumes the collected text and pops that state. Settings are gathered in a separate
 * list and handed to the AppConfig only in endDocument. Any exception from opening, decrypting or
 * parsing is rethrown as InvalidAppConfigException.
 */
package com.calmetra.wmc.modules;

import android.text.TextUtils;

import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.settings.entities.BaseSetting;
import com.calmetra.wmc.settings.entities.CollectionSetting;
import com.calmetra.wmc.settings.entities.CustomLayoutSetting;
import com.calmetra.wmc.settings.entities.CustomSetting;
import com.calmetra.wmc.settings.entities.GroupSetting;
import com.calmetra.wmc.settings.entities.HeaderSetting;
import com.calmetra.wmc.settings.entities.ListSetting;
import com.calmetra.wmc.settings.entities.ProgressSetting;
import com.calmetra.wmc.settings.entities.SeekBarSetting;
import com.calmetra.wmc.settings.entities.TextSetting;
import com.calmetra.wmc.settings.entities.ToggleSetting;
import com.calmetra.wmc.settings.exception.InvalidAppConfigException;
import com.calmetra.wmc.utils.CipherUtils;
import com.calmetra.wmc.utils.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser used for extracting all the information contained on the App config xml file.
 */
public class AppConfigParser {

    /**
     * Method that parses the App config xml file.
     */
    public static AppConfig parse() throws InvalidAppConfigException {
        // The handler's AppConfig is returned only after xmlReader.parse has read the whole
        // document, so a parse that stops part way never returns a partly built config.
        try {
            // Open the file for reading
            InputStream controlFileStream = WmcApplication.getContext().getAssets().open(
                    "app_config.xml");
            // Initialize the Sax parser.
            // Namespace-aware, so the handler gets each element's local name on every parser
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            SAXParser parser = parserFactory.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();
            // Register the handler to be called for every event (startElement, endElement, characters and endDocument)
            AppConfigSaxHandler handler = new AppConfigSaxHandler();
            xmlReader.setContentHandler(handler);
            // Finally parse the xml file
            xmlReader.parse(new InputSource(CipherUtils.decryptStream(controlFileStream)));
            controlFileStream.close();
            return handler.getAppConfig();
        } catch (Exception e) {
            // Every failure ends up here, including a NumberFormatException from a ListSetting
            // default_state or an IndexOutOfBoundsException from a dependency with no parent
            // module, and only the cause's localized message text is kept.
            throw new InvalidAppConfigException("Failed parsing app modules: "
                    + e.getLocalizedMessage());
        }
    }

    /**
     * One instance is created per parse call, and its fields carry state from one SAX callback to
     * the next, so results depend on the order in which elements appear in the document.
     */
    private static class AppConfigSaxHandler extends DefaultHandler {

        /**
         * Holds the text of the current element; it is rebuilt empty at every element start and
         * end, so it only holds text that follows the most recent tag.
         */
        private StringBuilder mTempCharacters;
        private AppConfig mAppConfig;
        /**
         * True between a Dependencies start tag and its end tag; Module elements seen in that span
         * become dependencies rather than top-level modules.
         */
        private boolean mIsDependency;
        /**
         * Set when a top-level Module closes and cleared when the next one opens; while it is
         * true, dependency modules are dropped because there is no open parent to attach them to.
         * It starts false.
         */
        private boolean mIsLastModuleClosed;
        /**
         * Name of an Argument whose text value is still pending; the next endElement stores the
         * text under this name on the last top-level module and then clears the name.
         */
        private String mLastArgumentName;
        /**
         * Name of a Theme whose boolean text is still pending; it is consumed by the next
         * endElement in the same way.
         */
        private String mLastThemeName;
        /**
         * Stack of the ids of open Collection and Header groups; the last entry is the innermost
         * group and receives new settings.
         */
        private List<String> mOpenSettingGroups;
        /**
         * Root of the settings tree; groups hold their own children, so only top-level settings
         * appear directly in this list.
         */
        private List<BaseSetting> mSettings;

        public AppConfigSaxHandler() {
            mOpenSettingGroups = new LinkedList<>();
            mSettings = new ArrayList<>();
            mAppConfig = new AppConfig();
        }

        /**
         * Method that obtains the App config info
         *
         * @return The App config info
         */
        public AppConfig getAppConfig() {
            return mAppConfig;
        }

        @Override
        public void startElement(String uri, String elementName, String qName, Attributes attributes)
                throws SAXException {
            // Starting a fresh buffer here drops any parent text that came before this child;
            // element names that match none of the branches below, such as wrapper tags, only
            // cause this reset.
            mTempCharacters = new StringBuilder();
            // Dependency modules are never added to the module list, so getLastModule always
            // returns the last top-level module, which receives both nested dependencies and any
            // Argument values, including Arguments written inside a dependency.
            if ("Module".equals(elementName)) {
                // Obtaining module info
                String name = attributes.getValue("name");
                String className = attributes.getValue("class");
                String layout = attributes.getValue("layout");
                // Boolean.parseBoolean yields true only for "true" in any letter case, so a
                // missing or different value leaves defaultActive, enabled and preload false.
                boolean defaultActive = Boolean.parseBoolean(attributes.getValue("defaultActive"));
                boolean enabled = Boolean.parseBoolean(attributes.getValue("enabled"));
                boolean preload = Boolean.parseBoolean(attributes.getValue("preload"));
                Module module = new Module(name, className, getLayoutResource(layout), enabled,
                        preload, defaultActive);
                if (!mIsDependency) {
                    // It's a regular module
                    mAppConfig.addModule(module);
                    mIsLastModuleClosed = false;
                } else {
                    // It's a dependency module. Make sure we have a parent module added already
                    if (!mIsLastModuleClosed) {
                        // Before any top-level Module has appeared, mIsLastModuleClosed is still
                        // false and the module list is empty, so getLastModule throws and the
                        // whole parse fails; once the parent has closed, the dependency is skipped
                        // without error.
                        mAppConfig.getLastModule().addDependency(module);
                    }
                }
            } else if ("Dependencies".equals(elementName)) {
                // Only a flag is set here, so the Dependencies block must be nested inside its
                // Module for its entries to attach, because the parent's end tag marks it closed.
                mIsDependency = true;
            } else if ("Argument".equals(elementName)) {
                // Only the name is captured here; the value is the element's text, which is read
                // in endElement.
                mLastArgumentName = attributes.getValue("name");
            } else if ("Theme".equals(elementName)) {
                mLastThemeName = attributes.getValue("name");
            } else if ("CustomLayoutSetting".equals(elementName)) {
                boolean enabled = Boolean.parseBoolean(attributes.getValue("enabled"));
                String settingId = attributes.getValue("settingId");
                String extraString = attributes.getValue("extra");
                String classPath = attributes.getValue("classPath");
                // Unlike the other settings, this one gets no title or icon lookup, and its
                // available criteria is always set to true.
                addSetting(new CustomLayoutSetting().setEnabled(enabled).setId(settingId)
                        .setExtraString(extraString).setClassPath(classPath).setAvailableCriteria(true));
            } else if ("Collection".equals(elementName)) {
                boolean enabled = Boolean.parseBoolean(attributes.getValue("enabled"));
                String settingId = attributes.getValue("settingId");
                String localizableTitleKey = attributes.getValue("localizableTitleKey");
                String localizableSubTitleKey = attributes.getValue("localizableSubTitleKey");
                String icon = attributes.getValue("icon");
                // The group is added to its enclosing group, or to the root, before its id is
                // pushed, so a nested group is attached to its parent and later elements go into
                // it.
                addSetting(new CollectionSetting().setEnabled(enabled).setId(settingId)
                        .setTitle(getStringResource(localizableTitleKey))
                        .setSubTitle(getStringResource(localizableSubTitleKey))
                        .setIcon(getAttrResource(icon)));
                mOpenSettingGroups.add(settingId);
            } else if ("Header".equals(elementName)) {
                boolean enabled = Boolean.parseBoolean(attributes.getValue("enabled"));
                String settingId = attributes.getValue("settingId");
                String localizableTitleKey = attributes.getValue("localizableTitleKey");
                String localizableSubTitleKey = attributes.getValue("localizableSubTitleKey");
                String icon = attributes.getValue("icon");
                addSetting(new HeaderSetting().setEnabled(enabled).setId(settingId)
                        .setTitle(getStringResource(localizableTitleKey))
                        .setSubTitle(getStringResource(localizableSubTitleKey))
                        .setIcon(getAttrResource(icon)));
                // Header follows the same sequence as Collection: it is first stored as a setting
                // and then opened as a container for the elements nested in it.
                mOpenSettingGroups.add(settingId);
            } else if ("ToggleSetting".equals(elementName)) {
                boolean enabled = Boolean.parseBoolean(attributes.getValue("enabled"));
                String settingId = attributes.getValue("settingId");
                String localizableTitleKey = attributes.getValue("localizableTitleKey");
                String localizableSubTitleKey = attributes.getValue("localizableSubTitleKey");
                String icon = attributes.getValue("icon");
                // Here default_state is read as a boolean, whereas ListSetting below reads it as
                // an int.
                boolean defaultValue = Boolean.parseBoolean(attributes.getValue("default_state"));
                addSetting(new ToggleSetting().setEnabled(enabled).setId(settingId)
                        .setTitle(getStringResource(localizableTitleKey))
                        .setSubTitle(getStringResource(localizableSubTitleKey))
                        .setIcon(getAttrResource(icon)).setDefaultValue(defaultValue));
            } else if ("ListSetting".equals(elementName)) {
                boolean enabled = Boolean.parseBoolean(attributes.getValue("enabled"));
                String settingId = attributes.getValue("settingId");
                String localizableTitleKey = attributes.getValue("localizableTitleKey");
                String localizableSubTitleKey = attributes.getValue("localizableSubTitleKey");
                String icon = attributes.getValue("icon");
                // Integer.parseInt throws on a missing or non-numeric default_state, which aborts
                // the parse and surfaces as InvalidAppConfigException.
                int defaultValue = Integer.parseInt(attributes.getValue("default_state"));
                addSetting(new ListSetting().setEnabled(enabled).setId(settingId)
                        .setTitle(getStringResource(localizableTitleKey))
                        .setSubTitle(getStringResource(localizableSubTitleKey))
                        .setIcon(getAttrResource(icon)).setDefaultValue(defaultValue));
            } else if ("TextSetting".equals(elementName)) {
                boolean enabled = Boolean.parseBoolean(attributes.getValue("enabled"));
                String settingId = attributes.getValue("settingId");
                String localizableTitleKey = attributes.getValue("localizableTitleKey");
                String localizableSubTitleKey = attributes.getValue("localizableSubTitleKey");
                String icon = attributes.getValue("icon");
                String rightIcon = attributes.getValue("rightIcon");
                addSetting(new TextSetting().setEnabled(enabled).setId(settingId)
                        .setTitle(getStringResource(localizableTitleKey))
                        .setSubTitle(getStringResource(localizableSubTitleKey))
                        .setIcon(getAttrResource(icon)).setRightIcon(getAttrResource(rightIcon)));
            } else if ("SeekBarSetting".equals(elementName)) {
                boolean enabled = Boolean.parseBoolean(attributes.getValue("enabled"));
                String settingId = attributes.getValue("settingId");
                String localizableTitleKey = attributes.getValue("localizableTitleKey");
                String localizableSubTitleKey = attributes.getValue("localizableSubTitleKey");
                String icon = attributes.getValue("icon");
                addSetting(new SeekBarSetting().setEnabled(enabled).setId(settingId)
                        .setTitle(getStringResource(localizableTitleKey))
                        .setSubTitle(getStringResource(localizableSubTitleKey))
                        .setIcon(getAttrResource(icon)));
            } else if ("CustomSetting".equals(elementName)) {
                boolean enabled = Boolean.parseBoolean(attributes.getValue("enabled"));
                String settingId = attributes.getValue("settingId");
                String localizableTitleKey = attributes.getValue("localizableTitleKey");
                String localizableSubTitleKey = attributes.getValue("localizableSubTitleKey");
                String icon = attributes.getValue("icon");
                String rightIcon = attributes.getValue("rightIcon");
                addSetting(new CustomSetting().setEnabled(enabled).setId(settingId)
                        .setTitle(getStringResource(localizableTitleKey))
                        .setSubTitle(getStringResource(localizableSubTitleKey))
                        .setIcon(getAttrResource(icon)).setRightIcon(getAttrResource(rightIcon)));
            } else if ("ProgressSetting".equals(elementName)) {
                boolean enabled = Boolean.parseBoolean(attributes.getValue("enabled"));
                String settingId = attributes.getValue("settingId");
                String localizableTitleKey = attributes.getValue("localizableTitleKey");
                String localizableSubTitleKey = attributes.getValue("localizableSubTitleKey");
                String localizableProgressLabelTitleKey = attributes.getValue("localizableProgressLabelTitleKey");
                String icon = attributes.getValue("icon");
                String rightIcon = attributes.getValue("rightIcon");
                boolean showAccessory = Boolean.parseBoolean(attributes.getValue("showAccessory"));
                // Along with the common fields, this setting resolves a progress label string
                // resource and reads showAccessory, which is false unless the value is "true".
                addSetting(new ProgressSetting().setEnabled(enabled).setId(settingId)
                        .setTitle(getStringResource(localizableTitleKey))
                        .setSubTitle(getStringResource(localizableSubTitleKey))
                        .setProgressLabel(getStringResource(localizableProgressLabelTitleKey))
                        .setRightIcon(getAttrResource(rightIcon))
                        .setIcon(getAttrResource(icon))
                        .setShowAccessory(showAccessory));
            }
        }

        /**
         * A pending Argument or Theme is consumed by whichever element ends next, whatever its
         * name, before element names are compared; for example, <Argument name="x">5</Argument>
         * stores "5" under "x" on the last top-level module.
         */
        @Override
        public void endElement(String uri, String elementName, String qName) throws SAXException {
            if (!TextUtils.isEmpty(mLastArgumentName)) {
                mAppConfig.getLastModule()
                        .addArgument(mLastArgumentName, mTempCharacters.toString());
                mLastArgumentName = null;
            } else if (!TextUtils.isEmpty(mLastThemeName)) {
                // Only text equal to "true" in any letter case adds the theme; for example, <Theme
                // name="dark">false</Theme> is not added.
                if (Boolean.parseBoolean(mTempCharacters.toString())) {
                    mAppConfig.addTheme(mLastThemeName);
                }
                mLastThemeName = null;
            } else if ("Dependencies".equals(elementName)) {
                mIsDependency = false;
            } else if ("Collection".equals(elementName) || "Header".equals(elementName)) {
                // The emptiness check stops a closing tag without a matching open group from
                // removing from an empty stack.
                if (!mOpenSettingGroups.isEmpty()) {
                    mOpenSettingGroups.remove(mOpenSettingGroups.size() - 1);
                }
            } else if ("Module".equals(elementName)) {
                // A Module that ends inside Dependencies is a dependency, so it must not mark the
                // parent module closed.
                if (!mIsDependency) {
                    mIsLastModuleClosed = true;
                }
            }
            // Reset the temporary chars value
            mTempCharacters = new StringBuilder();
        }

        @Override
        public void endDocument() throws SAXException {
            // Settings are handed over only here, so until the document has been fully read the
            // AppConfig still holds its initial empty list.
            mAppConfig.setSettings(mSettings);
        }

        @Override
        public void characters(char ch[], int start, int length) throws SAXException {
            // Each chunk is trimmed separately before it is appended, so whitespace at the edges
            // of every chunk SAX delivers is removed.
            String chars = new String(ch, start, length).trim();
            mTempCharacters.append(chars);
        }

        /**
         * Places a setting at the root when no group is open; otherwise it goes into the innermost
         * open group, found by id. Returns false if that group is not in the tree, in which case
         * the setting is not stored anywhere.
         */
        private boolean addSetting(BaseSetting setting) {
            boolean added = false;
            if (mOpenSettingGroups.isEmpty()) {
                mSettings.add(setting);
                added = true;
            } else {
                String settingId = mOpenSettingGroups.get(mOpenSettingGroups.size() - 1);
                added = addSetting(mSettings, settingId, setting);
            }
            return added;
        }

        /**
         * Searches depth-first in list order: each group is compared by id and, if it does not
         * match, searched recursively before its next sibling, so with duplicate group ids the
         * first group reached gets the child. The cast relies on getType().isGroup() meaning the
         * setting is a GroupSetting.
         */
        private boolean addSetting(List<BaseSetting> settings, String groupId, BaseSetting setting) {
            boolean added = false;
            for (BaseSetting groupSetting : settings) {
                if (!groupSetting.getType().isGroup()) {
                    continue;
                }
                GroupSetting tempSetting = (GroupSetting) groupSetting;
                if (tempSetting.getId().equals(groupId)) {
                    tempSetting.addSetting(setting);
                    added = true;
                    break;
                } else if (addSetting(tempSetting.getSettings(), groupId, setting)) {
                    added = true;
                    break;
                }
            }
            return added;
        }

        /**
         * These three helpers map a name from the XML to an int resource id through Utils: string
         * resources for titles and labels, attribute resources for icons, and layout resources for
         * modules.
         */
        private int getStringResource(String key) {
            return Utils.getStringResourceByName(key);
        }

        private int getAttrResource(String key) {
            return Utils.getAttrResourceByName(key);
        }

        private int getLayoutResource(String key) {
            return Utils.getLayoutResourceByName(key);
        }

    }

}
