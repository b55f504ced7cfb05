/*
 * Shows a contact's profile, either inside a dialog or embedded in ContactProfileActivity.
 * setUIComponents does nothing until an activity and mContact exist. On its first run it binds the
 * views; on every run it rebuilds the action bar and fills the name, organisation, status, action
 * grid and detail list. The action bar's actions are rebuilt from scratch whenever capabilities
 * refresh or the overflow's feature capabilities are fetched, and both callbacks post that work to
 * the UI thread. While resumed, the fragment is subscribed as the overflow callback, so opening
 * the overflow menu starts that fetch. Tablet or phone decides where the extras are read from and
 * how the screen closes.
 */
package com.calmetra.wmc.contacts.profile.ui;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.components.FontButton;
import com.calmetra.wmc.components.HorizontalListView;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.components.actionbar.IOverflowActionEvent;
import com.calmetra.wmc.contacts.photos.ContactPhotoView;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.DeviceUtils;

import it.fastweb.tryllo.R;

public class ContactProfileFragment extends AbstractContactProfile implements IOverflowActionEvent {

    private TextView mTvOrganization;
    private TextView mTvLastActiveStatus;
    /**
     * Null until addActionbar finds it, which is why the lifecycle callbacks check it before
     * subscribing or unsubscribing.
     */
    private ActionBar mActionbar;
    /**
     * Backed by ContactProfileGridAdapter and hidden whenever that adapter is empty.
     */
    private HorizontalListView mActionsLv;

    /**
     * Constructor
     */
    public ContactProfileFragment() {
        TAG = "ContactProfileFragment";
    }

    /**
     * Create an instance of the contact profile fragment
     *
     * @param arguments for the fragment
     * @return instance of the contact profile fragment
     */
    public static ContactProfileFragment newInstance(Bundle arguments) {
        // The bundle becomes the fragment arguments unchanged; getExtras reads these arguments
        // back on tablets.
        ContactProfileFragment f = new ContactProfileFragment();
        f.setArguments(arguments);
        return f;
    }

    /**
     * Create an instance for the contact profile fragment.
     *
     * @param contactId the contact id
     * @return instance of the contact profile fragment
     */
    public static ContactProfileFragment newInstance(long contactId) {
        // Builds arguments that hold only the contact id, stored under the same key as the intent
        // extra, so getExtras finds it either way.
        ContactProfileFragment f = new ContactProfileFragment();

        Bundle args = new Bundle();
        args.putLong("it.fastweb.tryllo.intent.extra.CONTACT_ID", contactId);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.contact_profile, container, false);

        // A dialog exists only when the fragment is shown as one; its window is made untitled and
        // transparent and closes on an outside touch.
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().setCanceledOnTouchOutside(true);
            // On a tablet, releasing the MENU key toggles the action bar actions dialog; every
            // other key, key down and phones return false and get the dialog's default handling.
            getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean handled = false;
                    if (keyCode == KeyEvent.KEYCODE_MENU) {
                        if (DeviceUtils.isTablet() && event.getAction() == KeyEvent.ACTION_UP) {
                            // opens the actions menu, or dismisses it when it is already showing
                            if (!DialogManager.isDialogVisible("Action bar actions")) {
                                mActionbar.onKeyUp(keyCode);
                            } else {
                                DialogManager.dismissDialog("Action bar actions");
                            }
                            handled = true;
                        }
                    }

