/*
 * Reads a sticker package description, from the file store or from bundled assets, into a
 * StickerPackage, returning null when the XML is malformed, the file is missing or no sticker
 * keeps a preview. Each public parse validates the XML with Utils.isValidXml on one stream, then
 * parses a second stream in parse(InputStream). That loop feeds each event to parseNode until the
 * closing package tag sets mCompleted; parseNode sends the stickers list to parseStickers, which
 * builds each entry through parseSticker, and passes other tags to BasePackageParser.parseNode.
 * Because mCompleted lives on the instance, one parser must handle one document at a time.
 */
package com.calmetra.wmc.store.parsers;

import android.content.res.AssetManager;
import android.util.Xml;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStoreInputStream;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.stickers.entities.Sticker;
import com.calmetra.wmc.store.entities.BasePackage;
import com.calmetra.wmc.store.entities.StickerPackage;
import com.calmetra.wmc.utils.ObjectPrinter;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.XmlPullParserUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser for sticker packages.
 */
public class StickerPackageParser extends BasePackageParser<StickerPackage> {

    /**
     * Tag names matched exactly and case-sensitively by the parsing methods below.
     */
    private final String TAG_PACKAGE_STICKERS = "stickers";
    private final String TAG_PACKAGE_STICKER = "sticker";
    private final String TAG_PACKAGE_STICKER_NAME = "name";
    private final String TAG_PACKAGE_STICKER_PREVIEW = "preview";
    private final String TAG_PACKAGE_STICKER_PROTECTION = "protection";
    private final String TAG_PACKAGE_STICKER_V0 = "v0";
    /**
     * Polled by the loop in parse(InputStream) and set by parseNode on the closing package tag;
     * reset at the start of every parse so reuse works.
     */
    private boolean mCompleted = false;

    public StickerPackageParser() {
    }

    @Override
    public BasePackage parse(FileStorePath packageFilePath) throws XmlPullParserException, IOException {
        ReportManagerAPI.debug("StickerPackageParser", "parse. packageFilePath=" + ObjectPrinter.toString(packageFilePath));
        StickerPackage aPackage = null;

        // A missing file is logged as a warning and null is returned.
        if (FileStore.exists(packageFilePath)) {
            InputStream validationIn = new FileStoreInputStream(packageFilePath);
            if (Utils.isValidXml(validationIn)) {
                // A second stream is opened so parsing begins at the start of the file,
                // independent of how far validation read.
                InputStream parseIn = new FileStoreInputStream(packageFilePath);
                aPackage = (StickerPackage) parse(parseIn);
                // If no sticker was kept, because the stickers list was absent or every entry
                // lacked a preview, the whole package is rejected with null.
                if (aPackage.getStickers().isEmpty()) {
                    ReportManagerAPI.error("StickerPackageParser", "parse. Invalid package (no stickers available)");
                    aPackage = null;
                }
            } else {
                ReportManagerAPI.error("StickerPackageParser", "parse. Malformed XML file");
            }
        } else {
            ReportManagerAPI.warn("StickerPackageParser", "parse. Package file does not exist");
        }

        return aPackage;
    }

    @Override
    public BasePackage parse(String packageFolder, String packageFilename) throws XmlPullParserException, IOException {
        ReportManagerAPI.debug("StickerPackageParser", "parse. packageFolder=" + packageFolder + "; packageFilename=" + packageFilename);
        // Ensures a trailing separator, e.g. "packs/basic" becomes "packs/basic/", so the
        // concatenation below forms a valid asset path.
        mUrlsPrefix = packageFolder.endsWith(File.separator) ? packageFolder : packageFolder + File.separator;

        StickerPackage aPackage = null;
        AssetManager assetManager = WmcApplication.getContext().getAssets();

        // A missing asset surfaces as an IOException from AssetManager.open rather than a null
        // result.
        InputStream validationIn = assetManager.open(mUrlsPrefix + packageFilename);
        if (Utils.isValidXml(validationIn)) {
            InputStream parseIn = assetManager.open(mUrlsPrefix + packageFilename);
            aPackage = (StickerPackage) parse(parseIn);

            if (aPackage.getStickers().isEmpty()) {
                ReportManagerAPI.error("StickerPackageParser", "parse. Invalid package (no stickers available)");
                aPackage = null;
            } else {
                // Flags set only for asset-loaded packages: available, unblocked, preloaded and
                // free.
                aPackage.setAvailability(true);
                aPackage.setBlock(false);
                aPackage.setPreloaded(true);
                aPackage.setIsFree(true);
            }
        } else {
            ReportManagerAPI.error("StickerPackageParser", "parse. Malformed XML file");
        }

        return aPackage;
    }

