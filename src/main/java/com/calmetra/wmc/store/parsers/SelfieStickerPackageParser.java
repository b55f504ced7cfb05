/*
 * Reads a selfie-sticker package description, from the file store or from bundled assets, into a
 * SelfieStickersPackage, and returns null when the XML is malformed, the file is missing or no
 * sticker survives. Both public parse methods run Utils.isValidXml on one stream and then open a
 * second stream for parse(InputStream). That method drives an XmlPullParser through parseNode
 * until the closing package tag sets mCompleted. parseNode hands the selfie_stickers list to
 * parseSelfieStickers, which calls parseSelfieSticker for each entry, and passes other tags to
 * BasePackageParser.parseNode. mCompleted is per-instance state reset on each parse, so one
 * instance must not parse two documents at once.
 */
package com.calmetra.wmc.store.parsers;

import android.content.res.AssetManager;
import android.util.Xml;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStoreInputStream;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.stickers.entities.SelfieSticker;
import com.calmetra.wmc.store.entities.BasePackage;
import com.calmetra.wmc.store.entities.SelfieStickersPackage;
import com.calmetra.wmc.utils.ObjectPrinter;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.XmlPullParserUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser for selfie stickers packages.
 */
public class SelfieStickerPackageParser extends BasePackageParser<SelfieStickersPackage> {

    /**
     * Element names compared exactly, case-sensitively, through String.equals in the parsing
     * methods below.
     */
    private final String TAG_PACKAGE_SELFIE_STICKERS = "selfie_stickers";
    private final String TAG_PACKAGE_SELFIE_STICKER = "selfie_sticker";
    private final String TAG_PACKAGE_SELFIE_STICKER_NAME = "name";
    private final String TAG_PACKAGE_SELFIE_STICKER_PREVIEW = "preview";
    private final String TAG_PACKAGE_SELFIE_STICKER_PROTECTION = "protection";
    private final String TAG_PACKAGE_SELFIE_STICKER_V0 = "v0";
    /**
     * Set by parseNode on the closing package tag and polled as the loop condition in
     * parse(InputStream); reset to false at each parse so a reused instance does not stop at once.
     */
    private boolean mCompleted = false;

    public SelfieStickerPackageParser() {
    }

    @Override
    public BasePackage parse(FileStorePath packageFilePath) throws XmlPullParserException, IOException {
        ReportManagerAPI.debug("SelfieStickersPackageParser", "parse. packageFilePath=" + ObjectPrinter.toString(packageFilePath));
        SelfieStickersPackage aPackage = null;

        // A missing file is only logged; the method then returns null rather than throwing.
        if (FileStore.exists(packageFilePath)) {
            InputStream validationIn = new FileStoreInputStream(packageFilePath);
            if (Utils.isValidXml(validationIn)) {
                // Parsing opens a fresh stream so it starts from the first byte, however much the
                // validation read.
                InputStream parseIn = new FileStoreInputStream(packageFilePath);
                aPackage = (SelfieStickersPackage) parse(parseIn);
                // A package that had no selfie_stickers list, or whose stickers were all dropped
                // for lacking a preview, is treated as invalid and yields null.
                if (aPackage.getSelfieStickers().isEmpty()) {
                    ReportManagerAPI.error("SelfieStickersPackageParser", "parse. Invalid package (no selfie stickers available)");
                    aPackage = null;
                }
            } else {
                ReportManagerAPI.error("SelfieStickersPackageParser", "parse. Malformed XML file");
            }
        } else {
            ReportManagerAPI.warn("SelfieStickersPackageParser", "parse. Package file does not exist");
        }

        return aPackage;
    }

    @Override
    public BasePackage parse(String packageFolder, String packageFilename) throws XmlPullParserException, IOException {
        ReportManagerAPI.debug("SelfieStickersPackageParser", "parse. packageFolder=" + packageFolder + "; packageFilename=" + packageFilename);
        // Normalises the folder to end with a separator, e.g. "packs/selfie" becomes
        // "packs/selfie/", and stores it in the inherited mUrlsPrefix before the asset path below
        // is built from it.
        mUrlsPrefix = packageFolder.endsWith(File.separator) ? packageFolder : packageFolder + File.separator;

        SelfieStickersPackage aPackage = null;
        AssetManager assetManager = WmcApplication.getContext().getAssets();

        // AssetManager.open throws IOException for an absent asset, so unlike the file-store
        // variant there is no separate existence check.
        InputStream validationIn = assetManager.open(mUrlsPrefix + packageFilename);
        if (Utils.isValidXml(validationIn)) {
            InputStream parseIn = assetManager.open(mUrlsPrefix + packageFilename);
            aPackage = (SelfieStickersPackage) parse(parseIn);

            if (aPackage.getSelfieStickers().isEmpty()) {
                ReportManagerAPI.error("SelfieStickersPackageParser", "parse. Invalid package (no selfie stickers available)");
                aPackage = null;
            } else {
                // Only a package read from assets gets these flags set here: available, not
                // blocked, preloaded and free; the file-store variant leaves them untouched.
                aPackage.setAvailability(true);
                aPackage.setBlock(false);
                aPackage.setPreloaded(true);
                aPackage.setIsFree(true);
            }
        } else {
            ReportManagerAPI.error("SelfieStickersPackageParser", "parse. Malformed XML file");
        }

        return aPackage;
    }

