/*
 * Runs a phone dialer page that sits inside a parent pager: the inherited digits field
 * (mPhoneNumber) is the shared state that almost everything reads through getCurrentNumber(). Each
 * text change comes back through afterTextChanged, which updates the contact-name label,
 * re-enables or disables the action buttons through updateActionsState and re-filters the contact
 * suggestion list. On every resume, the most-used numbers from history are turned into contacts
 * and handed to the list adapter. The call, left-action and add-contact buttons act on the typed
 * number and usually clear it afterwards. The app guide bubble is anchored on the more button and
 * shown only while this page is the visible one in the pager.
 */
package com.calmetra.wmc.calls.ui.dialer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.HistoryMostUsedContactsFilter;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.appguide.AppGuideController;
import com.calmetra.wmc.appguide.AppGuideValues;
import com.calmetra.wmc.appguide.IAppGuideCallback;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.cb.ICallStateResult;
import com.calmetra.wmc.calls.ui.CallsBaseDialerFragment;
import com.calmetra.wmc.calls.ui.CallsPagerFragment;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.FeaturesAvailability;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.capabilities.cb.ISpecificCapabilitiesListener;
import com.calmetra.wmc.components.ISimpleTextWatcher;
import com.calmetra.wmc.components.SlidingPanel;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.cb.IContactListLoadedCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.entities.VolatileContact;
import com.calmetra.wmc.contacts.list.entities.ContactListContactSingleNumber;
import com.calmetra.wmc.contacts.list.ui.IContactsListAdapter;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.PermissionUtils;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own app guide host, call-result listener, digits-field text watcher and
 * contact-list load callback. Each of these callbacks ends up in updateActionsState or the list
 * adapter.
 */
