/*
 * Runs the contact profile screens. The contact id comes from the subclass's getExtras when the
 * activity is created. The contact is taken from the ContactManager cache or fetched in the
 * background, and the result reaches refreshContact on the UI thread. Once the fragment is resumed
 * and has a contact, the contacts controller follows that contact and the capabilities controller
 * follows its phone numbers as URIs. Their callbacks rebind the views through setUIComponents or
 * refresh the actions adapter. Clicks on actions, detail rows, pickers and menu actions all end in
 * startAction, which starts an intent or a call and then calls the onActionStarted hook. mContact
 * is the state shared by every method; it stays null until loading ends, and almost every method
 * checks it first.
 */
package com.calmetra.wmc.contacts.profile.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dortatra.wcl.BlacklistAPI;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.vcard.VCardGlobals;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.blacklist.BlackListUtils;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.utils.CallUtils;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesController;
import com.calmetra.wmc.capabilities.CapabilitiesControllerCallback;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.chats.ChatValues;
import com.calmetra.wmc.components.AvatarGridBuilder;
import com.calmetra.wmc.components.FontButton;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactsController;
import com.calmetra.wmc.contacts.cb.ContactsControllerCallback;
import com.calmetra.wmc.contacts.cb.IContactLoadedCallback;
import com.calmetra.wmc.contacts.cb.ISetContactCustomRingtoneCallback;
import com.calmetra.wmc.contacts.cb.ISetContactStarredCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.ContactDetailRingtone;
import com.calmetra.wmc.contacts.entities.Email;
import com.calmetra.wmc.contacts.entities.IContactPoint;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.entities.VolatileContact;
import com.calmetra.wmc.contacts.photos.ContactPhotoView;
import com.calmetra.wmc.contacts.profile.entities.ContactProfileAction;
import com.calmetra.wmc.dialogs.CustomDialogMenuItem;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.media.ringtones.CustomRingtonesManager;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the contact profile screens (the full profile and the quick profile dialog): loads the
 * contact given in the extras, follows its changes and capabilities, and starts the actions
 * (chat, calls, share, email...) on its contact points.
 */
