package com.calmetra.wmc.settings.ui;

import android.support.v4.app.Fragment;

/**
 * Builds the fragment a settings row opens, when the settings screen shows it.
 */
public interface IFragmentProvider {

    Fragment obtainFragment();

}
