/*
 * Maps a package to its list entry by runtime type, giving a StickerEntry or a SelfieStickerEntry.
 * A null or any other package type is logged and returns null, so callers must handle a null
 * entry.
 */
package com.calmetra.wmc.store.ui.entries;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.store.entities.BasePackage;
import com.calmetra.wmc.store.entities.SelfieStickersPackage;
import com.calmetra.wmc.store.entities.StickerPackage;
import com.calmetra.wmc.store.ui.StoreFragment;

/**
 * Factory which creates and return appropriate entries for the packages.
 */
public class EntryFactory {

    public static <T extends BasePackage> BaseEntry makeEntry(StoreFragment fragment, T object) {
        BaseEntry baseEntry = null;
        if (object == null) {
            // Concatenating null logs the text "object=null".
            ReportManagerAPI.warn("EntryFactory", "Invalid object. object=" + null);
        } else if (object instanceof StickerPackage) {
            baseEntry = makeStickerEntry(fragment, object);
        } else if (object instanceof SelfieStickersPackage) {
            baseEntry = makeSelfieStickerEntry(fragment, object);
        } else {
            ReportManagerAPI.warn("EntryFactory", "Unexpected object. object=" + object);
        }
        return baseEntry;
    }

    private static <T extends BasePackage> StickerEntry makeStickerEntry(StoreFragment fragment, T object) {
        // The cast relies on makeEntry having checked instanceof StickerPackage before calling.
        return new StickerEntry(fragment, (StickerPackage) object);
    }

    private static <T extends BasePackage> SelfieStickerEntry makeSelfieStickerEntry(StoreFragment fragment, T object) {
        // The cast relies on the instanceof SelfieStickersPackage check in makeEntry.
        return new SelfieStickerEntry(fragment, (SelfieStickersPackage) object);

    }
}
