/*
 * Turns contacts and vCard files into vCard file transfers sent to chat recipients, and loads
 * received vCard files for display. Contacts picked in the app arrive through handleExternalAction
 * or handleActivityResult and go to processSendContactAsVCard, which checks the file-transfer
 * blacklist first. A single contact opens a dialog where the user ticks which fields to share.
 * Several contacts are sent straight away with their photos. Every path ends in sendVCard, which
 * writes the vCard to a temporary file and hands it to the file transfer manager. The field rows,
 * the photo flag and the parsed-vCard cache are instance state shared by these steps.
 */
package com.calmetra.wmc.chats.controllers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.vcard.VCard;
import com.dortatra.wcl.vcard.VCardGlobals;
import com.dortatra.wcl.vcard.VCardParam;
import com.dortatra.wcl.vcard.VCardProperty;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.blacklist.BlackListManager;
import com.calmetra.wmc.blacklist.BlackListUtils;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.components.AvatarGridBuilder;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.cb.IContactLoadedCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.ContactPhotoBitmap;
import com.calmetra.wmc.contacts.entities.Email;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.VCardUtils;

import it.fastweb.tryllo.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Responsible to handle all vCards operations.
 */
public class VCardController {

    /**
     * Rows of the field-selection dialog currently shown, one per photo, name, number or e-mail;
     * rebuilt each time the dialog opens and read by the check validators and getContactToShare.
     */
    private ArrayList<ShareVCardParamHolder> mParamHolder;
    /**
     * Supplies the hosting activity; callbacks check it for null before building avatars or
     * dialogs.
     */
    private VCardControllerCallback mView;
    /**
     * Decides whether sendVCardContact embeds the photo; set to true for multi-contact sends and
     * recomputed from the photo checkbox when the dialog's share button is pressed.
     */
    private boolean mSendVCardPhoto;
    /**
     * Parsed vCards keyed by file path, holding at most 20 entries; filled by loadVCard and
     * emptied by clearVCardCache.
     */
    private LruCache<String, VCard> mVCardCache;
    
    /**
     * Receives the result of a background vCard load started by getVCard.
     */
    public interface IVCardLoadCallback {

        /**
         * Called on the UI thread after the load; vCard is null when the file held no vCard.
         */
        void onVCardLoaded(VCard vCard);
    }

    /**
     * Links one dialog row's checkbox to the field it stands for; type is a code (60 photo, 61
     * name, 62 number, 63 e-mail, 64 organization) that getContactToShare switches on, and data is
     * the value copied into the shared contact.
     */
    private static class ShareVCardParamHolder {

        private int mType;
        private CompoundButton mCompoundButton;
        private Object mData;

        /**
         * Keeps the checkbox itself rather than its state, so the state is read only when the user
         * presses share.
         */
        public ShareVCardParamHolder(int type, CompoundButton view, Object data) {
            super();
            this.mType = type;
            this.mCompoundButton = view;
            this.mData = data;
        }

        public int getType() {
            return mType;
        }

        public CompoundButton getCompoundButton() {
            return mCompoundButton;
        }

        public Object getData() {
            return mData;
        }
    }

    /**
     * The controller starts with photo sending off and an empty cache; mParamHolder stays null
     * until a selection dialog is shown.
     */
    public VCardController(VCardControllerCallback view) {
        mView = view;
        mSendVCardPhoto = false;
        // The capacity counts entries, since sizeOf is not overridden, so up to 20 vCards are
        // kept.
        mVCardCache = new LruCache<>(20);
    }

