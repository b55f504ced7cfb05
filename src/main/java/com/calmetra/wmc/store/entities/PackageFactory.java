/*
 * Builds an empty package entity from a type: STICKERS gives a StickerPackage and SELFIE_STICKERS
 * a SelfieStickersPackage, and each constructor sets its own matching type.
 */
package com.calmetra.wmc.store.entities;

import com.dortatra.wcl.ReportManagerAPI;

/**
 * Factory for creating a package entity.
 */
public abstract class PackageFactory
{
    public static BasePackage makePackage(BasePackage.Type type)
    {
        BasePackage bp;
        switch (type)
        {
            case STICKERS:
                bp = new StickerPackage();
                break;

            case SELFIE_STICKERS:
                bp = new SelfieStickersPackage();
                break;
            // UNKNOWN is logged and yields null, so callers must check the result; a null type
            // throws NullPointerException at the switch.
            default:
                ReportManagerAPI.warn("PackageFactory", "Unsupported package type: " + type); //$NON-NLS-1$ //$NON-NLS-2$
                bp = null;
                break;
        }

        return bp;
    }
}