    private BasePackage parse(final InputStream in) throws XmlPullParserException, IOException {
        StickerPackage aPackage = new StickerPackage();
        try {
            mCompleted = false;
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // Positions the parser on the root start tag; the loop calls next first, so the root
            // tag is never handed to parseNode.
            parser.nextTag();

            while (!mCompleted) {
                // Ending the document without a closing package tag raises an error rather than
                // looping forever on END_DOCUMENT.
                if (parser.next() == XmlPullParser.END_DOCUMENT) {
                    throw new XmlPullParserException("Missing closing package tag", parser, null);
                }
                parseNode(parser, aPackage);
            }
        } finally {
            in.close();
        }
        return aPackage;
    }

    @Override
    protected boolean parseNode(XmlPullParser parser, StickerPackage aPackage) throws XmlPullParserException, IOException {
        // Start and end tags return true whether or not a branch acted on them; text and other
        // events return false, and the caller ignores either value.
        switch (parser.getEventType()) {
            case XmlPullParser.START_TAG: {
                String startTag = parser.getName();
                if (TAG_PACKAGE_STICKERS.equals(startTag)) {
                    // parseStickers reads up to the closing stickers tag, leaving the parser on
                    // that end tag when it returns.
                    parseStickers(parser, aPackage);
                } else if (super.parseNode(parser, aPackage)) {
                    // Do nothing
                }
                break;
            }
            case XmlPullParser.END_TAG: {
                String endName = parser.getName();
                // The parse ends at the first end tag named package, regardless of nesting depth.
                if ("package".equals(endName)) {
                    mCompleted = true;
                } else if (super.parseNode(parser, aPackage)) {
                    // Do nothing
                }
                break;
            }
            default:
                return false;
        }
        return true;
    }

    /**
     * Parses the list of stickers (i.e. each 'sticker' element).
     */
    private void parseStickers(XmlPullParser parser, StickerPackage aPackage) throws XmlPullParserException, IOException {
        // Advances one event at a time until the closing stickers tag, so a sticker element nested
        // inside some other element is still picked up.
        while (true) {
            parser.next();
            switch (parser.getEventType()) {
                case XmlPullParser.START_TAG: {
                    String startTag = parser.getName();
                    if (TAG_PACKAGE_STICKER.equals(startTag)) {
                        parseSticker(parser, aPackage);
                    }
                    break;
                }
                case XmlPullParser.END_TAG: {
                    String endTag = parser.getName();
                    if (TAG_PACKAGE_STICKERS.equals(endTag)) {
                        return;
                    }
                    break;
                }
                default: {
                    // Do nothing
                }
            }
        }
    }

    /**
     * Parses an individual sticker (i.e. 'name', 'preview', 'protection', 'v0').
     */
    private void parseSticker(XmlPullParser parser, StickerPackage aPackage) throws XmlPullParserException, IOException {
        // The package id is read once here, when the sticker element starts; later changes to it
        // do not reach this sticker.
        Sticker sticker = new Sticker(aPackage.getId());
        while (true) {
            parser.next();
            switch (parser.getEventType()) {
                case XmlPullParser.START_TAG: {
                    String startTag = parser.getName();
                    if (TAG_PACKAGE_STICKER_NAME.equals(startTag)) {
                        // The name is stored exactly as read, with no trimming of characters.
                        String name = XmlPullParserUtils.parseText(parser);
                        sticker.setName(name);
                    } else if (TAG_PACKAGE_STICKER_PREVIEW.equals(startTag)) {
                        FileStorePath preview = parsePath(parser);
                        sticker.setPreviewUrl(preview);
                    } else if (TAG_PACKAGE_STICKER_PROTECTION.equals(startTag)) {
                        boolean protection = XmlPullParserUtils.parseBoolean(parser);
                        sticker.setProtected(protection);
                    } else if (TAG_PACKAGE_STICKER_V0.equals(startTag)) {
                        // The v0 path is optional: a sticker lacking it is still added as long as
                        // it has a preview.
                        FileStorePath v0 = parsePath(parser);
                        sticker.setUrl(v0);
                    }
                    break;
                }
                case XmlPullParser.END_TAG: {
                    // Child end tags continue the loop; only the closing sticker tag completes the
                    // entry. A repeated child element overwrites the earlier value.
                    String endTag = parser.getName();
                    if (TAG_PACKAGE_STICKER.equals(endTag)) {
                        // Only add the current sticker if the preview URL is available
                        if (sticker.getPreviewUrl() == null) {
                            ReportManagerAPI.warn("StickerPackageParser", "Invalid sticker: " + sticker);
                        } else {
                            aPackage.getStickers().add(sticker);
                        }
                        return;
                    }
                    break;
                }
                default: {
                    // Do nothing
                }
            }
        }
    }
}
