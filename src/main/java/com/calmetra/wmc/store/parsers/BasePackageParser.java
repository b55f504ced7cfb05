package com.calmetra.wmc.store.parsers;

import android.text.TextUtils;

import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.filestore.asset.FileStoreAsset;
import com.calmetra.wmc.store.entities.BasePackage;
import com.calmetra.wmc.utils.XmlPullParserUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser of a {@link BasePackage}.
 * 
 */
public abstract class BasePackageParser<T extends BasePackage>
{
    // Namespace
    private final String ns = null;

    // Xml tags
    private final String TAG_PACKAGE_GENERIC_TITLES = "titles";
    private final String TAG_PACKAGE_GENERIC_TITLE = "title";
    private final String TAG_PACKAGE_GENERIC_CATEGORY = "category";
    private final String TAG_PACKAGE_GENERIC_TYPE = "type";
    private final String TAG_PACKAGE_GENERIC_SUBCATEGORY = "subcategory";
    private final String TAG_PACKAGE_GENERIC_ID = "id";
    private final String TAG_PACKAGE_GENERIC_URL = "url";
    private final String TAG_PACKAGE_GENERIC_PRICE = "price";
    private final String TAG_PACKAGE_GENERIC_VENDOR = "vendor";
    /**
     * The vendor's "id" and "url" share names with the package-level tags, but they are only
     * matched inside parseVendor. That method consumes the whole vendor subtree, so a nested
     * vendor id or url never reaches parseNode.
     */
    private final String TAG_PACKAGE_GENERIC_VENDOR_ID = "id";
    private final String TAG_PACKAGE_GENERIC_VENDOR_NAME = "name";
    private final String TAG_PACKAGE_GENERIC_VENDOR_URL = "url";
    private final String TAG_PACKAGE_GENERIC_IN_APP_PRODUCT_ID = "inAppProductId";
    private final String TAG_PACKAGE_GENERIC_THUMB_NORMAL = "thumb_normal";
    private final String TAG_PACKAGE_GENERIC_THUMB_ACTIVE = "thumb_active";
    private final String TAG_PACKAGE_GENERIC_THUMB_STORE = "thumb_store";
    private final String TAG_PACKAGE_GENERIC_FEATURED_IMAGE = "featuredImage";
    private final String TAG_PACKAGE_GENERIC_EXPIRY = "expiry";
    private final String TAG_PACKAGE_GENERIC_VERSION = "version";
    private final String TAG_PACKAGE_GENERIC_MANDATORY_UPDATE = "mandatoryUpdate";
    private final String TAG_PACKAGE_GENERIC_BLOCK = "block";
    private final String TAG_PACKAGE_GENERIC_DESCRIPTION = "description";
    private final String TAG_PACKAGE_GENERIC_DESCRIPTIONS = "descriptions";
    private final String TAG_PACKAGE_GENERIC_AVAILABILITY = "availability";
    private final String TAG_PACKAGE_GENERIC_FEATURED = "featured";
    private final String TAG_PACKAGE_GENERIC_PRELOADED = "preloaded";
    protected final String TAG_PACKAGE_GENERIC_PACKAGE = "package";

    // Attributes
    private final String ATTRIBUTE_LANG = "lang";

    // Others
    protected String mUrlsPrefix = "";

    /**
     * Parses a package file. This method needs to be implemented by subclasses.
     * 
     * @param packageFilePath Package file path.
     * @throws XmlPullParserException
     * @throws IOException
     */
    public abstract BasePackage parse(FileStorePath packageFilePath) throws XmlPullParserException, IOException;
    
    /**
     * Parses a package file (e.g. package.xml) in the local packages folder.
     * This method needs to be implemented by subclasses.
     * 
     * @param packageFolder Package's base folder name (e.g. Stickers/Custom)
     * @param packageFilename Package file filename (e.g. package.xml)
     * @throws XmlPullParserException
     * @throws IOException
     */
    public abstract BasePackage parse(String packageFolder, String packageFilename) throws XmlPullParserException, IOException;

