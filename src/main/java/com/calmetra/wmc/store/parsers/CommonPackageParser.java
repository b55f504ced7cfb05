/*
 * Reads the fields shared by all packages from a package XML file, either from the file store or
 * from the app's bundled assets, into a plain BasePackage. The private stream overload drives a
 * pull-parser loop, and the overridden parseNode passes each tag to the base class until the
 * closing package tag sets the mCompleted flag that ends the loop. mCompleted and the inherited
 * mUrlsPrefix are instance state, so one instance serves one parse at a time.
 */
package com.calmetra.wmc.store.parsers;

import android.content.res.AssetManager;
import android.util.Xml;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStoreInputStream;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.store.entities.BasePackage;
import com.calmetra.wmc.utils.ObjectPrinter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses text common to all packages and returns a BasePackage.
 */
public class CommonPackageParser extends BasePackageParser<BasePackage>
{
    // Attributes
    private boolean mCompleted = false;

    @Override
    public BasePackage parse(FileStorePath packageFilePath) throws XmlPullParserException, IOException
    {
        // This path leaves mUrlsPrefix as it is, which starts empty, so bare thumbnail file names
        // resolve to assets without a folder prefix.
        ReportManagerAPI.debug("CommonPackageParser", "parse. packageFilePath=" + ObjectPrinter.toString(packageFilePath));

        BasePackage bp = null;

        if (!FileStore.exists(packageFilePath))
        {
            ReportManagerAPI.warn("CommonPackageParser", "parse. Package file does not exist");
        }
        else
        {
            InputStream is = new FileStoreInputStream(packageFilePath);
            bp = parse(is);
        }

        return bp;
    }

    @Override
    public BasePackage parse(String packageFolder, String packageFilename) throws XmlPullParserException, IOException
    {
        ReportManagerAPI.debug("CommonPackageParser", "parse. packageFolder=" + packageFolder + "; packageFilename="
                + packageFilename);

        // Add "/" separator to folder name if necessary
        mUrlsPrefix = !packageFolder.endsWith(File.separator) ? packageFolder + File.separator : packageFolder;

        final AssetManager assetManager = WmcApplication.getContext().getAssets();

        final InputStream is = assetManager.open(mUrlsPrefix + packageFilename);
        final BasePackage bp = parse(is);
        // Packages bundled as assets are forced to be available, unblocked, preloaded and free,
        // whatever the XML says.
        bp.setAvailability(true);
        bp.setBlock(false);
        bp.setPreloaded(true);
        bp.setIsFree(true);
        return bp;
    }

    private BasePackage parse(InputStream in) throws XmlPullParserException, IOException
    {
        BasePackage bp = new BasePackage();
        try
        {
            // Reset on every call so that a completed earlier parse does not end this loop
            // immediately.
            mCompleted = false;
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            while (!mCompleted)
            {
                // Hitting end of document before the closing package tag means the file is
                // truncated, so it fails instead of looping forever.
                if (parser.next() == XmlPullParser.END_DOCUMENT)
                {
                    throw new XmlPullParserException("Missing closing package tag", parser, null);
                }
                parseNode(parser, bp);
            }
        }
        finally
        {
            in.close();
        }
        return bp;
    }

    @Override
    protected boolean parseNode(XmlPullParser parser, BasePackage pack) throws XmlPullParserException, IOException
    {
        String tag;
        boolean handled = false;

        switch (parser.getEventType())
        {
            case XmlPullParser.START_TAG:
            {
                // Unknown start tags are still reported as handled; the base class simply ignores
                // them.
                super.parseNode(parser, pack);
                handled = true;
                break;
            }
            case XmlPullParser.END_TAG:
            {
                tag = parser.getName();
                // Only the closing package tag ends the parse; other end tags go to the base
                // class, which ignores them.
                if (TAG_PACKAGE_GENERIC_PACKAGE.equals(tag))
                {
                    mCompleted = true;
                    handled = true;
                }
                else
                {
                    super.parseNode(parser, pack);
                    handled = true;
                }
                break;
            }
            default:
                break;
        }

        return handled;
    }
}
