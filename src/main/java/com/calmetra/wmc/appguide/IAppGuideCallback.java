package com.calmetra.wmc.appguide;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.util.List;

/**
 * Callback for getting the activity and view (anchor) of the screen from fragments so that the app
 * guiding can be displayed properly.
 *
 */
public interface IAppGuideCallback
{
    /**
     * Gets the current activity, must be used when necessary for displaying the app guidings.
     *
     * @return {@link FragmentActivity}
     */
    FragmentActivity getActivity();
    
    /**
     * Gets the anchor view where the app guidings should be displayed.
     *
     * @param appGuideType the app guide type
     * @return {@link View}
     */
    View getAppGuideAnchorView(AppGuideValues.AppGuideType appGuideType);
    
    /**
     * Gets the list of app guides that should be displayed in the current screen.
     *
     * @return {@link List}
     */
    List<AppGuideValues.AppGuideType> getAvailableAppGuidesTypes();
}
