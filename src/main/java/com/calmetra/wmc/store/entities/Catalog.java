package com.calmetra.wmc.store.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that represents a store catalog.
 */
public class Catalog
{
    /** The catalog name */
    private String mName;
    
    /** The descriptions in different languages */
    private LocalizedStringSet mDescriptions;

    /** The list of packages in this catalog */
    private List<BasePackage> mPackages;

    /**
     * Constructor
     */
    public Catalog()
    {
        mDescriptions = new LocalizedStringSet();
        mPackages = new ArrayList<BasePackage>();
    }

    /**
     * Sets the name
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * Gets the descriptions in different languages
     */
    public LocalizedStringSet getDescriptions() {
        return mDescriptions;
    }
    
    /**
     * Gets the packages in this catalog
     */
    public List<BasePackage> getPackages() {
        // Returns the live list, which is never null. Packages are added to the catalog by adding
        // to this list directly.
        return mPackages;
    }
    
    @Override
    public String toString() {
        // Only the name appears here. Descriptions and packages are left out.
        return "Catalog [mName=" + mName + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
