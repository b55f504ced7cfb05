/*
 * Orders packages by the titles from StoreUtils.getTitle, using String.compareTo, so the order is
 * case-sensitive.
 */
package com.calmetra.wmc.store.ui;

import com.calmetra.wmc.store.StoreUtils;
import com.calmetra.wmc.store.entities.BasePackage;

import java.util.Comparator;

public class PackageAlphaComparator implements Comparator<BasePackage> {

	@Override
    public int compare(BasePackage lhs, BasePackage rhs) {
	    String lTitle = StoreUtils.getTitle(lhs);
	    String rTitle = StoreUtils.getTitle(rhs);
	    
        return lTitle.compareTo(rTitle);
    }
}