    private BasePackage parse(final InputStream in) throws XmlPullParserException, IOException {
        SelfieStickersPackage aPackage = new SelfieStickersPackage();
        try {
            mCompleted = false;
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // nextTag moves onto the root start tag; because the loop calls next before each
            // parseNode, that root tag itself never reaches parseNode.
            parser.nextTag();

            while (!mCompleted) {
                // Hitting the end of the document before the closing package tag fails the parse
                // instead of letting the loop spin on END_DOCUMENT.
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
    protected boolean parseNode(XmlPullParser parser, SelfieStickersPackage aPackage) throws XmlPullParserException, IOException {
        // Returns true for every start or end tag, handled or not, and false for text and other
        // events; parse(InputStream) ignores the result.
        switch (parser.getEventType()) {
            case XmlPullParser.START_TAG: {
                String startTag = parser.getName();
                if (TAG_PACKAGE_SELFIE_STICKERS.equals(startTag)) {
                    // parseSelfieStickers consumes events up to the closing selfie_stickers tag,
                    // so control returns here with the parser on that end tag.
                    parseSelfieStickers(parser, aPackage);
                } else if (super.parseNode(parser, aPackage)) {
                    // Do nothing
                }
                break;
            }
            case XmlPullParser.END_TAG: {
                String endName = parser.getName();
                // Any end tag named package stops the loop in parse(InputStream), at whatever
                // depth it appears.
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
     * Parses the list of selfie stickers (i.e. each 'selfie_sticker' element).
     */
    private void parseSelfieStickers(XmlPullParser parser, SelfieStickersPackage aPackage) throws XmlPullParserException, IOException {
        // Steps one event at a time until the closing selfie_stickers tag, so other elements are
        // not skipped as a whole: a selfie_sticker nested inside an unknown element is still
        // parsed.
        while (true) {
            parser.next();
            switch (parser.getEventType()) {
                case XmlPullParser.START_TAG: {
                    String startTag = parser.getName();
                    if (TAG_PACKAGE_SELFIE_STICKER.equals(startTag)) {
                        parseSelfieSticker(parser, aPackage);
                    }
                    break;
                }
                case XmlPullParser.END_TAG: {
                    String endTag = parser.getName();
                    if (TAG_PACKAGE_SELFIE_STICKERS.equals(endTag)) {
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
     * Parses an individual selfie sticker (i.e. 'name', 'preview', 'protection', 'v0').
     */
    private void parseSelfieSticker(XmlPullParser parser, SelfieStickersPackage aPackage) throws XmlPullParserException, IOException {
        // The sticker records aPackage.getId() as it stands when this element starts; an id set
        // later in the document does not reach it.
        SelfieSticker selfieSticker = new SelfieSticker(aPackage.getId());
        while (true) {
            parser.next();
            switch (parser.getEventType()) {
                case XmlPullParser.START_TAG: {
                    String startTag = parser.getName();
                    if (TAG_PACKAGE_SELFIE_STICKER_NAME.equals(startTag)) {
                        String name = XmlPullParserUtils.parseText(parser);
                        // Strips every trailing underscore, e.g. "smile__" becomes "smile" and
                        // "___" becomes an empty name; underscores elsewhere are kept.
                        while (name.endsWith("_")) {
                            name = name.substring(0, name.length() - 1);
                        }

                        selfieSticker.setName(name);
                    } else if (TAG_PACKAGE_SELFIE_STICKER_PREVIEW.equals(startTag)) {
                        FileStorePath preview = parsePath(parser);
                        selfieSticker.setPreviewUrl(preview);
                    } else if (TAG_PACKAGE_SELFIE_STICKER_PROTECTION.equals(startTag)) {
                        boolean protection = XmlPullParserUtils.parseBoolean(parser);
                        selfieSticker.setProtected(protection);
                    } else if (TAG_PACKAGE_SELFIE_STICKER_V0.equals(startTag)) {
                        // The v0 path becomes the sticker URL; it is not required, so a sticker
                        // without v0 is still added.
                        FileStorePath v0 = parsePath(parser);
                        selfieSticker.setUrl(v0);
                    }
                    break;
                }
                case XmlPullParser.END_TAG: {
                    // End tags of children such as name or preview just continue the loop; only
                    // the sticker's own closing tag finishes it. A repeated child overwrites the
                    // earlier value.
                    String endName = parser.getName();
                    if (TAG_PACKAGE_SELFIE_STICKER.equals(endName)) {
                        // Only add the current selfie sticker if the preview URL is available
                        if (selfieSticker.getPreviewUrl() == null) {
                            ReportManagerAPI.warn("SelfieStickersPackageParser", "Invalid selfie sticker: " + selfieSticker);
                        } else {
                            aPackage.getSelfieStickers().add(selfieSticker);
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