    /**
     * Parses node.
     * 
     * @param parser
     * @param pkg
     * @return {@code true} if tag was successfully parsed
     * @throws XmlPullParserException
     * @throws IOException
     */
    protected boolean parseNode(XmlPullParser parser, T pkg) throws XmlPullParserException, IOException
    {
        String tag;
        boolean handled = false;

        // This method only looks at START_TAG events and never advances the parser itself, so the
        // caller must step through the document. It returns false for tags not listed here, which
        // lets a subclass handle its own tags.
        switch (parser.getEventType())
        {
            case XmlPullParser.START_TAG:
            {
                tag = parser.getName();
                // The titles, category, vendor and descriptions helpers each read up to their own
                // closing tag. The caller's next step therefore resumes after that whole subtree.
                if (TAG_PACKAGE_GENERIC_TITLES.equals(tag))
                {
                    parseTitles(parser, pkg);
                    handled = true;
                }
                else if (TAG_PACKAGE_GENERIC_CATEGORY.equals(tag))
                {
                    parseCategory(parser, pkg);
                    handled = true;
                }
                else if (TAG_PACKAGE_GENERIC_ID.equals(tag))
                {
                    // Because parseVendor consumes the vendor subtree, a top-level "id" is the
                    // only one that lands here.
                    String id = XmlPullParserUtils.parseText(parser);
                    pkg.setId(id);
                    handled = true;
                }
                else if (TAG_PACKAGE_GENERIC_URL.equals(tag))
                {
                    String url = XmlPullParserUtils.parseText(parser);
                    pkg.setUrl(url);
                    handled = true;
                }
                else if (TAG_PACKAGE_GENERIC_PRICE.equals(tag))
                {
                    // The price value itself is never stored; it only decides whether the package
                    // is free.
                    float price = XmlPullParserUtils.parseFloat(parser);

                    // A negative price aborts the whole package parse with an exception, not just
                    // this field.
                    if (price < 0)
                        throw new XmlPullParserException("Invalid price: " + price);

                    // An exact float comparison: "0" or "0.0" marks the package free, and any
                    // positive value such as 0.01 marks it as not free.
                    pkg.setIsFree(price == 0);
                    handled = true;
                }
                else if (TAG_PACKAGE_GENERIC_VENDOR.equals(tag))
                {
                    parseVendor(parser, pkg);
                    handled = true;
                }
                else if (TAG_PACKAGE_GENERIC_IN_APP_PRODUCT_ID.equals(tag))
                {
                    String inAppProductId = XmlPullParserUtils.parseText(parser);
                    pkg.setInAppProductId(inAppProductId);
                    handled = true;
                }
                else if (TAG_PACKAGE_GENERIC_THUMB_NORMAL.equals(tag))
                {
                    FileStorePath path = parsePath(parser);
                    pkg.setThumbnailNormal(path);
                    handled = true;
                }
                else if (TAG_PACKAGE_GENERIC_THUMB_ACTIVE.equals(tag))
                {
                    FileStorePath path = parsePath(parser);
                    pkg.setThumbnailActive(path);
                    handled = true;
                }
                else if (TAG_PACKAGE_GENERIC_THUMB_STORE.equals(tag))
                {
                    FileStorePath path = parsePath(parser);
                    pkg.setThumbnailStore(path);
                    handled = true;
                }
                else if (TAG_PACKAGE_GENERIC_VERSION.equals(tag))
                {
                    int version = XmlPullParserUtils.parseInt(parser);
                    pkg.setVersion(version);
                    handled = true;
                }
                else if (TAG_PACKAGE_GENERIC_EXPIRY.equals(tag))
                {
                    // The expiry text must follow BasePackage.EXPIRY_FORMAT and is stored as a
                    // long.
                    long expiry = XmlPullParserUtils.parseDate(parser, BasePackage.EXPIRY_FORMAT);
                    pkg.setExpiry(expiry);
                    handled = true;
                }
                else if (TAG_PACKAGE_GENERIC_MANDATORY_UPDATE.equals(tag))
                {
                    boolean mandatoryUpdate = XmlPullParserUtils.parseBoolean(parser);
                    pkg.setMandatoryUpdate(mandatoryUpdate);
                    handled = true;
                }
                else if (TAG_PACKAGE_GENERIC_BLOCK.equals(tag))
                {
                    boolean block = XmlPullParserUtils.parseBoolean(parser);
                    pkg.setBlock(block);
                    handled = true;
                }
                else if (TAG_PACKAGE_GENERIC_DESCRIPTIONS.equals(tag))
                {
                    parseDescriptions(parser, pkg);
                    handled = true;
                }
                else if (TAG_PACKAGE_GENERIC_AVAILABILITY.equals(tag))
                {
                    boolean availability = XmlPullParserUtils.parseBoolean(parser);
                    pkg.setAvailability(availability);
                    handled = true;
                }
                else if (TAG_PACKAGE_GENERIC_FEATURED.equals(tag))
                {
                    boolean featured = XmlPullParserUtils.parseBoolean(parser);
                    pkg.setFeatured(featured);
                    handled = true;
                }
                else if (TAG_PACKAGE_GENERIC_FEATURED_IMAGE.equals(tag))
                {
                    FileStorePath path = parsePath(parser);
                    pkg.setFeaturedImage(path);
                    handled = true;
                }
                else if (TAG_PACKAGE_GENERIC_PRELOADED.equals(tag))
                {
                    boolean preloaded = XmlPullParserUtils.parseBoolean(parser);
                    pkg.setPreloaded(preloaded);
                    handled = true;
                }
                // An unrecognised start tag leaves the parser where it is and returns false.
                break;
            }
            // End tags are not handled here
            case XmlPullParser.END_TAG:
            default:
                break;
        }

        return handled;
    }

