/*
 * Routes location shares between the chat screens and the geolocation, file-transfer and blacklist
 * libraries. On the outgoing side, handleExternalAction, startLocationShare and
 * handleActivityResult open the location picker with request code 14, read the extras it returns
 * and pass them to sendLocation. sendLocation either starts a library location or place share, or
 * posts the location URL as a chat message. On the incoming side, resume and pause subscribe to
 * and unsubscribe from geolocation events; those events update the view or open a low-space dialog
 * that accepts or rejects the transfer. The view callback and the one pending incoming share are
 * the only state kept between calls.
 */
package com.calmetra.wmc.chats.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferAPI;
import com.dortatra.wcl.FileTransferDefinitions;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GeolocationAPI;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.LocationEntry;
import com.dortatra.wcl.Place;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.dortatra.wcl.util.KitKatHelper;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.blacklist.BlackListManager;
import com.calmetra.wmc.blacklist.BlackListUtils;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.chats.FileTransferUtils;
import com.calmetra.wmc.chats.TechUtils;
import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatOptionChooserAdapter;
import com.calmetra.wmc.chats.ui.MessageComposerActivity;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.list.entities.ContactListData;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.location.LocationUtils;
import com.calmetra.wmc.location.LocationValues;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;

import it.fastweb.tryllo.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Controller to handle location shares
 */
public class LocationController implements GeolocationAPI.EventIncomingLocationCallback, GeolocationAPI.EventLocationStateChangedCallback{
    /**
     * Receives view updates and outgoing text, and supplies the host activity. Only the
     * one-argument constructor sets it, and handleForwardLocationNumber is the only method that
     * checks it for null.
     */
    private LocationControllerCallback mView;
    /**
     * Incoming share shown in the low-space dialog. The dialog's dismiss action rejects it and
     * clears it; the retry and cancel buttons do not clear it.
     */
    private FileTransferInfo mPendingLocationShare = null;

    /**
     * Leaves mView null, so every method that reaches mView without a check needs the other
     * constructor.
     */
    public LocationController(){
    }

    public LocationController(LocationControllerCallback view){
        mView = view;
    }

    /**
     * Controller lifecycle
     * 
     * @param contactUri Contact's URI
     */
    public void resume(URI contactUri){
        // A non-null contact limits both subscriptions to that peer; a null contact listens to
        // events from every peer.
        if(contactUri != null){
            GeolocationAPI.subscribeLocationStateChangedEventByURI(this, 1, contactUri);
            GeolocationAPI.subscribeIncomingLocationEventByURI(this, 1, contactUri);
        } else{
            GeolocationAPI.subscribeLocationStateChangedEvent(this, 1);
            GeolocationAPI.subscribeIncomingLocationEvent(this, 1);
        }
    }

    /**
     * Controller lifecycle
     * 
     * @param contactUri Contact's URI
     */
    public void pause(URI contactUri){
        // Calls the per-URI unsubscribe variants only when contactUri is non-null. pause must
        // therefore get a contact with the same null-ness as the preceding resume, or the matching
        // subscriptions stay registered.
        if(contactUri != null){
            GeolocationAPI.unsubscribeLocationStateChangedEventByURI(this);
            GeolocationAPI.unsubscribeIncomingLocationEventByURI(this);
        } else{
            GeolocationAPI.unsubscribeLocationStateChangedEvent(this);
            GeolocationAPI.unsubscribeIncomingLocationEvent(this);
        }
    }

