/*
 * Shows a compact dialog profile for one contact: a header with the name, organization, status
 * line and RCS badge, optional urgent-call and call-composer buttons, and a horizontal strip of
 * contact actions. The contact id travels in the fragment arguments set by newInstance and reaches
 * the base class through getExtras. setUIComponents finds the views only on the first load and
 * refreshes the data on every call. setUIData fills the header, wires click handlers, creates or
 * updates the actions adapter and sizes the actions to the strip's width, waiting for a layout
 * pass while that width is still zero. Capability refreshes redo the badge and call-composer setup
 * on the UI thread, and opening the full profile, starting an action, picking a contact point or
 * deleting the contact dismisses the dialog.
 */
package com.calmetra.wmc.contacts.profile.ui;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.capabilities.FeaturesAvailability;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.components.HorizontalListView;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.IContactPoint;
import com.calmetra.wmc.contacts.photos.ContactPhotoView;
import com.calmetra.wmc.contacts.profile.entities.ContactProfileAction;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentCreator;

import it.fastweb.tryllo.R;

import java.util.List;

/**
 * This class is responsible for presenting a quick contact profile with all the available actions for the current contact.
 */
public class QuickContactProfileDialog extends AbstractContactProfile {

    /**
     * Horizontal strip of quick actions; its measured width is passed to the adapter so the
     * actions can be laid out to fit it.
     */
    private HorizontalListView mActionsLv;

    /**
     * Urgent call and call composer buttons; each is shown only when the own device reports that
     * feature as available.
     */
    private View mVUrgentCall, mVCallComposer;

    /**
     * Created on the first setUIData pass and reused afterwards, so later refreshes only update
     * the actions it already holds.
     */
    private QuickContactProfileGridAdapter mQuickActionsAdapter;

    private TextView mTvLastActiveStatus, mTvOrganization;

    private ImageView mIvRCS;

    /**
     * The call composer wrapper shows or hides both call buttons together, and the header wrapper
     * opens the full profile when tapped.
     */
    private ViewGroup mVgCallComposerActionsWrapper, mVgHeaderWrapper;

    /**
     * Create a new instance of QuickContactProfileDialog.
     *
     * @param contactId The current contact id to show the quick profile.
     * @return the new dialog instance
     */
    public static QuickContactProfileDialog newInstance(long contactId) {
        ReportManagerAPI.debug("QuickContactProfileDialog", "request create new QuickContactProfileDialog instance, contactId: " + contactId);

        //Create new fragment instance
        QuickContactProfileDialog f = new QuickContactProfileDialog();

        // Supply bundle as arguments.
        Bundle args = new Bundle();
        // getExtras returns these same arguments, which is how the base class gets the id back.
        args.putLong("it.fastweb.tryllo.intent.extra.CONTACT_ID", contactId);
        f.setArguments(args);
        return f;
    }

