package com.calmetra.wmc.store.entities;

import com.calmetra.wmc.stickers.entities.Sticker;

import java.util.ArrayList;
import java.util.List;

/**
 * Package definition. Extends from BasePackage.java and represents a package that holds Stickers
 */
public class StickerPackage extends BasePackage
{
    /** The list of stickers in this package */
    private List<Sticker> mStickers;

    /**
     * Constructor
     */
    public StickerPackage()
    {
        // The type is fixed here, so PackageInstallerFactory picks a StickerPackageInstaller for
        // this package.
        super(Type.STICKERS);
        mStickers = new ArrayList<Sticker>();
    }

    /**
     * Gets the list of stickers in this package.
     * @return The list
     */
    public List<Sticker> getStickers()
    {
        // Returns the live list, never null. Stickers are added to it directly.
        return mStickers;
    }
}