    /**
     * Check if external action was handled
     * 
     */
    public boolean handleExternalAction(String action, Bundle data, Fragment frag, URI contactUri, ChatMessage.Tech tech){
        boolean handled = false;
        // This branch is taken for any action except the geolocation push action, and for the
        // file-picker action only when latitude, longitude and name are all present. For example,
        // a file-picker action that has latitude and longitude but no name falls to the else
        // branch and opens the picker instead of sending.
        if(!"it.fastweb.tryllo.intent.action.START_GEO_LOCATION_PUSH".equals(action) &&
                (!"it.fastweb.tryllo.intent.action.START_LOCATION_FILE_PICKER".equals(action) ||
                        (data.containsKey("it.fastweb.tryllo.intent.extra.LOCATION_LATITUDE") &&
                        data.containsKey("it.fastweb.tryllo.intent.extra.LOCATION_LONGITUDE") &&
                        data.containsKey("it.fastweb.tryllo.intent.extra.LOCATION_NAME")))){
            // Only a complete file-picker action with a known contact sends right away. Other
            // actions in this branch leave handled false.
            if("it.fastweb.tryllo.intent.action.START_LOCATION_FILE_PICKER".equals(action) && contactUri != null){
                URI contactURI = FileTransferUtils.getURIWithTech(contactUri, tech);
                sendLocation(data, contactURI, tech);
                handled = true;
            }
        } else{
            // Always opens the picker in current-location mode with no receiver. Its result comes
            // back with request code 14 to handleActivityResult.
            startLocationShare(mView.getActivity(), frag, null, LocationValues.LocationMode.MODE_CURRENT_LOCATION);
            handled = true;
        }
        return handled;
    }

    /**
     * Check if activity result was handled
     * 
     * @return {@code true} if the result of the location share request was handled
     */
    public boolean handleActivityResult(int requestCode, int resultCode, final Intent data, final URI contactUri, final ChatMessage.Tech tech){
        boolean handled = false;
        // 14 is the request code that startLocationShare uses when it launches the picker.
        if(requestCode == 14){
            if(resultCode == Activity.RESULT_OK){
                if(data != null){
                    // The converted URI is used both for the blacklist check and as the receiver,
                    // so a blocked peer and its later send refer to the same address.
                    final URI tempURI = URIUtils.convertURI(contactUri);
                    // A blocked geolocation-push service does not stop the send. It first shows a
                    // dialog, and the Runnable sends only when the dialog calls it back.
                    if(BlackListManager.getInstance().isBlocked(tempURI, CapabilityService.GEOLOCATION_PUSH)){
                        BlackListUtils.showBlockedServiceDialog(tempURI, new Runnable() {

                            @Override
                            public void run() {
                                // The callback may run after the activity has closed, so it checks
                                // the activity first and then moves the send onto the UI thread.
                                if(mView.getActivity()!= null && !mView.getActivity().isFinishing()){
                                    mView.getActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            sendLocation(data.getExtras(), tempURI, tech);
                                        }
                                    });
                                }
                            }
                        }, CapabilityService.GEOLOCATION_PUSH);
                        // Reports the result as handled even though the send waits on the dialog.
                        return true;
                    } else{
                        sendLocation(data.getExtras(), tempURI, tech);
                    }
                }
                // Any RESULT_OK for request code 14 counts as handled, even when data is null and
                // nothing is sent.
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Handle the forward of a location to a contact
     * 
     * @param contactUri Location's receiver URI
     * @param entryData Object that holds the location
     */
    public void handleForwardLocationNumber(URI contactUri, Entry entryData){
        // Only location entries are forwarded. Other entry types and a missing view do nothing.
        if(mView != null && entryData instanceof LocationEntry){
            Location location = ((LocationEntry) entryData).getData();
            // Uses the same four extra keys that sendLocation reads, so the push activity can pass
            // the Bundle on unchanged. The location mode key is not set, so sendLocation treats a
            // forward as a place on the map.
            Bundle extras = new Bundle(4);
            extras.putDouble("it.fastweb.tryllo.intent.extra.LOCATION_LATITUDE", location.getLatitude());
            extras.putDouble("it.fastweb.tryllo.intent.extra.LOCATION_LONGITUDE", location.getLongitude());
            extras.putString("it.fastweb.tryllo.intent.extra.LOCATION_NAME", location.getLocationLabel());
            extras.putString("it.fastweb.tryllo.intent.extra.EXTRA_LOCATION_ADDRESS", location.getAddress());
            mView.getActivity().startActivity(IntentCreator.Location.startGeolocationPush(mView.getActivity(),
                    contactUri, extras));
        }
    }

    // Geolocation API Events

    @Override
    public void onEventLocationStateChanged(int sessionId, Location locationData) {
        // Reads getPeer and getState from locationData with no null check, so the library is
        // expected to always pass a Location.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "LocationController", "onEventLocationStateChanged | from=" + locationData.getPeer() + ";state=" + locationData.getState());
        mView.updateLocationState(locationData);
        // Closes the low-space dialog by its id "No space available", the same id
        // showNoSpaceAvailableDialog gives it, once the transfer has failed.
        if(FileTransferUtils.isFailed(locationData)){
            DialogManager.dismissDialog("No space available");
        }
    }

