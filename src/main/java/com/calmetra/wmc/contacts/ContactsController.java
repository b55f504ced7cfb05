/*
 * Turns taps on contact list items into actions chosen by the list mode: opening a profile,
 * returning a picked contact, number or email to the calling activity, toggling a selection, or
 * blocking and unblocking. It also keeps a small watch list of contacts and relays their changes
 * to the view. Contacts are watched either by id (filled by resume(Contact...)) or by number
 * (filled by resume(URI...)). resume subscribes to ContactManager change callbacks and pause
 * unsubscribes; the callbacks may reload a contact and then post a refresh to the view on the UI
 * thread. startListAction and pickPhoneNumber read mListData, which only the three-argument
 * constructor sets.
 */
package com.calmetra.wmc.contacts;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.dortatra.wcl.BlacklistAPI;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.blacklist.BlackListManager;
import com.calmetra.wmc.blacklist.BlackListUtils;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.contacts.cb.ContactsControllerCallback;
import com.calmetra.wmc.contacts.cb.IContactLoadedCallback;
import com.calmetra.wmc.contacts.cb.IGeneralContactUpdateCallback;
import com.calmetra.wmc.contacts.cb.ISpecificContactUpdateCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.Email;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.entities.VolatileContact;
import com.calmetra.wmc.contacts.list.entities.BaseContactListItem;
import com.calmetra.wmc.contacts.list.entities.ContactListBlacklistContact;
import com.calmetra.wmc.contacts.list.entities.ContactListContact;
import com.calmetra.wmc.contacts.list.entities.ContactListContactSingleEmail;
import com.calmetra.wmc.contacts.list.entities.ContactListContactSingleNumber;
import com.calmetra.wmc.contacts.list.entities.ContactListData;
import com.calmetra.wmc.contacts.profile.ui.QuickContactProfileDialog;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements the contact actions.
 */
public class ContactsController implements IGeneralContactUpdateCallback, ISpecificContactUpdateCallback {

    /**
     * Supplies the hosting activity and receives refreshes, selection toggles and deletion
     * notices; nearly every UI step first checks that its activity is non-null and not finishing.
     */
    private ContactsControllerCallback mView;
    /**
     * Contacts watched by id. resume(Contact...) replaces the whole map, onContactChanged removes
     * the matching entry, and loadContact puts the reloaded contact back under the id it loads
     * with.
     */
    private Map<Long, Contact> mContactsById = new ConcurrentHashMap<>();
    /**
     * Maps each watched number to the contact last seen in the cache for it, or to mMissingContact
     * when there was none, so onContactsChanged can detect when that changes.
     */
    private Map<URI, Contact> mContactsByNumber = new ConcurrentHashMap<>();
    private ContactListData mListData;
    private ContactValues.ContactsListFilter mListFilter;

    /**
     * Sentinel with id -1 meaning no cached contact for a number; it is stored instead of null
     * because ConcurrentHashMap rejects null values, and onContactsChanged turns it back into a
     * null contact for the view.
     */
    final private Contact mMissingContact = new Contact(-1L);

    /**
     * Leaves the list filter and list data null, so this form suits only the change-tracking
     * methods, not startListAction.
     */
    public ContactsController(ContactsControllerCallback view) {
        mView = view;
    }

    public ContactsController(ContactsControllerCallback view,
                              ContactValues.ContactsListFilter listFilter,
                              ContactListData listData) {
        mView = view;
        mListFilter = listFilter;
        mListData = listData;
    }

    /**
     * Subscribes for general change callbacks and returns whatever the subscription call reports.
     */
    public boolean resume() {
        return ContactManager.getInstance().subscribeContactChanges(this);
    }

    /**
     * Starts a fresh id map, skips null entries and subscribes for each contact on its own; a
     * repeated id keeps the last contact but subscribes again.
     */
    public void resume(Contact... contacts) {
        mContactsById = new ConcurrentHashMap<>();
        for (Contact contact : contacts) {
            if (contact != null) {
                mContactsById.put(contact.getId(), contact);
                ContactManager.getInstance().subscribeContactChanges(this, contact);
            }
        }
    }