    /**
     * Parses package titles. Expects the parser to be placed at the beginning
     * of the titles (!!!).
     * <p>
     * If all goes well, the parser is pointing at the end of the titles.
     * 
     * @param parser
     * @param pkg
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void parseTitles(XmlPullParser parser, BasePackage pkg) throws XmlPullParserException, IOException
    {
        String tag;

        // The loop exits only at the closing "titles" tag. Closing "title" tags inside the subtree
        // are passed over.
        while (true)
        {
            parser.next();

            switch (parser.getEventType())
            {
                case XmlPullParser.START_TAG:
                {
                    tag = parser.getName();
                    if (TAG_PACKAGE_GENERIC_TITLE.equals(tag))
                    {
                        // The lang attribute must be read before parseText, because attributes are
                        // only available while the parser sits on the START_TAG.
                        String lang = parser.getAttributeValue(ns, ATTRIBUTE_LANG);
                        String text = XmlPullParserUtils.parseText(parser);

                        // A title with no lang or with empty text is skipped rather than stored.
                        if (!TextUtils.isEmpty(lang) && !TextUtils.isEmpty(text))
                        {
                            pkg.getTitles().put(lang, text);
                        }
                    }
                    break;
                }
                case XmlPullParser.END_TAG:
                {
                    tag = parser.getName();
                    if (TAG_PACKAGE_GENERIC_TITLES.equals(tag))
                    {
                        return;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Parses package category. Expects the parser to be placed at the
     * beginning of the category (!!!).
     * <p>
     * If all goes well, the parser is pointing at the end of the category.
     * 
     * @param parser
     * @param pkg
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void parseCategory(XmlPullParser parser, BasePackage pkg) throws XmlPullParserException, IOException
    {
        String tag;

        while (true)
        {
            parser.next();

            switch (parser.getEventType())
            {
                case XmlPullParser.START_TAG:
                {
                    tag = parser.getName();
                    // Subcategory and type are only recognised as children of "category". Any
                    // other child tag is ignored.
                    if (TAG_PACKAGE_GENERIC_SUBCATEGORY.equals(tag))
                    {
                        String subcategory = XmlPullParserUtils.parseText(parser);
                        pkg.setSubcategory(subcategory);
                    }
                    else if (TAG_PACKAGE_GENERIC_TYPE.equals(tag))
                    {
                        String typeStr = XmlPullParserUtils.parseText(parser);
                        // The raw type text is mapped through Type.fromExpression; see
                        // CatalogParser.parsePackage for the unrecognised case.
                        BasePackage.Type type = BasePackage.Type.fromExpression(typeStr);
                        pkg.setType(type);
                    }
                    break;
                }
                case XmlPullParser.END_TAG:
                {
                    tag = parser.getName();
                    if (TAG_PACKAGE_GENERIC_CATEGORY.equals(tag))
                    {
                        return;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Parses package vendor. Expects the parser to be placed at the beginning
     * of the vendor subtree (!!!).
     * <p>
     * If all goes well, the parser is pointing at the end of the vendor
     * subtree.
     * 
     * @param parser
     * @param pkg
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void parseVendor(XmlPullParser parser, BasePackage pkg) throws XmlPullParserException, IOException
    {
        String tag;

        while (true)
        {
            parser.next();

            switch (parser.getEventType())
            {
                case XmlPullParser.START_TAG:
                {
                    tag = parser.getName();
                    // The vendor tag names are compared on the tag itself; getName is never null
                    // on a START_TAG.
                    if (tag.equals(TAG_PACKAGE_GENERIC_VENDOR_ID))
                    {
                        String vendorId = XmlPullParserUtils.parseText(parser);
                        pkg.setVendorId(vendorId);
                    }
                    else if (tag.equals(TAG_PACKAGE_GENERIC_VENDOR_NAME))
                    {
                        String vendorName = XmlPullParserUtils.parseText(parser);
                        pkg.setVendorName(vendorName);
                    }
                    else if (tag.equals(TAG_PACKAGE_GENERIC_VENDOR_URL))
                    {
                        String vendorUrl = XmlPullParserUtils.parseText(parser);
                        pkg.setVendorUrl(vendorUrl);
                    }
                    break;
                }
                case XmlPullParser.END_TAG:
                {
                    tag = parser.getName();
                    if (TAG_PACKAGE_GENERIC_VENDOR.equals(tag))
                    {
                        return;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Parses package descriptions. Expects the parser to be placed at the
     * beginning of the descriptions subtree (!!!).
     * <p>
     * If all goes well, the parser is pointing at the end of the descriptions
     * subtree.
     * 
     * @param parser
     * @param pkg
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void parseDescriptions(XmlPullParser parser, BasePackage pkg) throws XmlPullParserException, IOException
    {
        String tag;

        while (true)
        {
            parser.next();

            switch (parser.getEventType())
            {
                case XmlPullParser.START_TAG:
                {
                    tag = parser.getName();
                    if (TAG_PACKAGE_GENERIC_DESCRIPTION.equals(tag))
                    {
                        // As with titles, lang is read before parseText moves the parser off the
                        // start tag.
                        final String lang = parser.getAttributeValue(ns, ATTRIBUTE_LANG);
                        final String text = XmlPullParserUtils.parseText(parser);
                        // A description with no lang or with empty text is dropped.
                        if (!TextUtils.isEmpty(lang) && !TextUtils.isEmpty(text))
                        {
                            pkg.getDescriptions().put(lang, text);
                        }
                    }
                    break;
                }
                case XmlPullParser.END_TAG:
                {
                    tag = parser.getName();
                    if (TAG_PACKAGE_GENERIC_DESCRIPTIONS.equals(tag))
                    {
                        return;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Parses the path of a resource, such as a thumbnail or the featured
     * image. Empty text gives an empty path, text containing a '/' is used as
     * a path as is, and anything else is taken as an asset inside the
     * package folder ({@link #mUrlsPrefix}).
     * 
     * @param parser
     * @return
     * @throws IOException
     * @throws XmlPullParserException
     */
    protected FileStorePath parsePath(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        // For example, "" gives an empty ORIGINAL path, and "img/a.png" is kept as a path. With a
        // prefix of "Stickers/Custom/", "a.png" becomes the asset "Stickers/Custom/a.png". The
        // prefix stays "" unless a subclass sets it, and a bare name then resolves from the asset
        // root.
        final String path = XmlPullParserUtils.parseText(parser);
        return TextUtils.isEmpty(path) ? new FileStorePath("", FileStorePath.View.ORIGINAL)
                : path.lastIndexOf('/') != -1 ? new FileStorePath(path, FileStorePath.View.ORIGINAL)
                : FileStoreAsset.create(mUrlsPrefix + path);
    }
}
