package com.calmetra.wmc.login;

import java.io.File;

/**
 * Provisioning XML document values and constants
 */
public abstract class ConfigValues {

    /**
     * XML file namespace
     */
    public static final String XML_NS = null;

    /**
     * Name of the local template XML file (relative to the assets folder)
     */
    public static final String TEMPLATE_XML_FILENAME =
            "comlib" + File.separator + "template-config.xml";
}