    /**
     * Snapshots the current cached contact for each number before subscribing, so the first
     * callback compares against a complete map. Example: numbers A (cached as contact 5) and B
     * (not cached) give {A: contact 5, B: mMissingContact}. A null number would make the put
     * throw, since ConcurrentHashMap rejects null keys.
     */
    public void resume(URI... numbers) {
        mContactsByNumber = new ConcurrentHashMap<>();
        for (URI number : numbers) {
            Contact contact = ContactUtils.getCachedContact(number);
            if (contact == null) {
                contact = mMissingContact;
            }

            mContactsByNumber.put(number, contact);
        }
        ContactManager.getInstance().subscribeContactChanges(this);
    }

    /**
     * Ends the general subscription started by resume.
     */
    public void pause() {
        ContactManager.getInstance().unsubscribeContactChanges(this);
    }

    /**
     * containsKey is a cheap check before the linear scan. The Long key is unboxed for the ==
     * test, so ids are compared by value. Only the first match is reloaded, and the method then
     * returns.
     */
    @Override
    public void onContactChanged(long contactId) {
        if (mContactsById.containsKey(contactId)) {
            Iterator<Map.Entry<Long, Contact>> iter = mContactsById.entrySet().iterator();
            Map.Entry<Long, Contact> entry;
            while (iter.hasNext()) {
                entry = iter.next();
                if (entry.getKey() == contactId) {
                    reloadContact(entry.getValue());
                    iter.remove();
                    return;
                }
            }
        }
    }

    /**
     * The refresh is posted to the UI thread and dropped when the activity is gone or finishing.
     */
    @Override
    public void onContactPhotoChanged(final long contactId) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ContactsController", "Contact photo update received");