    /**
     * Entry point for sending one contact: finds a photo for it, then opens the field-selection
     * dialog; a null contact is ignored.
     */
    private void sendContactAsVCard(final URI to, final Contact contact, final ChatMessage.Tech tech) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "VCardController",
                String.format("sendContactAsVCard to=%s;contact=%s", to, contact));

        if (contact != null) {
            // The user's own profile has its photo at hand, so no contact reload or avatar build
            // is needed.
            if (contact.isMyProfile()) {
                // show the dialog with filters
                sendContactAsVCard(to, contact, tech, ContactUtils.getMyContactPhoto());
            } else {
                // Other contacts are reloaded by id and lookup key so the dialog shows their full
                // data, then their avatar is built asynchronously.
                ContactManager.getInstance().retrieveContact(contact.getId(), contact.getLookupKey(),
                        new IContactLoadedCallback() {
                            @Override
                            public void onContactLoaded(final Contact contact) {
                                // If the activity is gone by the time the contact loads, nothing
                                // further happens and no dialog appears.
                                if (mView.getActivity() != null) {
                                    AvatarGridBuilder.Params params = new AvatarGridBuilder.Params().setShape(
                                            AvatarGridBuilder.Shape.fromConfig(
                                                    R.attr.contact_avatar_style)
                                    ).addContact(contact.getId());
                                    AvatarGridBuilder.start(params,
                                            new AvatarGridBuilder.AvatarBuilderCallback() {
                                                @Override
                                                public void onAvatarCreated(Bitmap avatar,
                                                        ContactPhotoBitmap.AVATAR_TYPE avatarType) {
                                                    // A generated placeholder is passed as null so the
                                                    // dialog offers no photo row and no fake image is
                                                    // sent; a real photo is passed on.
                                                    sendContactAsVCard(to,
                                                            contact, tech,
                                                            avatarType
                                                                    == ContactPhotoBitmap.AVATAR_TYPE.GENERATED_PLACEHOLDER
                                                                    ? null
                                                                    : avatar);
                                                }
                                            });
                                }
                            }
                        }
                );
            }
        }
    }

    /**
     * Exists so both the profile path and the avatar callback reach the dialog through one call.
     */
    private void sendContactAsVCard(final URI to, final Contact contact, final ChatMessage.Tech tech, Bitmap contactPhoto) {
        showVCardSelectInfoDialog(to, contact, tech, contactPhoto);
    }

    /**
     * Builds the vCard from the contact and sends it; the photo is added only when a bitmap exists
     * and mSendVCardPhoto is true, so the flag must be set before this call.
     */
    private void sendVCardContact(final URI to, final Contact contact, final ChatMessage.Tech tech, Bitmap contactPhoto) {
        VCard vCard = contact.toVCard();
        // With the flag off, for example when the photo checkbox was unticked, the vCard goes out
        // without a PHOTO property even if a bitmap was passed.
        if (contactPhoto != null && mSendVCardPhoto) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect on the output bytes.
            contactPhoto.compress(Bitmap.CompressFormat.PNG, 100, baos);
            // NO_WRAP keeps the Base64 text on one line so it can be stored as a single property
            // value.
            String photoEncodedInString = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);

            List<VCardParam> photoParams = new ArrayList<VCardParam>();
            photoParams.add(new VCardParam("BASE64", VCardParam.VCardParamGroup.Encoding));
            photoParams.add(new VCardParam("JPG", VCardParam.VCardParamGroup.Type));

            // The PHOTO property carries the encoded image inline together with its encoding and
            // type parameters.
            VCardProperty photo = new VCardProperty(VCardProperty.VCARD_PHOTO,
                    photoEncodedInString, photoParams);
            vCard.addProperty(photo);
        }

        // Sends the finished vCard to a single recipient.
        sendVCard(to, vCard, tech);
    }

    /**
     * Sends every contact in the list to one recipient without any selection dialog; each contact
     * becomes its own vCard file transfer.
     */
    private void sendMultipleVCardContacts(List<Contact> contacts, final URI to, final ChatMessage.Tech tech) {
        // Set once before the loop because the avatar callbacks below run later, and all of them
        // must see the flag still on.
        mSendVCardPhoto = true; // if send multiple vCard contacts, then we send photo without dialog to choose
        for (Contact contact : contacts) {
            // Own profile is sent at once; other contacts are sent when their reload and avatar
            // build finish, so send order can differ from list order.
            if (contact.isMyProfile()) {
                sendVCardContact(to, contact, tech, ContactUtils.getMyContactPhoto());
            } else {
                ContactManager.getInstance().retrieveContact(contact.getId(), contact.getLookupKey(),
                        new IContactLoadedCallback() {
                            @Override
                            public void onContactLoaded(final Contact contact) {
                                if (mView.getActivity() != null) {
                                    AvatarGridBuilder.Params params = new AvatarGridBuilder.Params().setShape(
                                            AvatarGridBuilder.Shape.fromConfig(
                                                    R.attr.contact_avatar_style)
                                    ).addContact(contact.getId());
                                    AvatarGridBuilder.start(params,
                                            new AvatarGridBuilder.AvatarBuilderCallback() {
                                                @Override
                                                public void onAvatarCreated(Bitmap avatar, ContactPhotoBitmap.AVATAR_TYPE avatarType) {
                                                    // As in the single-contact path, a placeholder
                                                    // avatar means the vCard carries no photo.
                                                    sendVCardContact(to,
                                                            contact, tech,
                                                            avatarType == ContactPhotoBitmap.AVATAR_TYPE.GENERATED_PLACEHOLDER ? null : avatar);
                                                }
                                            });
                                }
                            }
                        }
                );
            }
        }
    }

    /**
     * Shows the dialog that lets the user choose which fields of the contact to share; pressing
     * share builds a reduced contact from the ticked rows and sends it.
     */
    private void showVCardSelectInfoDialog(final URI to, final Contact contact, final ChatMessage.Tech tech, final Bitmap contactPhoto) {
        final Activity context = mView.getActivity();

        if (contact != null) {
            // A fresh list per dialog; the row builders called next fill it, and the button
            // callbacks read it through the field.
            mParamHolder = new ArrayList<>();

            // The row views and their holders are built before the dialog so the share callback
            // can read their checkboxes.
            View dataList = getDialogListData(mView.getActivity(), contact, contactPhoto);

            DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                    .dialogId("Field selection VCard")
                    .icon(BaseActivity.getAttributeId(R.attr.sendVcardDialogIcon))
                    .title(context.getString(R.string.feature_sharevcard_summary))
                    .externalView(dataList)
                    .viewType(DialogParams.ViewType.CUSTOM)
                    .addButton(context.getString(R.string.share_vcard_cancel),
                            CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                                @Override
                                public void onSelection(DialogFragment dialog) {
                                    DialogManager.dismissDialog(dialog);
                                }
                            })
                    .addButton(context.getString(R.string.share_vcard_share),
                            CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                                @Override
                                public void onSelection(DialogFragment dialog) {
                                    // Blocks sharing when no row is ticked; the toast leaves the
                                    // dialog open so the user can pick a field.
                                    if (context != null && !atLeastOneChecked(mParamHolder)) {
                                        Toast.makeText(context, R.string.share_vcard_select_at_least_one_item, Toast.LENGTH_SHORT).show();
                                    } else {
                                        DialogManager.dismissDialog(dialog);
                                        // The reduced contact has to be built before sending,
                                        // because building it also sets the photo flag that
                                        // sendVCardContact reads.
                                        Contact shareContact = getContactToShare(contact);
                                        sendVCardContact(to, shareContact, tech, contactPhoto);
                                    }
                                }
                            })
                    .setCancelAction(new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);
                        }
                    })
                    .setDismissAction(new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);
                        }
                    })
                    .build();


            DialogManager.createDialog(params);
        }
    }

    /**
     * Returns true as soon as any row, of any type, is ticked; an empty list gives false.
     */
    private boolean atLeastOneChecked(ArrayList<ShareVCardParamHolder> paramHolder) {
        boolean atLestOneChecked = false;
        for (ShareVCardParamHolder param : paramHolder) {
            CompoundButton view = param.getCompoundButton();
            if (view.isChecked()) {
                atLestOneChecked = true;
                break;
            }
        }

        return atLestOneChecked;
    }

    /**
     * Builds a copy of the contact holding only the ticked fields, keeping its id and lookup key;
     * for example, with the name and one of two numbers ticked and the photo unticked, it returns
     * that name and that number with no e-mails, and photo sending is turned off.
     */
    private Contact getContactToShare(Contact contact) {

        // Reset first so the photo is sent only if its row is found ticked in the loop below.
        mSendVCardPhoto = false;

        long id = contact.getId();
        String lookupKey = contact.getLookupKey();
        String displayName = null;
        List<PhoneNumber> numbers = new ArrayList<PhoneNumber>();
        List<Email> emails = new ArrayList<Email>();
        List<String> organizations = new ArrayList<String>();

        // Rows are visited in dialog order, so ticked numbers and e-mails keep the order they had
        // on screen.
        for (ShareVCardParamHolder param : mParamHolder) {
            CompoundButton view = param.getCompoundButton();
            if (view.isChecked()) {
                switch (param.getType()) {
                    case 61: // name
                        // A null name is accepted and leaves the display name null, which is also
                        // the result when the name row is unticked.
                        if (param.getData() == null || param.getData() instanceof String) {
                            displayName = (String) param.getData();
                        } else {
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "VCardController",
                                    "unexpected type: " + param.getData().getClass().toString());
                        }
                        break;
                    case 62: // number
                        if (param.getData() instanceof PhoneNumber) {
                            numbers.add((PhoneNumber) param.getData());
                        } else {
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "VCardController",
                                    "unexpected type: " + param.getData().getClass().toString());
                        }
                        break;
                    case 63: // e-mail
                        if (param.getData() instanceof Email) {
                            emails.add((Email) param.getData());
                        } else {
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "VCardController",
                                    "unexpected type: " + param.getData().getClass().toString());
                        }
                        break;
                    case 64: // organization
                        if (param.getData() instanceof String) {
                            organizations.add((String) param.getData());
                        } else {
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "VCardController",
                                    "unexpected type: " + param.getData().getClass().toString());
                        }
                        break;
                    // The photo row carries no value here; ticking it only turns the flag on, and
                    // the bitmap itself is passed separately to sendVCardContact.
                    case 60: // photo
                        mSendVCardPhoto = true;
                        break;
                    default:
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "VCardController",
                                "unexpected param type: " + param.getType());
                        break;
                }
            }
        }

        // Lists start empty, so any field group with no ticked row comes out as an empty list
        // rather than null.
        return new Contact(id, lookupKey, displayName, false, null, numbers, emails, organizations);
    }

    /**
     * Builds the list of contact fields the user can select for sharing.
     *
     * @return The view holding one row per field.
     */
    private View getDialogListData(Activity context, Contact contact, Bitmap contactPhoto) {

        // Rows are inflated into one vertical layout that becomes the dialog's custom view.
        LayoutInflater inflater = context.getLayoutInflater();
        LinearLayout dataList = new LinearLayout(context);
        dataList.setOrientation(LinearLayout.VERTICAL);

        // Row order in the dialog is photo, name, numbers, then e-mails; each builder also appends
        // the matching holders to mParamHolder in that order.
        getDialogPhotoView(dataList, inflater, contactPhoto);
        getDialogNameView(dataList, inflater, contact);
        getDialogNumbers(dataList, inflater, contact);
        getDialogEmails(dataList, inflater, contact);

        // Hides the divider under the final row so the list does not end with a separator; with no
        // rows, getChildAt(-1) returns null and the step is skipped.
        View lastRow = dataList.getChildAt(dataList.getChildCount() - 1);
        if (lastRow != null) {
            View ivDivider = lastRow.findViewById(R.id.ivDivider);
            if (ivDivider != null) {
                ivDivider.setVisibility(View.GONE);
            }
        }

        return dataList;
    }

    /**
     * Adds a photo row only when a real photo exists; with a null bitmap the dialog has no photo
     * option.
     */
    private void getDialogPhotoView(ViewGroup parent, LayoutInflater inflater, Bitmap contactPhoto) {
        if (contactPhoto != null) {
            View row = inflater.inflate(R.layout.vcard_share_select_data_row, null);
            if (row != null) {
                CheckBox checkbox = (CheckBox) row.findViewById(R.id.checkbox);
                TextView tvType = (TextView) row.findViewById(R.id.tvDataType);
                ImageView ivPhoto = (ImageView) row.findViewById(R.id.imageView);

                tvType.setText(mView.getActivity().getString(R.string.share_vcard_photo).toLowerCase(Locale.getDefault()));
                ivPhoto.setImageBitmap(contactPhoto);
                ivPhoto.setVisibility(View.VISIBLE);

                // Type 60 marks the photo row.
                mParamHolder.add(new ShareVCardParamHolder(60, checkbox, contactPhoto));

                parent.addView(row);
            }
        }
    }

    /**
     * Always adds a name row, even when the display name is empty or null.
     */
    private void getDialogNameView(ViewGroup parent, LayoutInflater inflater, Contact contact) {
        View row = inflater.inflate(R.layout.vcard_share_select_data_row, null);
        if (row != null) {
            CheckBox checkbox = (CheckBox) row.findViewById(R.id.checkbox);
            TextView tvType = (TextView) row.findViewById(R.id.tvDataType);
            TextView tvData = (TextView) row.findViewById(R.id.tvDataLabel);

            tvType.setText(mView.getActivity().getString(R.string.share_vcard_name).toLowerCase(Locale.getDefault()));
            tvData.setText(contact.getDisplayName());

            // Type 61 marks the name row; its data is the display name string that
            // getContactToShare copies.
            mParamHolder.add(new ShareVCardParamHolder(61, checkbox, contact.getDisplayName()));

            parent.addView(row);
        }
    }

    /**
     * Adds one row per phone number, each with a listener that stops the user from unticking the
     * last ticked number or e-mail.
     */
    private void getDialogNumbers(ViewGroup parent, LayoutInflater inflater, Contact contact) {
        for(PhoneNumber phoneNumber : contact.getNumbers()) {
            View row = inflater.inflate(R.layout.vcard_share_select_data_row, null);
            if(row != null) {
                CheckBox checkbox = (CheckBox) row.findViewById(R.id.checkbox);
                // Only unticks are checked; validateCheck may tick the box back again, which fires
                // this listener with isChecked true and is ignored.
                checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(!isChecked)
                            validateCheck(buttonView);
                    }
                });
                TextView tvType = (TextView) row.findViewById(R.id.tvDataType);
                TextView tvData = (TextView) row.findViewById(R.id.tvDataLabel);

                tvType.setText(phoneNumber.getLabel());
                tvData.setText(phoneNumber.getNormalizedValue());

                // Type 62 marks a number row; the PhoneNumber object itself is kept so it can be
                // put into the shared contact unchanged.
                mParamHolder.add(new ShareVCardParamHolder(62, checkbox, phoneNumber));

                parent.addView(row);
            }
        }
    }

    /**
     * Same as the number rows but for e-mail addresses, sharing the same rule through
     * validateCheck.
     */
    private void getDialogEmails(ViewGroup parent, LayoutInflater inflater, Contact contact) {
        for(Email email : contact.getEmails()) {
            View row = inflater.inflate(R.layout.vcard_share_select_data_row, null);
            if(row != null) {
                CheckBox checkbox = (CheckBox) row.findViewById(R.id.checkbox);
                checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(!isChecked)
                            validateCheck(buttonView);
                    }
                });
                TextView tvType = (TextView) row.findViewById(R.id.tvDataType);
                TextView tvData = (TextView) row.findViewById(R.id.tvDataLabel);

                tvType.setText(email.getLabel());
                tvData.setText(email.getNormalizedValue());

                mParamHolder.add(new ShareVCardParamHolder(63, checkbox, email));

                parent.addView(row);
            }
        }
    }

    /**
     * Does not allow unchecking the last checked number or e-mail; at least one of them must stay checked.
     */
    private void validateCheck(CompoundButton buttonView) {
        // Only number (62) and e-mail (63) rows count, so a ticked name or photo does not allow
        // the last number or e-mail to be unticked.
        boolean allowUncheck = false;
        for(ShareVCardParamHolder param : mParamHolder) {
            if((param.getType() == 62 || param.getType() == 63)
                    && !param.getCompoundButton().equals(buttonView) && param.getCompoundButton().isChecked()) {
                allowUncheck = true;
            }
        }

        // If any other number or e-mail is still ticked the box stays unticked; otherwise it is
        // ticked again. For example, with two numbers ticked, unticking one leaves the other and
        // the untick holds, while unticking the remaining one sets it back to ticked.
        buttonView.setChecked(!allowUncheck);
    }

	/**
	 * Opens a readable stream for the URI; content URIs go straight to the content resolver, and
	 * any other URI is treated as a file path. A FileNotFoundException is logged and rethrown to
	 * the caller.
	 */
	private InputStream getVCardInputStream(android.net.Uri vCardUri) throws FileNotFoundException {
		InputStream iStream = null;
		try {
			// open the vCard using the content resolver
            if (vCardUri.toString().startsWith("content://")) {
                // Content URIs are opened through their provider with no path check.
                iStream = WmcApplication.getContext().getContentResolver().openInputStream(vCardUri);
            }
            else {
                String path = vCardUri.getPath();
                // Paths inside the app's own data directory are rejected, so a shared URI cannot
                // be used to send the app's private files.
                if (path != null && isInAppDataDir(path)) {
                    throw new FileNotFoundException("vCard file not accessible: " + path);
                }
                // The rebuilt file URI is opened through the same content resolver call as content
                // URIs.
                iStream = WmcApplication.getContext().getContentResolver().openInputStream(
                        Uri.parse("file://" + path));
            }
		} catch (FileNotFoundException e) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "VCardController", "Failed to read vCard file", e);
			throw e;
		}
		
		return iStream;
	}

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     * For example, with data dir /data/user/0/pkg, the path /data/user/0/pkg/../pkg/files/a is
     * inside, while /data/user/0/pkg2/a is not, because of the separator check.
     */
    private static boolean isInAppDataDir(String path) {
        try {
            String dataDir = new File(WmcApplication.getContext().getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Appending the separator keeps a sibling directory whose name merely starts with the
            // data dir's name from counting as inside.
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // If either path cannot be resolved the file is treated as inside the data dir, so it
            // is refused.
            return true;
        }
    }

    /**
     * Reads a vCard file, parses every vCard in it and sends each one to every recipient; read
     * errors are logged and nothing is sent.
     */
    private void sendUriAsVCard(Set<URI> tos, Uri fileUri, ChatMessage.Tech tech) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "VCardController",
                String.format("sendUriAsVCard targets=%s;vCardFile=%s", tos, fileUri));
    	try {
    		InputStream stream = getVCardInputStream(fileUri);

            // get the file content
            int b;
            // Read character by character
            StringBuffer fileContent = new StringBuffer("");
            // Reads one byte at a time and appends each byte as one char.
            while ((b = stream.read()) != -1) {
                fileContent.append((char) b);
            }
            
            // The whole file content becomes one string before parsing.
            String vCardContent = String.valueOf(fileContent);

            // create a VCard object
            List<VCard> vCards = VCard.fromByteArray(vCardContent);
            
            // send the vCards to all recipients
            if (vCards != null) {
            	// Each vCard is a separate transfer per recipient, so 2 recipients and 3 vCards in
            	// the file give 6 transfers.
            	for (URI to : tos) {
            		for (VCard vCard : vCards) {
            			sendVCard(to, vCard, tech);
            		}
            	}
            }
            
            // close the input stream
            stream.close();
            
        } catch (FileNotFoundException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "VCardController", "Failed to read vCard file", e);
            
        } catch (IOException e) {
        	ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "VCardController", "Failed to read vCard file", e);
        }
    }

    /**
     * Common final step of all send paths: the vCard is written to a new temporary file and that
     * file is sent to one recipient.
     */
    private void sendVCard(URI to, VCard vCard, ChatMessage.Tech tech) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "VCardController",
                String.format("sendVCard to=%s;tech=%s;vCard=%s", to, tech, vCard != null ? vCard.getName() : "null"));

        // save the vCard to the temporary folder and send it using file transfer
        String filePathStr = saveVCardToFile(vCard);
        // The file is sent in its original form.
        FileStorePath filePath = new FileStorePath(filePathStr, FileStorePath.View.ORIGINAL);
        // Sends the file to the recipient over the chosen tech; the two null arguments are passed
        // as they stand.
        FileTransferManager.getInstance().sendFileTransfer(to, filePath, null, null, tech);
    }
    
    /**
     * Handles the share-vCard intent action and returns true for it whatever the outcome,
     * including when no recipient is found; any other action returns false. Contacts are sent to
     * one recipient, while file URIs are sent to all of them.
     */
    public boolean handleExternalAction(String action, Bundle extras, ChatMessage.Tech tech) {
    	boolean handled = false;
    	
    	// check if the intent is a share vCard action
    	if ("it.fastweb.tryllo.intent.action.VCARD_SHARE".equals(action)) {
    		// Marked handled before any checks, so every later branch of this action reports it as
    		// handled.
    		handled = true;
    		
    		// check if storage is available
    		if (!StorageManager.getInstance().isAvailable()) {
				// Without storage no temporary vCard file can be written, so only a warning dialog
				// is shown.
				DialogManager.createDialog(ChatUtils.getStorageWarningDialog(mView.getActivity()));
    		}
    		else {
    			// get the recipients
                Set<URI> recipients =
                        (HashSet<URI>) extras.getSerializable("it.fastweb.tryllo.intent.extra.PHONE_NUMBERS");
                 // Falls back to the single-number extra when the number set is missing or empty;
                 // with neither present the action ends without sending.
                 if (recipients == null || recipients.isEmpty()) { // be robust
                     URI number = (URI) extras.getSerializable("it.fastweb.tryllo.intent.extra.PHONE_NUMBER");
                     if (number != null) {
                         recipients = new HashSet<>();
                         recipients.add(number);
                     } else {
                         // not able to get recipient
                         return true;
                     }
                 }
                // check if the intent contains a list of contacts
                ArrayList<Contact> contacts =
                        (ArrayList<Contact>)extras.getSerializable("it.fastweb.tryllo.intent.extra.CONTACTS");
                // The contact list extra takes priority over the single contact and the file URIs.
                if (contacts != null) {
                    // Only one recipient of the set receives contacts; the set is a HashSet, so
                    // with several numbers the chosen one is whichever the iterator returns first.
                    processSendContactAsVCard(contacts, recipients.iterator().next(), tech);
    			}
        		else {
        			// check if the intent contains a single contact
                    Contact contact = extras.getParcelable("it.fastweb.tryllo.intent.extra.CONTACT");
                    if (contact != null) {
                        processSendContactAsVCard(Utils.toArrayList(new Contact[]{contact}), recipients.iterator().next(), tech);
                    }
        			// check if the intent contains a list of uris
        			else {
            			// get the file uris out of the intent
            			List<Uri> fileUris = extras.getParcelableArrayList("it.fastweb.tryllo.intent.extra.FILE_URI");
            			// Each file is read and sent to every recipient; a missing or empty URI
            			// list sends nothing.
            			if (fileUris != null && !fileUris.isEmpty()) {
            				// send all vCards to all recipients
                	    	for (Uri imageFileUri : fileUris) {
                	    		// Named for images but handled here as vCard file URIs.
                	    		sendUriAsVCard(recipients, imageFileUri, tech);
                	    	}        
                		}
        			}
        		}
    		}
    	}
    	
    	// True only for the share-vCard action.
    	return handled;
    }
    
    /**
    * Handles the result of the contact picker, sending the picked contacts as vCards.
     * @param contactUri the recipient of the vCards.
    */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data, URI contactUri, ChatMessage.Tech tech) {

    	// Returns true only for request code 11 with RESULT_OK, even when the intent carries no
    	// contact.
    	boolean handled = false;
    	
        // handle the contact picker selection
        if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
        	handled = true;
        	
        	// A null result intent is handled but sends nothing.
        	if (data != null) {
                ArrayList<Contact> contacts = (ArrayList<Contact>)data.getSerializableExtra("it.fastweb.tryllo.intent.extra.CONTACTS");
                // Falls back to the single-contact extra when the list is missing or empty.
                if (contacts == null || contacts.isEmpty()) { // be robust
                    Contact contact = data.getParcelableExtra("it.fastweb.tryllo.intent.extra.CONTACT");
                    if (contact != null) {
                        contacts = new ArrayList<>();
                        contacts.add(contact);
                    } else {
                        return true;
                    }
                }
                // All picked contacts go to the one recipient passed in.
                processSendContactAsVCard(contacts, contactUri, tech);
			}
        }
    	
    	return handled;
    }

    /**
     * Checks whether file transfer to the recipient is blocked before sending; if so, the send
     * runs only if the blocked-service dialog calls back. One contact opens the field-selection
     * dialog, several are sent directly with photos; an empty or null list does nothing.
     */
    private void  processSendContactAsVCard(final List<Contact> contacts, final URI contactUri, final ChatMessage.Tech tech) {

        if (contacts != null && !contacts.isEmpty()) {
            // Only the single-contact path lets the user choose fields.
            if (contacts.size() == 1) {
                final Contact contact = contacts.get(0);
                // first, check the blacklist
                if (BlackListManager.getInstance().isBlocked(contactUri, CapabilityService.FILE_TRANSFER)) {
                    // show the dialog to the user
                    BlackListUtils.showBlockedServiceDialog(contactUri, new Runnable() {
                        @Override
                        public void run() {
                            // verify if the activity stills running
                            if (mView.getActivity() == null
                                    || mView.getActivity().isFinishing()) {
                                return;
                            }

                            // The send is posted to the UI thread because it builds dialogs and
                            // views, and is skipped when the activity is gone or finishing.
                            mView.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    sendContactAsVCard(contactUri, contact, tech);
                                }
                            });
                        }
                    }, CapabilityService.FILE_TRANSFER);
                } else {
                    sendContactAsVCard(contactUri, contact, tech);
                }
            } else {
                // Same blacklist check as above, leading to the multi-contact send.
                if (BlackListManager.getInstance().isBlocked(contactUri, CapabilityService.FILE_TRANSFER)) {
                    // show the dialog to the user
                    BlackListUtils.showBlockedServiceDialog(contactUri, new Runnable() {
                        @Override
                        public void run() {
                            // verify if the activity stills running
                            if (mView.getActivity() == null
                                    || mView.getActivity().isFinishing()) {
                                return;
                            }

                            mView.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    sendMultipleVCardContacts(contacts, contactUri, tech);
                                }
                            });
                        }
                    }, CapabilityService.FILE_TRANSFER);
                } else {
                    sendMultipleVCardContacts(contacts, contactUri, tech);
                }
            }
        }
    }

    /**
     * Drops all cached parsed vCards.
     */
    public void clearVCardCache() {
        if (mVCardCache != null)
            mVCardCache.evictAll();
    }

    /**
     * Returns the cached vCard for the path at once, or null after starting a background load; the
     * callback is called only in the load case, so callers must handle both the return value and
     * the callback.
     */
    public VCard getVCard(final String filePath, final IVCardLoadCallback callback) {
        VCard vCard = mVCardCache.get(filePath);

        if (vCard == null) {
            // Parsing runs off the UI thread; onPostExecute then calls back on the UI thread.
            AsyncTask<Void, Void, VCard> loadTask = new AsyncTask<Void, Void, VCard>() {

                @Override
                protected VCard doInBackground(Void... params) {
                    return loadVCard(filePath);
                }

                @Override
                protected void onPostExecute(VCard vCard) {
                    // Called with null when the file held no vCard.
                    callback.onVCardLoaded(vCard);
                }
            };

            loadTask.execute();
        }

        // Null here means the result will come through the callback instead.
        return vCard;
    }

    /**
     * Parses the file and keeps only its first vCard, caching it by path for later getVCard calls.
     */
    private VCard loadVCard(String filePath) {
        VCard vCard = null;
        List<VCard> vCards = VCard.loadFromFile(filePath);
        // A file with no vCards is not cached, so each later getVCard call loads it again.
        if (!vCards.isEmpty()) {
            vCard = vCards.get(0);
            mVCardCache.put(filePath, vCard);
        }

        return vCard;
    }

    /**
     * Returns every vCard in the file, parsed anew each time and not cached.
     */
    public List<VCard> getVCardList(String filePath) {
        return VCard.loadFromFile(filePath);
    }

    private String saveVCardToFile(VCard vCard) {
        // temporary folder path
        String filePath = StorageManager.getInstance().getTemporaryFilesPath();

        // add a / at the end of the file path if it's not there already
        if (filePath.charAt(filePath.length() - 1) != '/') {
            // Makes sure the file name is appended as a child of the temporary folder.
            filePath += "/";
        }
        // generate a file name

        String vCardName = vCard.getName() == null ? VCardUtils.getName(vCard).toString() : vCard.getName();
        // Keeps only ASCII letters and digits, so a name such as "Anna-Maria O'Neil" becomes
        // "AnnaMariaONeil".
        if (!TextUtils.isEmpty(vCardName)) {
            // remove all characters except letters and digits
            vCardName = vCardName.replaceAll("[^A-Za-z0-9]","");
        }
        // A name made only of removed characters, such as "??", ends up empty and falls back to
        // "vcard".
        if (TextUtils.isEmpty(vCardName)) {
            // fall back to a default file name
            vCardName = "vcard";
        }

        // The file gets the .vcard extension, for example "<temp folder>/AnnaMariaONeil.vcard".
        filePath += vCardName + ".vcard";
        // Gives a unique name when a file with the same name already exists, so sending the same
        // contact twice keeps two separate files.
        filePath = StorageManager.getInstance().ensureFileIsUnique(filePath);
        // Written in vCard 3.0 format.
        if (!vCard.saveToFile(filePath, VCardGlobals.VCardVersion.VCARD_3_0)) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "VCardController",
                    "Error saving vcard file to path: " + filePath);
            filePath = null;
        }

        // Returns the written path, or null when saving failed.
        return filePath;
    }

}
