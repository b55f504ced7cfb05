/*
 * Turns a catalogue XML file into a Catalog holding its name, per-language descriptions and one
 * BasePackage per supported package entry. The public parse checks that the file is well-formed
 * XML, reopens it and hands the stream to the stream overload, which sets up a pull parser and
 * closes the stream; the parser overload walks the root element and sends each description and
 * package element to its own helper. Each helper consumes exactly its own element, so the root
 * loop only sees top-level tags.
 */
package com.calmetra.wmc.store.parsers;

import android.text.TextUtils;
import android.util.Xml;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStoreInputStream;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.store.entities.BasePackage;
import com.calmetra.wmc.store.entities.Catalog;
import com.calmetra.wmc.store.entities.PackageFactory;
import com.calmetra.wmc.utils.ObjectPrinter;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.XmlPullParserUtils;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class is responsible for parsing the catalog file to a {@link Catalog} object.
 */
public abstract class CatalogParser
{
    // Namespace
    private static final String ns = null;

    public static Catalog parse(FileStorePath catalogFilePath) throws XmlPullParserException, IOException
    {
        // Returns null instead of throwing when the XML is malformed, so callers must check the
        // result.
        ReportManagerAPI.debug("CatalogParser", "parse. catalogFilePath=" + ObjectPrinter.toString(catalogFilePath));
        Catalog catalog = null;

        InputStream is = new FileStoreInputStream(catalogFilePath);

        if (!Utils.isValidXml(is))
        {
            ReportManagerAPI.error("CatalogParser", "parse. Malformed XML file");
        }
        else
        {
            is = new FileStoreInputStream(catalogFilePath);
            catalog = parse(is);
        }

        return catalog;
    }

    private static Catalog parse(InputStream in) throws XmlPullParserException, IOException
    {
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the pull parser detect the encoding itself.
            parser.setInput(in, null);
            // Moves to the root start tag, which the parser overload then requires to be
            // catalogue.
            parser.nextTag();
            final Catalog catalog = parse(parser);
            ReportManagerAPI.debug("CatalogParser", "parse. Parse completed. catalog=" + catalog);
            return catalog;
        }
        finally
        {
            // Closing in finally releases the stream even when a parse error propagates.
            in.close();
        }
    }

    private static Catalog parse(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        String tag;

        Catalog catalog = new Catalog();

        // Throws XmlPullParserException if the root element is not catalogue, so other XML files
        // are rejected here.
        parser.require(XmlPullParser.START_TAG, ns, "catalogue");

        while (true)
        {
            parser.next();

            switch (parser.getEventType())
            {
                case XmlPullParser.START_TAG:
                {
                    tag = parser.getName();
                    // Name, description and package elements nested inside a package are consumed
                    // by parsePackage, so only catalogue-level ones reach these branches.
                    if (tag.equals("name"))
                    {
                        String name = XmlPullParserUtils.parseText(parser);
                        catalog.setName(name);
                    }
                    else if (tag.equals("description"))
                    {
                        parseDescription(parser, catalog);
                    }
                    else if (tag.equals("package"))
                    {
                        parsePackage(parser, catalog);
                    }
                    break;
                }
                case XmlPullParser.END_TAG:
                {
                    tag = parser.getName();
                    if ("catalogue".equals(tag))
                    {
                        return catalog;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    private static void parseDescription(XmlPullParser parser, Catalog catalog) throws XmlPullParserException, IOException
    {
        // Attributes can only be read while the parser sits on the start tag, so lang is read
        // before parseText moves the parser on.
        String lang = parser.getAttributeValue(ns, "lang");
        String text = XmlPullParserUtils.parseText(parser);

        // An entry with a missing or empty lang or text is dropped.
        if (!TextUtils.isEmpty(lang) && !TextUtils.isEmpty(text))
        {
            catalog.getDescriptions().put(lang, text);
        }
    }

    /**
     * Reads one package entry up to its closing tag and appends a BasePackage to the catalog only
     * when the type is supported. Fields missing from the entry keep these defaults, for example
     * version stays -1 and featured stays false.
     */
    private static void parsePackage(XmlPullParser parser, Catalog catalog) throws XmlPullParserException, IOException
    {
        String id = null;
        boolean featured = false;
        String name = null;
        boolean preloaded = false;
        BasePackage.Type type = BasePackage.Type.UNKNOWN;
        String url = null;
        int version = -1;

        String tag;

        while (true)
        {
            parser.next();

            switch (parser.getEventType())
            {
                case XmlPullParser.START_TAG:
                {
                    tag = parser.getName();
                    if (tag.equals("id"))
                    {
                        id = XmlPullParserUtils.parseText(parser);
                    }
                    else if (tag.equals("featured"))
                    {
                        featured = XmlPullParserUtils.parseBoolean(parser);
                    }
                    else if (tag.equals("name"))
                    {
                        name = XmlPullParserUtils.parseText(parser);
                    }
                    else if (tag.equals("preloaded"))
                    {
                        preloaded = XmlPullParserUtils.parseBoolean(parser);
                    }
                    else if (tag.equals("type"))
                    {
                        final String typeStr = XmlPullParserUtils.parseText(parser);
                        // An unrecognised type is kept as UNKNOWN, which later causes the whole
                        // entry to be skipped after this warning.
                        type = BasePackage.Type.fromExpression(typeStr);
                        if (type == BasePackage.Type.UNKNOWN)
                        {
                            ReportManagerAPI.warn("CatalogParser", "Unsupported package. type=" + typeStr);
                        }
                    }
                    else if (tag.equals("url"))
                    {
                        url = XmlPullParserUtils.parseText(parser);
                    }
                    else if (tag.equals("version"))
                    {
                        version = XmlPullParserUtils.parseInt(parser);
                    }
                    break;
                }
                case XmlPullParser.END_TAG:
                {
                    tag = parser.getName();
                    if ("package".equals(tag))
                    {
                        // Entries with an unknown type, or whose type the factory cannot build
                        // (null), are dropped, and the parser still returns at this end tag.
                        if (type != BasePackage.Type.UNKNOWN)
                        {
                            final BasePackage pkg = PackageFactory.makePackage(type);
                            if (pkg != null)
                            {
                                pkg.setId(id);
                                pkg.setFeatured(featured);
                                // The catalog entry carries a single name, which is stored as the
                                // package title.
                                pkg.getTitles().add(name);
                                pkg.setPreloaded(preloaded);
                                pkg.setUrl(url);
                                pkg.setVersion(version);
                                catalog.getPackages().add(pkg);
                            }
                        }
                        return;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }
}
