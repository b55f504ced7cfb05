package com.calmetra.wmc.components;

/**
 * Category icon pager adapter interface.
 */
public interface ICategoryIconPagerAdapter {
	/**
	 * Get the icon resource id for the specified item.
	 * 
	 * @param item
	 *            position of the item of interest
	 * @return icon resource id
	 */
	public int getIconResId(int item);
}
