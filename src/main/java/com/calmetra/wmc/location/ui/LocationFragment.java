/*
 * Runs a map screen where the user picks, shares or views locations: the current position, a
 * dropped pin, a received location, nearby places, saved favorites, or the last known positions of
 * a group's members. The lifecycle builds a MapController and a CurrentLocationFinder, and the
 * finder reports fixes and addresses through the static LocationHandler. A SlidingPanel hosts a
 * FragmentSliderLocations list, and its current item is the shared state behind marker focus, the
 * navigate and favorite buttons, and the data returned on share. Three maps link map markers to
 * list entries, and mLocationMode is rewritten as entries or markers are selected. Sharing puts
 * the chosen position into the activity result and finishes the activity.
 */
package com.calmetra.wmc.location.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dortatra.wcl.GeolocationAPI;
import com.dortatra.wcl.Place;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.chats.controllers.LocationReverseGeocodingLocationCallback;
import com.calmetra.wmc.components.AvatarGridBuilder;
import com.calmetra.wmc.components.CustomSupportMapFragment;
import com.calmetra.wmc.components.DelayedTextWatcher;
import com.calmetra.wmc.components.ISimpleTextWatcher;
import com.calmetra.wmc.components.SlidingPanel;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.ContactPhotoBitmap;
import com.calmetra.wmc.contacts.utils.ContactNameFormatter;
import com.calmetra.wmc.dialogs.CustomButtonDialog;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.location.CurrentLocationFinder;
import com.calmetra.wmc.location.LocationUtils;
import com.calmetra.wmc.location.LocationValues;
import com.calmetra.wmc.location.cb.ILocationMarkerAdded;
import com.calmetra.wmc.location.object.MapEntryContactLocation;
import com.calmetra.wmc.location.object.MapEntryLocation;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.ObjectPrinter;
import com.calmetra.wmc.utils.PermissionUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The fragment listens for slider moves, receives favorites-loaded and nearby-places callbacks
 * from MapController, and supplies it with the fragment and the map through getFragment and
 * getMap.
 */
