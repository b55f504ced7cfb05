package com.calmetra.wmc.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.dortatra.wcl.PresenceData;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.ICapabilitiesManager;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.cb.IContactPhotoLoadedCallback;
import com.calmetra.wmc.contacts.editor.ui.ContactEditorDialog;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.ContactPhotoBitmap;
import com.calmetra.wmc.contacts.entities.MyContact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.entities.VolatileContact;
import com.calmetra.wmc.contacts.list.entities.BaseContactListItem;
import com.calmetra.wmc.contacts.list.entities.ContactListBlacklistContact;
import com.calmetra.wmc.contacts.list.entities.ContactListContact;
import com.calmetra.wmc.contacts.tasks.ContactPhotoBlurTask;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.myprofile.MyProfileManager;
import com.calmetra.wmc.presence.PresenceManager;
import com.calmetra.wmc.storage.StorageManager;

import it.fastweb.tryllo.R;

import java.text.Collator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactUtils {

    /**
     * Avatar's standard width
     */
    public static int sAvatarWidth = 0;
    /**
     * Avatar's standard height
     */
    public static int sAvatarHeight = 0;
    /**
     * Collator with primary strength, used to compare contact names
     */
    public static Collator sCollator = Collator.getInstance();
    /**
     * The RawContacts mode read from the "Contacts" module configuration.
     */
    private static ContactValues.RawContactsMode sCurrentRawContactsMode = null;
    static {
        // Primary strength compares base letters only, so case and accent differences count as
        // equal when sorting names.
        sCollator.setStrength(Collator.PRIMARY);
        // Resources are read when the class is first loaded, so the application context must
        // already exist by then.
        sAvatarWidth = WmcApplication.getContext().getResources().getDimensionPixelSize(R.dimen.others_avatar_size);
        sAvatarHeight = WmcApplication.getContext().getResources().getDimensionPixelSize(R.dimen.avatar_size_small);
    }

    /**
     * Data columns the contact info values are mapped to, in order.
     */
    private static String[] sDataColumns = new String[]{"data1", "data2", "data3", "data4"};

    /**
     * Loads the contact photo into the image view, providing a
     * custom thumbnail image, the ability to blur the photo and also indicates
     * if the default image should not be shown (if he has one yet)
     *
     * @param activity        The activity responsible for the UI.
     * @param contactId       The contact identifier
     * @param view            the image where the photo will be set
     * @param customImage     in case he does not have an avatar,show this default photo
     * @param fade            Fade between old and new image (not effective with new image
     *                        is null)
     * @param blur            true if the photo should be blurred, false otherwise
     * @param force           if true the photo will be loaded no matter if the current one
     *                        is different than the new one.
     * @param originalPhoto   the photo currently shown, compared with the new one
     * @param onPostExecuteCB callback run after the photo has been handed to the view
     */
    @Deprecated
    public static void loadContactPhoto(final Activity activity, final long contactId, final ImageView view, final int customImage,
                                        final boolean fade, final boolean blur, final boolean force, final Bitmap originalPhoto, final Runnable onPostExecuteCB) {

        // On a null view the method returns before the manager is asked, so no photo-loaded
        // callback is registered and onPostExecuteCB never runs.
        if (view == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "ContactUtils", "Provided view container is null!");
            return;
        }

        // ask the manager for the contact photo; the callback reloads it once available
        ContactPhotoBitmap photo = ContactManager.getInstance().getContactPhoto(contactId, true, new IContactPhotoLoadedCallback() {
            @Override
            public void onPhotoLoaded(long contactId) {
                // This re-enters the whole method with the same arguments once the manager has the
                // photo. The contactId here is the callback's own parameter, which shadows the
                // outer one.
                loadContactPhoto(activity, contactId, view, customImage, fade, blur, force,
                        originalPhoto, onPostExecuteCB);
            }
        });

        // if there is one photo set
        if (photo != null) {
            // When the manager has no photo yet, nothing is set on the view now; the callback
            // above does the work later.
            setContactPhoto(activity, view, originalPhoto, photo, force, fade, blur, customImage);

            // This runs on the calling thread right after setContactPhoto hands work to the UI
            // thread, so it can run before the view shows the new image, and before the blur task
            // finishes. It only runs when a photo was available; otherwise it runs on the reload
            // triggered by the callback.
            if (onPostExecuteCB != null) {
                onPostExecuteCB.run();
            }
        }
    }

    /**
     * Loads the contact photo into the image view for the current
     * volatile contact
     *
     * @param avatarIv Image view where the volatile contact photo will be set
     */
    @Deprecated
    public static void loadVolatilePhoto(final ImageView avatarIv) {
        if (avatarIv != null) {
            ContactPhotoBitmap avatar = ContactManager.getInstance().getContactPhoto(-1L, true, null);
            avatarIv.setImageBitmap(avatar == null ? null : avatar.getAvatar());
        }
    }

    /**
     * Sets the resulting photo of one contact into the image view.
     *
     * @param activity      The activity responsible for the UI.
     * @param view          the image where the photo will be set
     * @param originalPhoto the photo currently shown, compared with the new one
     * @param photo         the photo object got from the manager
     * @param force         if true the photo will be loaded no matter if the current one
     *                      is different than the new one.
     * @param fade          Fade between old and new image (not effective with new image
     *                      is null)
     * @param blur          true if the photo should be blurred, false otherwise
     * @param customImage   in case he does not have an avatar,show this default photo
     */
    private static void setContactPhoto(final Activity activity, final ImageView view, final Bitmap originalPhoto,
                                        final ContactPhotoBitmap photo, final boolean force, final boolean fade, final boolean blur, final int customImage) {
        // just update if new photo needs to be loaded or that the current photo
        // is
        // different than the new one available (so we won't let it blinking)
        if (force || !BitmapUtils.compareBitmaps(originalPhoto, photo.getAvatar())) {

            // Without an activity nothing is shown, even when force is true, because every view
            // update goes through runOnUiThread.
            if (activity != null) {

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        boolean showDefaultPhototHiRes = ModuleManager.getInstance().isBoolArgumentEnabled("ContactProfile",
                                "show_dafault_hi_res_photo");

                        if (blur || fade) {

                            // photo.update changes the ContactPhotoBitmap the caller passed in,
                            // replacing its content with the default avatar for id -1.
                            if (customImage != -1 && photo.getAvatarType() != ContactPhotoBitmap.AVATAR_TYPE.PHOTO) {
                                // at this point we don't have photo available for the
                                // contact, use the default avatar instead
                                photo.update(ContactManager.getInstance().getContactPhoto(-1L, true, null));
                            }

                            // if going to show photo
                            if (photo.getAvatar() != null && (photo.getAvatarType() == ContactPhotoBitmap.AVATAR_TYPE.PHOTO || showDefaultPhototHiRes)) {
                                // blur and/or fade the photo avatar
                                new ContactPhotoBlurTask(activity, view, photo, fade, blur).execute();
                            }

                        } else {
                            // custom icon provided.
                            if (customImage != -1 && photo.getAvatarType() != ContactPhotoBitmap.AVATAR_TYPE.PHOTO) {
                                // show the default avatar
                                if (showDefaultPhototHiRes) {
                                    // When the hi-res default flag is off, the view is left as it
                                    // was in this branch; it is not cleared.
                                    view.setImageResource(customImage);
                                }
                            } else {
                                // normal use case, where there is a custom
                                // avatar
                                // or a photo for the contact
                                view.setImageBitmap(photo.getAvatar());
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Maps the contact info values (1 to 4), in order, to the data columns.
     * Empty values are skipped.
     *
     * @param info The contact info to be associated with some contact.
     * @return The map of data column to value.
     */
    public static Map<String, String> getDataValues(String... info) {
        // Values map by position. For example, ("a", "", "c") gives {data1=a, data3=c}. Null and
        // empty values are skipped, anything past the fourth value is ignored, and no arguments
        // gives an empty map.
        Map<String, String> tmpValues = new HashMap<String, String>();
        for (int i = 0; i < info.length && i < sDataColumns.length; i++) {
            String value = info[i];
            if (!TextUtils.isEmpty(value)) {
                tmpValues.put(sDataColumns[i], value);
            }
        }
        return tmpValues;
    }

    /**
     * Get a cached contact from memory by phone number
     *
     * @param number URI with the phone number
     * @return Contact object or null if contact is not on memory
     */
    public static Contact getCachedContact(URI number) {
        // The number is converted to international form so it matches the key used by the number
        // cache.
        String internationalNumber = ChatUtils.getInternationalUsername(number);
        return getCachedContact(internationalNumber);
    }

    /**
     * Get a cached contact from memory by phone number
     *
     * @param internationalNumber Number already on an international format
     * @return Contact object or null if contact is not on memory
     */
    public static Contact getCachedContact(String internationalNumber) {
        Contact contact = null;

        Set<Contact> contacts = ContactManager.getInstance().getCachedContactsByNumber(internationalNumber);
        if (contacts != null && !contacts.isEmpty()) {
            // Several cached contacts can share a number. Only the first one the set's iterator
            // yields is returned.
            contact = contacts.iterator().next();
        }
        return contact;
    }

    /**
     * Get a contact in cache memory for a contact list item
     *
     * @param listItem list contact.
     * @return Contact, a volatile contact for a volatile blocked item, or null if
     * the id is not in the contacts cache.
     */
    public static Contact getCachedContact(ContactListContact listItem) {
        Contact contact = null;

        // The cast below relies on every BLACKLIST_CONTACT item being a
        // ContactListBlacklistContact.
        if (listItem.getType() == BaseContactListItem.ContactItemType.BLACKLIST_CONTACT) {

            ContactListBlacklistContact blockedItem = (ContactListBlacklistContact) listItem;

            // if is for a volatile contact
            if (blockedItem.isVolatile()) {
                // create a volatile contact for the
                // number
                PhoneNumber number = new PhoneNumber(blockedItem.getNumber());
                // A new VolatileContact is built on every call for blocked numbers that have no
                // stored contact; it is not put in the cache.
                contact = new VolatileContact(number);
            } else {
                contact = ContactManager.getInstance().getCachedContactById(listItem.getContactId());
            }
        } else {
            contact = ContactManager.getInstance().getCachedContactById(listItem.getContactId());
        }

        return contact;
    }

    /**
     * Returns the RawContacts mode defined in the "Contacts" module configuration.
     *
     * @return The raw contacts mode.
     */
    public static ContactValues.RawContactsMode getRawContactsMode() {

        ContactValues.RawContactsMode mode = null;

        // raw contacts only available for Android DS
        if (Preferences.getContactsDataSource() == ContactValues.ContactsDataSource.ANDROID && Preferences.isRawContactsIntegrationEnabled()) {
            // The mode is read from the module configuration once and kept for the life of the
            // process. Later configuration changes are not picked up. valueOf throws if the
            // configured string is null or is not a RawContactsMode constant.
            if (sCurrentRawContactsMode == null) {
                String configMode = ModuleManager.getInstance().getStringArgument("Contacts", "raw_contacts_mode");
                sCurrentRawContactsMode = ContactValues.RawContactsMode.valueOf(configMode);
            }

            mode = sCurrentRawContactsMode;
        } else {
            // The cache is neither read nor written here, so turning integration back on later
            // still uses the first mode read.
            mode = ContactValues.RawContactsMode.DISABLED;
        }

        return mode;
    }

    /**
     * Shows a pop up which asks for a confirmation to import all the contacts
     * from the native address book.
     *
     * @param activity The activity responsible for the UI.
     */
    public static void showImportContactsConfirmationDialog(final Activity activity) {
        if (activity != null) {
            ICustomDialogAction onSelectedAction = null;
            // Low priority with a fixed dialog id, so the DialogManager handles this dialog
            // through that id.
            DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                    .dialogId("Import contacts").icon(BaseActivity.getAttributeId(R.attr.warningIcon))
                    .title(activity.getString(R.string.dialog_import_contacts_title))
                    .message(activity.getString(R.string.dialog_import_contacts_body)).viewType(DialogParams.ViewType.NONE);

            onSelectedAction = new ICustomDialogAction() {

                @Override
                public void onSelection(DialogFragment fragment) {
                    // The dialog is dismissed before the toast and the import start.
                    DialogManager.dismissDialog(fragment);

                    // Import contact list from address book
                    Toast.makeText(activity, R.string.importing_contacts, Toast.LENGTH_SHORT).show();
                    // The import starts only from the positive button; cancel only dismisses the
                    // dialog.
                    ContactManager.getInstance().importContacts();
                }
            };

            builder.addButton(activity.getString(R.string.dialog_import), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, onSelectedAction);

            onSelectedAction = new ICustomDialogAction() {

                @Override
                public void onSelection(DialogFragment fragment) {
                    DialogManager.dismissDialog(fragment);
                }
            };

            builder.addButton(activity.getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, onSelectedAction);

            DialogParams params = builder.build();

            // create the pop up
            DialogManager.createDialog(params);
        }
    }

    /**
     * Shows the contact editor, as a dialog on tablets when the contacts data
     * source is not Android, otherwise by starting the intent.
     *
     * @param intent The intent to get. It should contain contact information
     */
    public static void showEditContact(FragmentActivity activity, Intent intent) {

        // On tablets with a non-Android data source, the editor is shown as a dialog in this
        // activity; every other case leaves the editing to whatever activity the intent resolves
        // to.
        if (DeviceUtils.isTablet() && Preferences.getContactsDataSource() != ContactValues.ContactsDataSource.ANDROID) {
            ContactEditorDialog contactEditorDialog = ContactEditorDialog.newInstance(intent);
            contactEditorDialog.show(activity.getSupportFragmentManager(), "edit contact");
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Gets a proper path for a new downloaded/decoded avatar for the given
     * contact.
     *
     * @param contact The contact associated with the avatar
     * @return the full path for the avatar file
     */
    public static String getAvatarFilePath(Contact contact) {

        String displayName = contact.getDisplayName();

        // building avatar name
        String avatarName = Utils.allCharsToAscii(displayName);
        // Only plain spaces are replaced. The millisecond timestamp keeps repeated avatars for the
        // same name apart, for example "Ana Rita" becomes "Ana_Rita_<millis>.jpg".
        avatarName = avatarName.replaceAll(" ", "_");

        String path = Preferences.getAvatarFilesPath(StorageManager.getInstance().getDefaultPath()) + avatarName + "_"
                + System.currentTimeMillis() + ".jpg";

        return path;
    }

    /**
     * Determines if the contact has at least one RCS number
     *
     * @param c The reference to the contact
     * @return true if at least one number is RCS capable; false otherwise
     */
    public static boolean isRcs(Contact c) {
        // Returns at the first RCS-capable number; a contact with no numbers gives false.
        List<PhoneNumber> numbers = c.getNumbers();
        for (PhoneNumber pn : numbers) {
            if (isRcs(pn)) {

                return true;
            }
        }

        return false;
    }

    /**
     * Determines if the number is RCS capable
     *
     * @param pn The reference to the phone number
     * @return true if the capabilities of the number are RCS; false otherwise.
     */
    public static boolean isRcs(PhoneNumber pn) {
        ICapabilitiesManager capsManager = CapabilitiesManager.getInstance();
        Capabilities capabilities = capsManager.retrieveCapabilities(pn, false, null);
        // A number with no known capabilities counts as not RCS.
        return capabilities != null && capabilities.isRCSe();
    }

    /**
     * Returns a MyContact instance loaded for the My Profile operations.
     *
     * @return A MyContact instance, or null if there is no presence profile
     */
    public static MyContact getMyContact() {

        // A new MyContact is built from presence on each call, unlike getMyProfileContact, which
        // returns the instance held by MyProfileManager.
        PresenceData presence = PresenceManager.getInstance().getMyProfile();
        if (presence == null) {
            return null;
        }

        MyContact contact = new MyContact();

        // The contact gets exactly one number, the presence peer.
        PhoneNumber number = new PhoneNumber(presence.getPeer());
        contact.addNumber(number);

        contact.setDisplayName(presence.getAlias());
        Bitmap photo = BitmapUtils.getBitmap(presence.getPicture());
        contact.setPhoto(photo);

        return contact;
    }

    /**
     * Gets the user's photo from the user presence
     *
     * @return Bitmap photo, or null if there is no presence profile
     */
    public static Bitmap getMyContactPhoto() {

        PresenceData presence = PresenceManager.getInstance().getMyProfile();
        if (presence == null) {
            return null;
        }
        return BitmapUtils.getBitmap(presence.getPicture());
    }

    /**
     * Returns the MyContact stored in the MyProfileManager.
     *
     * @return The My Contact held by MyProfileManager
     */
    public static MyContact getMyProfileContact() {
        return MyProfileManager.getInstance().getProfile();
    }

    /**
     * Verify if the contact has the requested number and return the respectively
     * label if it has one.
     *
     * @param c      Contact to verify
     * @param number Number to search
     * @return Label of the number or null
     */
    public static String getNumberLabel(Contact c, String number) {
        String numberLabel = null;
        if (c != null && number != null) {
            List<PhoneNumber> numbers = c.getNumbers();
            if (numbers != null && !numbers.isEmpty()) {
                for (PhoneNumber num : numbers) {
                    // The first matching number wins. The result is null when nothing matches or
                    // when the matching number has no label.
                    if (num.sameAs(number)) {
                        numberLabel = num.getLabel();
                        break;
                    }
                }
            }
        }

        return numberLabel;
    }
}