                    return handled;
                }
            });
        } else {
            // Without a dialog, dialog mode is turned off so the fragment runs as an embedded
            // view.
            super.setShowsDialog(false);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribing here pairs with the unsubscribe in onPause, so overflow callbacks reach the
        // fragment only while it is resumed.
        if (mActionbar != null) {
            mActionbar.subscribeOverflowActionCallback(this);
        }
    }

    @Override
    public void onPause() {
        // Unsubscribes before calling super so no overflow callback reaches the fragment once it
        // is pausing.
        if (mActionbar != null) {
            mActionbar.unsubscribeOverflowActionCallback(this);
        }
        super.onPause();
    }

    @Override
    protected void setUIComponents() {
        // Both the activity and the loaded contact are needed to bind anything; without them the
        // call leaves the UI unchanged.
        if (getActivity() == null || mContact == null) {
            return;
        }

        // View lookups and listeners are set once. mIsFirstLoad is cleared only after the data is
        // bound, so later calls such as onConfigurationChanged only rebind.
        if (mIsFirstLoad) {
            initUIComponents();
        }

        addActionbar(true);
        setUIData();

        mIsFirstLoad = false;
    }

    /**
     * Initializes the ui components
     */
    private void initUIComponents() {
        mIvLocker = getView().findViewById(R.id.contact_profile_locker);
        mIvAvatarPhoto = (ContactPhotoView) getView().findViewById(R.id.contact_profile_avatar_picture);
        mIvCoverPhoto = (ImageView) getView().findViewById(R.id.contact_profile_cover_picture);
        mTvFirstName = (TextView) getView().findViewById(R.id.contact_profile_name_value);
        mTvSurname = (TextView) getView().findViewById(R.id.contact_profile_second_name_value);
        mTvOrganization = (TextView) getView().findViewById(R.id.contact_profile_organization);
        mTvLastActiveStatus = (TextView) getView().findViewById(R.id.contact_profile_status);

        mBtStarred = (ImageView) getView().findViewById(R.id.contact_profile_star);
        // Star visibility follows hasMarkAsFavoriteButton, and the fragment itself handles the
        // click.
        mBtStarred.setVisibility(hasMarkAsFavoriteButton() ? View.VISIBLE : View.GONE);
        mBtStarred.setOnClickListener(this);
        mActionsLv = (HorizontalListView) getView().findViewById(R.id.contact_profile_actions);
        mActionsLv.setOnItemClickListener(getActionsOnItemClickListener());
        mDetailsList = (ListView) getView().findViewById(R.id.contact_profile_detail_list);
        mDetailsList.setOnItemClickListener(getDetailsOnItemClickListener());
        mBtnInvite = (FontButton) getView().findViewById(R.id.contact_profile_invite);
        mBtnInvite.setVisibility(showInvite() ? View.VISIBLE : View.GONE);
        mBtnInvite.setOnClickListener(getInviteContactOnClickListener());
    }

    @Override
    protected void setUIData() {
        super.setUIData();

        // A module flag picks the title: the contact's display name, or the generic back text.
        // addActionbar applies the same rule.
        if (mContact != null && mActionbar != null) {
            boolean displayNameInActionbar = ModuleManager.getInstance()
                    .isBoolArgumentEnabled("ContactProfile", "display_name_in_actionbar");
            mActionbar.setTitle(displayNameInActionbar ? mContact.getDisplayName()
                    : getString(R.string.contact_profile_back_text));
        }

        // Only the first organisation is shown; an empty list or a null contact hides the field.
        if (mContact != null && !mContact.getOrganizations().isEmpty()) {
            mTvOrganization.setText(mContact.getOrganizations().get(0));
            mTvOrganization.setVisibility(View.VISIBLE);
        } else {
            mTvOrganization.setVisibility(View.GONE);
        }

        // The last-active message takes precedence and is hidden when it is null. Otherwise RCS
        // contacts show "ready to chat", and everyone else shows no status.
        if (displayLastActive()) {
            String lastActiveStatus = ChatUtils.getPeerLastActiveMessage(mContact);
            if (lastActiveStatus == null) {
                mTvLastActiveStatus.setVisibility(View.GONE);
            } else {
                mTvLastActiveStatus.setText(lastActiveStatus);
                mTvLastActiveStatus.setVisibility(View.VISIBLE);
            }
        } else if (ContactUtils.isRcs(mContact)) {
            mTvLastActiveStatus.setText(getString(R.string.last_used_state_ready_to_chat));
            mTvLastActiveStatus.setVisibility(View.VISIBLE);
        } else {
            mTvLastActiveStatus.setVisibility(View.GONE);
        }

        // The grid adapter is created on the first bind; later binds ask it to refresh its
        // actions.
        if (mActionsAdapter == null) {
            mActionsAdapter = new ContactProfileGridAdapter(this, mCapabilitiesController);
            mActionsLv.setAdapter(mActionsAdapter);
            if (mActionsAdapter.getCount() == 0) {
                mActionsLv.setVisibility(View.GONE);
            }
        } else {
            mActionsAdapter.updateActions();
        }
        mActionsLv.setVisibility(mActionsAdapter.isEmpty() ? View.GONE : View.VISIBLE);

        // Created once. Later binds swap in a new detail list through updateActions, which posts
        // the swap to the UI thread.
        if (mDetailsAdapter == null) {
            mDetailsAdapter = new ContactProfileDetailAdapter(this, getContactDetailsInfo());
            mDetailsList.setAdapter(mDetailsAdapter);
        } else {
            mDetailsAdapter.updateActions(getActivity(), getContactDetailsInfo());
        }
        // Runs after the adapter change, so the height is computed from the current detail rows.
        setListViewHeightBasedOnChildren(mDetailsList);
        mBtnInvite.setVisibility(showInvite() ? View.VISIBLE : View.GONE);

        // Scroll to top
        final ScrollView svContactProfile = (ScrollView) getView().findViewById(R.id.contacts_profile_scroll_view);
        // The scroll view may be missing from the layout; when present, every rebind scrolls back
        // to the top.
        if (svContactProfile != null) {
            svContactProfile.smoothScrollTo(0, 0);
        }
    }

    @Override
    protected boolean showInvite() {
        // Invite appears only when the module flag is enabled and the contact is not RCS.
        boolean inviteEnabled = ModuleManager.getInstance()
                .isBoolArgumentEnabled("ContactProfile", "invite_contact_enabled");

        return inviteEnabled && !ContactUtils.isRcs(mContact);
    }

    /**
     * Adds the contacts actionbar
     *
     * @param isLoading true to allow loading the capabilities for the actions shown, false otherwise
     */
    private void addActionbar(boolean isLoading) {
        if (getActivity() != null) {
            // Looked up again on each call; a layout without an action bar leaves this method with
            // nothing to do.
            mActionbar = (ActionBar) getView().findViewById(R.id.contacts_profile_actionbar);
            if (mActionbar != null) {
                boolean isTablet = DeviceUtils.isTablet();
                if (isTablet) {
                    // Tablet and phone pass different display option values.
                    mActionbar.setDisplayOptions(34);
                } else {
                    mActionbar.setDisplayOptions(35);
                }

                mActionbar.setAsMainActionBar(this);

                boolean displayActionbarIcon = ModuleManager.getInstance().isBoolArgumentEnabled(
                        "ContactProfile", "display_back_icon");
                if (displayActionbarIcon) {
                    mActionbar.setDisplayShowIconEnabled(true);
                    mActionbar.setIcon(BaseActivity.getAttributeId(R.attr.actionBarContactsIcon));
                } else {
                    mActionbar.setDisplayShowIconEnabled(false);
                }

                boolean displayNameInActionbar = ModuleManager.getInstance()
                        .isBoolArgumentEnabled("ContactProfile", "display_name_in_actionbar");

                mActionbar.setTitle(displayNameInActionbar ? mContact.getDisplayName()
                        : getString(R.string.contact_profile_back_text));
                mActionbar.setTitleColor(CompatibilityUtils
                        .getColor(BaseActivity.getAttributeId(R.attr.chatActionBarTitleColor)));

                // Only phones get a Back action, and it finishes the host activity.
                if (!isTablet) {
                    mActionbar.setBackAction(getBackAction(""));
                }

                // Removing every action before adding makes each call rebuild the set rather than
                // append duplicates; commit applies the whole set at once.
                ActionBar.ActionsTransaction transaction = mActionbar.newActionsTransaction();
                transaction.removeAllActions();

                if (hasEditButton()) {
                    transaction.addAction(getEditContactAction());
                }
                // Share as vCard is offered when the share button is allowed or native SMS is
                // available.
                if (hasShareButton() || SelfCapabilities.isNativeSMSAvailable()) {
                    transaction.addAction(getShareAsVCardAction());
                }
                if (hasBlockButton()) {
                    transaction.addAction(getBlockServicesAction());
                }
                if (SelfCapabilities.isCallComposerAvailable()) {
                    // isLoading is true from setUIComponents and from capability refreshes, and
                    // false after the overflow capabilities have been fetched.
                    transaction.addAction(getCallComposerAction(isLoading));
                }
                if (SelfCapabilities.isUrgentCallAvailable()) {
                    transaction.addAction(getUrgentCallAction(isLoading));
                }
                if (hasDeleteButton()) {
                    transaction.addAction(getDeleteAction());
                }

                transaction.commit();

                mActionbar.subscribeOverflowActionCallback(this);
            }
        }
    }

    private Action getBackAction(String title) {
        return new Action("Back").setTitle(title).setAction(new Action.IAction() {
            @Override
            public void execute() {
                getActivity().finish();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Closes any open actions dialog before setUIComponents rebinds; mIsFirstLoad is already
        // false here, so the view lookups are skipped.
        DialogManager.dismissDialog("Action bar actions");

        setUIComponents();

        if (DeviceUtils.isTablet() && mActionbar != null) {
            // On tablets, after the next layout pass the listener removes itself, flips the view's
            // top margin (0 to 1, or 1 to 0) and requests layout, forcing one more layout pass per
            // configuration change.
            mActionbar.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            CompatibilityUtils.removeOnGlobalLayoutListener(mActionbar.getViewTreeObserver(), this);

                            ViewGroup.MarginLayoutParams body = (ViewGroup.MarginLayoutParams) getView()
                                    .getLayoutParams();
                            body.topMargin = body.topMargin == 0 ? 1 : 0;
                            getView().requestLayout();
                        }
                    });
        }
    }

    @Override
    public void refreshedCapabilities(Capabilities... capabilities) {
        super.refreshedCapabilities(capabilities);

        // A capability callback can arrive after the activity is gone or finishing; it is ignored
        // then.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // The action bar is rebuilt on the UI thread because the callback is not assumed to run
        // there.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                        "onCapabilitiesUpdate: Received a capabilities update, update actionbar actions");
                addActionbar(true);
            }
        });
    }

    @Override
    protected void onActionStarted() {
        // On tablets the profile dialog closes once an action starts; phones keep the screen open.
        if (DeviceUtils.isTablet()) {
            dismiss();
        }
    }

    @Override
    protected Bundle getExtras() {
        // Tablets read the fragment arguments set by newInstance; phones read the host activity's
        // intent extras.
        return DeviceUtils.isTablet() ? getArguments() : getActivity().getIntent().getExtras();
    }

    @Override
    protected void setBlockUnblockButtonText() {
        // Commits a transaction holding a freshly built block-services action, without the
        // removeAllActions step that addActionbar uses.
        mActionbar.newActionsTransaction()
                .addAction(getBlockServicesAction())
                .commit();
    }

    @Override
    public void onContactDeleted() {
        if (DeviceUtils.isTablet()) {
            // Dismissal is allowed even after the state has been saved, since a deletion can
            // arrive at any point.
            dismissAllowingStateLoss();
        } else if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().finish();
        }
    }

    @Override
    public void onOverflowMenuShow() {
        // Opening the overflow menu starts the fetch, whose completion arrives in
        // onOverflowCapabilitesFetched.
        fetchContactFeatureCapabilities();
    }

    @Override
    protected void onOverflowCapabilitesFetched() {
        super.onOverflowCapabilitesFetched();

        // The action bar is rebuilt only while the fragment is attached; otherwise a warning is
        // logged. After the rebuild, the overflow list is told its data changed.
        if (isAdded() && !isDetached()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addActionbar(false);
                    if (mActionbar != null) {
                        mActionbar.notifyOverflowDataSetChanged();
                    }
                }
            });
        } else {
            ReportManagerAPI.warn(TAG, "invalid activity state");
        }

    }
}
