package com.calmetra.wmc;

/**
 * All fragments belonged to every tab has to implement this interface for knowing if it is possible
 * to return back from a nested fragment or not.
 */
public interface ITabFragment {
    boolean canGoBack();
}