public class LocationFragment extends BaseFragment
    implements SlidingPanel.OnSliderMenuUpdateListener, FavoritesListLoadedCallback, MapControllerCallback
{
  /**
   * Key used in the saved-state bundle so that the chosen map type (normal, satellite and so on)
   * survives recreation.
   */
  private static final String BUNDLE_KEY_GOOGLE_MAP_TYPE = "BUNDLE_KEY_GOOGLE_MAP_TYPE";

  private SlidingPanel mSlidingPanel;

  private GoogleMap mGoogleMap;
  /**
   * Holds the restored or default map type until onMapReady can apply it, because the GoogleMap
   * arrives asynchronously after onActivityCreated.
   */
  private int mGoogleMapType = GoogleMap.MAP_TYPE_NORMAL;

  private CustomSupportMapFragment mMapFragment;

  private MapController mMapController;

  private CurrentLocationFinder mCurrentLocationFinder;

  private LocationHandler mLocationHandler;

  private LocationSearchAdapter mSearchAdapter;

  private ActionBar mActionBarTop;

  private Location mCurrentLocation;

  /**
   * The marker that currently has focus. Share, marker clicks, drag callbacks and the address
   * handler all read it, and addMarker replaces it whenever a marker is added with gainFocus.
   */
  private Marker mPickLocationMarker;
  /**
   * The single marker for the device position. refreshCurrentLocationMarker removes the old one
   * before storing a new one, so at most one is on the map.
   */
  private Marker mCurrentLocationMarker;
  /**
   * Avatar marker for a received location. Once it is set, addContactMarker reuses it instead of
   * building another avatar.
   */
  private Marker mReceivedLocationMarker;
  /**
   * Links regular markers to their list entries. Marker clicks, share and setMarkerPosition use it
   * to go from marker to entry and back, and refreshMarkers keeps one tracked marker per entry
   * type.
   */
  private Map<Marker, MapEntryLocation> mMarkersMap = new HashMap<>();
  /**
   * Favorite-location markers, kept apart so they can be removed as a group when the favorites
   * list is left while the regular markers are only hidden.
   */
  private Map<Marker, MapEntryLocation> mFavouriteMarkersMap = new HashMap<>();
  /**
   * Group member avatar markers keyed by contact URI, so that selecting a contact entry in the
   * list can find and focus its marker.
   */
  private Map<URI, Marker> mShowUsOnMapMarkers = new HashMap<>();

  private FragmentManager.OnBackStackChangedListener mBackStackChangedListener;

  /**
   * Starts from the intent extra and is then reassigned whenever an entry, marker or back-stack
   * change selects another kind of location. Share, long click, marker click and the address
   * handler all branch on it.
   */
  private LocationValues.LocationMode mLocationMode;

  private Place mShowLocationOnMap;

  private URI mUri;

  /**
   * True while addMarker's focus animation runs. The address handler then leaves the info window
   * closed, so it does not open part-way through the camera move.
   */
  private boolean mIsCameraAnimating = false;
  /**
   * Set in onMapLoaded. setCurrentLocationMarker only stores the fix until this is true, and the
   * next onMapLoaded then draws the stored fix.
   */
  private boolean mMapLoaded = false;
  /**
   * Result of the last addOrUpdateNearbyPlace call. While it is false, the back-stack listener
   * pushes the controller's nearby list to the slider again.
   */
  private boolean mNearbyPlacesSet;
  private boolean mShowNearbyPlaces = false;
  /**
   * When true, onMapLoaded waits for a real fix before placing the current marker, and a missing
   * location provider opens the enable-location dialog.
   */
  private boolean mIsCurrentLocationMandatory = false;
  /**
   * Whether location updates may recenter the camera on the current-location marker. Any touch on
   * the map clears it, so the camera stops following the device once the user has moved it.
   */
  private boolean mCurrentLocationHasCameraFocus = false;

  /**
   * Creates the fragment and passes the given intent to setArguments. onActivityCreated reads its
   * settings from the hosting activity's intent.
   */
  public static LocationFragment newInstance(Intent arguments)
  {
    LocationFragment instance = new LocationFragment();
    instance.setArguments(arguments);
    return instance;
  }

  public LocationFragment()
  {
    // TAG labels every debug line this fragment writes through ReportManagerAPI.
    TAG = "LocationFragment";
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.location_screen, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    ReportManagerAPI.debug(TAG, "onActivityCreated()");

    // The fragment is passed twice, once as the fragment and once as the MapControllerCallback
    // that receives nearby-place and favorites updates.
    mMapController = new MapController(this, this);

    mLocationHandler = new LocationHandler(this);

    // The location finder exists only if coarse location permission is granted. Without it the
    // field stays null, onResume and onPause skip connecting, and no fix ever arrives.
    if (PermissionUtils.hasSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION))
    {
      mCurrentLocationFinder = new CurrentLocationFinder(getActivity(), mLocationHandler);
    }
    else
    {
      PermissionUtils.displayPermissionFailed(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    Intent intent = getActivity().getIntent();
    // The mode comes from the hosting activity's intent, not from the fragment arguments, and it
    // chooses the action bar, the buttons and the first list shown.
    if (intent.hasExtra("it.fastweb.tryllo.intent.extra.EXTRA_LOCATION_MODE"))
    {
      mLocationMode = (LocationValues.LocationMode) intent.getSerializableExtra("it.fastweb.tryllo.intent.extra.EXTRA_LOCATION_MODE");
      ReportManagerAPI.debug(TAG, "Location Mode: " + mLocationMode);
    }

    // Check if we have to enforce current location usage
    if (mLocationMode == LocationValues.LocationMode.MODE_CURRENT_LOCATION)
    {
      // Current-location mode requires a real fix before the map shows the current marker, and it
      // makes LocationHandler search nearby places as the device moves.
      mIsCurrentLocationMandatory = true;
      mShowNearbyPlaces = true;
    }

    // Check if we have location extras
    if (mLocationMode == LocationValues.LocationMode.MODE_SHOW_LOCATION_ON_MAP)
    {
      // A missing name or address becomes an empty string, so the Place never holds null text. A
      // missing id defaults to -1 and missing coordinates to 0, 0.
      String name = intent.getStringExtra("it.fastweb.tryllo.intent.extra.LOCATION_NAME");
      if (name == null)
      {
        name = "";
      }

      String address = intent.getStringExtra("it.fastweb.tryllo.intent.extra.EXTRA_LOCATION_ADDRESS");
      if (address == null)
      {
        address = "";
      }
      mShowLocationOnMap = new Place();
      mShowLocationOnMap.setId(intent.getIntExtra("it.fastweb.tryllo.intent.extra.LOCATION_ID", -1));
      mShowLocationOnMap.setName(name);
      mShowLocationOnMap.setAddress(address);
      mShowLocationOnMap.setLatitude(intent.getDoubleExtra("it.fastweb.tryllo.intent.extra.LOCATION_LATITUDE", 0));
      mShowLocationOnMap.setLongitude(intent.getDoubleExtra("it.fastweb.tryllo.intent.extra.LOCATION_LONGITUDE", 0));
    }

    // An explicit peer extra takes priority. The phone-number extra is read only in show-us-on-map
    // mode, and mUri then drives both the group location query and the avatar markers.
    if (intent.hasExtra("it.fastweb.tryllo.intent.extra.EXTRA_LOCATION_PEER"))
    {
      ReportManagerAPI.debug(TAG, "Has EXTRA_LOCATION_PEER");
      mUri = (URI) intent.getSerializableExtra("it.fastweb.tryllo.intent.extra.EXTRA_LOCATION_PEER");
    }
    else if (mLocationMode == LocationValues.LocationMode.MODE_SHOW_US_ON_MAP && intent.hasExtra(
        "it.fastweb.tryllo.intent.extra.PHONE_NUMBER"))
    {
      ReportManagerAPI.debug(TAG, "Has EXTRA_PHONE_NUMBER");
      mUri = (URI) intent.getSerializableExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER");
    }

    // The map type is the only value restored from saved state. Mode, peer and place are rebuilt
    // from the intent each time.
    if (savedInstanceState != null)
    {
      mGoogleMapType = savedInstanceState.getInt(BUNDLE_KEY_GOOGLE_MAP_TYPE, GoogleMap.MAP_TYPE_NORMAL);
    }

    // Runs after onCreateView, so getView is set and each setup step can find its child views.
    setUIComponents();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Connecting only while resumed pairs with the disconnect in onPause, so location updates stop
    // while the screen is hidden.
    if (mCurrentLocationFinder != null)
    {
      mCurrentLocationFinder.connect();
    }

    // Map fragment touch listener
    mMapFragment.setOnTouchMoveEvent(new View.OnTouchListener()
    {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        mCurrentLocationHasCameraFocus = false;
        return true;
      }
    });
  }

  @Override
  public void onPause()
  {
    super.onPause();
    if (mCurrentLocationFinder != null)
    {
      mCurrentLocationFinder.disconnect();
    }

    // Map fragment touch listener
    mMapFragment.setOnTouchMoveEvent(null);
  }

  @Override
  public void onDestroy()
  {
    ReportManagerAPI.debug(TAG, "onDestroy()");

    // Map listeners are cleared and the back-stack listener is removed from the activity's
    // fragment manager, where it was registered, so no callback reaches the fragment after it is
    // destroyed.
    if (mMapController != null)
    {
      mMapController.destroy();
    }

    if (mGoogleMap != null)
    {
      mGoogleMap.setOnMapLoadedCallback(null);
      mGoogleMap.setInfoWindowAdapter(null);
      mGoogleMap.setOnMarkerDragListener(null);
      mGoogleMap.setOnMapLongClickListener(null);
      mGoogleMap.setOnMarkerClickListener(null);
    }
    mGoogleMap = null;
    mCurrentLocation = null;
    mPickLocationMarker = null;

    mShowUsOnMapMarkers.clear();
    mShowUsOnMapMarkers = null;

    mLocationHandler = null;

    if (mSlidingPanel != null)
    {
      mSlidingPanel.setSliderUpdateListener(null);
    }

    if (getActivity() != null)
    {
      getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(mBackStackChangedListener);
    }

    super.onDestroy();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    ReportManagerAPI.debug(TAG, "onConfigurationChanged()");
    if (mSlidingPanel != null)
    {
      // The slider is hidden in landscape. Button margin and map padding both depend on whether
      // the slider is visible, so they are recomputed right away.
      mSlidingPanel.setVisibility(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? View.GONE : View.VISIBLE);
      updateButtonsPosition();
      updateMapPadding();
    }

    super.onConfigurationChanged(newConfig);
  }

  @Override
  public boolean handleKeyUp(int keyCode)
  {
    ReportManagerAPI.debug(TAG, "handleKeyUp()");
    boolean handled = false;

    // While the search view is in the action bar, Back closes the search and restores the map
    // controls instead of leaving the screen.
    if (keyCode == KeyEvent.KEYCODE_BACK && mActionBarTop.isCustomViewVisible())
    {
      // Handle search view cancel.
      processCancelSearch();
      handled = true;
    }
    else
    {
      // Propagate to parent.
      handled = super.handleKeyUp(keyCode);
    }

    return handled;
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    ReportManagerAPI.debug(TAG, "onSaveInstanceState()");

    // If the map is ready its live type is saved, so a layer chosen in the layers dialog is kept.
    // Otherwise the restored value is saved again.
    outState.putInt(BUNDLE_KEY_GOOGLE_MAP_TYPE, getMap() != null ? getMap().getMapType() : mGoogleMapType);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onSliderPanelExpanded(float fromY, float toY)
  {
    // Expanding and collapsing the slider both slide the map buttons from the old offset to the
    // new one.
    updateButtonsPosition(fromY, toY);
  }

  @Override
  public void onSliderPanelCollapsed(float fromY, float toY)
  {
    updateButtonsPosition(fromY, toY);
  }

  @Override
  public void onSliderPanelUpdated(float toY)
  {
    if (getView() != null)
    {
      RelativeLayout buttons = (RelativeLayout) getView().findViewById(R.id.location_screen_map_buttons);
      // A zero-length animation with fill-after keeps the buttons at offset toY while the slider
      // is dragged, without changing their layout.
      TranslateAnimation anim = new TranslateAnimation(0, 0, toY, toY);
      anim.setDuration(0);
      anim.setFillAfter(true);
      buttons.startAnimation(anim);
    }
  }

  // ---------------------------------------------------------------------------------------
  //
  // UI methods
  //
  // ---------------------------------------------------------------------------------------

  private void setUIComponents()
  {
    ReportManagerAPI.debug(TAG, "setUIComponents()");

    // Builds the top bar, the three bottom buttons, the search list, the slider and then the map.
    // Each step looks up its views in the inflated layout.
    setActionBarTopUIComponents();

    // Bottom buttons
    createLayersAction();
    createNavigationAction();
    createFavoritesAction();

    setSearchUIComponents();

    setSliderLocationsUIComponents();

    setMapUIComponents();
  }

  private DelayedTextWatcher getSearchTextWatcher()
  {
    // Every text change reaches setSearchFilter through the delay watcher, built here with a delay
    // value of 500, instead of on each keystroke.
    return new DelayedTextWatcher(500, new ISimpleTextWatcher()
    {
      @Override
      public void afterTextChanged(String searchText)
      {
        setSearchFilter(searchText);
      }
    });
  }

  private View.OnClickListener getSearchCancelOnClickListener()
  {
    return new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        processCancelSearch();
      }
    };
  }

  private View getSearchView()
  {
    View searchView = LayoutInflater.from(getActivity()).inflate(R.layout.searchview, null, true);
    EditText etSearchText = (EditText) searchView.findViewById(R.id.searchview_edittext);
    ImageView cancelSearch = (ImageView) searchView.findViewById(R.id.searchview_cancel);

    // Search text.
    DelayedTextWatcher textWatcher = getSearchTextWatcher();
    // The watcher is stored as the EditText's tag as well as attached to it, which keeps it
    // reachable from the view.
    etSearchText.setTag(textWatcher);
    textWatcher.setListener(etSearchText);

    // Cancel button.
    cancelSearch.setOnClickListener(getSearchCancelOnClickListener());

    return searchView;
  }

  //
  // Top action bar
  //

  private void setActionBarTopUIComponents()
  {
    ReportManagerAPI.debug(TAG, "setActionBarTopUIComponents()");

    if (getView() == null)
    {
      // Invalid view state.
      return;
    }

    mActionBarTop = (ActionBar) getView().findViewById(R.id.location_screen_actionbar_container);

    // Display flags for the top bar. The value 0x22 is added only in the picking modes, where
    // search and share actions are also shown.
    int displayOptions = 1;
    ActionBar.ActionsTransaction transaction = mActionBarTop.newActionsTransaction();
    // Picking modes get search and share. The show-location and show-us modes get a back action
    // with text in place of share.
    if (mLocationMode != LocationValues.LocationMode.MODE_SHOW_LOCATION_ON_MAP && mLocationMode != LocationValues.LocationMode.MODE_SHOW_US_ON_MAP)
    {
      transaction.addAction(createSearchAction(true));
      transaction.addAction(createShareAction());
      displayOptions |= 0x22;
    }
    else
    {
      // Show location on map/Group chat locations mode
      transaction.addAction(createBackAction(R.string.location_share).setShowWithText(true));
    }
    // Added in every mode. Its visibility comes from showSearchAction, so it is hidden only in
    // favorites mode.
    transaction.addAction(createSearchAction(showSearchAction()));
    transaction.commit();

    mActionBarTop.setDisplayOptions(displayOptions);

    setBackAction();
  }

  private boolean showSearchAction()
  {
    return mLocationMode != LocationValues.LocationMode.MODE_FAVORITES_LOCATIONS;
  }

  private void setBackAction()
  {
    int title;
    // The back action title follows the mode. Any mode not listed, current location or place on
    // map, uses the generic share title.
    switch (mLocationMode)
    {
      case MODE_SHOW_LOCATION_ON_MAP:
        title = R.string.location_show_on_map;
        break;
      case MODE_FAVORITES_LOCATIONS:
        title = R.string.location_favorites_locations;
        break;
      case MODE_SHOW_US_ON_MAP:
        title = R.string.group_chat_show_us_on_map;
        break;
      default:
        title = R.string.call_location_share;
        break;
    }
    mActionBarTop.setBackAction(createBackAction(title));
  }

  private Action createBackAction(int title)
  {
    return new Action("Back").setTitle(title)
        .setAction(new Action.IAction()
        {
          @Override
          public void execute()
          {
            getActivity().onBackPressed();
          }
        });
  }

  private Action createShareAction()
  {
    return new Action("Share").setIcon(BaseActivity.getAttributeId(R.attr.actionBarAudioDoneButton))
        .setAction(new Action.IAction()
        {
          @Override
          public void execute()
          {
            processShareAction();
          }
        });
  }

  /**
   * Builds the activity result for the selected location. Current-location mode needs a fix and
   * also returns its accuracy. Pin, show-location and favorites modes take the focused marker's
   * position. Show-us mode sets no position, so the activity finishes with no result. The early
   * return for a missing fix is the only path that keeps the screen open.
   */
  private void processShareAction()
  {
    ReportManagerAPI.debug(TAG, "processShareAction() mLocationMode: " + mLocationMode);
    LatLng shareLatLng = null;
    String locationName = "";
    String locationAddress = "";
    float precision = 0F;

    switch (mLocationMode)
    {
      case MODE_CURRENT_LOCATION:
        if (mCurrentLocation == null)
        {
          Toast.makeText(getActivity(), R.string.location_acquiring_location, Toast.LENGTH_SHORT).show();
          return;
        }
        else
        {
          shareLatLng = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
          precision = mCurrentLocation.getAccuracy();
        }
        break;
      case MODE_PLACE_ON_MAP:
      case MODE_SHOW_LOCATION_ON_MAP:
      case MODE_FAVORITES_LOCATIONS:
        if (mPickLocationMarker != null)
        {
          shareLatLng = mPickLocationMarker.getPosition();
        }
        break;
      default:
        break;
    }

    // Name and address come from the slider's current entry if there is one, otherwise from the
    // entry linked to the focused marker. An entry with an empty name sends the generic location
    // name as its address.
    MapEntryLocation entry = getCurrentEntryFromList();
    if (entry != null)
    {
      locationName = entry.getCurrentLocationNameSimplified();
      if (TextUtils.isEmpty(entry.getCurrentLocationName()))
      {
        locationAddress = getString(R.string.location_generic_name);
      }
      else
      {
        locationAddress = entry.getCurrentLocationName();
      }
    }
    else if (mMarkersMap.containsKey(mPickLocationMarker))
    {
      entry = mMarkersMap.get(mPickLocationMarker);
      locationName = entry.getCurrentLocationNameSimplified();
      if (TextUtils.isEmpty(entry.getCurrentLocationName()))
      {
        locationAddress = getString(R.string.location_generic_name);
      }
      else
      {
        locationAddress = entry.getCurrentLocationName();
      }
    }

    // Without a position the result is never set, so the caller gets the default cancelled result
    // when the activity finishes.
    if (shareLatLng != null)
    {
      Intent data = new Intent();
      data.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_LOCATION_MODE", mLocationMode);
      data.putExtra("it.fastweb.tryllo.intent.extra.LOCATION_NAME", locationName);
      data.putExtra("it.fastweb.tryllo.intent.extra.LOCATION_LATITUDE", shareLatLng.latitude);
      data.putExtra("it.fastweb.tryllo.intent.extra.LOCATION_LONGITUDE", shareLatLng.longitude);
      data.putExtra("it.fastweb.tryllo.intent.extra.LOCATION_PRECISION", precision);
      data.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_LOCATION_ADDRESS", locationAddress);
      getActivity().setResult(Activity.RESULT_OK, data);
    }

    getActivity().finish();
  }

  private Action createSearchAction(boolean isVisible)
  {
    return new Action("Search").setIcon(BaseActivity.getAttributeId(R.attr.actionBarSearchIconTop))
        .setVisible(isVisible)
        .setAction(new Action.IAction()
        {
          @Override
          public void execute()
          {
            processSearchAction();
          }
        });
  }

  /**
   * Switches to search: the slider and the three bottom buttons are hidden, the header and result
   * list are shown, and the search view goes into the action bar with the keyboard open.
   * isCustomViewVisible then reports true, and handleKeyUp and the search callback both check it.
   */
  private void processSearchAction()
  {
    ReportManagerAPI.debug(TAG, "processSearchAction()");

    // obtain root view.
    View view = getView();
    if (view == null)
    {
      // Invalid view state.
      return;
    }

    // Hide elements
    mSlidingPanel.setVisibility(View.GONE);
    view.findViewById(R.id.location_screen_btn_layers).setVisibility(View.GONE);
    view.findViewById(R.id.location_screen_btn_navigate).setVisibility(View.GONE);
    view.findViewById(R.id.location_screen_btn_favourite).setVisibility(View.GONE);

    // Show headers
    view.findViewById(R.id.location_screen_list_header).setVisibility(View.VISIBLE);
    view.findViewById(R.id.location_screen_search_list).setVisibility(View.VISIBLE);

    mActionBarTop.setCustomView(getSearchView());
    // This display value shows the custom search view. processCancelSearch sets 35 to return to
    // the normal bar.
    mActionBarTop.setDisplayOptions(64);

    View editText = mActionBarTop.getCustomView().findViewById(R.id.searchview_edittext);
    Utils.showKeyboard(editText);
  }

  /**
   * Undoes processSearchAction. Results are cleared first. When called on the UI thread,
   * runOnUiThread runs the refresh at once, so the empty-state view it shows is then hidden by the
   * next lines.
   */
  public void processCancelSearch()
  {
    if (getView() == null)
    {
      // Invalid view state, unable to cancel search.
      ReportManagerAPI.warn(TAG, "invalid view state, unable to cancel search");
      return;
    }

    // Clear results.
    refreshSearchUIData(new ArrayList<Place>(), false);

    // Hide list and its empty text
    getView().findViewById(R.id.location_screen_search_list).setVisibility(View.GONE);
    getView().findViewById(R.id.location_screen_search_empty_state).setVisibility(View.GONE);

    // The controls are restored only when the action bar and slider exist. They were set in
    // setUIComponents, so this fails only if that setup returned early.
    if (mActionBarTop != null && mSlidingPanel != null)
    {
      Utils.hideKeyboard(mActionBarTop.getCustomView());

      mActionBarTop.setDisplayOptions(35);

      // Hide header.
      getView().findViewById(R.id.location_screen_list_header).setVisibility(View.GONE);

      // Show elements.
      mSlidingPanel.setVisibility(View.VISIBLE);
      getView().findViewById(R.id.location_screen_btn_layers).setVisibility(View.VISIBLE);
      getView().findViewById(R.id.location_screen_btn_navigate).setVisibility(View.VISIBLE);
      getView().findViewById(R.id.location_screen_btn_favourite).setVisibility(View.VISIBLE);
    }
  }

  //
  // Search Results
  //

  private void setSearchUIComponents()
  {
    ReportManagerAPI.debug(TAG, "setSearchUIComponents()");

    if (getView() == null)
    {
      // Invalid View state.
      return;
    }

    mSearchAdapter = new LocationSearchAdapter(this);
    ListView searchList = (ListView) getView().findViewById(R.id.location_screen_search_list);
    searchList.setAdapter(mSearchAdapter);
  }

  /**
   * Queries shorter than 3 characters clear the results without searching. For example "ca" clears
   * the list and "Cafe" searches for "cafe".
   */
  private void setSearchFilter(String searchFilter)
  {
    String filter;
    if (searchFilter == null || searchFilter.length() < 3)
    {
      filter = null;
    }
    else
    {
      filter = searchFilter.toLowerCase();
    }

    if (filter == null)
    {
      // No filter, clear results
      refreshSearchUIData(new ArrayList<Place>(), false);
    }
    else
    {
      // Search place (results are handled in the callback)
      refreshSearchUIData(new ArrayList<Place>(), true);

      // The search centres on the live fix if there is one, otherwise on the last location saved
      // in Preferences. With neither, no search runs.
      LatLng center;
      if (mCurrentLocation != null)
      {
        center = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
      }
      else
      {
        center = Preferences.getLastLocation();
        if (center == null)
        {
          // No center, unable to search
          return;
        }
      }

      mMapController.searchNearbyPlaces(center, filter, new SearchNearbyPlacesCallback()
      {
        @Override public void onSearchNearbyPlacesFinish(List<Place> places)
        {
          // Results that arrive after the search was closed, or after the view was destroyed, are
          // dropped, so a late reply cannot refill a closed list.
          if (getView() == null || !mActionBarTop.isCustomViewVisible())
          {
            // No view to handle results.
            return;
          }

          // Handle results
          refreshSearchUIData((ArrayList<Place>) places, false);
        }
      });
    }
  }

  /**
   * Sets one of three states. A non-empty list shows the list. An empty list shows the spinner
   * while loading and the empty-state text otherwise. The adapter is always given the new list
   * first.
   */
  private void refreshSearchUIData(final ArrayList<Place> results, final boolean isLoading)
  {
    if (getActivity() == null || getView() == null || !isAdded())
    {
      // Activity not present, unable to update.
      return;
    }

    getActivity().runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        mSearchAdapter.setResultsList(results);
        mSearchAdapter.notifyDataSetChanged();

        View progress = getView().findViewById(R.id.location_screen_progress_container);
        View noPlaces = getView().findViewById(R.id.location_screen_search_empty_state);
        View list = getView().findViewById(R.id.location_screen_search_list);
        if (results == null || results.isEmpty())
        {
          if (isLoading)
          {
            progress.setVisibility(View.VISIBLE);
            noPlaces.setVisibility(View.GONE);
            list.setVisibility(View.GONE);
          }
          else
          {
            progress.setVisibility(View.GONE);
            noPlaces.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
          }
        }
        else
        {
          progress.setVisibility(View.GONE);
          noPlaces.setVisibility(View.GONE);
          list.setVisibility(View.VISIBLE);
        }
      }
    });
  }

  /**
   * Gives MapController the host fragment for dialogs and context.
   */
  @Override
  public LocationFragment getFragment()
  {
    return this;
  }

  //
  // Bottom Buttons (Layers Menu, Navigate and Favourites)
  //

  private void createLayersAction()
  {
    if (getView() != null)
    {
      getView().findViewById(R.id.location_screen_btn_layers).setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          // The layers dialog belongs to MapController, which reaches the map through getMap.
          mMapController.createLayersDialog();
        }
      });
    }
  }

  /**
   * The navigate button is hidden in show-us mode. Otherwise it starts disabled until
   * setNavigateActionEnable turns it on, which also requires a current fix.
   */
  private void createNavigationAction()
  {
    if (getView() != null)
    {
      View navigateButton = getView().findViewById(R.id.location_screen_btn_navigate);

      if (mLocationMode == LocationValues.LocationMode.MODE_SHOW_US_ON_MAP)
      {
        navigateButton.setVisibility(View.GONE);
      }
      else
      {
        navigateButton.setEnabled(false);
        navigateButton.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            // Navigates to the slider's current entry. An entry without coordinates gets the same
            // acquiring-location toast as a missing fix.
            MapEntryLocation entry = getCurrentEntryFromList();
            if (entry != null && entry.getLocation() != null)
            {
              mMapController.navigateTo(entry.getLocation());
            }
            else
            {
              Toast.makeText(getActivity(), R.string.location_acquiring_location, Toast.LENGTH_SHORT).show();
            }
          }
        });
      }
    }
  }

  /**
   * Toggles the favorite state of the current entry. If it is already a favorite it is removed,
   * and the list is reset to the first entry, entry texts refreshed, the marker moved and the
   * button updated. Otherwise the naming dialog opens.
   */
  private void createFavoritesAction()
  {
    if (getView() != null)
    {
      View favoritesButton = getView().findViewById(R.id.location_screen_btn_favourite);

      if (mLocationMode == LocationValues.LocationMode.MODE_SHOW_US_ON_MAP)
      {
        favoritesButton.setVisibility(View.GONE);
      }
      else
      {
        favoritesButton.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            MapEntryLocation entry = getCurrentEntryFromList();
            if (entry != null && entry.getLocation() != null)
            {
              if (mMapController.isFavoritePlace(entry.getLocation(), entry.getCurrentLocationNameSimplified()))
              {
                mMapController.removeFavoriteLocation(entry.getLocation(), entry.getCurrentLocationNameSimplified());

                selectSliderEntry(0);
                forceMarkerDetailsUpdate();
                setMarkerPosition();
                updateFavoritesButton();
              }
              else
              {
                showAddToFavoritesDialog(entry.getLocation(), entry.getCurrentLocationNameSimplified(), entry.getCurrentLocationName());
              }
            }
            else
            {
              Toast.makeText(getActivity(), R.string.location_acquiring_location, Toast.LENGTH_SHORT).show();
            }
          }
        });
      }
    }
  }

  private void forceMarkerDetailsUpdate()
  {
    ReportManagerAPI.debug(TAG, "forceMarkerDetailsUpdate()");

    // Acts only in the favorites list, and only when the list and saved favorites have the same
    // non-zero size. Entries are then paired by index. For example, with 3 of each, entry 2 takes
    // the name and address of favorite 2; with 3 and 2 nothing changes.
    FragmentSliderLocations currentFragmentSliderLocations = getCurrentFragmentFromSlider();
    if (currentFragmentSliderLocations != null && currentFragmentSliderLocations.getShareMode() == LocationValues.LocationMode.MODE_FAVORITES_LOCATIONS)
    {
      List<MapEntryLocation> mapEntryLocations = currentFragmentSliderLocations.getListEntries();
      List<Place> favoritePlaceList = mMapController.getFavoriteLocations();
      if (mapEntryLocations.size() == favoritePlaceList.size() && favoritePlaceList.size() != 0)
      {
        int index = 0;
        for (MapEntryLocation mapEntryLocation : mapEntryLocations)
        {
          mapEntryLocation.updateEntry(favoritePlaceList.get(index).getName(), favoritePlaceList.get(index).getAddress());
          index++;
        }
      }
    }
  }

  //
  // Location slider panel
  //

  private void setSliderLocationsUIComponents()
  {
    ReportManagerAPI.debug(TAG, "setSliderLocationsUIComponents()");

    final View view = getView();
    final BaseActivity activity = (BaseActivity) getActivity();

    if (view == null || activity == null)
    {
      // Invalid view state.
      return;
    }

    // The slider's height range comes from dimension resources, and this fragment receives its
    // move callbacks.
    mSlidingPanel = (SlidingPanel) view.findViewById(R.id.location_screen_slider_menu);
    mSlidingPanel.setSliderUpdateListener(this);
    mSlidingPanel.setSliderPickerBackground(BaseActivity.getAttributeId(R.attr.backgroundLocationSlider));
    mSlidingPanel.setSliderMinHeight((int) getResources().getDimension(R.dimen.call_location_slider_min_height));
    mSlidingPanel.setSliderMaxHeight((int) activity.getResources().getDimension(R.dimen.call_location_slider_max_height));
    // The first list fragment shows the entries for the starting mode and gets the fragment as its
    // click target.
    mSlidingPanel.replaceFragment(activity.getSupportFragmentManager(), FragmentSliderLocations.newInstance(this, mLocationMode), false, false);

    // Runs when a list fragment, such as the favorites list, is pushed or popped. It copies the
    // mode from the list now visible, resets the back title, removes favorite markers when outside
    // favorites, syncs the favorites row and the search action, and pushes nearby places again if
    // the last push was not accepted.
    mBackStackChangedListener = new FragmentManager.OnBackStackChangedListener()
    {
      @Override
      public void onBackStackChanged()
      {
        ReportManagerAPI.debug(TAG, "setSliderLocationsUIComponents() -> onBackStackChanged() -> OnBackStackChangedListener()");

        MapEntryLocation entry = getCurrentEntryFromList();
        if (entry != null)
        {
          setNavigateActionEnable(entry.getType() != LocationValues.MapEntryType.CURRENT_LOCATION);
        }

        FragmentSliderLocations fragment = getCurrentFragmentFromSlider();
        if (fragment != null)
        {
          mLocationMode = fragment.getShareMode();
          setBackAction();

          if (mLocationMode != LocationValues.LocationMode.MODE_FAVORITES_LOCATIONS)
          {
            hideFavouriteLocations();
          }

          if (mMapController.getFavoriteLocations().size() == 0)
          {
            fragment.removeFavorites();
          }
          else
          {
            fragment.updateFavoritesCount(mMapController.getFavoriteLocations().size());
          }

          mActionBarTop.newActionsTransaction().addAction(createSearchAction(showSearchAction())).commit();

          if (!mNearbyPlacesSet)
          {
            onNearbyPlacesListChanged(mMapController.getNearbyPlacesList());
          }
        }
      }
    };
    activity.getSupportFragmentManager().addOnBackStackChangedListener(mBackStackChangedListener);

    // Collapse the location list view on the bottom once it is laid out.
    ViewTreeObserver vto = mSlidingPanel.getViewTreeObserver();
    // The slider can only collapse once it has a measured size. The listener removes itself first,
    // so the collapse runs on the first layout pass only.
    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
    {
      @Override
      public void onGlobalLayout()
      {
        CompatibilityUtils.removeOnGlobalLayoutListener(mSlidingPanel.getViewTreeObserver(), this);
        mSlidingPanel.collapseSlider();
      }
    });

    // Fetches the favorites, then fills the list for the current mode on the UI thread, passing
    // the favorites count so the list can show the favorites row. A finished activity skips the
    // update.
    mMapController.updateFavoritesList(new GeolocationAPI.PlaceListCallback()
    {
      @Override
      public void onPlaceList(final List<Place> placeList)
      {
        activity.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            if (getActivity() == null || getActivity().isFinishing())
            {
              return;
            }

            FragmentSliderLocations currentFragmentSliderLocations = (FragmentSliderLocations) mSlidingPanel.getCurrentFragment(getActivity().getSupportFragmentManager());
            if (currentFragmentSliderLocations != null)
            {
              ReportManagerAPI.debug(TAG, "setSliderLocationsUIComponents() -> updateFavoritesList() -> PlaceListCallback() Location Mode: " + mLocationMode);
              switch (mLocationMode)
              {
                case MODE_CURRENT_LOCATION:
                  currentFragmentSliderLocations.setCurrentLocationAdapter(placeList.size());
                  setNavigateActionEnable(false);
                  break;
                case MODE_PLACE_ON_MAP:
                  currentFragmentSliderLocations.setCurrentLocationAdapter(placeList.size());
                  break;
                case MODE_SHOW_LOCATION_ON_MAP:
                  currentFragmentSliderLocations.setShowLocationOnMapAdapter(mShowLocationOnMap, mUri, placeList.size());
                  break;
                // Favorites mode shows the saved favorites and then also asks for group locations.
                // loadGroupChatLocations does nothing when no peer URI is set.
                case MODE_FAVORITES_LOCATIONS:
                  currentFragmentSliderLocations.setMyLocationsAdapter(mMapController.getFavoriteLocations());
                  // Falls through to load the group chat locations
                case MODE_SHOW_US_ON_MAP:
                  // Group chat mode
                  loadGroupChatLocations();
                  break;
                default:
                  break;
              }
            }
          }
        });
      }
    });
  }

  /**
   * The map arrives asynchronously, and the click, drag and loaded listeners are installed only
   * after that. The check skips setup when a map is already stored.
   */
  private void setMapUIComponents()
  {
    ReportManagerAPI.debug(TAG, "setMapUIComponents()");
    if (mGoogleMap == null)
    {
      mMapFragment = (CustomSupportMapFragment) getChildFragmentManager().findFragmentById(R.id.location_screen_map_fragment);
      mMapFragment.getMapAsync(new OnMapReadyCallback()
      {
        @Override
        public void onMapReady(GoogleMap map)
        {
          mGoogleMap = map;
          // Applies the map type kept in mGoogleMapType, which may have come from saved state.
          mGoogleMap.setMapType(mGoogleMapType);
          getMap().getUiSettings().setAllGesturesEnabled(true);
          getMap().getUiSettings().setMyLocationButtonEnabled(false);
          getMap().getUiSettings().setZoomControlsEnabled(false);
          getMap().getUiSettings().setCompassEnabled(true);

          mGoogleMap.setInfoWindowAdapter(new PopupAdapter(getActivity().getLayoutInflater()));
          mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
          {
            // Returning true tells the map the click was handled, so its default centering and
            // info window are skipped. Markers unknown to the fragment return false and keep the
            // default behaviour. The favorites marker map is used while in favorites mode.
            @Override
            public boolean onMarkerClick(Marker marker)
            {
              boolean result = false;

              Map<Marker, MapEntryLocation> mapToUse;
              if (mLocationMode == LocationValues.LocationMode.MODE_FAVORITES_LOCATIONS)
              {
                mapToUse = mFavouriteMarkersMap;
              }
              else
              {
                mapToUse = mMarkersMap;
              }

              // Clicking the marker that already has focus recenters on it, and keeps following
              // location updates only if it is also the current-location marker.
              if (marker.equals(mPickLocationMarker))
              {
                // Click is on the current pick location marker.
                if (!TextUtils.isEmpty(marker.getTitle()))
                {
                  marker.showInfoWindow();
                }

                if (mPickLocationMarker.equals(mCurrentLocationMarker))
                {
                  mCurrentLocationMarker = marker;
                  mCurrentLocationHasCameraFocus = true;
                }
                else
                {
                  mCurrentLocationHasCameraFocus = false;
                }

                // Update the current pick marker
                mPickLocationMarker = marker;

                // Update camera position
                animateCamera(mPickLocationMarker, false);

                result = true;
              }
              else
              {
                boolean updatePickMarker = false;

                // A click on the current-location marker selects the current-location row,
                // switches to current-location mode and disables navigation, since navigating to
                // the device's own position is pointless.
                if (marker.equals(mCurrentLocationMarker))
                {
                  // New marker selected is the current location marker.
                  FragmentSliderLocations fragment = getCurrentFragmentFromSlider();
                  if (fragment != null)
                  {
                    fragment.selectListEntryPosition(LocationValues.MapEntryType.CURRENT_LOCATION);
                    updateLocationMode(LocationValues.MapEntryType.CURRENT_LOCATION);

                    // Disable the navigate button
                    setNavigateActionEnable(false);
                  }

                  mCurrentLocationMarker = marker;

                  mCurrentLocationHasCameraFocus = true;
                  updatePickMarker = true;
                }
                else if (mapToUse.containsKey(marker))
                {
                  MapEntryLocation entry = mapToUse.get(marker);
                  FragmentSliderLocations fragment = getCurrentFragmentFromSlider();
                  if (fragment != null)
                  {
                    fragment.selectMapEntryLocation(entry);
                    updateLocationMode(entry.getType());
                    setNavigateActionEnable(true);
                  }

                  mCurrentLocationHasCameraFocus = false;
                  updatePickMarker = true;
                }

                if (updatePickMarker)
                {
                  // Update the pick marker
                  mPickLocationMarker = marker;

                  // Update camera position
                  animateCamera(mPickLocationMarker, false);

                  // Only markers with a title show an info window.
                  if (!TextUtils.isEmpty(marker.getTitle()))
                  {
                    marker.showInfoWindow();
                  }

                  // Update the favorites icon state.
                  updateFavoritesButton();

                  result = true;
                }
              }

              return result;
            }
          });

          mGoogleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener()
          {
            // While a pin is dragged its snippet shows the acquiring-address text and the info
            // window closes. The callback is ignored once the fragment is detached.
            @Override
            public void onMarkerDragStart(Marker marker)
            {
              // Ignored when the fragment is no longer attached
              if (getActivity() != null)
              {
                ReportManagerAPI.debug(TAG, "setMapUIComponents onMarkerDragStart");
                mPickLocationMarker.setSnippet(getString(R.string.location_acquiring_address));
                mPickLocationMarker.hideInfoWindow();
              }
            }

            @Override
            public void onMarkerDrag(Marker marker)
            {
              // This callback is ignored
            }

            // After the drop, the matching list entry gets the new coordinates, an address lookup
            // is requested with type 4, and the camera recenters at the current zoom.
            @Override
            public void onMarkerDragEnd(Marker marker)
            {
              // Ignored when the fragment is no longer attached
              if (getActivity() != null)
              {
                ReportManagerAPI.debug(TAG, "setMapUIComponents onMarkerDragEnd");
                MapEntryLocation entry = mMarkersMap.get(marker);
                if (entry != null)
                {
                  updateEntryLocation(entry.getType(), marker.getPosition());
                }

                mMapController.reverseGeocodingLocation(getActivity(), marker.getPosition(), 4, mLocationHandler);
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), mGoogleMap.getCameraPosition().zoom));
              }
            }
          });

          // The long-click pin drop is enabled only once tiles have loaded. Current-location sync
          // waits for a fix only when one is mandatory; otherwise setCurrentLocationMarker is
          // called and ignores a null location.
          mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback()
          {
            @Override
            public void onMapLoaded()
            {
              ReportManagerAPI.debug(TAG, "onMapLoaded()");
              mMapLoaded = true;

              // Long click
              mGoogleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener()
              {
                @Override
                public void onMapLongClick(LatLng newPosition)
                {
                  processMapLongClick(newPosition);
                }
              });

              // Synchronize the current location with the map
              if (mCurrentLocation != null || !mIsCurrentLocationMandatory)
              {
                setCurrentLocationMarker(mCurrentLocation);

                // Show location on map/Group chat locations mode
                if (getLocationMode() == LocationValues.LocationMode.MODE_SHOW_LOCATION_ON_MAP)
                {
                  LatLng latLng = new LatLng(mShowLocationOnMap.getLatitude(), mShowLocationOnMap.getLongitude());

                  com.dortatra.wcl.Location location = new com.dortatra.wcl.Location();
                  location.setLatitude(latLng.latitude);
                  location.setLongitude(latLng.longitude);

                  ReportManagerAPI.debug(TAG, "onMapLoaded  MODE_SHOW_LOCATION_ON_MAP: " + ObjectPrinter.toString(location));

                  CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 15);
                  addMarker(location, mShowLocationOnMap.getName(), LocationValues.MapEntryType.RECEIVED_LOCATION, cameraUpdate, true, null);

                  updateEntryLocation(LocationValues.MapEntryType.RECEIVED_LOCATION, latLng);
                }
              }
            }
          });
        }
      });
    }
  }

  /**
   * Queries the peer's last shared own locations, limited by the show_us_on_map_validity value
   * from the Recent module. Without a peer URI nothing is requested.
   */
  private void loadGroupChatLocations()
  {
    ReportManagerAPI.debug(TAG, "loadGroupChatLocations()");
    if (mUri != null)
    {
      ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "GC uri: " + mUri);

      int timeoutMaxZeroDays = ModuleManager.getInstance().getIntArgument("Recent", "show_us_on_map_validity");

      GeolocationAPI.listLastLocationsGroupChat(new GeolocationAPI.LocationListCallback()
      {
        @Override
        public void onLocationList(final List<com.dortatra.wcl.Location> locations)
        {
          if (getActivity() == null || getActivity().isFinishing())
          {
            return;
          }

          getActivity().runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              // Check if the resulting list is empty or null
              if (locations == null || locations.isEmpty())
              {
                // Show a toast
                Toast.makeText(LocationFragment.this.getActivity(), getString(R.string.no_shared_locations_found), Toast.LENGTH_LONG)
                    .show();
              }

              FragmentSliderLocations fragment = getCurrentFragmentFromSlider();

              // Skip when on Favorites mode
              if (fragment != null && fragment.getShareMode() != LocationValues.LocationMode.MODE_FAVORITES_LOCATIONS)
              {
                fragment.setShowUsOnMapAdapter(locations);

                List<MapEntryLocation> entries = fragment.getEntriesFromType(LocationValues.MapEntryType.CONTACT_LOCATION);
                displayGroupChatLocationsOnMap(entries);
              }
            }
          });
        }
      }, mUri, com.dortatra.wcl.Location.LocationType.LOC_OWN_LOCATION, timeoutMaxZeroDays);
    }
  }

  /**
   * Adds an avatar marker for each contact entry that has coordinates, starts an address lookup
   * for each, and gathers every position into bounds. The camera fit runs in a loaded callback
   * that replaces the one installed in setMapUIComponents.
   */
  private void displayGroupChatLocationsOnMap(List<MapEntryLocation> entries)
  {
    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "displayGroupChatLocationsOnMap() Number of participants: " + entries.size());

    if (entries.isEmpty())
    {
      ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "No locations found to show on map");
    }
    else
    {
      final LatLngBounds.Builder locationsBounds = new LatLngBounds.Builder();

      for (final MapEntryLocation entry : entries)
      {
        if (entry.getLocation() != null)
        {
          locationsBounds.include(entry.getLocation());

          if (entry instanceof MapEntryContactLocation)
          {
            addMarker(entry.getLocation(), ((MapEntryContactLocation) entry).getContactURI(), new ILocationMarkerAdded()
            {
              @Override
              public void onMarkerAdded(Marker marker)
              {
                // Both maps are filled: mMarkersMap for marker clicks and mShowUsOnMapMarkers so
                // list selection can find the marker by contact URI.
                mMarkersMap.put(marker, entry);
                mShowUsOnMapMarkers.put(((MapEntryContactLocation) entry).getContactURI(), marker);
              }
            });
          }

          updateEntryAddress(getActivity(), entry);
        }
      }

      mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback()
      {
        @Override
        public void onMapLoaded()
        {
          ReportManagerAPI.debug(TAG, "onMapLoaded()");
          mMapLoaded = true;

          // Synchronize the current location with the map
          if (mCurrentLocation != null)
          {
            // The device position is added to the bounds when known, so the fitted view shows the
            // user along with the group.
            locationsBounds.include(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()));
            setCurrentLocationMarker(mCurrentLocation);
          }

          // Fits every gathered position with a padding of 150. The bounds overload below retries
          // with no padding if that call throws.
          animateCamera(locationsBounds.build(), 150);
        }
      });
    }
  }

  //
  //  Callbacks
  //

  public void processMapLongClick(LatLng newPosition)
  {
    if (mLocationMode != LocationValues.LocationMode.MODE_SHOW_LOCATION_ON_MAP && mLocationMode != LocationValues.LocationMode.MODE_FAVORITES_LOCATIONS)
    {
      ReportManagerAPI.debug(TAG, "processMapLongClick(LatLng position)");
      mLocationMode = LocationValues.LocationMode.MODE_PLACE_ON_MAP;
      setMarkerPosition(newPosition, null, LocationValues.MapEntryType.DROPPED_PIN);
    }
  }

  public void processMapLongClick(LatLng newPosition, String name)
  {
    if (mLocationMode != LocationValues.LocationMode.MODE_SHOW_LOCATION_ON_MAP && mLocationMode != LocationValues.LocationMode.MODE_FAVORITES_LOCATIONS)
    {
      ReportManagerAPI.debug(TAG, "processMapLongClick(LatLng position, String selectedLocation)");
      mLocationMode = LocationValues.LocationMode.MODE_PLACE_ON_MAP;
      setMarkerPosition(newPosition, name, LocationValues.MapEntryType.DROPPED_PIN);
    }
  }

  /**
   * Tapping the favorites row needs a current fix. With saved favorites it pushes a favorites list
   * onto the back stack, runs the transaction at once, and after the next layout selects the first
   * favorite and shows favorite markers. With none, a toast is shown.
   */
  public void onFavoritesClickListener(int itemPosition)
  {
    ReportManagerAPI.debug(TAG, "onFavoritesClickListener()");

    if (mCurrentLocation == null)
    {
      Toast.makeText(getActivity(), R.string.location_acquiring_location, Toast.LENGTH_SHORT).show();
    }
    else
    {
      setNavigateActionEnable(true);

      BaseActivity activity = (BaseActivity) getActivity();
      FragmentSliderLocations fragment;

      FragmentSliderLocations currentFragmentSliderLocations = getCurrentFragmentFromSlider();
      if (currentFragmentSliderLocations != null && currentFragmentSliderLocations.getListEntries().size() > itemPosition)
      {
        MapEntryLocation entry = currentFragmentSliderLocations.getListEntries().get(itemPosition);
        if (entry.getType() == LocationValues.MapEntryType.FAVORITES)
        {
          if (mMapController.getFavoriteLocations().size() > 0)
          {
            mLocationMode = LocationValues.LocationMode.MODE_FAVORITES_LOCATIONS;
            fragment = FragmentSliderLocations.newInstance(this, LocationValues.LocationMode.MODE_FAVORITES_LOCATIONS, mMapController.getFavoriteLocations());
            mSlidingPanel.replaceFragment(activity.getSupportFragmentManager(), fragment, true, true);
            executePendingTransactions(activity.getSupportFragmentManager());
            ViewTreeObserver vto = mSlidingPanel.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
              @Override
              public void onGlobalLayout()
              {
                CompatibilityUtils.removeOnGlobalLayoutListener(mSlidingPanel.getViewTreeObserver(), this);
                selectSliderEntry(0);
                updateFavoritesButton();
                showFavouriteLocations();
              }
            });
          }
          else
          {
            Toast.makeText(activity, R.string.location_no_favorite_locations, Toast.LENGTH_LONG).show();
          }
        }
        // The back title and the hidden search action are applied for any entry at a valid
        // position, not just the favorites row.
        setBackAction();
        mActionBarTop.newActionsTransaction().addAction(createSearchAction(false)).commit();
      }
    }
  }

  /**
   * Regular markers are hidden but stay in mMarkersMap, so hideFavouriteLocations can show them
   * again. A new marker is added for each favorite, and the selected one is focused at the current
   * zoom and becomes the pick marker.
   */
  private void showFavouriteLocations()
  {
    ReportManagerAPI.debug(TAG, "showFavouriteLocations()");
    mFavouriteMarkersMap.clear();
    Iterator<Map.Entry<Marker, MapEntryLocation>> iterator = mMarkersMap.entrySet().iterator();
    ReportManagerAPI.debug(TAG, "showFavouriteLocations() hiding markers: " + mMarkersMap.size());
    while (iterator.hasNext())
    {
      Map.Entry<Marker, MapEntryLocation> entry = iterator.next();
      Marker marker = entry.getKey();
      marker.setVisible(false);
    }

    FragmentSliderLocations currentFragmentSliderLocations = getCurrentFragmentFromSlider();
    List<MapEntryLocation> favouriteList = currentFragmentSliderLocations.getEntriesFromType(LocationValues.MapEntryType.FAVORITE_LOCATION);

    for (final MapEntryLocation entry : favouriteList)
    {
      LatLng position = entry.getLocation();

      com.dortatra.wcl.Location location = new com.dortatra.wcl.Location();
      location.setLatitude(position.latitude);
      location.setLongitude(position.longitude);

      if (entry.isSelected())
      {
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(position, mGoogleMap.getCameraPosition().zoom);
        addMarker(location, entry.getTitle(), entry.getType(), cameraUpdate, true, new ILocationMarkerAdded()
        {
          @Override
          public void onMarkerAdded(Marker marker)
          {
            if (marker != null)
            {
              mFavouriteMarkersMap.put(marker, entry);
              mPickLocationMarker = marker;
            }
          }
        });
      }
      else
      {
        addMarker(location, entry.getTitle(), entry.getType(), null, false, new ILocationMarkerAdded()
        {
          @Override
          public void onMarkerAdded(Marker marker)
          {
            if (marker != null)
            {
              mFavouriteMarkersMap.put(marker, entry);
            }
          }
        });
      }
    }
  }

  /**
   * Favorite markers are removed from the map and their map emptied. Regular markers are shown
   * again, and the one whose entry is selected gets the camera, its info window, the mode of its
   * type and pick focus.
   */
  public void hideFavouriteLocations()
  {
    ReportManagerAPI.debug(TAG, "hideFavouriteLocations()");
    Iterator<Map.Entry<Marker, MapEntryLocation>> iterator = mFavouriteMarkersMap.entrySet().iterator();
    ReportManagerAPI.debug(TAG, "hideFavouriteLocations() | Removing favourite markers... Size: " + mFavouriteMarkersMap.size());
    while (iterator.hasNext())
    {
      Map.Entry<Marker, MapEntryLocation> entry = iterator.next();
      Marker marker = entry.getKey();
      marker.remove();
      iterator.remove();
    }

    ReportManagerAPI.debug(TAG, "hideFavouriteLocations() | Recovering previous markers... Size: " + mMarkersMap.size());
    iterator = mMarkersMap.entrySet().iterator();
    while (iterator.hasNext())
    {
      Map.Entry<Marker, MapEntryLocation> entry = iterator.next();
      Marker marker = entry.getKey();
      marker.setVisible(true);

      if (entry.getValue().isSelected())
      {
        animateCamera(marker, false);
        marker.showInfoWindow();
        updateLocationMode(entry.getValue().getType());
        mPickLocationMarker = marker;
      }
    }
    updateFavoritesButton();
  }

  /**
   * A long press opens the edit dialog only for favorite-location rows. The index is checked
   * against the list size first.
   */
  public void onFavoriteLocationLongClickListener(int itemPosition)
  {
    FragmentSliderLocations currentFragmentSliderLocations = getCurrentFragmentFromSlider();
    if (currentFragmentSliderLocations != null && currentFragmentSliderLocations.getListEntries().size() > itemPosition)
    {
      MapEntryLocation entry = currentFragmentSliderLocations.getListEntries().get(itemPosition);
      if (entry.getType() == LocationValues.MapEntryType.FAVORITE_LOCATION)
      {
        mMapController.createFavoriteLocationsDialog(itemPosition);
      }
    }
  }

  /**
   * Applies a list tap. Current location without a fix shows a toast and returns before any marker
   * change. With a fix it falls through to select by type like pins and received places. Contact,
   * favorite and nearby rows set their mode and select by position. setMarkerPosition then moves
   * the map to the selected entry.
   */
  public void onClickListener(int itemPosition)
  {
    ReportManagerAPI.debug(TAG, "onClickListener itemPosition: " + itemPosition);

    FragmentSliderLocations currentFragmentSliderLocations = getCurrentFragmentFromSlider();
    if (currentFragmentSliderLocations != null && currentFragmentSliderLocations.getListEntries().size() > itemPosition)
    {
      MapEntryLocation entry = currentFragmentSliderLocations.getListEntries().get(itemPosition);
      setNavigateActionEnable(entry.getType() != LocationValues.MapEntryType.CURRENT_LOCATION);

      switch (entry.getType())
      {
        case CURRENT_LOCATION:
          if (mCurrentLocation == null)
          {
            Toast.makeText(getActivity(), R.string.location_acquiring_location, Toast.LENGTH_SHORT).show();
            return;
          }
          // Falls through once the current location is known
        case DROPPED_PIN:
        case RECEIVED_LOCATION:
          selectSliderEntry(entry.getType());
          break;
        case CONTACT_LOCATION:
          mLocationMode = LocationValues.LocationMode.MODE_SHOW_US_ON_MAP;
          selectSliderEntry(itemPosition);
          break;
        case FAVORITE_LOCATION:
          mLocationMode = LocationValues.LocationMode.MODE_FAVORITES_LOCATIONS;
          selectSliderEntry(itemPosition);
          break;
        case NEARBY_PLACE:
          mLocationMode = LocationValues.LocationMode.MODE_PLACE_ON_MAP;
          selectSliderEntry(itemPosition);
          break;
        default:
          break;
      }
      setMarkerPosition();
    }
  }

  /**
   * Keeps the current zoom unless told to force 15. For example, at zoom 12 a marker tap recenters
   * at 12, while a first received marker is shown at 15.
   */
  private void animateCamera(Marker newLocation, boolean useForcedZoomLevel)
  {
    if (getMap() != null && newLocation != null)
    {
      LatLng newPosition = newLocation.getPosition();
      if (newPosition != null)
      {
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(newPosition, useForcedZoomLevel ? 15f : getMap().getCameraPosition().zoom);
        getMap().animateCamera(cameraUpdate);
      }
    }
  }

  /**
   * Both padding attempts move to the same bounds. If the retry with 0 also throws, the exception
   * leaves the method.
   */
  private void animateCamera(LatLngBounds bounds, int padding)
  {
    if (getMap() != null && bounds != null)
    {
      try
      {
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        getMap().animateCamera(cameraUpdate);
      }
      catch (Exception e)
      {
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 0);
        getMap().animateCamera(cameraUpdate);
      }
    }
  }

  /**
   * Every non-null fix is stored. The map is updated only after tiles load and while the activity
   * is alive. An existing marker is moved and followed only while it has focus and camera focus. A
   * first marker takes focus at zoom 15 only in current-location mode with nothing else picked.
   */
  public void setCurrentLocationMarker(Location currentLocation)
  {
    if (currentLocation != null)
    {
      ReportManagerAPI.debug(TAG, "setCurrentLocationMarker currentLocation: " + currentLocation);
      mCurrentLocation = currentLocation;

      if (!mMapLoaded || getActivity() == null || getActivity().isFinishing())
      {
        ReportManagerAPI.debug(TAG, "setCurrentLocationMarker leaving without UI update... | mMapLoaded: " + mMapLoaded + " | getActivity() is null? " + (getActivity() == null));
        return;
      }

      getActivity().runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          if (getView() == null)
          {
            return;
          }

          MapEntryLocation entry = getCurrentEntryFromList();
          // The fix may be the first one, so navigation to a selected non-current entry is enabled
          // here.
          if (entry != null && entry.getType() != LocationValues.MapEntryType.CURRENT_LOCATION)
          {
            setNavigateActionEnable(true);
          }

          if (mCurrentLocationMarker != null)
          {
            ReportManagerAPI.debug(TAG, "setCurrentLocationMarker update current location | mCurrentLocationHasCameraFocus: " + mCurrentLocationHasCameraFocus);
            // Update current location position
            mCurrentLocationMarker.hideInfoWindow();
            mCurrentLocationMarker.setPosition(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()));

            if (mCurrentLocationMarker.equals(mPickLocationMarker) && mCurrentLocationHasCameraFocus)
            {
              // Update camera position and info window
              animateCamera(mCurrentLocationMarker, false);
              mCurrentLocationMarker.showInfoWindow();
            }
          }
          else
          {
            com.dortatra.wcl.Location location = new com.dortatra.wcl.Location();
            location.setLatitude(mCurrentLocation.getLatitude());
            location.setLongitude(mCurrentLocation.getLongitude());

            boolean gainFocus = false;
            CameraUpdate cameraUpdate = null;
            if (mPickLocationMarker == null && mLocationMode == LocationValues.LocationMode.MODE_CURRENT_LOCATION)
            {
              gainFocus = true;
              cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()), 15);
            }
            addMarker(location, getString(R.string.location_current_location_title), LocationValues.MapEntryType.CURRENT_LOCATION, cameraUpdate, gainFocus, null);

            mCurrentLocationHasCameraFocus = gainFocus;
          }
        }
      });
    }
  }

  /**
   * Received locations reuse the dropped-pin icon. Nearby places and every other type not listed
   * use the nearby-place icon.
   */
  private int getMarkerResourceID(LocationValues.MapEntryType type)
  {
    int resId;
    switch (type)
    {
      case DROPPED_PIN:
        resId = BaseActivity.getAttributeId(R.attr.iconLocationEntryDroppedPin);
        break;
      case CURRENT_LOCATION:
        resId = BaseActivity.getAttributeId(R.attr.iconLocationEntryPinCurrentLocation);
        break;
      case RECEIVED_LOCATION:
        resId = BaseActivity.getAttributeId(R.attr.iconLocationEntryDroppedPin);
        break;
      case FAVORITE_LOCATION:
        resId = BaseActivity.getAttributeId(R.attr.iconLocationEntryFavoriteLocation);
        break;
      default:
        resId = BaseActivity.getAttributeId(R.attr.iconLocationEntryNearbyPlace);
        break;
    }
    return resId;
  }

  /**
   * For a dropped pin the list gets a pin row, its subtitle is set to the title and it is
   * selected. The entry of this type gets the new coordinates, and a focused marker is added.
   */
  public void setMarkerPosition(final LatLng newPosition, final String title, final LocationValues.MapEntryType type)
  {
    ReportManagerAPI.debug(TAG, "setMarkerPosition LatLng " + newPosition + ", Title " + title + ", MapEntryType " + type.name());
    com.dortatra.wcl.Location location = new com.dortatra.wcl.Location();
    location.setLatitude(newPosition.latitude);
    location.setLongitude(newPosition.longitude);

    if (type == LocationValues.MapEntryType.DROPPED_PIN)
    {
      updateEntrySubtitle(title, LocationValues.MapEntryType.DROPPED_PIN);
      selectSliderEntry(LocationValues.MapEntryType.DROPPED_PIN);
    }

    updateEntryLocation(type, newPosition);

    addMarker(location, title, type, null, true, null);
  }

  /**
   * Moves the map to the slider's current entry. Contact entries focus their avatar marker found
   * by URI. Other entries reuse a tracked marker whose entry is the same object, compared by
   * identity, and only when there is none is a new marker created.
   */
  private void setMarkerPosition()
  {
    ReportManagerAPI.debug(TAG, "setMarkerPosition()");
    FragmentSliderLocations data = getCurrentFragmentFromSlider();
    if (data != null)
    {
      MapEntryLocation entry = data.getCurrentItem();
      updateFavoritesButton();

      if (entry != null && entry.getLocation() != null)
      {
        mCurrentLocationHasCameraFocus = entry.getType() == LocationValues.MapEntryType.CURRENT_LOCATION;

        if (entry.getType() == LocationValues.MapEntryType.CONTACT_LOCATION)
        {
          if (entry instanceof MapEntryContactLocation)
          {
            ReportManagerAPI.debug(TAG, "setMarkerPosition Type: " + entry.getType().name());
            if (mPickLocationMarker != null)
            {
              // Contact entries use their avatar marker, so the old pick marker's info window
              // closes and the field is cleared first.
              mPickLocationMarker.hideInfoWindow();
              mPickLocationMarker = null;
            }

            Marker marker = mShowUsOnMapMarkers.get(((MapEntryContactLocation) entry).getContactURI());
            if (marker != null)
            {
              ReportManagerAPI.debug(TAG, "setMarkerPosition showInfoWindow LatLng: " + marker.getPosition());

              // Move camera focus
              marker.showInfoWindow();
              animateCamera(marker, false);
            }
          }
        }
        else
        {
          ReportManagerAPI.debug(TAG, "setMarkerPosition - move the camera to the new marker");
          Map<Marker, MapEntryLocation> mapToUse;
          if (mLocationMode == LocationValues.LocationMode.MODE_FAVORITES_LOCATIONS)
          {
            mapToUse = mFavouriteMarkersMap;
          }
          else
          {
            mapToUse = mMarkersMap;
          }

          if (mapToUse.containsValue(entry))
          {
            Iterator<Map.Entry<Marker, MapEntryLocation>> iterator = mapToUse.entrySet().iterator();
            while (iterator.hasNext())
            {
              Map.Entry<Marker, MapEntryLocation> mapEntry = iterator.next();
              if (mapEntry.getValue() == entry)
              {
                mPickLocationMarker = mapEntry.getKey();
                mPickLocationMarker.showInfoWindow();
                animateCamera(mPickLocationMarker, false);
                return;
              }
            }
          }

          setMarkerPosition(entry.getLocation(), entry.getTitle(), entry.getType());
        }
      }
    }
  }

  /**
   * Selects the list row for a type and sets the matching mode. Only dropped-pin, current-location
   * and received-location types are handled; others only refresh the favorite button.
   */
  private void selectSliderEntry(LocationValues.MapEntryType type)
  {
    ReportManagerAPI.debug(TAG, "updateEntrySubtitle() type: " + type);

    FragmentSliderLocations list = getCurrentFragmentFromSlider();
    if (list != null)
    {
      switch (type)
      {
        case DROPPED_PIN:
          mLocationMode = LocationValues.LocationMode.MODE_PLACE_ON_MAP;
          list.selectListEntryPosition(type);
          break;
        case CURRENT_LOCATION:
          mLocationMode = LocationValues.LocationMode.MODE_CURRENT_LOCATION;
          list.selectListEntryPosition(type);
          break;
        case RECEIVED_LOCATION:
          mLocationMode = LocationValues.LocationMode.MODE_SHOW_LOCATION_ON_MAP;
          list.selectListEntryPosition(type);
          break;
        default:
          break;
      }
      updateFavoritesButton();
    }
  }

  /**
   * Unlike the type overload, selecting by position leaves mLocationMode unchanged, so callers set
   * the mode themselves.
   */
  private void selectSliderEntry(int itemPosition)
  {
    ReportManagerAPI.debug(TAG, "updateEntrySubtitle() position: " + itemPosition);

    FragmentSliderLocations list = getCurrentFragmentFromSlider();
    if (list != null)
    {
      list.selectListEntryPosition(itemPosition);
    }
  }

  public Marker getPickLocationMarker()
  {
    return mPickLocationMarker;
  }

  @Override
  public GoogleMap getMap()
  {
    return mGoogleMap;
  }

  /**
   * Animates the buttons over 150, then sets the real margin and map padding when the animation
   * ends, since a translate animation moves only the drawing and not the layout.
   */
  private void updateButtonsPosition(float fromY, float toY)
  {
    if (getView() != null)
    {
      RelativeLayout buttons = (RelativeLayout) getView().findViewById(R.id.location_screen_map_buttons);

      TranslateAnimation animation = new TranslateAnimation(0, 0, fromY, toY);
      animation.setDuration(150);
      animation.setFillEnabled(true);
      animation.setAnimationListener(new Animation.AnimationListener()
      {
        @Override
        public void onAnimationStart(Animation animation)
        {
          // Nothing to do
        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
          updateButtonsPosition();
          updateMapPadding();
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {
          // Nothing to do
        }
      });

      buttons.startAnimation(animation);
    }
  }

  /**
   * The margin places the buttons above the slider: its current height plus the extra margin, or 0
   * when the slider is hidden.
   */
  private void updateButtonsPosition()
  {
    if (getView() != null)
    {
      RelativeLayout buttons = (RelativeLayout) getView().findViewById(R.id.location_screen_map_buttons);

      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) buttons.getLayoutParams();
      if (mSlidingPanel.getVisibility() == View.GONE)
      {
        params.bottomMargin = 0;
      }
      else
      {
        params.bottomMargin = mSlidingPanel.getCurrentHeight() + (int) getResources().getDimension(R.dimen.location_layout_margin_extra);
      }
      buttons.setLayoutParams(params);
    }
  }

  /**
   * The map keeps clear of the overlays: the top padding is fixed and the bottom covers the
   * buttons plus the visible slider. For example, a 300 px slider, 100 px buttons and a 16 px
   * margin give a bottom padding of 416 px.
   */
  private void updateMapPadding()
  {
    if (getMap() != null && getView() != null)
    {
      RelativeLayout buttons = (RelativeLayout) getView().findViewById(R.id.location_screen_map_buttons);

      int bottomOffset;
      if (mSlidingPanel.getVisibility() == View.GONE)
      {
        bottomOffset = buttons.getHeight();
      }
      else
      {
        bottomOffset = mSlidingPanel.getCurrentHeight() + buttons.getHeight() + (int) getResources().getDimension(R.dimen.location_layout_margin_extra);
      }

      getMap().setPadding(0, (int) getResources().getDimension(R.dimen.location_top_layout_padding), 0, bottomOffset);
    }
  }

  /**
   * Looks up the address asynchronously and writes it as the entry subtitle. The name is passed as
   * null. The update is dropped if no list fragment is showing when the reply arrives.
   */
  private void updateEntryAddress(FragmentActivity activity, final MapEntryLocation entry)
  {
    if (activity != null && entry != null && entry.getLocation() != null)
    {
      mMapController.reverseGeocodingLocation(activity, entry.getLocation(), new LocationReverseGeocodingLocationCallback()
      {
        @Override
        public void onReverseGeocodingLocation(String address)
        {
          FragmentSliderLocations list = getCurrentFragmentFromSlider();
          if (list != null)
          {
            entry.updateEntry(null, address);
            list.notifyDataSetChanged();
          }
        }
      });
    }
  }

  private MapEntryLocation getCurrentEntryFromList()
  {
    FragmentSliderLocations fragment = getCurrentFragmentFromSlider();
    return fragment != null ? fragment.getCurrentItem() : null;
  }

  private void updateEntrySubtitle(String subtitle, LocationValues.MapEntryType type)
  {
    ReportManagerAPI.debug(TAG, "updateEntrySubtitle() subtitle: " + subtitle);
    FragmentSliderLocations fragment = getCurrentFragmentFromSlider();
    if (fragment != null)
    {
      switch (type)
      {
        case DROPPED_PIN:
          // A pin address may arrive before a pin row exists, so the row is created if needed
          // before the update.
          fragment.addDroppedPinEntryIfNeeded();
          fragment.updateListEntry(type, null, subtitle);
          break;
        case CURRENT_LOCATION:
          // The current-location address goes to the entry bound to the current marker when there
          // is one, otherwise to the list's current-location row.
          if (mMarkersMap.containsKey(mCurrentLocationMarker))
          {
            mMarkersMap.get(mCurrentLocationMarker).updateEntry(null, subtitle);
          }
          else
          {
            fragment.updateListEntry(type, null, subtitle);
          }
          break;
        case RECEIVED_LOCATION:
          fragment.updateListEntry(type, null, subtitle);
          break;
        default:
          break;
      }
    }
    updateFavoritesButton();
  }

  private void updateEntryLocation(LocationValues.MapEntryType type, LatLng position)
  {
    FragmentSliderLocations list = getCurrentFragmentFromSlider();
    if (list != null)
    {
      list.updateListEntry(type, position);
    }
  }

  /**
   * Maps an entry type to its mode. The favorites row and a favorite place both mean favorites
   * mode, and types not listed keep the mode.
   */
  private void updateLocationMode(LocationValues.MapEntryType type)
  {
    switch (type)
    {
      case DROPPED_PIN:
      case NEARBY_PLACE:
        mLocationMode = LocationValues.LocationMode.MODE_PLACE_ON_MAP;
        break;
      case CURRENT_LOCATION:
        mLocationMode = LocationValues.LocationMode.MODE_CURRENT_LOCATION;
        break;
      case RECEIVED_LOCATION:
        mLocationMode = LocationValues.LocationMode.MODE_SHOW_LOCATION_ON_MAP;
        break;
      case CONTACT_LOCATION:
        mLocationMode = LocationValues.LocationMode.MODE_SHOW_US_ON_MAP;
        break;
      case FAVORITES:
      case FAVORITE_LOCATION:
        mLocationMode = LocationValues.LocationMode.MODE_FAVORITES_LOCATIONS;
        break;
      default:
        break;
    }
  }

  /**
   * Returns null once the fragment is detached. Otherwise it returns whatever list fragment the
   * slider shows, cast to FragmentSliderLocations.
   */
  private FragmentSliderLocations getCurrentFragmentFromSlider()
  {
    FragmentActivity activity = getActivity();
    return activity == null
        ? null
        : (FragmentSliderLocations) mSlidingPanel.getCurrentFragment(activity.getSupportFragmentManager());
  }

  public boolean showNearbyPlaces()
  {
    return mShowNearbyPlaces;
  }

  public boolean isCurrentLocationMandatory()
  {
    return mIsCurrentLocationMandatory;
  }

  public MapController getMapController()
  {
    return mMapController;
  }

  public LocationValues.LocationMode getLocationMode()
  {
    return mLocationMode;
  }

  public Location getCurrentLocation()
  {
    return mCurrentLocation;
  }

  /**
   * Posts the update so it runs on the UI thread. The favorite button is selected when the current
   * entry's position and simplified name match a saved favorite.
   */
  private void updateFavoritesButton()
  {
    if (getActivity() == null)
    {
      return;
    }

    if (getView() == null)
    {
      return;
    }

    getActivity().runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        MapEntryLocation entry = getCurrentEntryFromList();
        if (entry != null)
        {
          boolean isFavorite = mMapController.isFavoritePlace(entry.getLocation(), entry.getCurrentLocationNameSimplified());
          getView().findViewById(R.id.location_screen_btn_favourite).setSelected(isFavorite);
        }
      }
    });
  }

  /**
   * Adds the marker for one location. It returns without effect if the map or activity is missing.
   * A received location with a peer becomes an avatar marker. Otherwise the icon comes from the
   * type, only pins are draggable, and current and pin markers start an address lookup. The marker
   * is then bound by type, the callback gets it, and with gainFocus it becomes the pick marker and
   * the camera moves to it.
   */
  public void addMarker(final com.dortatra.wcl.Location newLocation, final String title, final LocationValues.MapEntryType type, final CameraUpdate cameraUpdate, final boolean gainFocus, final ILocationMarkerAdded cb)
  {
    if (mGoogleMap == null || getActivity() == null || getActivity().isFinishing())
    {
      return;
    }

    ReportManagerAPI.debug(TAG, "addMarker newLocation: " + ObjectPrinter.toString(newLocation) + ", title: " + title + ", MapEntryType: " + type);

    getActivity().runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (type == LocationValues.MapEntryType.RECEIVED_LOCATION && mUri != null)
        {
          addContactMarker(new LatLng(newLocation.getLatitude(), newLocation.getLongitude()), mUri);
        }
        else
        {
          int resId = getMarkerResourceID(type);

          boolean isDraggable = false;
          if (type == LocationValues.MapEntryType.DROPPED_PIN)
          {
            isDraggable = true;
          }

          MarkerOptions options = new MarkerOptions().position(new LatLng(newLocation.getLatitude(), newLocation.getLongitude()))
              .draggable(isDraggable)
              .icon(BitmapDescriptorFactory.fromResource(resId));

          if (type == LocationValues.MapEntryType.CURRENT_LOCATION)
          {
            // Centers the current-location icon horizontally and places the anchor 60% of the way
            // down the image.
            options.anchor(0.5f, 0.6f);
          }

          Marker marker = mGoogleMap.addMarker(options);

          if (!TextUtils.isEmpty(title))
          {
            marker.setTitle(title);
          }

          if (type == LocationValues.MapEntryType.CURRENT_LOCATION || type == LocationValues.MapEntryType.DROPPED_PIN)
          {
            // The handler's address branch checks for 3 to tell current-location results apart, so
            // other lookups use 4.
            int locationType = type == LocationValues.MapEntryType.CURRENT_LOCATION ? 3 : 4;
            mMapController.reverseGeocodingLocation(LocationFragment.this.getActivity(), marker.getPosition(), locationType, mLocationHandler);
          }

          // Current markers replace the previous current marker. Favorite markers are tracked by
          // the caller's callback. All other types go through refreshMarkers, which keeps one
          // marker per type.
          if (type == LocationValues.MapEntryType.CURRENT_LOCATION)
          {
            refreshCurrentLocationMarker(marker);
          }
          else if (type != LocationValues.MapEntryType.FAVORITE_LOCATION)
          {
            refreshMarkers(mPickLocationMarker, marker);
          }

          if (cb != null)
          {
            cb.onMarkerAdded(marker);
          }

          if (gainFocus)
          {
            mPickLocationMarker = marker;
            if (mGoogleMap != null)
            {
              mIsCameraAnimating = true;
              // Without a given camera update the camera keeps its zoom and only recenters. The
              // info window opens after the move, and only if the marker has a title.
              CameraUpdate cu = cameraUpdate != null
                  ? cameraUpdate
                  : CameraUpdateFactory.newLatLngZoom(new LatLng(newLocation.getLatitude(), newLocation.getLongitude()), mGoogleMap.getCameraPosition().zoom);

              mGoogleMap.animateCamera(cu, new GoogleMap.CancelableCallback()
              {
                @Override
                public void onFinish()
                {
                  ReportManagerAPI.debug(TAG, "animateCamera onFinish() showInfoWindow " + ObjectPrinter.toString(mPickLocationMarker));
                  if (!TextUtils.isEmpty(mPickLocationMarker.getTitle()))
                  {
                    mPickLocationMarker.showInfoWindow();
                  }
                  mIsCameraAnimating = false;
                }

                @Override
                public void onCancel()
                {
                  ReportManagerAPI.debug(TAG, "animateCamera onCancel() showInfoWindow " + ObjectPrinter.toString(mPickLocationMarker));
                  mIsCameraAnimating = false;
                }
              });
            }
          }
        }
      }
    });
  }

  /**
   * With no peer URI, or an empty one, the user's own number is used, and the marker is titled
   * with the string for "me". Others get a formatted contact name. The avatar is built
   * asynchronously and the marker is added only when the bitmap is not null, so cb is called only
   * in that case and must be non-null.
   */
  private void addMarker(final LatLng location, URI contactUri, final ILocationMarkerAdded cb)
  {
    if (contactUri == null || contactUri.equals(""))
    {
      ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "addMarker Show location on map, getFrom == null");
      contactUri = Utils.getMyPhoneNumber();
    }

    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "addMarker Show location on map; contact uri: " + contactUri);

    Contact contact = ContactUtils.getCachedContact(contactUri);

    String markerTitle;
    if (contactUri != null && contactUri.equals(Utils.getMyPhoneNumber()))
    {
      markerTitle = getString(R.string.location_me);
    }
    else
    {
      ContactNameFormatter.Params nameParams = new ContactNameFormatter.Params().setPeer(contactUri).setContact(contact);
      markerTitle = ContactNameFormatter.start(nameParams).toString();
    }

    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "addMarker username: " + markerTitle);

    AvatarGridBuilder.Params avatarParams = new AvatarGridBuilder.Params()
        .setShape(AvatarGridBuilder.Shape.fromConfig(R.attr.chat_avatar_style))
        .setPlaceholderStyle(AvatarGridBuilder.PlaceholderStyle.fromConfig(R.attr.chat_avatar_style))
        .addPeer(contactUri);

    final String title = markerTitle;
    AvatarGridBuilder.start(avatarParams, new AvatarGridBuilder.AvatarBuilderCallback()
    {
      @Override
      public void onAvatarCreated(final Bitmap avatar, ContactPhotoBitmap.AVATAR_TYPE avatarType)
      {
        if (avatar == null || getActivity() == null || getActivity().isFinishing())
        {
          return;
        }

        getActivity().runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            Marker marker = mGoogleMap.addMarker(new MarkerOptions()
                .position(location)
                .title(title)
                .draggable(false)
                .icon(LocationUtils.getResizedPhotoMarker(getActivity(), avatar)));
            cb.onMarkerAdded(marker);
          }
        });
      }
    });
  }

  /**
   * The first received location builds an avatar marker with focus at zoom 15. Later calls reuse
   * mReceivedLocationMarker when it is tracked, rebind it to the received entry and refocus it at
   * the current zoom.
   */
  private void addContactMarker(final LatLng location, final URI contactUri)
  {
    if (location == null || contactUri == null)
    {
      return;
    }

    ReportManagerAPI.debug(TAG, "addContactMarker()");
    FragmentSliderLocations data = getCurrentFragmentFromSlider();
    if (data != null)
    {
      final boolean gainFocus;

      List<MapEntryLocation> entries = data.getEntriesFromType(LocationValues.MapEntryType.RECEIVED_LOCATION);

      MapEntryLocation entry = (entries != null && entries.size() >= 1) ? entries.get(0) : null;

      if (mReceivedLocationMarker == null)
      {
        gainFocus = true;
      }
      else
      {
        gainFocus = false;
      }

      if (!gainFocus && mMarkersMap.containsKey(mReceivedLocationMarker))
      {
        if (entry != null)
        {
          mMarkersMap.put(mReceivedLocationMarker, entry);
        }

        mPickLocationMarker = mReceivedLocationMarker;

        // Move camera focus
        mPickLocationMarker.showInfoWindow();
        animateCamera(mPickLocationMarker, false);
      }
      else
      {
        final MapEntryLocation finalEntry = entry;
        addMarker(location, contactUri, new ILocationMarkerAdded()
        {
          @Override
          public void onMarkerAdded(Marker marker)
          {
            if (marker != null)
            {
              mReceivedLocationMarker = marker;
              if (finalEntry != null)
              {
                ReportManagerAPI.debug(TAG, "addContactMarker() Added Marker to the mMarkersMap");
                mMarkersMap.put(mReceivedLocationMarker, finalEntry);

                // Focus and camera move only when the received entry is the selected row, so a
                // received marker added in the background does not steal the view.
                if (finalEntry.isSelected())
                {
                  mPickLocationMarker = marker;

                  ReportManagerAPI.debug(TAG, "addContactMarker ILocationMarkerAdded  LatLng: " + mPickLocationMarker.getPosition());

                  // Move camera focus
                  mPickLocationMarker.showInfoWindow();
                  animateCamera(mPickLocationMarker, gainFocus);
                }
              }
            }
          }
        });
      }
    }
  }

  /**
   * Runs on the UI thread. The slider decides whether it accepted the list, and the result is kept
   * in mNearbyPlacesSet for a later retry from the back-stack listener. Each nearby entry then
   * gets its address.
   */
  @Override
  public void onNearbyPlacesListChanged(final List<Place> nearbyPlaces)
  {
    final FragmentActivity parentActivity = getActivity();

    if (parentActivity == null)
    {
      return;
    }

    parentActivity.runOnUiThread(new Runnable()
    {
    @Override
    public void run()
    {
      FragmentSliderLocations fragment = getCurrentFragmentFromSlider();

      // Check if fragment is available
      if (fragment != null)
      {
        // Update NearbyPlaces list
        mNearbyPlacesSet = fragment.addOrUpdateNearbyPlace(nearbyPlaces);

        // Calculate the address for each location
        List<MapEntryLocation> nearbyPlacesEntries = fragment.getEntriesFromType(LocationValues.MapEntryType.NEARBY_PLACE);
        for (MapEntryLocation entry : nearbyPlacesEntries)
        {
          updateEntryAddress(parentActivity, entry);
        }
      }
    }
    });
  }

  /**
   * Inside the favorites list, an empty favorites set leaves that list through Back. Otherwise the
   * list is refilled and the focused marker removed. Outside it, the favorites row is updated or
   * removed to match the count.
   */
  @Override
  public void onFavoritesListLoaded(final int favoritesCount)
  {
    final FragmentActivity activity = getActivity();
    if (activity == null)
    {
      return;
    }

    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        FragmentSliderLocations fragment = getCurrentFragmentFromSlider();
        if (fragment != null)
        {
          if (fragment.getShareMode() == LocationValues.LocationMode.MODE_FAVORITES_LOCATIONS)
          {
            if (mMapController.getFavoriteLocations().size() == 0)
            {
              activity.onBackPressed();
            }
            else
            {
              fragment.setMyLocationsAdapter(mMapController.getFavoriteLocations());
              if (mPickLocationMarker != null)
              {
                mPickLocationMarker.remove();
              }
            }
          }
          else
          {
            if (mMapController.getFavoriteLocations().size() == 0)
            {
              fragment.removeFavorites();
            }
            else
            {
              fragment.updateFavoritesCount(favoritesCount);
            }
          }
        }
        updateFavoritesButton();
      }
    });
  }

  /**
   * Binds the new current marker to the current-location entry. The old marker is taken off the
   * map and out of mMarkersMap first, so only one stays. With no such entry nothing changes.
   */
  private void refreshCurrentLocationMarker(Marker marker)
  {
    List<MapEntryLocation> entries = getCurrentFragmentFromSlider().getEntriesFromType(LocationValues.MapEntryType.CURRENT_LOCATION);
    if (entries == null || entries.size() == 0)
    {
      return;
    }
    MapEntryLocation entry = entries.get(0);
    if (mCurrentLocationMarker != null)
    {
      mCurrentLocationMarker.remove();
      mMarkersMap.remove(mCurrentLocationMarker);
    }

    mCurrentLocationMarker = marker;
    mMarkersMap.put(mCurrentLocationMarker, entry);
  }

  /**
   * The old pick marker is removed if untracked. Unless the selected entry is a contact, every
   * tracked marker of the selected entry's type is removed and the new marker is bound to that
   * entry. For example, a second dropped pin removes the first pin's marker.
   */
  private void refreshMarkers(Marker previousMarker, Marker currentMarker)
  {
    MapEntryLocation entry = getCurrentEntryFromList();
    if (entry == null)
    {
      return;
    }
    LocationValues.MapEntryType entryType = entry.getType();

    if (previousMarker != null)
    {
      if (!mMarkersMap.containsKey(previousMarker))
      {
        previousMarker.remove();
      }
    }

    if (entryType != LocationValues.MapEntryType.CONTACT_LOCATION)
    {
      Iterator<Map.Entry<Marker, MapEntryLocation>> iterator = mMarkersMap.entrySet().iterator();
      while (iterator.hasNext())
      {
        Map.Entry<Marker, MapEntryLocation> markerEntry = iterator.next();
        if (markerEntry.getValue().getType() == entryType)
        {
          Marker marker = markerEntry.getKey();
          marker.remove();
          iterator.remove();
        }
      }

      mMarkersMap.put(currentMarker, entry);
    }
  }

  /**
   * Navigation needs a start point, so with no fix the button stays disabled whatever is asked.
   */
  private void setNavigateActionEnable(boolean enable)
  {
    ReportManagerAPI.debug(TAG, "setNavigateActionEnable() " + enable);
    if (getView() != null)
    {
      // Navigation is only possible once the current location is known.
      if (mCurrentLocation == null)
      {
        enable = false;
      }

      getView().findViewById(R.id.location_screen_btn_navigate).setEnabled(enable);
    }
  }

  /**
   * Show a dialog to add a new favorite location with a predefined name
   *
   * @param local where to save
   * @param locationName predefined location name
   */
  private void showAddToFavoritesDialog(final LatLng local, String locationName, final String address)
  {
    // Create button dialog
    DialogParams.Builder dialogBuilder = new DialogParams.Builder(
        DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
        .dialogId("Location Add to Favorites")
        .title(getFragment().getString(R.string.location_add_to_favorites))
        .viewType(DialogParams.ViewType.INPUT_TEXT)
        .componentMessage(locationName)
        .componentMessageHint(getString(R.string.dialog_location_favorite_placeholder));

    // Positive
    dialogBuilder.addButton(getFragment().getString(R.string.dialog_save),
        CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
        new ICustomDialogAction()
        {
          @Override
          public void onSelection(DialogFragment dialog)
          {
            // A blank or whitespace-only name leaves the dialog open. Dismissal happens only
            // inside the check, after a non-empty name is saved.
            String result = ((CustomButtonDialog)dialog).getEditTextValue().trim();
            if (!TextUtils.isEmpty(result))
            {
              DialogManager.dismissDialog(dialog);
              mMapController.saveFavoriteLocation(local, result, address);
              FragmentSliderLocations data = getCurrentFragmentFromSlider();
              if (data != null)
              {
                int favoritesCount = mMapController.getFavoriteLocations().size();
                // A count of 0 after saving adds the favorites row with 0. Any other count updates
                // the row.
                if (favoritesCount == 0)
                {
                  data.addFavorites(0);
                }
                else
                {
                  data.updateFavoritesCount(favoritesCount);
                }
              }
            }
          }
        }, true);

    // Negative
    dialogBuilder.addButton(getFragment().getString(R.string.dialog_cancel),
        CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE,
        new ICustomDialogAction()
        {
          @Override
          public void onSelection(DialogFragment dialog)
          {
            DialogManager.dismissDialog(dialog);
          }
        });

    // Finally create the dialog
    DialogManager.createDialog(dialogBuilder.build());
  }

  /**
   * Shown when a fix is mandatory and no provider exists. It uses the id "Enable location", which
   * the handler dismisses once a fix or address arrives. Settings opens the system location
   * settings, and Cancel finishes the activity.
   */
  private void showEnableLocationDialog()
  {
    DialogParams params = new DialogParams.Builder(
        DialogParams.CustomDialogType.DIALOG_BUTTONS,
        DialogParams.PriorityLevel.PRIORITY_LOW)
        .dialogId("Enable location")
        .title(getString(R.string.location_dialog_no_locations_found))
        .icon(BaseActivity.getAttributeId(R.attr.iconLocationGps))
        .persistent(true)
        .message(getString(R.string.location_dialog_no_locations_found_text))
        .addButton(getString(R.string.dialog_settings), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction()
        {
          @Override
          public void onSelection(DialogFragment dialog)
          {
            Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(callGPSSettingIntent);
            DialogManager.dismissDialog(dialog);
          }
        })
        .addButton(getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction()
        {
          @Override
          public void onSelection(DialogFragment dialog)
          {
            DialogManager.dismissDialog(dialog);
            getActivity().finish();
          }
        })
        .build();
    DialogManager.createDialog(params);
  }

  /**
   * Receives location-finder and reverse-geocoding results on its thread. It holds the fragment
   * weakly, so queued messages do not keep a destroyed fragment alive, and messages arriving after
   * collection are dropped.
   */
  private static class LocationHandler extends Handler
  {
    WeakReference<LocationFragment> mLocationFragment;

    public LocationHandler(LocationFragment fragment)
    {
      mLocationFragment = new WeakReference<>(fragment);
    }

    @Override
    public void handleMessage(Message msg)
    {
      LocationFragment fragment = mLocationFragment.get();

      if (fragment == null)
      {
        return;
      }

      switch (msg.what)
      {
        case 2:
        {
          ReportManagerAPI.debug("LocationFragment", "LocationHandler.handleMessage() msg: MESSAGE_UPDATE_LOCATION");
          // A fix has arrived, so any enable-location prompt is closed.
          DialogManager.dismissDialog("Enable location");

          final Location location = (Location) msg.obj;
          final Location oldLocation = fragment.getCurrentLocation();

          if (fragment.getMap() != null)
          {
            // Fixes within 10 metres of the stored one are ignored. Larger moves update the marker
            // and the address, and in nearby mode a move over 250 metres also searches again. For
            // example, 8 m does nothing, 100 m updates the marker, and 300 m also refreshes nearby
            // places.
            if (oldLocation == null || !(oldLocation.distanceTo(location) <= 10.0F))
            {
              LatLng currentLocation = new LatLng(location.getLatitude(), location.getLongitude());

              fragment.setCurrentLocationMarker(location);

              if (fragment.showNearbyPlaces())
              {
                if (oldLocation == null || oldLocation.distanceTo(location) > 250.0F)
                {
                  fragment.getMapController().searchNearbyPlaces(currentLocation);
                }
              }

              fragment.mMapController.reverseGeocodingLocation(fragment.getActivity(), currentLocation, new LocationReverseGeocodingLocationCallback()
              {
                @Override
                public void onReverseGeocodingLocation(String address)
                {
                  LocationFragment fragment = mLocationFragment.get();

                  if (fragment != null)
                  {
                    fragment.updateEntrySubtitle(address, LocationValues.MapEntryType.CURRENT_LOCATION);
                  }
                }
              });
            }
          }
          break;
        }
        case 1:
        {
          ReportManagerAPI.debug("LocationFragment", "LocationHandler.handleMessage() msg: MESSAGE_UPDATE_ADDRESS");
          DialogManager.dismissDialog("Enable location");

          // Address replies are routed by arg1. The value 3 with a current marker updates the
          // current-location entry; any other value updates the focused pin or received place.
          Marker pickLocationMarker = fragment.getPickLocationMarker();
          Marker currentLocationMarker = fragment.mCurrentLocationMarker;

          if (msg.arg1 == 3 && currentLocationMarker != null)
          {
            // Current location
            fragment.updateEntrySubtitle(msg.obj.toString(), LocationValues.MapEntryType.CURRENT_LOCATION);
            if (mLocationFragment.get() != null)
            {
              // The current marker's info window opens only in current-location or show-us mode,
              // when the current-location row is selected and no focus animation is running.
              if (mLocationFragment.get().getLocationMode() == LocationValues.LocationMode.MODE_CURRENT_LOCATION ||
                  mLocationFragment.get().getLocationMode() == LocationValues.LocationMode.MODE_SHOW_US_ON_MAP)
              {
                MapEntryLocation entry = fragment.getCurrentEntryFromList();

                if (TextUtils.isEmpty(currentLocationMarker.getTitle()))
                {
                  currentLocationMarker.setTitle(fragment.getString(R.string.location_current_location_title));
                }

                if (!fragment.mIsCameraAnimating)
                {
                  if (entry != null && entry.getType() == LocationValues.MapEntryType.CURRENT_LOCATION)
                  {
                    currentLocationMarker.showInfoWindow();
                  }
                }
              }
            }
          }
          else if (pickLocationMarker != null)
          {
            // Dropped Pin
            if (fragment.getLocationMode() == LocationValues.LocationMode.MODE_PLACE_ON_MAP)
            {
              fragment.updateEntrySubtitle(msg.obj.toString(), LocationValues.MapEntryType.DROPPED_PIN);
              fragment.selectSliderEntry(LocationValues.MapEntryType.DROPPED_PIN);
            }
            else if (fragment.getLocationMode() == LocationValues.LocationMode.MODE_SHOW_LOCATION_ON_MAP)
            {
              fragment.updateEntrySubtitle(msg.obj.toString(), LocationValues.MapEntryType.RECEIVED_LOCATION);
            }

            MapEntryLocation entry = fragment.getCurrentEntryFromList();

            if (entry != null)
            {
              // The focused marker takes the current entry's title, so its info window shows the
              // updated name.
              pickLocationMarker.setTitle(entry.getTitle());

              if (!fragment.mIsCameraAnimating)
              {
                pickLocationMarker.showInfoWindow();
              }
            }
          }
          break;
        }
        case 5:
        {
          ReportManagerAPI.debug("LocationFragment", "LocationHandler.handleMessage() msg: MESSAGE_NO_LOCATION_PROVIDER");
          // Without a location provider, only screens that need the current position ask the user
          // to enable one.
          if (fragment.isCurrentLocationMandatory())
          {
            fragment.showEnableLocationDialog();
          }
          break;
        }
        case 0:
        {
          // A failed fix is only logged. The screen keeps waiting for the next update.
          ReportManagerAPI.debug("LocationFragment", "LocationHandler.handleMessage() msg: MESSAGE_ACQUIRE_LOCATION_FAILED");
          break;
        }
      }
    }
  }
}
