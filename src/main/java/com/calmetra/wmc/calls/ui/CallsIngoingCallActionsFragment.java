/*
 * Shows the reject-with-message choices on the incoming call screen and carries out the one the
 * user taps. onActivityCreated reads the reject entries from a string array. It then creates the
 * call and capabilities controllers and, when SMS or chat is enabled, fills a sliding panel with
 * four rows bound to the first four entries. A tap goes through rejectCallWithMessage(View,
 * String, ACTION), which resolves the peer URI, checks the block list and picks a delivery route.
 * The one-argument overload then disables the controls, rejects the call and notifies the host.
 * onResume and onPause start and pause the capabilities controller, whose peers decide the message
 * tech.
 */
package com.calmetra.wmc.calls.ui;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.util.KitKatHelper;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.blacklist.BlackListManager;
import com.calmetra.wmc.blacklist.BlackListUtils;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.controllers.CallsController;
import com.calmetra.wmc.calls.entities.CallRejectMessage;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesController;
import com.calmetra.wmc.capabilities.CapabilitiesControllerCallback;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.capabilities.FeaturesAvailability;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.chats.TechUtils;
import com.calmetra.wmc.chats.controllers.ChatController;
import com.calmetra.wmc.components.SlidingPanel;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.IntentCreator;

import it.fastweb.tryllo.R;

import java.util.LinkedList;
import java.util.List;

/**
 * Implements the capabilities callback so the fragment can be passed to the CapabilitiesController
 * constructor. Every callback ignores its results, because peers are read on demand through
 * getPeers when a message is sent.
 */
public class CallsIngoingCallActionsFragment extends BaseFragment implements CapabilitiesControllerCallback {

    /**
     * TAG
     */
    public static String TAG = "CallsIngoingCallActionsFragment";

    /**
     * List with the reject messages
     */
    private List<CallRejectMessage> mCallResponses;

    /**
     * Call controller
     */
    private CallsController mCallsController;

    /**
     * Capabilities controller
     */
    private CapabilitiesController mCapabilitiesController;

    /**
     * Reject message picker
     */
    private SlidingPanel mRejectMessagesPicker;

    /**
     * Action to be performed on "Reject" button. It's only executed after the call has been rejected
     */
    private View.OnClickListener mRejectMessageClickListener;

