/*
 * Lazily creates one shared SupplementaryServicesManagerImpl on first request and hands that same
 * instance to every later caller.
 */
package com.calmetra.wmc.calls.supplementary;

import com.calmetra.wmc.calls.cb.ISupplementaryServicesManager;

public class SupplementaryServicesManager {

	private static volatile ISupplementaryServicesManager sInstance = null;

	public static ISupplementaryServicesManager getInstance() {
		if (sInstance == null) {
			synchronized (SupplementaryServicesManager.class) {
				// Rechecked under the class lock, with the volatile field, so threads racing past
				// the first check create only one instance.
				if (sInstance == null) {
					sInstance = new SupplementaryServicesManagerImpl();
				}
			}
		}
		return sInstance;
	}
}