public class CallsDialerFragment extends CallsBaseDialerFragment implements IAppGuideCallback, ICallStateResult,
        ISimpleTextWatcher, IContactListLoadedCallback {

    /**
     * The constants are matched by name against a module argument string in getDialerLeftAction,
     * with CHAT as the default value.
     */
    private enum DialerLeftAction {
        CHAT,
        VIDEO_CALL
    }

    /**
     * Its icon and click behaviour are set once in setUIButtons from the configured
     * DialerLeftAction, and it is hidden for any unhandled value.
     */
    private ImageView mBtLeftAction;

    /**
     * Looked up from the layout and null-checked in setUIButtons; it is hidden when the module
     * flag for adding contacts is off.
     */
    private View mBtAddContact;

    private View mBtCall;

    private View mBtMore;

    private TextView mContactName;

    private SlidingPanel mDialerSlidingPanel;

    private IContactsListAdapter mListAdapter;

    /**
     * Replaced on the UI thread after each resume's history query. Each entry carries exactly one
     * phone number, the one that was found in history.
     */
    private List<Contact> mMostUsedContacts;

    private AppGuideController mAppGuideController;

    /**
     * A pending display name that the next afterTextChanged shows and then clears. It also carries
     * the label text over when setUIComponents looks the label up again.
     */
    private String mContactDisplayName;

    /**
     * This page's position in the parent pager, read from the arguments; it stays -1 until
     * onActivityCreated runs.
     */
    private int mFragmentIndex = -1;

    /**
     * The index is stored in the arguments bundle rather than a field, so it is still available
     * when the system recreates the fragment.
     */
    public static CallsDialerFragment newInstance(int fragmentIndex) {
        CallsDialerFragment fragment = new CallsDialerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("it.fastweb.tryllo.intent.extra.INDEX", fragmentIndex);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.call_dialer, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mFragmentIndex = getArguments().getInt("it.fastweb.tryllo.intent.extra.INDEX", -1);
        mAppGuideController = new AppGuideController(this, getView());

        // The saved name is restored only when the label is still empty, so a name already on
        // screen is not overwritten.
        if (savedInstanceState != null && mContactName != null &&
                TextUtils.isEmpty(mContactName.getText())) {
            mContactDisplayName =
                savedInstanceState.getString(
                    "it.fastweb.tryllointent.extra.EXTRA_CALLS_DIALER_CONTACT_NAME_SELECTED"
                );
            mContactName.setText(mContactDisplayName);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Buttons are refreshed first so their state matches whatever digits the field already
        // holds.
        updateActionsState();
        // Paired with the unsubscribe in onPause, so onMakeCallResult is only delivered while this
        // fragment is resumed.
        CallsManager.getInstance().subscribeCallStateResultEvent(this);
        resumeAppGuide();

        // The filter values are passed through unchanged; the count of 20 caps how many numbers
        // come back.
        HistoryMostUsedContactsFilter filter = new HistoryMostUsedContactsFilter();
        filter.setTypes(8388607);
        filter.setCount(20L);
        filter.setValidPeriod(720L);
        HistoryAPI.searchMostUsedContacts(new HistoryAPI.MostUsedContactsCallback() {
            @Override
            public void onContactsLoaded(List<String> mostUsedList) {
                // The history callback can arrive after the fragment was detached or its view
                // destroyed, so nothing is built unless the fragment is still attached with a live
                // view.
                if (getActivity() == null || getActivity().isFinishing() || getView() == null ||
                    !isAdded()) {
                    return;
                }

                final List<Contact> mostUsedContacts = new ArrayList<>();
                // Invalid numbers are skipped. Each valid number becomes one contact: a cached
                // contact matched by its international form, or a VolatileContact when none is
                // cached.
                for (String number : mostUsedList) {
                    if (PhoneNumberUtils.isValidNumber(number)) {
                        PhoneNumber phoneNumber = new PhoneNumber(number);
                        Contact contact = ContactUtils.getCachedContact(
                            phoneNumber.getInternationalValue()
                        );
                        if (contact == null) {
                            contact = new VolatileContact(phoneNumber);
                        } else {
                            // The cached contact is cloned before its numbers are replaced by the
                            // single matched one, so the edit is made on the copy and not on the
                            // cached object.
                            contact = contact.clone();
                            contact.setNumbers(new ArrayList<PhoneNumber>());
                            contact.addNumber(phoneNumber);
                        }
                        mostUsedContacts.add(contact);
                    }
                }
                ReportManagerAPI
                    .debug(TAG, "on most used contacts loaded: " + mostUsedContacts);
                // State is checked again before posting, since building the list takes time and
                // the fragment may have gone away meanwhile.
                if (getActivity() == null || getActivity().isFinishing() || getView() == null ||
                    !isAdded()) {
                    return;
                }
                // Process the result
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A third check is needed because a posted runnable can run after the view
                        // is gone.
                        if (getView() != null && isAdded()) {
                            mMostUsedContacts = mostUsedContacts;
                            mListAdapter.setMostUsedContacts(mMostUsedContacts);
                            updateActionsState();
                            // The list is re-filtered with the current digits so the new most-used
                            // set is applied to what is already typed.
                            updateSearchResult(getCurrentNumber());
                        } else {
                            ReportManagerAPI.warn(TAG, "invalid dialer fragment state");
                        }
                    }
                });
            }
        }, filter);

        // Hide the keyboard if opened
        if (getActivity() != null && getView() != null && isAdded()) {
            InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(
                    getView().getApplicationWindowToken(), 0);
            } else {
                ReportManagerAPI.warn(TAG, "null inputmethodmanager, impossible to hide keyboard");
            }
        } else {
            ReportManagerAPI.warn(TAG, "invalid activity or view, impossible to hide keyboard");
        }

        if (mPhoneNumber != null) {
            mPhoneNumber.resume();

            // After 500 ms a synthetic ACTION_UP is sent to the digits field, and then the
            // selection read just before is restored. This is needed because the touch handling
            // can move the cursor: with a selection of 3..3, the cursor ends at 3 again.
            mPhoneNumber.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int selectionEnd = mPhoneNumber.getSelectionEnd();
                    int selectionStart = mPhoneNumber.getSelectionStart();

                    mPhoneNumber.onTouchEvent(getDummyTouchEvent());
                    mPhoneNumber.setSelection(selectionStart, selectionEnd);
                }
            }, 500);
        }
    }

    /**
     * Builds an ACTION_UP at (0,0) with no meta keys, whose event time is 100 ms after its down
     * time. Both times are read from the uptime clock.
     */
    private MotionEvent getDummyTouchEvent() {
        long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis() + 100;
        float x = 0.0f;
        float y = 0.0f;
        int metaState = 0;
        return MotionEvent.obtain(
                downTime,
                eventTime,
                MotionEvent.ACTION_UP,
                x,
                y,
                metaState
        );
    }

    @Override
    public void onDestroyView() {
        // Stops the text subscription made in setUIComponents and destroys the guide controller
        // before the base class tears the view down.
        mPhoneNumber.unsubscribeTextChanges();
        mAppGuideController.destroy();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The guide is paused and call results are unsubscribed after the superclass pause; the
        // unsubscribe mirrors the subscribe in onResume.
        mAppGuideController.pause();
        CallsManager.getInstance().unsubscribeCallStateResultEvent(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only a non-empty name is saved; onActivityCreated reads it back under the same key.
        if (mContactName != null && !TextUtils.isEmpty(mContactName.getText())) {
            outState.putString("it.fastweb.tryllointent.extra.EXTRA_CALLS_DIALER_CONTACT_NAME_SELECTED",
                    mContactName.getText().toString());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The label text is captured before the superclass call and written back after it, so the
        // name the user saw is kept whatever the superclass does to the views. It is an empty
        // string when there is no label yet.
        String tempName = "";
        if (mContactName != null) {
            tempName = mContactName.getText().toString();
        }

        super.onConfigurationChanged(newConfig);
        resumeAppGuide();

        if (mContactName != null) {
            mContactName.setText(tempName);
        }

        // An open overflow dialog is dismissed by its id when the configuration changes, and then
        // the buttons are refreshed.
        if (DialogManager.isDialogVisible("Call dialer overflow")) {
            ReportManagerAPI.debug(TAG, "request dismiss overflow dialog from configuration change");
            DialogManager.dismissDialog("Call dialer overflow");
        }
        updateActionsState();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ReportManagerAPI
            .debug(TAG, "on activity result, requestCode: " + requestCode + " resultCode: " + resultCode);
        // Only RESULT_OK together with request code 43 does anything, and it clears the whole
        // number. Every other combination is logged and ignored.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case 43:
                        clearNumber(true);
                        break;
                }
                break;
        }

    }

    @Override
    protected void setUIComponents() {
        View container = getView().findViewById(R.id.calls_dialer_container);
        container.setVisibility(View.VISIBLE);

        // The old label's text is copied into mContactDisplayName before the label field is
        // replaced, so a name survives this method running again.
        if (mContactName != null) {
            mContactDisplayName = mContactName.getText().toString();
        }

        mContactName = (TextView) container.findViewById(R.id.tv_name);
        mContactName.setText(mContactDisplayName);

        mDialerSlidingPanel = (SlidingPanel) container.findViewById(R.id.dialer_sliding_panel);

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialer_numpad, null);
        // The numpad goes into the sliding panel only when that panel is visible. Otherwise a
        // fixed numpad layout from the container is shown, and the freshly inflated view is not
        // used.
        if (mDialerSlidingPanel.getVisibility() == View.VISIBLE) {
            mDialerSlidingPanel.setSliderContent(view);
        } else {
            View numpadLayout = container.findViewById(R.id.sliding_dialer_numpad);
            numpadLayout.setVisibility(View.VISIBLE);
        }

        // Text changes are subscribed last because afterTextChanged calls updateSearchResult,
        // which needs the adapter that setUIContacts creates.
        setUIButtons(container);
        setUIDialer(container, false);
        setUIContacts(container);
        mPhoneNumber.subscribeTextChanges(this);
    }

    private void setUIButtons(View container) {
        mBtLeftAction = (ImageView) container.findViewById(R.id.bt_left_action);
        if (mBtLeftAction != null) {
            // The configured action decides both the icon and the click handler.
            switch (getDialerLeftAction()) {
                case CHAT:
                    mBtLeftAction
                            .setImageResource(BaseActivity
                                    .getAttributeId(R.attr.imageViewCallsDialerButtonNewMessageDrawable));
                    mBtLeftAction.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // When SMS is enabled the chat opens at once. Otherwise a
                                    // progress dialog is shown while the peer's capabilities are
                                    // fetched, and the chat opens only if that peer supports it.
                                    if (SelfCapabilities.isSMSEnabled()) {
                                        ReportManagerAPI
                                                .debug(TAG, "open chat for number: " + getCurrentNumber());
                                        startActivity(IntentCreator.Chat.openChat(getActivity(), new URI(
                                                getCurrentNumber())));
                                        clearNumber(true);
                                    } else {
                                        // A persistent progress dialog with the id "Chat
                                        // Validation"; the capabilities listener dismisses it by
                                        // that same id.
                                        DialogParams params = new DialogParams
                                                .Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                                                        DialogParams.PriorityLevel.PRIORITY_LOW)
                                                .dialogId("Chat Validation")
                                                .message(getString(R.string.dialer_dialog_chat_validation))
                                                .viewType(DialogParams.ViewType.PROGRESS)
                                                .persistent(true)
                                                .build();
                                        DialogManager.createDialog(params);

                                        CapabilitiesManager.getInstance().
                                                fetchCapabilities(new URI(getCurrentNumber()),
                                                        new ISpecificCapabilitiesListener() {
                                                            @Override
                                                            public void onCapabilitiesUpdate(final Capabilities
                                                                                                     capabilities) {
                                                                DialogManager.dismissDialog("Chat Validation");
                                                                // The fetched URI is wrapped in a one-element list.
                                                                // A null or empty result means the peer has no chat,
                                                                // so an error dialog with a single dismiss button is
                                                                // shown and the digits stay in place.
                                                                List<URI> peersWithChat =
                                                                        FeaturesAvailability
                                                                                .getPeersWithChat(Utils.toArrayList(new URI[]{capabilities
                                                                                .getUri()}));
                                                                if (peersWithChat == null || peersWithChat.isEmpty()) {
                                                                    DialogParams params = new DialogParams
                                                                            .Builder(DialogParams.CustomDialogType
                                                                            .DIALOG_BUTTONS,
                                                                            DialogParams.PriorityLevel.PRIORITY_LOW)
                                                                            .dialogId("Chat Error")
                                                                            .message(getString(R.string
                                                                                            .dialer_dialog_chat_error,
                                                                                    getCurrentNumber()))
                                                                            .addButton(getString(R.string
                                                                                    .dialog_dismiss),
                                                                                    CustomDialogMenuButton
                                                                                            .ButtonType
                                                                                            .BUTTON_NEUTRAL,
                                                                                    new ICustomDialogAction() {
                                                                                        @Override
                                                                                        public void onSelection
                                                                                                (DialogFragment
                                                                                                         dialog) {
                                                                                            DialogManager
                                                                                                    .dismissDialog
                                                                                                            (dialog);
                                                                                        }
                                                                                    })
                                                                            .build();
                                                                    DialogManager.createDialog(params);
                                                                } else {
                                                                    ReportManagerAPI
                                                                            .debug(TAG, "open chat for number: " +
                                                                                    getCurrentNumber());
                                                                    // The chat is opened on the UI thread and only while
                                                                    // the activity is still alive. It uses the URI from
                                                                    // the capabilities result, not a fresh read of the
                                                                    // digits.
                                                                    if (getActivity() != null &&
                                                                            !getActivity().isFinishing()) {
                                                                        getActivity().runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                startActivity(IntentCreator.Chat
                                                                                        .openChat
                                                                                                (getActivity(),
                                                                                                        capabilities
                                                                                                                .getUri
                                                                                                                        ()));
                                                                                clearNumber(true);
                                                                            }
                                                                        });
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        , true);
                                    }
                                }
                            }

                    );
                    break;
                case VIDEO_CALL:
                    mBtLeftAction.setImageResource(
                            BaseActivity.getAttributeId(R.attr.imageViewCallsDialerButtonCallVideoDrawable));
                    mBtLeftAction.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ReportManagerAPI.debug(TAG, "start video call for number: " +
                                            getCurrentNumber());
                                    // VoIP video is tried first. If it is not available, a
                                    // circuit-switched video call intent is started, which needs
                                    // CALL_PHONE. Without that permission, a failure notice is
                                    // shown and the number is kept.
                                    if (SelfCapabilities.isVideoOIPAvailable()) {
                                        CallsManager.getInstance().makeVideoCall(new URI(getCurrentNumber()));
                                        clearNumber(true);
                                    } else if (PermissionUtils.hasSelfPermission(getActivity(), Manifest.permission
                                            .CALL_PHONE)) {
                                        getActivity().startActivity(
                                                IntentCreator.Calls.startCsVideoCall(getCurrentNumber()));
                                        clearNumber(true);
                                    } else {
                                        PermissionUtils.displayPermissionFailed(getActivity(),
                                                Manifest.permission.CALL_PHONE);
                                    }
                                }
                            }

                    );
                    break;
                default:
                    // Only reached for a DialerLeftAction constant that has no case above.
                    mBtLeftAction.setVisibility(View.GONE);
                    break;
            }
        }
        mBtAddContact = container.findViewById(R.id.bt_add_contact);
        if (mBtAddContact != null) {
            // Opens the add-or-edit contact screen prefilled with the current digits.
            mBtAddContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReportManagerAPI.debug(TAG, "create new contact with number: " +
                            getCurrentNumber());
                    ContactUtils.showEditContact(
                            getActivity(),
                            IntentCreator.Contacts.addOrEditContact(
                                    getActivity(),
                                    getCurrentNumber()));
                }
            });

            // The button is hidden when the module flag is off, but its listener has already been
            // attached.
            if (!isAddContactButtonEnabled()) {
                ReportManagerAPI.debug(TAG, "add contact button is unavailable, hiding button");
                mBtAddContact.setVisibility(View.GONE);
            }
        }

        mBtCall = container.findViewById(R.id.bt_call);
        mBtCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled immediately so repeated taps do not place more than one call. After a
                // call starts, clearNumber empties the field and updateActionsState then leaves
                // the button disabled because the number is empty.
                mBtCall.setEnabled(false);
                // A VoIP voice call is preferred. Otherwise a circuit-switched call intent is
                // started with CALL_PHONE, and without that permission only a failure notice is
                // shown.
                if (SelfCapabilities.isVOIPAvailable()) {
                    CallsManager.getInstance().makeVoiceCall(new URI(getCurrentNumber()));
                    clearNumber(true);
                    updateActionsState();
                } else if (PermissionUtils.hasSelfPermission(getActivity(),
                                Manifest.permission.CALL_PHONE)) {
                    getActivity().startActivity(IntentCreator.Calls.startCsCall(getCurrentNumber()));
                    clearNumber(true);
                    updateActionsState();
                } else {
                    PermissionUtils.displayPermissionFailed(getActivity(), Manifest.permission.CALL_PHONE);
                }
            }
        });

        mBtMore = container.findViewById(R.id.bt_more);
        if (mBtMore != null) {
            // The more button opens the same add-or-edit contact screen as the add-contact button.
            mBtMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReportManagerAPI.debug(TAG, "create new contact with number: " +
                            getCurrentNumber());
                    ContactUtils.showEditContact(
                            getActivity(),
                            IntentCreator.Contacts.addOrEditContact(
                                    getActivity(),
                                    getCurrentNumber()));
                }
            });
        }

        View btEraser = container.findViewById(R.id.ic_eraser);
        btEraser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap deletes one character by sending a delete key to the field. A long press
                // calls clearNumber(false), which removes everything before the cursor.
                erase();
            }
        });
        btEraser.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                clearNumber(false);
                return true;
            }
        });
    }

    /**
     * Reads the module string argument and converts it to an enum, with CHAT passed as the default
     * value.
     */
    private DialerLeftAction getDialerLeftAction() {
        String action =
                ModuleManager.getInstance().getStringArgument("Calls", "calls_dialer_left_action");
        return Utils.stringToEnum(DialerLeftAction.class, action, DialerLeftAction.CHAT);
    }

    private boolean isAddContactButtonEnabled() {
        return ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_page_dialer_add_contact");
    }

    private void setUIContacts(View container) {
        // The adapter receives this fragment, and its results come back through
        // onContactListLoaded.
        mListAdapter = new CallsDialerContactsListAdapter(this);
        ListView contactsSearched = (ListView) container.findViewById(R.id.call_search_contacts);
        contactsSearched.setAdapter(mListAdapter);
        contactsSearched.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContactListContactSingleNumber contact =
                    (ContactListContactSingleNumber) mListAdapter.getItem(position);
                // A non-negative contact id means a known contact, so its display name comes from
                // the contact cache, and nothing happens if it is not cached there. Any other
                // entry uses the first name stored on the list item.
                if (contact != null && contact.getContactId() >= 0) {
                    com.calmetra.wmc.contacts.entities.Contact c =
                        ContactManager.getInstance().getCachedContactById(contact.getContactId());
                    if (c != null) {
                        setContact(c.getDisplayName(), contact.getNumber());
                    }
                } else {
                    ReportManagerAPI.debug(TAG, "Unknown contact, use first name");
                    setContact(contact.getFirstName(), contact.getNumber());
                }
            }
        });

        contactsSearched.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change in scroll state collapses a shown numpad slider, which gives the list
                // more room.
                if (mDialerSlidingPanel.isSliderShown()) {
                    mDialerSlidingPanel.collapseSlider();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });
    }

    /**
     * The field is cleared before mContactDisplayName is set, so the text change from clearing
     * does not use up the name. The following setText(number) then shows it. The cursor is moved
     * to the end and the list is filtered by the normalized number.
     */
    private void setContact(String displayName, PhoneNumber number) {
        if (mPhoneNumber.length() != 0) {
            mPhoneNumber.setText("");
        }
        mContactDisplayName = displayName;
        mPhoneNumber.setText(number.getValue());
        mPhoneNumber.setSelection(mPhoneNumber.getText().length());
        updateSearchResult(PhoneNumberUtils.normalizeNumber(number.getValue()));
    }

    private void updateSearchResult(String criteria) {
        // The criteria are normalized here before being set on the adapter. loadData works with
        // this fragment as its callback, and the list is refreshed in onContactListLoaded.
        mListAdapter.setSearchCriteria(PhoneNumberUtils.normalizeNumber(criteria));
        mListAdapter.loadData(this);
    }

    @Override
    public void onContactListLoaded() {
        // Redraws the list once the adapter reports that its data has loaded.
        mListAdapter.notifyDataSetChanged();
    }

    private void erase() {
        mPhoneNumber.digitPressed(KeyEvent.KEYCODE_DEL);
    }

    /**
     * With all set, the field is emptied. Otherwise only the text before the selection start is
     * removed: for "12345" with the cursor at 3, subSequence(3, 5) leaves "45".
     */
    private void clearNumber(boolean all) {
        // Check the dialer view and the visibility of the fragment
        if (getActivity() == null || getView() == null || !isAdded()) {
            ReportManagerAPI.warn(TAG, "invalid dialer state");
            return;
        }

        // Check the digits view
        if (mPhoneNumber == null) {
            ReportManagerAPI.warn(TAG, "invalid digits view");
        } else {
            if (all) {
                mPhoneNumber.setText("");
            } else {
                mPhoneNumber.setText(
                    (mPhoneNumber
                        .getText()
                        .subSequence(
                            mPhoneNumber.getSelectionStart(),
                            mPhoneNumber.getText().length()
                        )
                    )
                );
            }
        }
    }

    /**
     * Sets the number to call.
     *
     * @param number The number.
     */
    public void setNumber(String number) {
        if (mPhoneNumber.length() != 0) {
            mPhoneNumber.setText("");
        }

        mPhoneNumber.setText(number);
        mPhoneNumber.setSelection(mPhoneNumber.getText().length());
    }

    /**
     * Covers three cases. With no digits, every button is disabled and the label is cleared. With
     * digits that are not a valid number, only erase and add-contact are enabled. With a valid
     * number, more, call and the left action are enabled as well.
     */
    private void updateActionsState() {
        if (getView() == null) {
            return;
        }

        // The eraser is looked up from the view each time, because no field holds it.
        ImageView ivEraseLast = (ImageView) getView().findViewById(R.id.ic_eraser);
        if (TextUtils.isEmpty(getCurrentNumber())) {
            mContactName.setText("");
            mBtAddContact.setEnabled(false);
            mBtCall.setEnabled(false);
            mBtLeftAction.setEnabled(false);
            mBtMore.setEnabled(false);
            ivEraseLast.setEnabled(false);
        } else {
            mBtAddContact.setEnabled(true);
            ivEraseLast.setEnabled(true);
            if (PhoneNumberUtils.isValidNumber(getCurrentNumber())) {
                mBtMore.setEnabled(true);
                mBtCall.setEnabled(true);
                switch (getDialerLeftAction()) {
                    case CHAT:
                    case VIDEO_CALL:
                        mBtLeftAction.setEnabled(true);
                        break;
                    default:
                        mBtLeftAction.setVisibility(View.GONE);
                        break;
                }
            } else {
                mBtMore.setEnabled(false);
                mBtCall.setEnabled(false);
                mBtLeftAction.setEnabled(false);
            }
        }
    }

    @Override
    protected void playSound(String key) {
        // Each dialpad key is forwarded to CallsManager as a DTMF tone.
        CallsManager.getInstance().dialDTMF(null, key);
    }

    @Override
    public void afterTextChanged(String text) {
        // A pending name is shown once and then cleared, so any later edit empties the label. For
        // example, picking "Ann" from the list shows "Ann", and deleting one digit afterwards
        // clears the label.
        if (!TextUtils.isEmpty(mContactDisplayName)) {
            mContactName.setText(mContactDisplayName);
            mContactDisplayName = null;
        } else {
            mContactName.setText("");
        }

        updateActionsState();
        updateSearchResult(text);
    }

    @Override
    public void onMakeCallResult(final boolean success) {
        // The result may arrive off the UI thread, so the work is posted there. The buttons are
        // always refreshed, which re-enables the call button disabled on click, and the digits are
        // cleared only on success.
        if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateActionsState();
                    if (success) {
                        clearNumber(true);
                    }
                }
            });
        }
    }

    @Override
    public List<AppGuideValues.AppGuideType> getAvailableAppGuidesTypes() {
        // Only the call composer guide is offered by this page.
        List<AppGuideValues.AppGuideType> appGuideTypes = new ArrayList<>();
        appGuideTypes.add(AppGuideValues.AppGuideType.CALL_LOG_DIALER_CALL_COMPOSER);
        return appGuideTypes;
    }

    @Override
    public View getAppGuideAnchorView(AppGuideValues.AppGuideType appGuideType) {
        View result = null;
        switch (appGuideType) {
            case CALL_LOG_DIALER_CALL_COMPOSER:
                // The guide has an anchor only when call composer is available; otherwise null is
                // returned for it.
                if (SelfCapabilities.isCallComposerAvailable()) {
                    result = mBtMore;
                }
                break;
        }

        return result;
    }

    /**
     * The guide is resumed only when the parent is a CallsPagerFragment that reports this index as
     * visible.
     */
    public void resumeAppGuide() {
        if (getParentFragment() != null && getParentFragment() instanceof CallsPagerFragment &&
                ((CallsPagerFragment) getParentFragment()).isFragmentVisible(mFragmentIndex)) {
            mAppGuideController.resumeWithDelay(true);
        }
    }

    /**
     * The guide is paused only when the parent pager reports this index as not visible. When there
     * is no such parent, the call does nothing.
     */
    public void pauseAppGuide() {
        if (getParentFragment() != null && getParentFragment() instanceof CallsPagerFragment &&
                !((CallsPagerFragment) getParentFragment()).isFragmentVisible(mFragmentIndex)) {
            mAppGuideController.pause();
        }
    }

}
