/*
 * Chooses the concrete package parser, sticker or selfie-sticker, from one of three inputs: an
 * existing package file, a package type, or a local folder name. For a file it first runs a
 * CommonPackageParser over the whole file just to learn its type, so the caller parses the file a
 * second time with the returned parser. Every overload returns null and logs when no parser fits.
 */
package com.calmetra.wmc.store.parsers;

import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.store.entities.BasePackage;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Factory that provides a package parser for the given type.
 */
public abstract class PackageParserFactory
{
    /**
     * Used with find, so .stickers may appear anywhere in the name; in usb1.selfiestickers the
     * character before stickers is e, not a dot, so this pattern does not match it.
     */
    private static final Pattern LOCAL_PACKAGE_DIRNAME_STICKERS = Pattern.compile("(.*)\\.stickers");
    private static final Pattern LOCAL_PACKAGE_DIRNAME_SELFIESTICKERS = Pattern.compile("(.*)\\.selfiestickers");

    /**
     * Provides a package parser for the given package.
     * 
     * @param packageFilePath
     * @return
     */
    public static BasePackageParser<? extends BasePackage> makeParser(FileStorePath packageFilePath)
    {
        BasePackageParser<? extends BasePackage> parser = null;

        // A missing file gives null without logging.
        if (FileStore.exists(packageFilePath))
        {
            // Parse common package data
            CommonPackageParser commonPackageParser = new CommonPackageParser();
            BasePackage bp;

            try
            {
                bp = commonPackageParser.parse(packageFilePath);
                // The common parse is used only to read the type; the BasePackage it builds is
                // discarded.
                switch (bp.getType())
                {
                    case STICKERS:
                        parser = new StickerPackageParser();
                        break;
                    case SELFIE_STICKERS:
                        parser = new SelfieStickerPackageParser();
                        break;
                    default:
                        ReportManagerAPI.warn("PackageParserFactory", "Unsupported package type: " + bp.getType());
                        break;
                }
            }
            catch (XmlPullParserException e)
            {
                ReportManagerAPI.error("PackageParserFactory", "Failed parsing the package's base data: " + e.getLocalizedMessage());
            }
            catch (IOException e)
            {
                ReportManagerAPI.error("PackageParserFactory", "Failed parsing the package's base data: " + e.getLocalizedMessage());
            }
        }

        return parser;
    }

    /**
     * Provides a package parser for the given package type.
     * 
     * @param type
     * @return
     */
    public static BasePackageParser<? extends BasePackage> makeParser(com.calmetra.wmc.store.entities.BasePackage.Type type)
    {
        BasePackageParser<? extends BasePackage> parser = null;

        // Same type-to-parser mapping as the file-based overload, without reading any file.
        switch (type)
        {
            case STICKERS:
                parser = new StickerPackageParser();
                break;
            case SELFIE_STICKERS:
                parser = new SelfieStickerPackageParser();
                break;
            default:
                ReportManagerAPI.warn("PackageParserFactory", "Unsupported package type: " + type);
                break;
        }

        return parser;
    }

    /**
     * Provides a package parser to parse a package in a local folder. The
     * folder is expected to follow the naming conventions for packages
     * [id.type]. For example: set1.stickers, usb1.selfiestickers.
     * 
     * @param packageFolder
     * @return
     */
    public static BasePackageParser<? extends BasePackage> makeParser(String packageFolder)
    {
        BasePackageParser<? extends BasePackage> parser = null;

        // A null or empty folder name yields null without a warning.
        if (!TextUtils.isEmpty(packageFolder))
        {
            // Check for stickers first
            Matcher m = LOCAL_PACKAGE_DIRNAME_STICKERS.matcher(packageFolder);
            // For example, set1.stickers matches here, while usb1.selfiestickers fails this check
            // and falls through to the selfie-sticker pattern.
            if (m.find())
            {
                parser = new StickerPackageParser();
            }
            else
            {
                // Check for selfie stickers
                m = LOCAL_PACKAGE_DIRNAME_SELFIESTICKERS.matcher(packageFolder);
                if (m.find())
                {
                    parser = new SelfieStickerPackageParser();
                }
                else
                {
                    ReportManagerAPI.warn("PackageParserFactory", "Unsupported directory name: " + packageFolder);
                }
            }
        }

        return parser;
    }
}
