package com.calmetra.wmc.location.ui;

/**
 * Interface to be notified when favorites list entries are loaded
 */
public interface FavoritesListLoadedCallback {
    /**
     * Callback to be run when favorites entries are loaded.
     *
     * @param numberOfFavorites Number of favorite entries available in the favorites menu entry.
     */
    void onFavoritesListLoaded(int numberOfFavorites);
}