        if (mView.getActivity() != null && !mView.getActivity().isFinishing()) {
            mView.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mView.setContactPhotos(contactId);
                }
            });
        }
    }

    /**
     * Shows a short toast and tells the view on the UI thread. loadContact also calls this when a
     * reload returns nothing.
     */
    @Override
    public void onContactDeleted(final long contactId) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO,
                "ContactsController", "Contact no longer exists. ID=" + contactId);

        if (mView.getActivity() != null && !mView.getActivity().isFinishing()) {
            mView.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showMessage(R.string.contacts_contact_no_longer_exists, false);
                    mView.onContactDeleted();
                }
            });
        }
    }

    /**
     * An empty number map means the controller is not watching numbers, so the whole view is
     * refreshed with a null contact. Otherwise each number's current cached contact is compared
     * with the stored one, as judged by Contact.equals.
     */
    @Override
    public void onContactsChanged() {
        ReportManagerAPI.debug("ContactsController", "onContactsChanged");

        if (mContactsByNumber.isEmpty()) {
            refreshContactView(-1, null);
            return;
        }

        Iterator<Map.Entry<URI, Contact>> iter = mContactsByNumber.entrySet().iterator();
        Map.Entry<URI, Contact> entry;
        Contact contact;

        // Stops at the first number whose contact changed; other changes wait for the next
        // callback. Example: B was mapped to mMissingContact and now has cached contact 7, so B is
        // remapped and the view gets contact 7. If A's contact leaves the cache, A is remapped to
        // the sentinel and the view gets null, because the id is -1.
        while (iter.hasNext()) {
            entry = iter.next();
            contact = ContactUtils.getCachedContact(entry.getKey());
            if (contact == null) {
                contact = mMissingContact;
            }

            if (!entry.getValue().equals(contact)) {
                mContactsByNumber.put(entry.getKey(), contact);
                long id = contact.getId();
                if (contact.getId() == -1) {
                    contact = null;
                }

                refreshContactView(id, contact);
                return;
            }
        }
    }

    /**
     * Reloads contact given its internal identification.
     *
     * @param oldContact Contact to reload
     */
    public void reloadContact(Contact oldContact) {
        // Reuses both the id and the lookup key, so ContactManager has both to find the contact
        // again.
        loadContact(oldContact.getId(), oldContact.getLookupKey());
    }

    /**
     * Loads contact given its internal identification.
     *
     * @param oldContactId Id of the contact to reload
     */
    public void loadContact(final long oldContactId, String oldLookupKey) {
        // Loading is asynchronous. A null result counts as a deletion: the id is dropped and
        // onContactDeleted shows the toast and notifies the view. Otherwise the loaded contact is
        // stored under its own id and sent to the view.
        ContactManager.getInstance().retrieveContact(oldContactId, oldLookupKey, new IContactLoadedCallback() {
            @Override
            public void onContactLoaded(final Contact contact) {
                if (contact == null) {
                    mContactsById.remove(oldContactId);
                    onContactDeleted(oldContactId);
                } else {
                    mContactsById.put(contact.getId(), contact);
                    refreshContactView(oldContactId, contact);
                }
            }
        });
    }

    /**
     * Request a refresh of the views of a specific contact.
     *
     * @param contactId ID of the contact that needs to be refreshed
     * @param contact the updated contact
     */
    private void refreshContactView(final long contactId, final Contact contact) {
        // Posts to the UI thread so callers on other threads can use it. The view only receives
        // the contact, which may be null to mean refresh everything or a number with no contact.
        if (mView.getActivity() != null && !mView.getActivity().isFinishing()) {

            mView.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mView.refreshContact(contact);
                }
            });
        }
    }

    /**
     * Starts the intent action for a given contact.
     *
     * @param contactItem contact to handle
     */
    public void startListAction(ContactListContact contactItem) {
        // Nothing happens without a live activity, since every branch below either finishes it or
        // shows UI on it.
        if (mView == null || mView.getActivity() == null || mView.getActivity().isFinishing()) {
            return;
        }

        // Filter the intent depending on the selected option
        ContactValues.ContactsListMode mode = mListData.getListMode();
        // Every ContactsListMode value has a case here. PICK_ALL_CHAT shares the single-number
        // handler. Each handler accepts only certain item types and logs a warning for any other.
        switch (mode) {
            case ADDRESS_BOOK:
                startAddressBookAction(contactItem);
                break;
            case PICK_CONTACT:
                startContactAction(contactItem);
                break;
            case PICK_MULTI_CONTACT:
                startMultiContactAction(contactItem);
                break;
            case MANAGE_BLOCKED_CONTACTS:
                startManageBlockedContactAction(contactItem);
                break;
            case PICK_PHONE_NUMBER:
                /* Fall through */
            case PICK_ALL_CHAT:
                startPhoneNumberAction(contactItem);
                break;
            case PICK_MULTI_PHONE_NUMBER:
                startMultiPhoneNumberAction(contactItem);
                break;
            case PICK_EMAIL:
                startEmailAction(contactItem);
                break;
            case PICK_MULTI_EMAIL:
                startMultiEmailAction(contactItem);
                break;
        }
    }

    /**
     * Starts the intent that will open the contacts' details page
     *
     * @param contactItem contact to handle
     */
    private void startAddressBookAction(ContactListContact contactItem) {
        // The own-profile item is resolved through getMyContact and other items from the cache by
        // id. A contact that cannot be resolved is logged and ignored.
        if (contactItem.getType() == BaseContactListItem.ContactItemType.CONTACT ||
                contactItem.getType() == BaseContactListItem.ContactItemType.MY_PROFILE) {
            Contact contact;

            if (contactItem.getType() == BaseContactListItem.ContactItemType.MY_PROFILE) {
                contact = ContactUtils.getMyContact();
            } else {
                contact = ContactManager.getInstance().getCachedContactById(contactItem.getContactId());
            }

            if (contact == null) {
                ReportManagerAPI.warn("ContactsController", "Contact does not exist");
                return;
            }

            // The basic home screen opens a quick profile dialog instead of a full screen. The tag
            // lookup keeps repeated taps from stacking a second dialog.
            if (mListFilter == ContactValues.ContactsListFilter.ANDROID_BASIC_HOME_SCREEN) {
                FragmentManager fragmentManager = mView.getActivity().getSupportFragmentManager();
                Fragment f = fragmentManager.findFragmentByTag("quick_contact_profile");
                if (f == null) {
                    QuickContactProfileDialog newFragment = QuickContactProfileDialog.newInstance(contact.getId());
                    newFragment.show(fragmentManager, "quick_contact_profile");
                }
            } else {
                // Goes through the local startActivity helper, which shows a toast when the intent
                // is null or no activity can handle it.
                startActivity(IntentCreator.Contacts.openContactProfile(mView.getActivity(), contact));
            }
        } else
            ReportManagerAPI.warn("ContactsController", "Unexpected contact item type: " + contactItem.getType());
    }

    /**
     * Starts the intent to pick a contact (for a Contact type contact)
     *
     * @param contactItem contact to handle
     */
    private void startContactAction(ContactListContact contactItem) {
        // Same resolution as the address-book action, but the contact is returned as the picker
        // result and the activity finishes.
        if (contactItem.getType() == BaseContactListItem.ContactItemType.CONTACT ||
                contactItem.getType() == BaseContactListItem.ContactItemType.MY_PROFILE) {
            Contact contact;

            if (contactItem.getType() == BaseContactListItem.ContactItemType.MY_PROFILE) {
                contact = ContactUtils.getMyContact();
            } else {
                contact = ContactManager.getInstance().getCachedContactById(contactItem.getContactId());
            }

            if (contact == null) {
                ReportManagerAPI.warn("ContactsController", "Contact does not exist");
                return;
            }

            mView.getActivity().setResult(Activity.RESULT_OK,
                    IntentCreator.Contacts.contactPickerResult(contact));
            mView.getActivity().finish();
        } else
            ReportManagerAPI.warn("ContactsController", "Unexpected contact item type: " + contactItem.getType());
    }

    /**
     * Requests an update to the marked contacts (for a Contact type contact)
     *
     * @param contactItem contact to handle
     */
    private void startMultiContactAction(ContactListContact contactItem) {
        // Multi-pick only toggles the contact in the view's selection. The activity stays open so
        // more items can be chosen.
        if (contactItem.getType() == BaseContactListItem.ContactItemType.CONTACT ||
                contactItem.getType() == BaseContactListItem.ContactItemType.MY_PROFILE) {
            Contact contact;

            if (contactItem.getType() == BaseContactListItem.ContactItemType.MY_PROFILE) {
                contact = ContactUtils.getMyContact();
            } else {
                contact = ContactManager.getInstance().getCachedContactById(contactItem.getContactId());
            }

            if (contact == null) {
                ReportManagerAPI.warn("ContactsController", "Contact does not exist");
                return;
            }
            mView.toggleSelected(contact);
        } else
            ReportManagerAPI.warn("ContactsController", "Unexpected contact item type: " + contactItem.getType());
    }

    /**
     * Starts the intent that will open the page to manage the blocked status of a contact's
     * services
     *
     * @param contactItem contact to handle
     */
    private void startManageBlockedContactAction(ContactListContact contactItem) {
        // Volatile blacklist items have no stored contact, so a VolatileContact is built from the
        // raw number. Non-volatile items must still be in the cache.
        if (contactItem.getType() == BaseContactListItem.ContactItemType.BLACKLIST_CONTACT) {
            Contact contact;
            ContactListBlacklistContact blackListContactItem = (ContactListBlacklistContact) contactItem;

            if (blackListContactItem.isVolatile()) {
                final PhoneNumber number = new PhoneNumber(blackListContactItem.getNumber());
                contact = new VolatileContact(number);
            } else {
                contact = ContactManager.getInstance().getCachedContactById(contactItem.getContactId());
                if (contact == null) {
                    ReportManagerAPI.warn("ContactsController", "Contact does not exist");
                    return;
                }
            }

            // When the Blacklist module flag is on, a tap toggles the block directly and the row
            // refreshes on success. Otherwise the screen for managing blocked services opens.
            // blockedContact is a final copy because contact is assigned in two branches and so
            // cannot be captured by the anonymous callback.
            if (ModuleManager.getInstance().isBoolArgumentEnabled("Blacklist",
                    "block_unblock_simple_mode_enable")) {
                final Contact blockedContact = contact;
                BlackListUtils.blockUnblockContact(contact, new BlacklistAPI.BlacklistOperationCallback() {
                    @Override
                    public void onBlacklistOperation(URI contact, boolean success, long servicesAddedMask, long servicesRemovedMask) {
                        if (success) {
                            refreshContactView(blockedContact.getId(), blockedContact);
                        }
                    }
                });
            } else {
                startActivity(IntentCreator.Blacklist.manageBlockedServices(mView.getActivity(), contact));
            }
        } else
            ReportManagerAPI.warn("ContactsController", "Unexpected contact item type: " + contactItem.getType());
    }

    /**
     * Starts the intent that will request the selection of the number of a contact (for a
     * single number type contact)
     *
     * @param contactItem contact to handle
     */
    private void startPhoneNumberAction(ContactListContact contactItem) {
        // A single-number item carries its number. The own-profile item uses the first number of
        // getMyContact, which relies on that profile having at least one number.
        if (contactItem.getType() == BaseContactListItem.ContactItemType.CONTACT_SINGLE_NUMBER ||
                contactItem.getType() == BaseContactListItem.ContactItemType.MY_PROFILE) {

            PhoneNumber number = null;
            if (contactItem.getType() == BaseContactListItem.ContactItemType.CONTACT_SINGLE_NUMBER) {
                number = ((ContactListContactSingleNumber) contactItem).getNumber();
            } else if (contactItem.getType() == BaseContactListItem.ContactItemType.MY_PROFILE) {
                Contact contact = ContactUtils.getMyContact();
                number = contact.getNumbers().get(0);
            }

            pickPhoneNumber(number);
        } else
            ReportManagerAPI.warn("ContactsController", "Unexpected contact item type: " + contactItem.getType());
    }


    /**
     * Requests an update to the marked numbers
     *
     * @param contactItem contact to handle
     */
    private void startMultiPhoneNumberAction(ContactListContact contactItem) {
        // Resolves the number the same way as the single-pick action before deciding whether it
        // may be toggled.
        if (contactItem.getType() == BaseContactListItem.ContactItemType.CONTACT_SINGLE_NUMBER ||
                contactItem.getType() == BaseContactListItem.ContactItemType.MY_PROFILE) {

            PhoneNumber number = null;
            if (contactItem.getType() == BaseContactListItem.ContactItemType.CONTACT_SINGLE_NUMBER) {
                number = ((ContactListContactSingleNumber) contactItem).getNumber();
            } else if (contactItem.getType() == BaseContactListItem.ContactItemType.MY_PROFILE) {
                Contact contact = ContactUtils.getMyContact();
                number = contact.getNumbers().get(0);
            }

            // When the list page is ANDROID NON RCS, RCS numbers cannot be selected
            if (mListFilter != ContactValues.ContactsListFilter.ANDROID_NON_RCS
                    || contactItem.getType() != BaseContactListItem.ContactItemType.CONTACT_SINGLE_NUMBER
                    || !ContactUtils.isRcs(((ContactListContactSingleNumber) contactItem).getNumber())) {
                // Reached unless all three hold: the page is ANDROID_NON_RCS, the item is a
                // single-number item, and its number is RCS. Short-circuiting means the cast runs
                // only for single-number items. Example: on the non-RCS page the own-profile item
                // is still toggled.
                mView.toggleSelected(number);
            }
        } else
            ReportManagerAPI.warn("ContactsController", "Unexpected contact item type: " + contactItem.getType());
    }

    /**
     * Requests the selection of the email of a contact (for a single email type contact)
     *
     * @param contactItem contact to handle
     */
    private void startEmailAction(ContactListContact contactItem) {
        // Only single-email items can be picked; the email comes straight from the item.
        if (contactItem.getType() == BaseContactListItem.ContactItemType.CONTACT_SINGLE_EMAIL) {
            Email email = ((ContactListContactSingleEmail) contactItem).getEmail();
            pickEmail(email);
        } else
            ReportManagerAPI.warn("ContactsController", "Unexpected contact item type: " + contactItem.getType());
    }

    /**
     * Requests an update to the marked emails
     *
     * @param contactItem contact to handle
     */
    private void startMultiEmailAction(ContactListContact contactItem) {
        // Toggles the email in the view's selection without finishing, mirroring the multi-number
        // action.
        if (contactItem.getType() == BaseContactListItem.ContactItemType.CONTACT_SINGLE_EMAIL) {
            Email email = ((ContactListContactSingleEmail) contactItem).getEmail();
            mView.toggleSelected(email);
        } else
            ReportManagerAPI.warn("ContactsController", "Unexpected contact item type: " + contactItem.getType());
    }

    /**
     * Requests the pick-phone-number operation
     *
     * @param number to be picked
     */
    private void pickPhoneNumber(final PhoneNumber number) {
        // Checks the block state against the picker service from the list data. When blocked, the
        // dialog gets a runnable that refetches the number's capabilities and re-enters this
        // method, so the block check runs again before any result is returned.
        final URI numberUri = number.getUri();
        if (BlackListManager.getInstance().isBlocked(numberUri, mListData.getPickerService())) {
            BlackListUtils.showBlockedServiceDialog(numberUri, new Runnable() {
                @Override
                public void run() {
                    CapabilitiesManager.getInstance().fetchCapabilities(numberUri, true);
                    pickPhoneNumber(number);
                }
            }, mListData.getPickerService());
        } else if(mView.getActivity() != null && !mView.getActivity().isFinishing()) {
            // The result is set and the activity finished on the UI thread, since the retry path
            // can arrive from the dialog's runnable.
            mView.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent result = IntentCreator.Contacts.phoneNumberPickerResult(numberUri);
                    mView.getActivity().setResult(Activity.RESULT_OK, result);
                    mView.getActivity().finish();
                }
            });
        }
    }

    /**
     * Requests the pick-email operation
     *
     * @param email to be picked
     */
    private void pickEmail(Email email) {
        // A single pick is wrapped in a one-element list and returned in the multi-email result
        // format, so single and multi email picks return the same shape.
        if (mView.getActivity() != null && !mView.getActivity().isFinishing()) {
            ArrayList<Email> emails = new ArrayList<>();
            emails.add(email);
            Intent result = IntentCreator.Contacts.multiEmailPickerResult(emails);
            mView.getActivity().setResult(Activity.RESULT_OK, result);
            mView.getActivity().finish();
        }
    }

    /**
     * Starts the intent that will request the deletion of the selected contact
     *
     * @param contact to be deleted
     */
    public void deleteContact(final Contact contact) {
        // A null contact is ignored. The SIM check and the dialog set-up run on a new thread, and
        // SIM contacts are refused with a toast before any dialog appears.
        if (contact != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                            "ContactsController", "Deleting contact: " + contact);

                    if (ContactManager.getInstance().isSimContact(contact)) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                                "ContactsController", "SIM contact found: Failed to delete");
                        showMessage(R.string.contacts_sim_contact_not_deleted, false);
                        return;
                    }

                    showDeleteContactDialog(new Runnable() {
                        @Override
                        public void run() {
                            // Runs only after the user confirms. The view hears of the deletion
                            // only when ContactManager reports success.
                            if(ContactManager.getInstance().deleteContact(contact)){
                                mView.onContactDeleted();
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * No dialog is built without a live activity, because every title, message and button label is
     * read from it.
     */
    private void showDeleteContactDialog(final Runnable deleteAction) {
        if (mView.getActivity() == null || mView.getActivity().isFinishing()) {
            return;
        }

        // Prepare the dialog parameters that built it
        DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Delete contact")
                .icon(BaseActivity.getAttributeId(R.attr.warningIcon))
                .title(mView.getActivity().getString(R.string.dialog_delete_contact_title))
                .message(mView.getActivity().getString(R.string.contacts_dialog_delete_confirmation))
                .persistent(true)
                .viewType(DialogParams.ViewType.NONE)
                .addButton(mView.getActivity().getString(R.string.contact_profile_delete),
                        CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
                        new ICustomDialogAction() {
                            // The dialog is dismissed before the delete runs, so it is already
                            // gone when the view reacts to the deletion.
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                // Dismiss the dialog
                                DialogManager.dismissDialog(dialog);

                                deleteAction.run();
                            }
                        })
                .addButton(mView.getActivity().getString(R.string.dialog_cancel),
                        CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE,
                        new ICustomDialogAction() {
                            // Cancel only dismisses; the delete runnable is dropped.
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                // Dismiss the dialog
                                DialogManager.dismissDialog(dialog);
                            }
                        })
                .build();

        // Dispatch the custom build params
        DialogManager.createDialog(params);
    }

    /**
     * Starts the given intent.
     *
     * @param i Intent to start
     */
    private void startActivity(Intent i) {
        // Shows the generic cannot-start toast when the activity is gone. The same toast covers a
        // null intent or one that no activity can handle.
        if (mView.getActivity() == null || mView.getActivity().isFinishing()) {
            showMessage(R.string.contacts_action_cannot_be_started, false);
            return;
        }

        if (i != null && Utils.hasActivityForIntent(i)) {
            mView.getActivity().startActivity(i);
        } else {
            showMessage(R.string.contacts_action_cannot_be_started, false);
        }
    }

    /**
     * Shows a Toast message with the given properties
     *
     * @param msg    Message to show
     * @param isLong Duration of the Toast
     */
    private void showMessage(final int msg, final boolean isLong) {
        // Posts the toast to the UI thread so it can be called from the delete thread and from
        // callbacks. It is dropped silently when the activity is gone.
        if (mView.getActivity() == null || mView.getActivity().isFinishing()) {
            return;
        }

        mView.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mView.getActivity(),
                        mView.getActivity().getString(msg),
                        isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }
}
