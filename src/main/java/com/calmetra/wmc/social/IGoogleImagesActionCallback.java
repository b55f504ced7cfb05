/*
 * Callback through which image search results reach the picker.
 */
package com.calmetra.wmc.social;

import java.util.List;

public interface IGoogleImagesActionCallback {

    void onSearchResult(boolean isSuccess, List<GoogleImage> result);
}
