package com.calmetra.wmc.store.entities;

import com.calmetra.wmc.stickers.entities.SelfieSticker;

import java.util.ArrayList;
import java.util.List;

/**
 * Selfie stickers package definition. Extends from BasePackage.java and represents a package that holds SelfieStickers
 */
public class SelfieStickersPackage extends BasePackage
{
    /** The list of selfie stickers in this package */
    private List<SelfieSticker> mSelfieStickers;

    /**
     * Constructor
     */
    public SelfieStickersPackage()
    {
        // The type is fixed here, so PackageInstallerFactory picks a SelfieStickerPackageInstaller
        // for this package.
        super(Type.SELFIE_STICKERS);
        mSelfieStickers = new ArrayList<SelfieSticker>();
    }
    
    /**
     * Gets the list of stickers in this package.
     * @return The list
     */
    public List<SelfieSticker> getSelfieStickers()
    {
        // Returns the live list, never null. Stickers are added to it directly.
        return mSelfieStickers;
    }
}