    /**
     * Constructor
     */
    public CallsIngoingCallActionsFragment() {
        // TAG is static, so its value is shared by the whole class. It is assigned here and again
        // in onResume.
        TAG = "CallsIngoingCallActionsFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.call_ingoing_actions_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Returns before the messages and controllers are built when there is no live activity or
        // no view to look rows up in.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (getView() == null) {
            return;
        }
        // Load the reject messages and set up the UI
        loadDefaultCallResponses();
        // Must run after loadDefaultCallResponses, because the slider height and the row bindings
        // both read mCallResponses.
        setUIComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        TAG = "CallsIngoingCallActionsFragment";
        // Subscribes only to the capabilities of the current call's URI. Those peers are what
        // getMessageTech inspects later.
        mCapabilitiesController.resume(mCallsController.getUri(), CapabilitiesController.ResumeAction.RESUME_ACTION_SUBSCRIBE_ONLY);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the subscription started in onResume, so the two calls always come in pairs.
        mCapabilitiesController.pause();
    }

    /**
     * Sets an action to be performed on "Reject" button after the call has been rejected
     *
     * @param listener View.OnClickListener
     */
    public void setRejectMessageClickListener(View.OnClickListener listener) {
        // The listener is called by rejectCallWithMessage(View) with the tapped view, only after
        // reject() has been issued. A null value means nothing extra runs.
        mRejectMessageClickListener = listener;
    }

    /**
     * Disable view events that may be triggered when the screen is touched
     */
    public void disableOnTouchViewEvents() {
        // Disables the panel and all four rows and removes their listeners, so no further tap can
        // start a second reject. It needs getView() to be non-null.
        getView().findViewById(R.id.menu_reject_call_button).setEnabled(false);
        getView().findViewById(R.id.menu_reject_call_button).setOnClickListener(null);

        getView().findViewById(R.id.call_reject_messages_picker).setEnabled(false);
        getView().findViewById(R.id.call_reject_messages_picker).setOnClickListener(null);

        getView().findViewById(R.id.call_reject_action_1).setEnabled(false);
        getView().findViewById(R.id.call_reject_action_1).setOnClickListener(null);

        getView().findViewById(R.id.call_reject_action_2).setEnabled(false);
        getView().findViewById(R.id.call_reject_action_2).setOnClickListener(null);

        getView().findViewById(R.id.call_reject_action_3).setEnabled(false);
        getView().findViewById(R.id.call_reject_action_3).setOnClickListener(null);

        getView().findViewById(R.id.call_reject_action_4).setEnabled(false);
        getView().findViewById(R.id.call_reject_action_4).setOnClickListener(null);
    }

    /*
     * ===============================================================================
     * &&
     * INITIALIZATION
     * &&
     * ===============================================================================
     */
    /**
     * Set the user interface components
     */
    private void setUIComponents() {
        // Both controllers are created here rather than in the constructor. onResume and onPause
        // use mCapabilitiesController, and mCallsController supplies the URI to subscribe to.
        mCallsController = new CallsController();
        mCapabilitiesController = new CapabilitiesController(this);
        // If neither SMS nor chat is available then hide the reject message button
        if (!SelfCapabilities.isSMSEnabled() && !SelfCapabilities.isChatAvailable()) {
            // On this branch the slider is never configured, so mRejectMessagesPicker and the row
            // listeners stay unset.
            getView().findViewById(R.id.menu_reject_call_button).setVisibility(View.GONE);
        } else {
            setSliderRejectMessagesUI();
        }
    }

    private void setSliderRejectMessagesUI() {
        mRejectMessagesPicker = (SlidingPanel) getView().findViewById(R.id.call_reject_messages_picker);
        mRejectMessagesPicker.enablePickerTitle(R.string.call_reject_message);

        int sliderMaxHeight = (int) getResources().getDimension(R.dimen.info_row_height);
        // Adjust height according to the number of messages to be shown
        sliderMaxHeight = sliderMaxHeight * mCallResponses.size();
        mRejectMessagesPicker.setSliderMaxHeight(sliderMaxHeight);

        // Inflate reject message layout and set it as the slider content
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflates with the panel as parent so layout params resolve against it, but with
        // attachToRoot false. The view is attached through setSliderContent instead.
        View view = inflater.inflate(R.layout.call_incoming_call_reject_messages, mRejectMessagesPicker,
                false);

        mRejectMessagesPicker.setSliderContent(view);

        // The rows are looked up through getView() inside the inflated content, so binding happens
        // after setSliderContent.
        prepareMessages();

        ViewTreeObserver vto = mRejectMessagesPicker.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removes itself first, so the collapse runs once on the first layout pass, when
                // the panel has been measured, and not on every later layout.
                CompatibilityUtils.removeOnGlobalLayoutListener(mRejectMessagesPicker.getViewTreeObserver(), this);
                mRejectMessagesPicker.collapseSlider();
            }
        });
    }

    /**
     * Binds rows 1 to 4 to list indexes 0 to 3. Each row shows the entry's description and, on
     * click, passes its text and action on. A row missing from the layout is skipped by its null
     * check. The list is read again at click time rather than captured.
     */
    private void prepareMessages() {
        TextView rejectMessageOne = (TextView) getView().findViewById(R.id.call_reject_action_1);
        if (rejectMessageOne != null) {
            rejectMessageOne.setText(mCallResponses.get(0).getRejectDescription());
            rejectMessageOne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rejectCallWithMessage(v, mCallResponses.get(0).getRejectText(), mCallResponses.get(0).getRejectAction());
                }
            });
        }

        TextView rejectMessageTwo = (TextView) getView().findViewById(R.id.call_reject_action_2);
        if (rejectMessageTwo != null) {
            rejectMessageTwo.setText(mCallResponses.get(1).getRejectDescription());
            rejectMessageTwo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rejectCallWithMessage(v, mCallResponses.get(1).getRejectText(), mCallResponses.get(1).getRejectAction());
                }
            });
        }

        TextView rejectMessageThree = (TextView) getView().findViewById(R.id.call_reject_action_3);
        if (rejectMessageThree != null) {
            rejectMessageThree.setText(mCallResponses.get(2).getRejectDescription());
            rejectMessageThree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rejectCallWithMessage(v, mCallResponses.get(2).getRejectText(), mCallResponses.get(2).getRejectAction());
                }
            });
        }

        TextView rejectMessageFour = (TextView) getView().findViewById(R.id.call_reject_action_4);
        if (rejectMessageFour != null) {
            rejectMessageFour.setText(mCallResponses.get(3).getRejectDescription());
            rejectMessageFour.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rejectCallWithMessage(v, mCallResponses.get(3).getRejectText(), mCallResponses.get(3).getRejectAction());
                }
            });
        }
    }

    /**
     * Each entry is split on ':'. One part gives a description only. Two parts pick the action
     * from the second part and three parts from the third: "SEND" in any case sends a message,
     * and anything else opens the chat. Entries with more parts are dropped. Trailing empty parts are removed by split, so
     * "Busy:" counts as one part.
     */
    private void loadDefaultCallResponses() {
        // Builds a fresh list on every call, in the same order as the resource array, so array
        // position decides which row shows which entry.
        mCallResponses = new LinkedList<>();
        // Load the default responses from the resources
        String[] defaultResponses = WmcApplication.getContext().getResources().getStringArray(
                R.array.call_reject_default_messages);
        // Each response is a ':' separated entry
        for (String response : defaultResponses) {
            // For example, "A:B:send" splits into three parts. The third part matches SEND
            // regardless of case, so the entry gets the send-message action.
            String[] splitResponse = response.split(":");
            // Lengths other than 1, 2 or 3 match no case and add nothing.
            switch (splitResponse.length) {
                // Single response
                case 1:
                    mCallResponses.add(new CallRejectMessage(splitResponse[0]));
                    break;
                // Double response
                case 2:
                    // Declared in case 2 but also assigned in case 3. Every case of a switch
                    // shares one block scope, so a second declaration there would not compile.
                    CallRejectMessage.ACTION action;
                    if (splitResponse[1].equalsIgnoreCase("SEND")) {
                        action = CallRejectMessage.ACTION.REJECT_MESSAGE_SEND_MESSAGE;
                    } else {
                        action = CallRejectMessage.ACTION.REJECT_MESSAGE_OPEN_CHAT;
                    }
                    mCallResponses.add(new CallRejectMessage(splitResponse[0], action));
                    break;
                // Triple response
                case 3:
                    action = splitResponse[2].equalsIgnoreCase("SEND") ?
                            CallRejectMessage.ACTION.REJECT_MESSAGE_SEND_MESSAGE :
                            CallRejectMessage.ACTION.REJECT_MESSAGE_OPEN_CHAT;
                    mCallResponses.add(
                            new CallRejectMessage(splitResponse[0], splitResponse[1], action));
                    break;
            }
        }
    }

    /**
     * An empty message only logs and shows a toast, and the call is not rejected. Otherwise it
     * picks one of three routes: native SMS when neither chat nor SMS is enabled, the block-list
     * dialog when the peer is blocked for IM, or the message and chat path.
     */
    private void rejectCallWithMessage(final View v, final String message, final CallRejectMessage.ACTION action) {
        if (TextUtils.isEmpty(message)) {
            ReportManagerAPI.error(TAG, "rejectCallWithMessage. Error rejecting the call with message: Empty message");
            Toast.makeText(getActivity(), R.string.contacts_action_cannot_be_started, Toast.LENGTH_SHORT).show();

        } else {
            CallsController callsController = new CallsController();

            // Use the pending call's peer, otherwise the current call URI
            WmcCall pendingCall = CallsManager.getInstance().getPendingCall();
            final URI callUri;
            if (pendingCall != null) {
                callUri = pendingCall.getPeer();
            } else {
                callUri = callsController.getCallUri();
            }

            // The call is rejected before the SMS app is started. If no activity handles the
            // intent, the warning and toast come after the reject.
            if (!SelfCapabilities.isChatAvailable() && !SelfCapabilities.isSMSEnabled()) {
                try {
                    rejectCallWithMessage(v);
                    startActivity(IntentCreator.EmailAndSMS.openNativeSms(callUri.getUsername(), message));
                } catch (ActivityNotFoundException e) {
                    ReportManagerAPI.warn(TAG, "Device has no application able to handle current action");
                    Toast.makeText(getActivity(), R.string.contacts_action_cannot_be_started, Toast.LENGTH_SHORT)
                            .show();
                }
            } else {
                // A peer blocked for IM first gets the blocked-service dialog. Its runnable
                // re-enters this same method on the UI thread with the same arguments, so every
                // check runs again from the top.
                if (BlackListManager.getInstance().isBlocked(callUri, CapabilityService.IM)) {
                    BlackListUtils.showBlockedServiceDialog(callUri, new Runnable() {
                        @Override
                        public void run() {
                            // Stops the re-entry when the fragment has been detached or the
                            // activity is closing, so no view or controller is touched after that.
                            if (!isAdded() || getActivity().isFinishing()) {
                                return;
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    rejectCallWithMessage(v, message, action);
                                }
                            });
                        }
                    }, CapabilityService.IM);
                } else {
                    // SEND sends the text through ChatController. Any other action rejects the
                    // call and opens the chat prefilled with the message, with false passed as the
                    // last flag.
                    if (action == CallRejectMessage.ACTION.REJECT_MESSAGE_SEND_MESSAGE) {
                        final ChatController chatController = new ChatController(callUri);
                        // Check message TECH
                        final ChatMessage.Tech messageTech = getMessageTech(mCapabilitiesController);
                        // Native SMS requires being the default SMS app
                        if (TechUtils.isNativeXms(messageTech)) {
                            // When native SMS is unavailable nothing happens. When the app is not
                            // the default SMS app it only asks to become the default, so on this
                            // pass the call is not rejected and no message is sent.
                            if (SelfCapabilities.isNativeSMSAvailable()) {
                                if (KitKatHelper.isDefaultSmsApp(getActivity())) {
                                    rejectCallWithMessage(v);
                                    chatController.sendTextMessage(message, messageTech);
                                } else {
                                    KitKatHelper.setDefaultSmsApp(getActivity());
                                }
                            }
                        } else {
                            // IM and SMS-over-IP techs need no default-app check, so the reject
                            // and send happen at once.
                            rejectCallWithMessage(v);
                            chatController.sendTextMessage(message, messageTech);
                        }
                    } else {
                        rejectCallWithMessage(v);
                        startActivity(IntentCreator.Chat.openChat(getActivity(), callUri, message, false));
                    }
                }
            }
        }
    }

    /**
     * Disables the controls first so no tap can slip in during the reject. It then rejects through
     * a new CallsController and finally notifies the host listener.
     */
    private void rejectCallWithMessage(View v) {
        // Disable the view events
        disableOnTouchViewEvents();
        // Reject call
        new CallsController().reject();
        if (mRejectMessageClickListener != null) {
            mRejectMessageClickListener.onClick(v);
        }
    }

    /**
     * Returns IM when any subscribed peer has chat. Otherwise it returns XMSoIP when SMS over IP
     * is available, and plain XMS if not. A null peer list is treated the same as an empty one.
     */
    private ChatMessage.Tech getMessageTech(CapabilitiesController capabilitiesController) {
        List<URI> peersWithChat = FeaturesAvailability.getPeersWithChat(capabilitiesController.getPeers());
        if (peersWithChat == null || peersWithChat.size() == 0) {
            if (SelfCapabilities.isSMSoIPAvailable()) {
                return ChatMessage.Tech.TECH_XMSoIP;
            }
            return ChatMessage.Tech.TECH_XMS;
        }
        return ChatMessage.Tech.TECH_IM;
    }

    // CapabilitiesControllerCallback implementation
    @Override
    public void refreshedCapabilities(Capabilities... capabilities) {
        // Ignore
    }

    /**
     * Progress updates are ignored, because the tech is read from the controller's peers only when
     * a message is actually sent.
     */
    @Override
    public void onCapabilitiesPollingProgress(long total, long remaining) {
        // Ignore
    }

    @Override
    public void onCapabilitiesFCDPollingProgress(long total, long remaining) {
        // Ignore
    }
}