    /**
     * Default constructor.
     */
    public QuickContactProfileDialog() {
        // Set in the constructor so that log lines written through TAG, including those in the
        // base class, carry this dialog's name.
        TAG = "QuickContactProfileDialog";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.quick_contact_profile, container, false);
        // Lets a tap outside the dialog window cancel and close the quick profile.
        getDialog().setCanceledOnTouchOutside(true);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final TypedValue outValue = new TypedValue();
        // Resolves the theme attribute to a style resource id, so the dialog style follows the
        // activity theme; passing true follows attribute references down to the final resource.
        getActivity().getTheme().resolveAttribute(R.attr.dialogContactProfile, outValue, true);
        setStyle(STYLE_NO_TITLE, outValue.resourceId);
    }

    @Override
    protected void setUIComponents() {

        // Every view lookup below goes through getView, so nothing can be bound before the view
        // exists.
        if (getView() == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Failed to obtain current view");
            return;
        }

        ReportManagerAPI.debug(TAG, "set ui components: " + mIsFirstLoad);

        // Views are looked up and the item listener attached only once; the flag is cleared at the
        // end, so every later call refreshes the data only.
        if (mIsFirstLoad) {
            //init ui components
            initUIComponents();
        }
        //set ui data
        setUIData();

        mIsFirstLoad = false;
    }

    /**
     * Initialize the fragment ui components.
     */
    private void initUIComponents() {
        ReportManagerAPI.debug(TAG, "start set ui components");

        mIvAvatarPhoto = (ContactPhotoView) getView().findViewById(R.id.contact_photo);
        mIvRCS = (ImageView) getView().findViewById(R.id.iv_rcs);

        mVgHeaderWrapper = (ViewGroup) getView().findViewById(R.id.vg_header_wrapper);
        mTvFirstName = (TextView) getView().findViewById(R.id.contact_header_name);
        mTvOrganization = (TextView) getView().findViewById(R.id.contact_header_org);
        mTvLastActiveStatus = (TextView) getView().findViewById(R.id.contact_header_status);

        mVgCallComposerActionsWrapper = (ViewGroup) getView().findViewById(R.id.vg_call_composer_wrapper);
        mVUrgentCall = getView().findViewById(R.id.v_urgent_call);
        mVCallComposer = getView().findViewById(R.id.v_call_composer);

        mActionsLv = (HorizontalListView) getView().findViewById(R.id.contact_actions_lv);
        // The listener reads the adapter at click time, so the adapter can be created later in
        // setUIData.
        mActionsLv.setOnItemClickListener(getActionsOnItemClickListener());
    }

    @Override
    protected void setUIData() {
        //base data update
        super.setUIData();

        ReportManagerAPI.debug(TAG, "start set ui data");

        //update ui data
        if (mTvFirstName != null && mContact != null) {
            ReportManagerAPI.debug(TAG, "set contact display name to: " + mContact.getDisplayName());

            mTvFirstName.setText(mContact.getDisplayName());
            mTvFirstName.setVisibility(View.VISIBLE);
        }

        // Only the first organization is shown; with no organizations the view keeps the
        // visibility it had before.
        if (mTvOrganization != null && mContact != null && mContact.getOrganizations() != null
                && !mContact.getOrganizations().isEmpty()) {
            ReportManagerAPI.debug(TAG, "set contact display name to: " + mContact.getDisplayName());

            mTvOrganization.setText(mContact.getOrganizations().get(0));
            mTvOrganization.setVisibility(View.VISIBLE);
        }

        // Priority for the status line: the last-active message when displayLastActive allows it,
        // else a ready-to-chat text for RCS contacts, else hidden. A null message hides the line
        // instead of showing empty text.
        if (displayLastActive()) {
            String lastActiveMessage = ChatUtils.getPeerLastActiveMessage(mContact);
            if (lastActiveMessage == null) {
                mTvLastActiveStatus.setVisibility(View.GONE);
            } else {
                mTvLastActiveStatus.setText(lastActiveMessage);
                mTvLastActiveStatus.setVisibility(View.VISIBLE);
            }
        } else if (ContactUtils.isRcs(mContact)) {
            mTvLastActiveStatus.setText(getString(R.string.last_used_state_ready_to_chat));
            mTvLastActiveStatus.setVisibility(View.VISIBLE);
        } else {
            mTvLastActiveStatus.setVisibility(View.GONE);
        }

        // Setup on click listener
        if (mVgHeaderWrapper != null) {
            // Set again on every refresh, replacing the previous listener, so at most one handler
            // is ever attached.
            mVgHeaderWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The fragment may already be detached, or the contact may not be loaded yet,
                    // when the tap arrives.
                    if (getActivity() == null || mContact == null) {
                        ReportManagerAPI.error(TAG, "error opening contact profile, activity: " + getActivity() + " current contact: " + mContact);
                        return;
                    }

                    ReportManagerAPI.debug(TAG, "request open contact profile, id: " + mContact.getId());

                    //open contact detailed profile
                    getActivity().startActivity(IntentCreator.Contacts.openContactProfile(getActivity(), mContact));

                    //dismiss quick profile
                    ReportManagerAPI.debug(TAG, "dismiss quick profile");
                    // Allows the dismissal even if the fragment state has already been saved, for
                    // example once the new activity starts covering this one.
                    dismissAllowingStateLoss();
                }
            });
        }

        setupCallComposerOptions();

        //setup actions data
        if (mQuickActionsAdapter == null) {
            mQuickActionsAdapter = new QuickContactProfileGridAdapter(this, mCapabilitiesController);
            mActionsLv.setAdapter(mQuickActionsAdapter);
        } else {
            mQuickActionsAdapter.updateActions();
        }

        showRCSBadge(mIvRCS, mContact);

        // An empty adapter hides the whole strip instead of leaving a blank row.
        mActionsLv.setVisibility(mQuickActionsAdapter.isEmpty() ? View.GONE : View.VISIBLE);

        // Runs after the actions are updated, so the width-based layout applies to the current set
        // of actions.
        updateActionsWidth();

    }

    /**
     * Manages the call composer buttons visibility
     */
    private void setupCallComposerOptions() {
        // hasCallComposerButton controls the whole wrapper, and each button then checks its own
        // capability. For example, if urgent call is available but call composer is not, the
        // wrapper is shown with only the urgent button.
        if (mVgCallComposerActionsWrapper != null) {
            if (hasCallComposerButton()) {
                mVgCallComposerActionsWrapper.setVisibility(View.VISIBLE);

                if (mVUrgentCall != null) {
                    if (SelfCapabilities.isUrgentCallAvailable()) {
                        mVUrgentCall.setVisibility(View.VISIBLE);
                        mVUrgentCall.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showUrgentCallContactPointPicker(true);
                            }
                        });
                    } else {
                        mVUrgentCall.setVisibility(View.GONE);
                    }
                }

                if (mVCallComposer != null) {
                    if (SelfCapabilities.isCallComposerAvailable()) {
                        mVCallComposer.setVisibility(View.VISIBLE);
                        mVCallComposer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showCallComposerContactPointPicker(true);
                            }
                        });
                    } else {
                        mVCallComposer.setVisibility(View.GONE);
                    }
                }

            } else {
                mVgCallComposerActionsWrapper.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected AdapterView.OnItemClickListener getActionsOnItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The item is taken by its position in the same adapter that feeds the strip.
                ContactProfileAction action = mQuickActionsAdapter.getItem(position);
                ReportManagerAPI.debug(TAG, "onItemClick: Action pressed: " + action);

                // Unavailable actions stay visible but ignore taps.
                if (action == null || !action.getActionState().isAvailable()) {
                    return;
                }

                // No contact point does nothing, exactly one starts the action with its value at
                // once, and two or more open a picker. For example, a call action for a contact
                // with two numbers shows the picker.
                if (action.getContactPoints() == null || action.getContactPoints().isEmpty()) {
                    return;
                } else if (action.getContactPoints().size() == 1) {
                    String cpValue = action.getContactPoints().get(0).getValue();
                    startAction(action.getService(), cpValue);
                } else {
                    showContactPointPicker(action);
                }
            }
        };
    }

    @Override
    public ICustomDialogAction getContactPointPickerAction(final CapabilityService service, final IContactPoint contactPoint) {
        return new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                // The picker is closed first, then the action starts, and then the quick profile
                // is closed as well.
                DialogManager.dismissDialog(dialog);
                //start action
                startAction(service, contactPoint.getValue());
                //dismiss quick profile
                dismissAllowingStateLoss();
            }
        };
    }

    @Override
    protected void onActionStarted() {
        // Any action started through the base class closes the quick profile.
        dismissAllowingStateLoss();
    }

    @Override
    protected Bundle getExtras() {
        // These are the arguments built in newInstance, which hold the contact id.
        return getArguments();
    }

    /**
     * The quick profile has no block or unblock button, so there is no text to set.
     */
    @Override
    protected void setBlockUnblockButtonText() {
        // Do nothing
    }

    @Override
    public void onResume() {
        super.onResume();
        ReportManagerAPI.debug(TAG, "on resume");

        // Runs the width update again whenever the dialog resumes, so the actions are sized
        // against the strip's current width.
        updateActionsWidth();
    }

    private void updateActionsWidth() {
        ReportManagerAPI.debug(TAG, "request update actions width");

        if (mActionsLv != null) {

            ReportManagerAPI.debug(TAG, "current list width: " + mActionsLv.getWidth());

            // A width of zero means the strip has not been laid out yet, so the update waits for
            // the next global layout pass.
            if (mActionsLv.getWidth() == 0) {
                // Width not measured yet, update the actions once the layout is done
                final ViewTreeObserver vto = mActionsLv.getViewTreeObserver();
                if (vto != null) {
                    ReportManagerAPI.debug(TAG, "add global layout listener");

                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {

                            ReportManagerAPI.debug(TAG, "global layout fired");

                            if (mActionsLv == null) {
                                ReportManagerAPI.error(TAG, "null actions view");
                                return;
                            }
                            ViewTreeObserver vto = mActionsLv.getViewTreeObserver();
                            if (vto != null && vto.isAlive()) {
                                // The listener removes itself before updating, so it runs only
                                // once per request and later layouts do not repeat it. The isAlive
                                // check is needed because Android throws IllegalStateException
                                // when a listener is removed from an observer that is no longer
                                // alive.
                                CompatibilityUtils.removeOnGlobalLayoutListener(vto, this);

                                if (mQuickActionsAdapter != null) {
                                    ReportManagerAPI.debug(TAG, "update quick dialog actions width: " + mActionsLv.getWidth());
                                    mQuickActionsAdapter.updateActions(mActionsLv.getWidth());
                                }
                            }
                        }
                    });
                }
            } else if (mQuickActionsAdapter != null) {
                ReportManagerAPI.debug(TAG, "update quick dialog actions width: " + mActionsLv.getWidth());
                mQuickActionsAdapter.updateActions(mActionsLv.getWidth());
            }
        } else {
            ReportManagerAPI.error(TAG, "null actions view");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        //sets a transparent color for the dialog background color and reduces the alpha visibility level
        ReportManagerAPI.debug(TAG, "on start");

        // ColorDrawable(0) is a fully transparent background, and a dim amount of 0.5 darkens
        // whatever is behind the dialog halfway.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getDialog().getWindow().setDimAmount(0.5f);
    }

    @Override
    public void refreshedCapabilities(Capabilities... capabilities) {
        super.refreshedCapabilities(capabilities);

        ReportManagerAPI.debug(TAG, "on capabilities update");

        // No refresh is done while the fragment has no activity or the activity is finishing.
        if (getActivity() == null || getActivity().isFinishing()) {
            ReportManagerAPI.error(TAG, "null or finishing activity");
            return;
        }

        // Both steps change views, so they are posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showRCSBadge(mIvRCS, mContact);
                setupCallComposerOptions();
            }
        });
    }

    /**
     * Shows the RCS badge if the peer has RCS capabilities.
     */
    private void showRCSBadge(ImageView ivRCS, Contact contact) {

        // The badge is controlled by a module flag; when the flag is off, the badge view is left
        // exactly as it is.
        if(ModuleManager.getInstance().isBoolArgumentEnabled("Contacts",
                "display_rcs_status_icon")) {

            if (ivRCS == null){
                ReportManagerAPI.error(TAG, "null rcs view");
                return;
            }

            if (contact == null) {
                ReportManagerAPI.error(TAG, "null contact view");
                return;
            }

            if (mCapabilitiesController == null) {
                ReportManagerAPI.error(TAG, "null capabilities controller");
                return;
            }

            if (mIvRCS == null) {
                ReportManagerAPI.debug(TAG, "null rcs badge view");
                return;
            }

            // INVISIBLE keeps the badge's space in the layout. The badge becomes visible only when
            // at least one of the controller's peers has RCS.
            mIvRCS.setVisibility(View.INVISIBLE);

            List<URI> peersWithRCS = FeaturesAvailability.getPeersWithRCS(mCapabilitiesController.getPeers());

            if (peersWithRCS == null || peersWithRCS.isEmpty()) {
                ReportManagerAPI.debug(TAG, "no rcs peersWithRCS found");
                return;
            }

            ReportManagerAPI.debug(TAG, "has rcs peersWithRCS, show rcs badge: " + peersWithRCS.size());

            mIvRCS.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onContactDeleted() {
        // Once the contact is deleted there is nothing left to show, so the dialog closes.
        dismissAllowingStateLoss();
    }
}