    @Override
    public void onEventIncomingLocation(int sessionId, Location locationData, int additionalCode) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "LocationController", "onEventIncomingLocation | Location received from " + locationData.getPeer());

        // With auto-accept turned on this callback does nothing, including for the low-space
        // status code.
        if(!Preferences.getFtAutoAcceptCfg()){
            // Low space opens the accept/reject dialog instead of showing the location in the
            // view.
            if(additionalCode == FileTransferDefinitions.FileTransferAdditionalStatusCode.FT_NOT_ENOUGH_SPACE_AVAILABLE.value()){
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "LocationController", "onEventIncomingFileTransfer | Free space is not enough");
                showNoSpaceAvailableDialog(locationData);
            } else{
                mView.updateLocationState(locationData);
            }
        }
    }

    /**
     * Show the dialog when there is no space available
     * 
     * @param locationData {@link Location} object
     */
    private void showNoSpaceAvailableDialog(final Location locationData){
        if(mView.getActivity() != null){
            // Stored so the dismiss action below can reject this transfer when the dialog is
            // closed without pressing a button.
            mPendingLocationShare = locationData;
            DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                    .dialogId("No space available")
                    .title(mView.getActivity().getString(R.string.dialog_filetransfer_low_storage_space_title))
                    .icon(BaseActivity.getAttributeId(R.attr.customDialogShareLocation))
                    .message(mView.getActivity().getString(R.string.dialog_filetransfer_low_storage_space_description))
                    .addButton(mView.getActivity().getString(R.string.dialog_retry), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {

                        @Override
                        public void onSelection(DialogFragment fragment) {
                            DialogManager.dismissDialog(fragment);
                            if(locationData != null){
                                // Retry checks free space again. It rejects only when space is
                                // still too low and the SDK is at least JELLY_BEAN_MR2; otherwise
                                // it accepts into the location's own file path.
                                if(!FileTransferUtils.hasEnoughSpace(locationData) && CompatibilityUtils.hasMinimumSdk(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2))
                                    FileTransferAPI.rejectFileTransfer(locationData.getId());
                                else
                                    FileTransferAPI.acceptFileTransfer(locationData.getId(), locationData.getFilePath());
                            }
                        }
                    })
                    .addButton(mView.getActivity().getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {

                        @Override
                        public void onSelection(DialogFragment fragment) {
                            DialogManager.dismissDialog(fragment);
                            if(locationData != null){
                                // Cancel rejects the same transfer id that retry would accept.
                                FileTransferAPI.rejectFileTransfer(locationData.getId());
                            }
                        }
                    })
                    .setDismissAction(new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment fragment) {
                            // The null check lets the dismiss action reject the pending transfer
                            // at most once, because it clears the field afterwards.
                            if(mPendingLocationShare != null){
                                FileTransferAPI.rejectFileTransfer(mPendingLocationShare.getId());
                                mPendingLocationShare = null;
                            }
                        }
                    })
                    .build();
            DialogManager.createDialog(params);
        }

    }

    /**
     * Start the location share engine
     * 
     * @param context Activity that creates the intent
     * @param frag Fragment that will start the activity
     * @param contactUri Receiver URI
     * @param mode location mode
     */
    public void startLocationShare(FragmentActivity context, Fragment frag, URI contactUri, LocationValues.LocationMode mode) {
        if(frag != null){
            // Any mode whose ordinal is above MODE_CURRENT_LOCATION is passed through.
            // MODE_CURRENT_LOCATION itself and any earlier mode fall back to current location. A
            // null fragment starts nothing.
            if(mode.ordinal() > LocationValues.LocationMode.MODE_CURRENT_LOCATION.ordinal()){
                frag.startActivityForResult(IntentCreator.Location.startOutgoingLocationShare(context, contactUri, mode), 14);
            } else{
                frag.startActivityForResult(IntentCreator.Location.startOutgoingLocationShare(context, contactUri, LocationValues.LocationMode.MODE_CURRENT_LOCATION), 14);
            }
        }
    }


    /**
     * Execute the location send to peer
     */
    private void sendLocation(Bundle data, URI contactUri, ChatMessage.Tech tech){
        // Chooses among three paths. With XMS tech and no location-as-link capability, the URL
        // goes as chat text. For group chats, or peers that support location share, it goes
        // through GeolocationAPI. Every other case falls back to chat text.
        if(isLocationShareXms(tech)){
            sendLocationOnChat(data);
        } else{
            if(GroupChatUtils.isGroupChatURI(contactUri) || LocationUtils.isLocationShareAvailable(contactUri)){
                // Get location mode
                LocationValues.LocationMode mode;
                // A result with no mode extra, such as a forward built by
                // handleForwardLocationNumber, is treated as a place and not as the sender's
                // current location.
                if(data.containsKey("it.fastweb.tryllo.intent.extra.EXTRA_LOCATION_MODE")){
                    mode = (LocationValues.LocationMode) data.getSerializable("it.fastweb.tryllo.intent.extra.EXTRA_LOCATION_MODE");
                } else{
                    mode = LocationValues.LocationMode.MODE_PLACE_ON_MAP;
                }
                // Get extras
                String name = data.getString("it.fastweb.tryllo.intent.extra.LOCATION_NAME", "");
                // Missing extras default to an empty name and address, coordinates of 0.0 and a
                // precision of 0. A Bundle without coordinates is therefore sent as point 0,0 and
                // not rejected.
                double lat = data.getDouble("it.fastweb.tryllo.intent.extra.LOCATION_LATITUDE", 0.0);
                double lon = data.getDouble("it.fastweb.tryllo.intent.extra.LOCATION_LONGITUDE", 0.0);
                float precision = data.getFloat("it.fastweb.tryllo.intent.extra.LOCATION_PRECISION", 0);
                String address = data.getString("it.fastweb.tryllo.intent.extra.EXTRA_LOCATION_ADDRESS", "");
                URI tempURI;

                // If it is a XMS location
                if(TechUtils.isXms(tech) && SelfCapabilities.isLocationAsALinkAvailable()){
                    // For XMS with location-as-link capability the receiver is moved to the SMS
                    // scheme; otherwise the URI is only converted. handleResendFile uses the same
                    // rule.
                    tempURI = URIUtils.convertURI(contactUri, URIUtils.Schema.SCHEMA_SMS);
                } else{
                    tempURI = URIUtils.convertURI(contactUri);
                }
                // Get the URL representation
                String locationUrl = LocationUtils.toUrl(null, lat, lon).toString();

                // locationUrl is built with a null name, so the shared URL carries only the
                // coordinates whatever the label.
                switch (mode){
                    // Send my current location
                    case MODE_CURRENT_LOCATION:
                    {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "LocationController", "Sending location: contactUri=" + tempURI.toString()
                                + " | lat=" + lat + " | lon=" + lon + " | precision=" + precision
                                + " | location url=" + locationUrl);
                        // Current-location shares carry URL, coordinates, precision and address
                        // but no name.
                        com.dortatra.wcl.Location myLocation = new com.dortatra.wcl.Location();
                        myLocation.setUrl(locationUrl);
                        myLocation.setLatitude(lat);
                        myLocation.setLongitude(lon);
                        myLocation.setPrecision(precision);
                        myLocation.setAddress(address);
                        GeolocationAPI.startMyLocationShare(tempURI, myLocation, 1);
                        break;
                    }
                    // Send place
                    default: {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "LocationController", "Sending place: contactUri=" + tempURI.toString() + "| name=" + name
                                + " | lat=" + lat + " | lon=" + lon
                                + " | location url=" + locationUrl);
                        com.dortatra.wcl.Place place = new com.dortatra.wcl.Place();
                        // No name is set when the label equals the generic location_share string.
                        // An empty name takes the address instead; for example, name "" with
                        // address "Main St 1" gives the place the name "Main St 1".
                        if(!TextUtils.equals(name, mView.getActivity().getString(R.string.location_share))){
                            if(!TextUtils.isEmpty(name) && !name.equals(mView.getActivity().getString(R.string.location_share))){
                                place.setName(name);
                            } else{
                                place.setName(address);
                            }
                        }
                        // Empty addresses are left off. So is the moving-marker placeholder text,
                        // which would otherwise be shared as if it were a real address.
                        if(!TextUtils.isEmpty(address) && !address.equals(mView.getActivity().getString(R.string.location_moving_marker))){
                            place.setAddress(address);
                        }
                        place.setUrl(locationUrl);
                        place.setLatitude(lat);
                        place.setLongitude(lon);
                        GeolocationAPI.startPlaceShare(tempURI, place, 1);
                        break;
                    }
                }
                // When the send starts from the message composer, the composer is swapped for the
                // chat with the receiver, so the user lands on the conversation where the share
                // appears.
                if(mView.getActivity() instanceof MessageComposerActivity){
                    mView.getActivity().startActivity(IntentCreator.Chat.openChat(mView.getActivity(), tempURI));
                    mView.getActivity().finish();
                }
            } else{
                // Peers without location share support and not in a group chat get the location as
                // a text link.
                sendLocationOnChat(data);
            }
        }
    }

    /**
     * Send the location URL on the chat text box
     */
    private void sendLocationOnChat(Bundle data){
        // The name may be null here, unlike in sendLocation; it is passed to toUrl as it is.
        String name = data.getString("it.fastweb.tryllo.intent.extra.LOCATION_NAME");
        double lat = data.getDouble("it.fastweb.tryllo.intent.extra.LOCATION_LATITUDE", 0.0);
        double lon = data.getDouble("it.fastweb.tryllo.intent.extra.LOCATION_LONGITUDE", 0.0);
        // The boolean that sendMessage returns is ignored, so a refused text is not reported to
        // the caller.
        CharSequence url = LocationUtils.toUrl(name, lat, lon);
        mView.sendMessage(url.toString());
    }

    /**
     * Handle long click
     * 
     * @param context Activity used to build the options
     * @param frag Fragment that will start the activity
     * @param optionsList List of options for the chat dialog
     * @param messageEntry Holds the message to be forwarded
     * @param contactUri Location's receiver URI
     */
    public void handleLongClick(final FragmentActivity context, final Fragment frag,
            List<ChatOptionChooserAdapter.ChatOptionChooserItem> optionsList, final MessageEntry messageEntry, final URI contactUri) {
        if(messageEntry != null){
            // Only the first message of the entry is inspected for a location.
            Entry entryData = messageEntry.getMessages().get(0);
            // Entries of type 16 are cast to LocationEntry; no other type adds any option.
            if(entryData.getType() == 16){
                Location location = ((LocationEntry) entryData).getData();
                // Forward is offered for outgoing locations and for incoming ones that have
                // finished transferring, but never for locations sent over XMS tech.
                if((!location.isIncoming() || FileTransferUtils.isTransferred(location)) && location.getTech() != FileTransferInfo.Tech.FT_TECH_XMS){
                    optionsList.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(context.getString(R.string.chat_dialog_forward), new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment fragment) {
                            // The entry is stored in the view before the picker opens, because the
                            // picker result carries only the chosen contact.
                            mView.setMessageForward(messageEntry);
                            // Open the contact list to select the destination
                            ContactListData.Builder data = new ContactListData.Builder(ContactValues.ContactsListMode.PICK_PHONE_NUMBER);
                            ContactValues.ContactsListFilter[] filters = new ContactValues.ContactsListFilter[] {ContactValues.ContactsListFilter.ANDROID_JOYN,
                                    ContactValues.ContactsListFilter.ANDROID_ALL, ContactValues.ContactsListFilter.ANDROID_FAVORITES};
                            // The contact picker result comes back to the fragment with request
                            // code 13, separate from the location picker's 14.
                            frag.startActivityForResult(
                                    IntentCreator.Contacts.picker(context, data.build(), filters),
                                    13);
                        }
                    }));
                }
            }
        }
    }


    /**
     * Re-send location
     *
     * @param fragment Fragment
     * @param entryData Object that holds the location
     * @param tech Delivery technology
     * @return {@code true} if location was resent, {@code false} otherwise
     */
    public boolean resendLocation(BaseChatFragment fragment, Entry entryData, ChatMessage.Tech tech) {
        boolean status = false;
        // Returns false for null or non-location entries, which resends nothing.
        if(entryData != null && entryData instanceof LocationEntry){
            Location locationData = ((LocationEntry) entryData).getData();
            if(TechUtils.isXms(tech)){
                // XMS resends need the app to be the default SMS app; otherwise the banner is
                // shown and false is returned before anything is sent.
                if(KitKatHelper.isDefaultSmsApp(fragment.getActivity())){
                    fragment.hideBannerKitKatSmsInfo();
                } else{
                    ReportManagerAPI.info("LocationController", "resendLocation. Application is not the default SMS app | Discarding message && showBannerKitKatSmsInfo");
                    fragment.showBannerKitKatSmsInfo();
                    return status;
                }
            }
            // The resend goes to the location's stored peer, not to a contact from the current
            // screen.
            handleResendFile(locationData, tech);
            status = true;
        }
        return status;
    }


    /**
     * Add resend location through MMS option
     *
     * @param fragment Fragment
     * @param chatController Chat Controller
     * @param listOption List of options for the chat dialog
     * @param entryData Object that holds the location
     * @param idleState {@link IActionSuccess} instance implemented
     */
    public void addResendLocationAsMMSOption(final BaseChatFragment fragment, final ChatController chatController,
            List<ChatOptionChooserAdapter.ChatOptionChooserItem> listOption,
        Entry entryData, final IActionSuccess idleState) {
        if(listOption != null && entryData != null){
            // Entries of type 16 are cast to LocationEntry; every other type is logged and gets no
            // option.
            if(entryData.getType() != 16){
                ReportManagerAPI.debug("LocationController", "invalid entry type");
                return;
            }
            final com.dortatra.wcl.Location location = ((LocationEntry) entryData).getData();
            // Only messages of technology FT_TECH_HTTP or FT_TECH_MSRP can be send to xms
            if(location.getTech() == FileTransferInfo.Tech.FT_TECH_HTTP || location.getTech() == FileTransferInfo.Tech.FT_TECH_MSRP){
                // The option is added only for HTTP or MSRP transfers in the expired or failed
                // state with a ready SIM. Every other state, including the default branch, adds
                // nothing.
                FileTransferInfo.State state = location.getState();
                switch (state){
                    case FT_STATE_EXPIRED:
                    case FT_STATE_FAILED:
                        // Without a ready SIM the option is silently left out.
                        if(DeviceUtils.isSimCardReady()){
                            listOption.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(fragment.getString(R.string.chat_dialog_resend_as_sms), new ICustomDialogAction() {

                                @Override
                                public void onSelection(DialogFragment dialog) {
                                    DialogManager.dismissDialog(dialog);
                                    // The default SMS app check runs again when the option is
                                    // chosen, because the option may have been built while the app
                                    // still held that role. If the check fails, idleState is not
                                    // notified.
                                    if(KitKatHelper.isDefaultSmsApp(fragment.getActivity())){
                                        fragment.hideBannerKitKatSmsInfo();
                                        handleResendFile(location, TechUtils.getXmsTech());
                                        // idleState is told of success only after the XMS resend
                                        // has been started.
                                        if(idleState != null){
                                            idleState.onSuccess();
                                        }
                                    } else{
                                        ReportManagerAPI.info("LocationController", "sendMessage. Application is not the default SMS app. Discarding message.");
                                        fragment.showBannerKitKatSmsInfo();
                                    }
                                }
                            }));
                        }
                        break;
                    case FT_STATE_IDLE:
                    case FT_STATE_TRANSFERRING:
                    case FT_STATE_TRANSFERRED:
                    case FT_STATE_TRANSFER_QUEUE:
                    case FT_STATE_DELIVERED:
                    case FT_STATE_DISPLAYED:
                    case FT_STATE_CANCELLED_LOCALLY:
                    case FT_STATE_CANCELLED_REMOTELY:
                    case FT_STATE_CONNECTING:
                    case FT_STATE_PENDING_ACCEPT:
                    case FT_STATE_PENDING_RESUME:
                        ReportManagerAPI.debug("LocationController", "file transfer state not allows to send over mms");
                        break;
                    default:
                        break;
                }
            } else{
                ReportManagerAPI.debug("LocationController", "file transfer tech not allows to send over mms: " + location.getTech());
            }
        } else{
            ReportManagerAPI.warn("LocationController", "invalid entry");
        }
    }

    /**
     *  Handle re-sending the file
     *
     *  @param locationData Place object
     *  @param tech Delivery technology
     */
    private void handleResendFile(Location locationData, ChatMessage.Tech tech){
        // If it is a XMS location
        URI tempURI;
        // Gets the receiver from the stored peer with the same SMS scheme rule that sendLocation
        // uses.
        if(TechUtils.isXms(tech) && SelfCapabilities.isLocationAsALinkAvailable()){
            tempURI = URIUtils.convertURI(locationData.getPeer(), URIUtils.Schema.SCHEMA_SMS);
        } else{
            tempURI = URIUtils.convertURI(locationData.getPeer());
        }
        // Every resend goes out as a place share, even when the original was a current-location
        // share. Only coordinates, label and precision are copied, so no URL or address is sent.
        Place place = new Place();
        place.setLatitude(locationData.getLatitude());
        place.setLongitude(locationData.getLongitude());
        place.setName(locationData.getLocationLabel());
        place.setPrecision(locationData.getPrecision());
        GeolocationAPI.startPlaceShare(tempURI, place, 1);
    }

    /**
     * Resolve the address of a location in the background
     * 
     * @param context Context used by the geocoder
     * @param location Location to resolve
     * @param callback Receives the resolved address
     */
    public void reverseGeocodingLocation(Context context, android.location.Location location,
            LocationReverseGeocodingLocationCallback callback) {
        // Returns right away. The callback later runs on the main thread with the resolved
        // address, or with null.
        new ReverseGeocodingTask(context, location, callback).execute();
    }

    /**
     * Private class to get the address of the current location
     */
    private class ReverseGeocodingTask extends AsyncTask<Void, Void, Void> {
        /**
         * The task holds this Context for its whole run, and doInBackground checks it before
         * geocoding.
         */
        private Context mContext;
        private android.location.Location mLocation;
        private String mRetrievedAddress;
        private LocationReverseGeocodingLocationCallback mCallback;

        public ReverseGeocodingTask(Context context, android.location.Location location,
                LocationReverseGeocodingLocationCallback callback) {
            super();
            mContext = context;
            mLocation = location;
            mCallback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A missing context or a finishing activity skips geocoding. onPostExecute still runs,
            // so the callback gets a null address.
            if(mContext == null || (mContext instanceof Activity && ((Activity) mContext).isFinishing())){
                return null;
            }
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
            List<Address> addresses = null;
            try {
                // Asks for at most one match. An IOException leaves addresses null, and the
                // callback then gets null.
                addresses = geocoder.getFromLocation(mLocation.getLatitude(), mLocation.getLongitude(), 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // An empty list is handled like a failure, so mRetrievedAddress stays null.
            if(addresses != null && addresses.size() > 0){
                Address address = addresses.get(0);
                String addressFragment = "";
                String locality = "";
                String country = "";
                // A max index of -1 means the address has no lines, so the first line stays empty.
                if(address.getMaxAddressLineIndex() >= 0){
                    addressFragment = address.getAddressLine(0);
                }
                // Uses the locality when there is one. Otherwise it uses the second address line,
                // but only when the address has at least three lines (max index above 1).
                if(address.getLocality() != null){
                    locality = address.getLocality();
                } else if(address.getMaxAddressLineIndex() > 1){
                    locality = address.getAddressLine(1);
                }
                country = address.getCountryName();
                // Parts are joined with ", " and empty or null parts are skipped. For example, a
                // first line "Main St 1", locality "Springfield" and no country give "Main St 1,
                // Springfield".
                if(locality != null && locality.length() > 0){
                    if(addressFragment.length() > 0){
                        addressFragment += ", ";
                    }
                    addressFragment += locality;
                }
                if(country != null && country.length() > 0){
                    if(addressFragment.length() > 0){
                        addressFragment += ", ";
                    }
                    addressFragment += country;
                }
                // When every part is empty this is "" and not null, so the callback can get an
                // empty string even though a match was found.
                mRetrievedAddress = addressFragment;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A null callback makes the whole lookup run with no effect.
            if(mCallback != null){
                mCallback.onReverseGeocodingLocation(mRetrievedAddress);
            }
        }
    }

    private boolean isLocationShareXms(ChatMessage.Tech tech) {
        // True only for XMS tech on a device without location-as-link capability; in that case
        // sendLocation posts the link as chat text.
        return !SelfCapabilities.isLocationAsALinkAvailable() && TechUtils.isXms(tech);
    }
}
