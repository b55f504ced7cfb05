package com.calmetra.wmc.components.linkify;

/**
 * Class representing a link attribute in a text
 */
@SuppressWarnings("WeakerAccess")
class LinkSpec {
    /**
     * URL which represents the link
     */
    String url;

    /**
     * Link type
     */
    int linkType;

    /**
     * Stating index of the link in the string
     */
    int start;

    /**
     * End index of the link in the string
     */
    int end;
}