public abstract class AbstractContactProfile extends BaseFragment implements ContactsControllerCallback,
        CapabilitiesControllerCallback, View.OnClickListener {

    /**
     * Extra with the id of the contact shown.
     */
    protected static final String EXTRA_CONTACT_ID = "it.fastweb.tryllo.intent.extra.CONTACT_ID";

    /**
     * Null until the cache lookup or the background retrieval delivers the contact, and replaced
     * on every refreshContact. It may be a VolatileContact or have a negative id; the has*Button
     * checks use both to hide favourite, edit and delete.
     */
    protected Contact mContact;

    /**
     * True until the views are looked up.
     */
    protected boolean mIsFirstLoad = true;

    /**
     * Views looked up by the subclass. The ones this class touches are null-checked before each
     * use, so a subclass layout may leave some of them out.
     */
    protected ContactPhotoView mIvAvatarPhoto;
    protected ImageView mIvCoverPhoto;
    protected View mIvLocker;
    protected TextView mTvFirstName;
    protected TextView mTvSurname;
    protected ImageView mBtStarred;
    protected ListView mDetailsList;
    protected FontButton mBtnInvite;

    /**
     * Created by the subclass; mActionsAdapter is null-checked wherever this class reads it.
     */
    protected ContactProfileGridAdapter mActionsAdapter;
    protected ContactProfileDetailAdapter mDetailsAdapter;

    /**
     * Both controllers are built with this fragment as their callback. They are only resumed once
     * a contact is known (see resumeControllers) and are paused in onPause.
     */
    protected CapabilitiesController mCapabilitiesController = new CapabilitiesController(this);
    protected ContactsController mContactsController = new ContactsController(this);

    /**
     * Binds the views to the contact.
     */
    protected abstract void setUIComponents();

    /**
     * Called once an action was started.
     */
    protected abstract void onActionStarted();

    /**
     * @return The extras with the contact to show.
     */
    protected abstract Bundle getExtras();

    /**
     * Updates the block/unblock button after the contact's blocked state changed.
     */
    protected abstract void setBlockUnblockButtonText();

    /**
     * onActivityCreated runs before onResume. When the cache holds the contact, mContact is
     * already set when onResume binds the views.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadContact();
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the contact is still loading nothing is done here. refreshContact then sees it as
        // the first contact and resumes the controllers itself.
        if (mContact != null) {
            resumeControllers();
            // A change made while paused (in the editor) reached no subscriber: read it again.
            mContactsController.reloadContact(mContact);
            setUIComponents();
        }
    }

    @Override
    public void onPause() {
        mContactsController.pause();
        mCapabilitiesController.pause();
        super.onPause();
    }

    /**
     * Loads the contact of the extras, from the cache or from the contact manager.
     */
    private void loadContact() {
        Bundle extras = getExtras();
        // A missing bundle or key gives -1. The cache is still asked for -1, but a background
        // retrieval is only started for ids of 0 or more, so on a miss with -1 mContact stays null
        // and the screen binds nothing.
        final long contactId = extras == null ? -1 : extras.getLong(EXTRA_CONTACT_ID, -1);
        mContact = ContactManager.getInstance().getCachedContactById(contactId);
        if (mContact == null && contactId >= 0) {
            ContactManager.getInstance().retrieveContact(contactId, null, new IContactLoadedCallback() {
                @Override
                public void onContactLoaded(final Contact contact) {
                    // The result can arrive after the fragment has been detached; without an
                    // activity it is dropped.
                    if (getActivity() == null) {
                        return;
                    }
                    // Switches to the UI thread, because both branches can touch views.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null result is handled as a deleted contact.
                            if (contact == null) {
                                onContactDeleted();
                            } else {
                                refreshContact(contact);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * The contacts controller follows the whole contact, but the capabilities controller only gets
     * the phone numbers; emails are not polled.
     */
    private void resumeControllers() {
        mContactsController.resume(mContact);
        mCapabilitiesController.resume(getNumberUris());
    }

    /**
     * Gives one URI per phone number, in the contact's order, each built from the raw value by
     * PhoneNumber.getUri. Gives an empty list when there is no contact or no number.
     */
    private List<URI> getNumberUris() {
        List<URI> uris = new ArrayList<>();
        if (mContact != null) {
            for (PhoneNumber number : mContact.getNumbers()) {
                uris.add(number.getUri());
            }
        }
        return uris;
    }

    /**
     * Shows the data every profile has: names, photo, favourite and blocked state.
     */
    protected void setUIData() {
        // Every view below is optional, so each is checked on its own before it is set.
        if (mContact == null) {
            return;
        }
        if (mTvFirstName != null) {
            mTvFirstName.setText(mContact.getFirstName());
        }
        if (mTvSurname != null) {
            mTvSurname.setText(mContact.getSurname());
        }
        if (mBtStarred != null) {
            mBtStarred.setSelected(mContact.isStarred());
        }
        if (mIvLocker != null) {
            mIvLocker.setVisibility(BlackListUtils.isBlocked(mContact) ? View.VISIBLE : View.GONE);
        }
        // The avatar is rebuilt each time because the contact may have changed. setContactPhotos
        // reads mContact itself.
        setContactPhotos(mContact.getId());
    }

    // ContactsControllerCallback

    @Override
    public void toggleSelected(PhoneNumber phoneNumber) {
        // Nothing is selected on a profile
    }

    @Override
    public void toggleSelected(Email email) {
        // Nothing is selected on a profile
    }

    @Override
    public void toggleSelected(Contact contact) {
        // Nothing is selected on a profile
    }

    @Override
    public void setContactPhotos(long contactId) {
        // Nothing to draw into without the avatar view or without a contact.
        if (mIvAvatarPhoto == null || mContact == null) {
            return;
        }
        // The shape and the placeholder style are both read from the same theme attribute.
        AvatarGridBuilder.Params params = new AvatarGridBuilder.Params()
                .setShape(AvatarGridBuilder.Shape.fromConfig(R.attr.contact_avatar_style))
                .setPlaceholderStyle(AvatarGridBuilder.PlaceholderStyle.fromConfig(R.attr.contact_avatar_style));
        // A contact with an id of 0 or more gets its avatar by id. Otherwise the avatar is built
        // from its number URIs, and with no numbers that list is empty.
        if (mContact.getId() >= 0) {
            params.addContact(mContact.getId());
        } else {
            params.addPeers(getNumberUris());
        }
        AvatarGridBuilder.start(params, mIvAvatarPhoto);
    }

    @Override
    public void refreshContact(Contact contact) {
        if (contact == null) {
            return;
        }
        // firstContact is true only when loading ended after onResume skipped its work, so the
        // controllers are resumed once here.
        boolean firstContact = mContact == null;
        mContact = contact;
        // When the fragment is not resumed the contact is only stored; the next onResume resumes
        // the controllers, reloads the contact and binds it.
        if (isResumed()) {
            if (firstContact) {
                resumeControllers();
            }
            setUIComponents();
        }
    }

    // CapabilitiesControllerCallback

    @Override
    public void refreshedCapabilities(Capabilities... capabilities) {
        // Capabilities may arrive after detachment or while finishing; they are ignored then.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The adapter recomputes its actions from the new capabilities on the UI thread.
                if (mActionsAdapter != null) {
                    mActionsAdapter.updateActions();
                }
            }
        });
    }

    @Override
    public void onCapabilitiesPollingProgress(long total, long remaining) {
        // Polling progress is not shown on a profile
    }

    @Override
    public void onCapabilitiesFCDPollingProgress(long total, long remaining) {
        // Polling progress is not shown on a profile
    }

    /**
     * Fetches the capabilities of the contact's numbers, for the overflow menu.
     */
    protected void fetchContactFeatureCapabilities() {
        // Asks for the capabilities of each number, passing true to every request.
        for (URI uri : getNumberUris()) {
            com.calmetra.wmc.capabilities.CapabilitiesManager.getInstance().fetchCapabilities(uri, true);
        }
        // Called as soon as the loop has issued every request.
        onOverflowCapabilitesFetched();
    }

    /**
     * Called once the capabilities for the overflow menu were requested.
     */
    protected void onOverflowCapabilitesFetched() {
        ReportManagerAPI.debug(TAG, "overflow capabilities fetched");
    }

    // Favourite

    @Override
    public void onClick(View v) {
        // Other views may also use this listener; only the star button with a loaded contact is
        // handled.
        if (v == mBtStarred && mContact != null) {
            // The new value is fixed before the request. The callback applies this requested value
            // to the contact and the button, not the isStarred it receives.
            final boolean starred = !mContact.isStarred();
            ContactManager.getInstance().setContactStarred(starred, mContact.getId(), mContact.getLookupKey(),
                    new ISetContactStarredCallback() {
                        @Override
                        public void onContactStarredChanged(boolean isStarred, boolean notifySystemStore) {
                            // The change is applied to the UI only while the fragment still has an
                            // activity.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mContact.setStarred(starred);
                                        if (mBtStarred != null) {
                                            mBtStarred.setSelected(starred);
                                        }
                                    }
                                });
                            }
                        }
                    });
        }
    }

    // Contents

    /**
     * @return The rows of the details list: each number, then each email, then the contact's own
     * notification sound.
     */
    protected List<ContactProfileDetail> getContactDetailsInfo() {
        // Gives an empty list without a contact. With a contact there is always exactly one sound
        // row, placed after every number and email.
        List<ContactProfileDetail> details = new ArrayList<>();
        if (mContact != null) {
            for (PhoneNumber number : mContact.getNumbers()) {
                // PhoneNumber.getTypeLabel gives the custom label for the custom type and the
                // type's name for the others.
                details.add(ContactProfileDetail.newData(PhoneNumber.getTypeLabel(number.getType(), number.getLabel()), number));
            }
            for (Email email : mContact.getEmails()) {
                details.add(ContactProfileDetail.newData(Email.getTypeLabel(email.getType(), email.getLabel()), email));
            }
            Uri sound = CustomRingtonesManager.getInstance().getContactNotificationSound(mContact);
            // With no contact-specific sound, or when the ringtone cannot be resolved, the row
            // shows the default-sound text.
            Ringtone ringtone = sound == null ? null : RingtoneManager.getRingtone(getActivity(), sound);
            details.add(ContactProfileDetail.newRingtone(getString(R.string.contact_profile_notification_sound),
                    new ContactDetailRingtone(ContactDetailRingtone.TypeRingtone.NOTIFICATIONS, ringtone == null
                            ? getString(R.string.contact_profile_sound_default) : ringtone.getTitle(getActivity()))));
        }
        return details;
    }

    /**
     * Makes a list inside a scroll view as high as all its rows.
     *
     * @param listView The list.
     */
    protected void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        // Each row gets at most the list's current width and any height it needs.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        for (int i = 0; i < adapter.getCount(); i++) {
            // A fresh row view is built for each position (no convertView), so every row is
            // measured as the adapter would draw it.
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers only sit between rows, so count - 1 of them are added; an empty adapter gives
        // height 0. Example: 3 rows of 48 px with 2 px dividers give 144 + 2 * 2 = 148.
        params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * @return True when the last active time of the contact is shown instead of its RCS state.
     */
    protected boolean displayLastActive() {
        // Reads the module argument, with HIDDEN as the fallback value given to
        // Utils.stringToEnum.
        ChatValues.LastActive mode = Utils.stringToEnum(ChatValues.LastActive.class,
                ModuleManager.getInstance().getStringArgument("ContactProfile", "display_last_active"),
                ChatValues.LastActive.HIDDEN);
        return mode != ChatValues.LastActive.HIDDEN && mContact != null;
    }

    /**
     * Subclasses may override this to show the invite button.
     */
    protected boolean showInvite() {
        return false;
    }

    protected boolean hasMarkAsFavoriteButton() {
        // Favourite, edit and delete all need a stored contact: not volatile and with an id of 0
        // or more.
        return mContact != null && !(mContact instanceof VolatileContact) && mContact.getId() >= 0;
    }

    protected boolean hasEditButton() {
        return mContact != null && !(mContact instanceof VolatileContact) && mContact.getId() >= 0;
    }

    protected boolean hasShareButton() {
        // vCard sharing depends on this device's own capability, not on the contact's.
        return mContact != null && SelfCapabilities.isVCardShareAvailable();
    }

    protected boolean hasBlockButton() {
        // Blocking works on numbers, so a contact without numbers gets no block button.
        return mContact != null && mContact.getNumbersCount() > 0 && BlackListUtils.isBlacklistEnabled();
    }

    protected boolean hasDeleteButton() {
        return mContact != null && !(mContact instanceof VolatileContact) && mContact.getId() >= 0;
    }

    protected boolean hasCallComposerButton() {
        return mContact != null && mContact.getNumbersCount() > 0 && SelfCapabilities.isCallComposerAvailable();
    }

    // Listeners

    protected AdapterView.OnItemClickListener getActionsOnItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Taps are ignored when the adapter is missing, when the action is unavailable, or
                // when it has no contact point to start on.
                ContactProfileAction action = mActionsAdapter == null ? null : mActionsAdapter.getItem(position);
                if (action == null || !action.getActionState().isAvailable()
                        || action.getContactPoints() == null || action.getContactPoints().isEmpty()) {
                    return;
                }
                // A single contact point starts at once; two or more let the user pick one first.
                if (action.getContactPoints().size() == 1) {
                    startAction(action.getService(), action.getContactPoints().get(0).getValue());
                } else {
                    showContactPointPicker(action);
                }
            }
        };
    }

    protected AdapterView.OnItemClickListener getDetailsOnItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ContactProfileDetail detail = (ContactProfileDetail) adapterView.getItemAtPosition(position);
                // the notification sound row opens the system's sound picker
                if (detail != null && detail.getRingtoneDetail() != null) {
                    startActivityForResult(IntentCreator.Multimedia.startRingtonePick(RingtoneManager.TYPE_NOTIFICATION,
                            CustomRingtonesManager.getInstance().getContactNotificationSound(mContact)), RingtoneManager.TYPE_NOTIFICATION);
                    return;
                }
                if (detail == null || detail.getContactPoint() == null) {
                    return;
                }
                // Phone rows need circuit-switched calls; email rows skip this check.
                if (detail.isPhoneNumber() && !SelfCapabilities.isCSCallAvailable()) {
                    return;
                }
                startAction(detail.getCapabilityService(), detail.getContactPoint().getValue());
            }
        };
    }

    /** The sound picked for the contact's notifications becomes its own. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed result of the sound picker with data is handled; the picked URI is
        // passed on as it is.
        if (requestCode == RingtoneManager.TYPE_NOTIFICATION && resultCode == Activity.RESULT_OK && data != null) {
            CustomRingtonesManager.getInstance().updateContactNotificationSound(mContact,
                    (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI), new ISetContactCustomRingtoneCallback() {
                        @Override
                        public void onContactCustomRingtoneChanged() {
                            // Views are rebound only while resumed; otherwise onResume rebinds
                            // them.
                            if (isResumed()) {
                                setUIComponents();
                            }
                        }
                    });
        }
    }

    protected View.OnClickListener getInviteContactOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Invitations go by SMS to the first number only.
                if (mContact != null && mContact.getNumbersCount() > 0) {
                    startAction(CapabilityService.SMS, mContact.getNumbers().get(0).getValue());
                }
            }
        };
    }

    // Pickers

    /**
     * Lets the user pick which contact point an action is started on.
     *
     * @param action The action.
     */
    protected void showContactPointPicker(ContactProfileAction action) {
        DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Contact point picker")
                .title(action.getDescription());
        // One row per contact point, labelled with its raw value.
        for (IContactPoint contactPoint : action.getContactPoints()) {
            builder.addItem(contactPoint.getValue(), getContactPointPickerAction(action.getService(), contactPoint));
        }
        DialogManager.createDialog(builder.build());
    }

    /**
     * @return The action of a picker row: starts the action on the contact point.
     */
    public ICustomDialogAction getContactPointPickerAction(final CapabilityService service, final IContactPoint contactPoint) {
        return new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                // The dialog is dismissed before the action starts, so it does not stay over the
                // chat or call screen.
                DialogManager.dismissDialog(dialog);
                startAction(service, contactPoint.getValue());
            }
        };
    }

    protected void showCallComposerContactPointPicker(boolean isLoading) {
        // Both pickers share showCallPicker; they differ only in the title and the urgent flag.
        showCallPicker(getString(R.string.call_composer), false);
    }

    protected void showUrgentCallContactPointPicker(boolean isLoading) {
        showCallPicker(getString(R.string.urgent_call), true);
    }

    private void showCallPicker(String title, final boolean urgent) {
        if (mContact == null || getActivity() == null) {
            return;
        }
        DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Call composer picker")
                .title(title);
        // Handed to CallUtils with each number, so the subclass's onActionStarted hook can run
        // from a row's action.
        final Runnable postAction = new Runnable() {
            @Override
            public void run() {
                onActionStarted();
            }
        };
        for (PhoneNumber number : mContact.getNumbers()) {
            CustomDialogMenuItem item = urgent
                    ? CallUtils.getUrgentCallActions(getActivity(), number.getUri(), postAction, false)
                    : CallUtils.getCallComposerActions(getActivity(), number.getUri(), postAction, false);
            // A number for which CallUtils gives no item gets no row. An item without an action
            // still gets a row, showing the unable-to-compose text and carrying a null action.
            if (item != null) {
                builder.addItem(number.getValue(), item.getAction() == null ? getString(R.string.unable_to_compose) : null, -1,
                        item.getAction(), false);
            }
        }
        DialogManager.createDialog(builder.build());
    }

    // Actions

    /**
     * Starts an action on a contact point.
     *
     * @param service      The service.
     * @param contactPoint The number or email address.
     */
    protected void startAction(CapabilityService service, String contactPoint) {
        FragmentActivity activity = getActivity();
        // Also returns when the activity is gone or finishing, or when the contact point is null.
        if (activity == null || activity.isFinishing() || contactPoint == null) {
            return;
        }
        ReportManagerAPI.debug(TAG, "startAction: " + service + "; " + contactPoint);
        // Intent-based services get the parsed URI. CS calls, SMS and email use the raw string
        // instead.
        URI uri = new URI(contactPoint);
        Intent intent = null;
        switch (service) {
            case IM:
                intent = IntentCreator.Chat.openChat(activity, uri);
                break;
            case IP_VOICE_CALL:
            // The IP calls are placed directly through CallsManager and leave intent null, so only
            // onActionStarted follows.
            case IP_VOICE_CALL_BREAKOUT:
                CallsManager.getInstance().makeVoiceCall(uri);
                break;
            case IP_VIDEO_CALL:
            case IP_VIDEO_CALL_BREAKOUT:
                CallsManager.getInstance().makeVideoCall(uri);
                break;
            case FILE_TRANSFER:
            case SHARE:
                intent = IntentCreator.FileTransfer.startFileTransfer(activity, uri);
                break;
            case GEOLOCATION_PUSH:
                intent = IntentCreator.Location.startGeolocationPush(activity, uri);
                break;
            case CS_CALL:
            case CALL:
                intent = IntentCreator.Calls.startCsCall(contactPoint);
                break;
            case SMS:
                intent = IntentCreator.EmailAndSMS.openNativeSms(contactPoint);
                break;
            case EMAIL:
                // Email goes through a mailto: SENDTO intent built from the raw address.
                intent = new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:" + contactPoint));
                break;
            default:
                // An unsupported service returns before onActionStarted.
                ReportManagerAPI.warn(TAG, "startAction: unsupported service " + service);
                return;
        }
        if (intent != null) {
            // When no installed app handles the intent, a toast is shown and onActionStarted is
            // not called.
            if (!Utils.hasActivityForIntent(intent)) {
                android.widget.Toast.makeText(activity, R.string.contacts_action_cannot_be_started,
                        android.widget.Toast.LENGTH_SHORT).show();
                return;
            }
            activity.startActivity(intent);
        }
        onActionStarted();
    }

    protected Action getEditContactAction() {
        return new Action("Edit contact").setIcon(BaseActivity.getAttributeId(R.attr.actionBarEditContactIcon)).setTitle(R.string.contacts_list_edit_contact).setAction(new Action.IAction() {
            @Override
            public void execute() {
                if (getActivity() != null && mContact != null) {
                    // The editor is a separate screen; its changes are picked up by the reload in
                    // onResume.
                    getActivity().startActivity(IntentCreator.Contacts.editContact(getActivity(), mContact));
                }
            }
        });
    }

    protected Action getShareAsVCardAction() {
        return new Action("Share contact").setTitle(R.string.share_vcard_share).setShowAsAction(Action.ShowAsAction.NEVER).setAction(new Action.IAction() {
            @Override
            public void execute() {
                if (getActivity() != null && mContact != null) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/x-vcard");
                    // The contact is serialised as vCard 3.0 bytes into EXTRA_TEXT and offered
                    // through a chooser.
                    intent.putExtra(Intent.EXTRA_TEXT, mContact.toVCard().toByteArray(VCardGlobals.VCardVersion.VCARD_3_0));
                    getActivity().startActivity(Intent.createChooser(intent, getString(R.string.share_vcard_share)));
                }
            }
        });
    }

    protected Action getBlockServicesAction() {
        // The title is fixed when the Action is built, so the action must be rebuilt to reflect a
        // later block state change.
        boolean blocked = mContact != null && BlackListUtils.isBlocked(mContact);
        return new Action("Block contact").setTitle(blocked ? R.string.blacklist_unblock : R.string.blacklist_block)
                .setShowAsAction(Action.ShowAsAction.NEVER)
                .setAction(new Action.IAction() {
                    @Override
                    public void execute() {
                        if (getActivity() == null || mContact == null) {
                            return;
                        }
                        // In simple mode one tap toggles the block; otherwise the screen for
                        // managing blocked services opens.
                        if (ModuleManager.getInstance().isBoolArgumentEnabled("Blacklist", "block_unblock_simple_mode_enable")) {
                            BlackListUtils.blockUnblockContact(mContact, new BlacklistAPI.BlacklistOperationCallback() {
                                @Override
                                public void onBlacklistOperation(URI peer, boolean success, long oldMask, long newMask) {
                                    // The UI is refreshed only on success. setUIData updates the
                                    // locker icon, and the subclass updates the button.
                                    if (success && getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                setBlockUnblockButtonText();
                                                setUIData();
                                            }
                                        });
                                    }
                                }
                            });
                        } else {
                            getActivity().startActivity(IntentCreator.Blacklist.manageBlockedServices(getActivity(), mContact));
                        }
                    }
                });
    }

    protected Action getCallComposerAction(boolean isLoading) {
        return new Action("Call composer").setTitle(R.string.call_composer).setIsLoading(isLoading).setShowAsAction(Action.ShowAsAction.NEVER)
                .setAction(new Action.IAction() {
                    @Override
                    public void execute() {
                        // The loading flag is not passed to the picker; false is passed.
                        showCallComposerContactPointPicker(false);
                    }
                });
    }

    protected Action getUrgentCallAction(boolean isLoading) {
        return new Action("Urgent call").setTitle(R.string.urgent_call).setIsLoading(isLoading).setShowAsAction(Action.ShowAsAction.NEVER)
                .setAction(new Action.IAction() {
                    @Override
                    public void execute() {
                        showUrgentCallContactPointPicker(false);
                    }
                });
    }

    protected Action getDeleteAction() {
        return new Action("Delete contact").setTitle(R.string.contact_profile_delete).setShowAsAction(Action.ShowAsAction.NEVER).setAction(new Action.IAction() {
            @Override
            public void execute() {
                // Deletion goes through the contacts controller, which has this fragment as its
                // callback.
                mContactsController.deleteContact(mContact);
            }
        });
    }
}
