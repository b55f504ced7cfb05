package com.calmetra.wmc.contacts.editor.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.DialogFragment;
import android.support.v4.text.BidiFormatter;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.PresenceData;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.vcard.VCard;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.calls.utils.CallUtils;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactsController;
import com.calmetra.wmc.contacts.cb.ContactsControllerCallback;
import com.calmetra.wmc.contacts.editor.ContactEditorUtils;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.ContactPhotoBitmap;
import com.calmetra.wmc.contacts.entities.Email;
import com.calmetra.wmc.contacts.entities.MyContact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.myprofile.MyProfileManager;
import com.calmetra.wmc.presence.PresenceManager;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.storage.cache.ImageResizer;
import com.calmetra.wmc.utils.BitmapUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.PermissionUtils;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.VCardUtils;

import it.fastweb.tryllo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Contact editor
 */
public class ContactEditorFragment extends BaseFragment implements ContactsControllerCallback {

	private static final String EXTRA_ACTION = "it.fastweb.tryllo.intent.extra.ACTION";
	private static final String EXTRA_CONTACT_ID = "it.fastweb.tryllo.intent.extra.CONTACT_ID";
	private static final String EXTRA_VCARD = "it.fastweb.tryllo.intent.extra.EXTRA_VCARD";
	private static final String INTENT_EXTRA_CAMERA_PICTURE = "it.fastweb.tryllo.intent.extra.CAMERA_PICTURE";
	private static final String INTENT_NEW_CONTACT = "it.fastweb.tryllo.intent.action.NEW_CONTACT";
	private static final String INTENT_EDIT_CONTACT = "it.fastweb.tryllo.intent.action.EDIT_CONTACT";
	private static final String INTENT_EDIT_PROFILE = "it.fastweb.tryllo.intent.action.EDIT_PROFILE";
	private static final String INTENT_OPEN_VCARD = "it.fastweb.tryllo.intent.action.OPEN_VCARD";

	private static final int CAMERA_PICTURE_REQUEST_CODE = 23;
	private static final int GALLERY_REQUEST_CODE = 24;
	private static final int AVATAR_SIZE = 140;

	private ContactsController mContactsController;
	private List<PhoneNumberSkeleton> mCurrentNumbers;
	private List<EmailSkeleton> mCurrentEmails;
	private Contact mContact;
	private Bitmap mContactPhoto;
	private String mAlias;
	private TextWatcher mNumbersTextWatcher;
	private TextWatcher mEmailsTextWatcher;
	private LayoutInflater mInflater;
	private boolean mIsDownloadCancelled = false;
	private String mAction;

	public ContactEditorFragment() {
		TAG = ContactEditorFragment.class.getSimpleName();

		mCurrentNumbers = new ArrayList<>();
		mCurrentEmails = new ArrayList<>();
		// The controller reports back through this fragment's callbacks.
		mContactsController = new ContactsController(this);
	}

	/**
	 * Creates a new instance of {@link ContactEditorFragment}
	 *
	 * @param i The intent containing the arguments for the fragment
	 * @return The new instance of the fragment
	 */
	public static ContactEditorFragment newInstance(Intent i) {
		ContactEditorFragment f = new ContactEditorFragment();
		f.setArguments(i);
		return f;
	}

	/**
	 * Creates a new instance of {@link ContactEditorFragment}
	 *
	 * @param b The bundle containing the arguments for the fragment
	 * @return The new instance of the fragment
	 */
	public static ContactEditorFragment newInstance(Bundle b) {
		ContactEditorFragment f = new ContactEditorFragment();
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onCreateView");
		return inflater.inflate(R.layout.contact_editor, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mInflater = LayoutInflater.from(getActivity());

		Bundle args = getArguments();
		if (args == null) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Failed to open contact editor: Bundle does not exist");
			finish();
			return;
		}

		mAction = args.getString(EXTRA_ACTION);
		if (TextUtils.isEmpty(mAction)) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Failed to open contact editor: Action does not exist");
			finish();
			return;
		}

		// New contacts may be prefilled from plain "name" and "phone" extras.
		if (INTENT_NEW_CONTACT.equals(mAction)) {
			mContact = new Contact();
			if (args.containsKey("name")) {
				mContact.setFirstName(args.getString("name"));
			}
			if (args.containsKey("phone")) {
				mContact.addNumber(new PhoneNumber(args.getString("phone")));
			}
		} else if (INTENT_EDIT_CONTACT.equals(mAction)) {
			long contactId = args.getLong(EXTRA_CONTACT_ID);
			Contact cachedContact = ContactManager.getInstance().getCachedContactById(contactId);
			if (cachedContact == null) {
				ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Failed to open contact editor: Bundle does not exist");
				finish();
				return;
			}
			// Edit mode returns before setUIComponents. The screen is built when the controller
			// delivers the contact through refreshContact.
			mContactsController.loadContact(contactId, cachedContact.getLookupKey());
			return;
		} else if (INTENT_EDIT_PROFILE.equals(mAction)) {
			mContact = ContactUtils.getMyProfileContact();
			if (mContact == null) {
				mContact = new MyContact();
			} else {
				// The profile photo is read up front so the header can show it without another
				// load.
				mContactPhoto = ((MyContact)mContact).getPhoto();
			}
		} else if (INTENT_OPEN_VCARD.equals(mAction)) {
			// Only the first card in the string is used.
			VCard vCard = VCard.fromByteArray(args.getString(EXTRA_VCARD)).get(0);
			mContact = new Contact(vCard);
			mContactPhoto = VCardUtils.getPhotoBitmap(vCard);
		}

		setUIComponents();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Only edit mode follows the stored contact through the controller.
		if (INTENT_EDIT_CONTACT.equals(mAction)) {
			mContactsController.resume(mContact);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (INTENT_EDIT_CONTACT.equals(mAction)) {
			mContactsController.pause();
		}
	}

	/***
	 * Closes the dialog or the activity
	 */
	private void finish() {
		// When hosted in a dialog, only the dialog is dismissed. Otherwise the activity is
		// finished, and nothing happens when the fragment is detached.
		if(isDialog()) {
			((DialogFragment) getParentFragment()).dismiss();
		} else if(getActivity() != null) {
			getActivity().finish();
		}
	}

	/**
	 * Checks if this fragment is inside a {@link DialogFragment}
	 *
	 * @return true if it is a dialog, false otherwise
	 */
	private boolean isDialog() {
		return getParentFragment() != null && getParentFragment() instanceof DialogFragment;
	}

	/**
	 * Initializes the UI components
	 */
	private void setUIComponents() {
		if (mContact == null) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Contact does not exist. This screen will close");
			finish();
			return;
		}

		setHeaderUIComponents();

		// Aux container for the data sections
		ViewGroup dataSectionsContainer = (ViewGroup) getView().findViewById(R.id.dataSectionsContainer);
		// My Profile alias
		setMyProfileUIComponents(dataSectionsContainer);
		// Phone Numbers
		setPhoneUIComponents(dataSectionsContainer);
		// Emails
		setEmailUIComponents(dataSectionsContainer);
		// Action bar
		setActionBar();
	}

	/**
	 * Initialize the action bar
	 */
	private void setActionBar() {
		if (getView() != null) {
			ActionBar actionBar = (ActionBar) getView().findViewById(R.id.actionbar);
			actionBar.setDisplayOptions(35);
			actionBar.setBackAction(getBackAction());

			Action doneAction = getDoneAction();
			// Done is enabled only while at least one row holds a valid phone number.
			doneAction.setEnabled(hasValidPhoneNumbers());

			actionBar.setTitle(getActionBarTitle());

			ActionBar.ActionsTransaction transaction = actionBar.newActionsTransaction();
			transaction.addAction(doneAction);
			transaction.commit();
		}
	}

	/**
	 * Updates the state of the done action in the action bar
	 */
	private void updateActionBarState() {
		if (getView() != null) {
			ActionBar actionBar = (ActionBar) getView().findViewById(R.id.actionbar);
			// This runs on every keystroke in a number row and after a row is removed. It rebuilds
			// the Done action rather than updating the existing one.
			ActionBar.ActionsTransaction transaction = actionBar.newActionsTransaction();
			Action doneAction = getDoneAction();
			doneAction.setEnabled(hasValidPhoneNumbers());
			transaction.addAction(doneAction);
			transaction.commit();
		}
	}

	/**
	 * Retrieves the back action displayed on the left side of the action bar
	 *
	 * @return The {@link Action}
	 */
	private Action getBackAction() {
		return new Action("Back").setAction(new Action.IAction() {
			@Override
			public void execute() {
				finish();
			}
		});
	}

	/**
	 * Retrieves the done action displayed on the right side of the action bar
	 *
	 * @return The {@link Action}
	 */
	private Action getDoneAction() {
		return new Action("Done")
			.setIcon(BaseActivity.getAttributeId(R.attr.actionBarDoneIcon))
			.setTitle(getString(R.string.done))
			.setAction(new Action.IAction() {
				@Override
				public void execute() {
					saveContact();
					// Saving and closing happen in the same tap, with no confirmation step.
					finish();
				}
			});
	}

	/**
	 * Retrieves the action bar title
	 *
	 * @return The title
	 */
	private String getActionBarTitle() {
		final String title;
		if (INTENT_EDIT_CONTACT.equals(mAction)) {
			title = getString(R.string.contacts_list_edit_contact);
		} else if (INTENT_EDIT_PROFILE.equals(mAction)) {
			title = getString(R.string.myprofile);
		} else {
			title = getString(R.string.contacts_list_add_contact);
		}
		return title;
	}

	/**
	 * Initializes the header components
	 */
	private void setHeaderUIComponents() {
		final ImageView ivPhoto = (ImageView) getView().findViewById(R.id.avatar_image_view);
		// The profile's own photo is shown directly. Every other case loads the contact photo and
		// resolves mContactPhoto in the callback.
		if (INTENT_EDIT_PROFILE.equalsIgnoreCase(mAction) && mContactPhoto != null) {
			loadContactPhoto(ivPhoto);
		} else {
			ContactUtils.loadContactPhoto(getActivity(), mContact.getId(), ivPhoto, -1, false, false, false, null, new Runnable() {
				@Override
				public void run() {
					ContactPhotoBitmap avatar = ContactManager.getInstance().getContactPhoto(mContact.getId(), false, null);
					// A placeholder avatar counts as no photo, so it is never kept as the
					// contact's picture.
					if (avatar.getAvatarType() != ContactPhotoBitmap.AVATAR_TYPE.DEFAULT_PLACEHOLDER) {
						mContactPhoto = avatar.getAvatar();
					} else {
						mContactPhoto = null;
					}
					loadContactPhoto(ivPhoto);
				}
			});
		}
		ivPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPhotoPickerDialog();
			}
		});

		EditText etFirstName = (EditText) getView().findViewById(R.id.firstName);
		setText(etFirstName, mContact.getFirstName());
		etFirstName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The name is stored trimmed, while the field keeps the text as typed.
				mContact.setFirstName(s.toString().trim());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Not necessary
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Not necessary
			}
		});

		EditText etSurname = (EditText) getView().findViewById(R.id.surname);
		setText(etSurname, mContact.getSurname());
		etSurname.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mContact.setSurname(s.toString().trim());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Not necessary
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Not necessary
			}
		});

		EditText etOrganization = (EditText) getView().findViewById(R.id.organization);
		// This watcher is attached before the setText below, so the initial value also passes
		// through setOrganization and rewrites index 0 with itself.
		etOrganization.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				setOrganization(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Not necessary
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Not necessary
			}
		});
		if (mContact.getOrganizationsCount() > 0) {
			setText(etOrganization, mContact.getOrganizations().get(0));
		}
	}

	/**
	 * Applies bidirectional texts to a {@link TextView}. If the text to be
	 * applied has RTL directionality the gravity is set to RIGHT
	 *
	 * @param view The view
	 * @param text The text
	 */
	private void setText(TextView view, String text) {
		// RTL text is wrapped with directional marks and aligned right; everything else is aligned
		// left.
		if (BidiFormatter.getInstance().isRtl(text)) {
			String rtlText = BidiFormatter.getInstance().unicodeWrap(text);
			view.setText(rtlText);
			view.setGravity(Gravity.RIGHT);
		} else {
			view.setText(text);
			view.setGravity(Gravity.LEFT);
		}
	}

	/**
	 * Sets a new contact photo
	 *
	 * @param photo The new photo
	 */
	private void setContactPhoto(final Bitmap photo) {
		// This may be called from a background thread (see the storage branch of setPhoto). The
		// field is set here and the view update is posted to the UI thread. Nothing is shown if
		// the fragment is detached.
		mContactPhoto = photo;
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ImageView ivPhoto = (ImageView) getView().findViewById(R.id.avatar_image_view);
					loadContactPhoto(ivPhoto);
				}
			});
		}
	}

	/***
	 * Loads the contact photo and sets it to an {@link ImageView}
	 *
	 * @param ivPhoto The {@link ImageView}
	 */
	private void loadContactPhoto(ImageView ivPhoto) {
		if (mContactPhoto != null) {
			ivPhoto.setImageBitmap(mContactPhoto);
		} else {
			// With no photo held, the placeholder is shown and mContactPhoto stays null.
			ContactUtils.loadVolatilePhoto(ivPhoto);
		}
	}

	/**
	 * Sets or updates the information related with the contact company
	 *
	 * @param organization the organization
	 */
	private void setOrganization(String organization) {
		// Only the first organization is edited; any others are kept as they are.
		List<String> organizations = mContact.getOrganizations();
		if (organizations.isEmpty()) {
			organizations.add(organization);
		} else {
			organizations.set(0, organization);
		}
		mContact.setOrganizations(organizations);
	}

	/**
	 * Adds the phone numbers layout
	 *
	 * @param container The container for the numbers layout
	 */
	private void setPhoneUIComponents(ViewGroup container) {
		View section = mInflater.inflate(R.layout.contact_editor_data_section, container, false);
		// The header must be set up before any row is added. It creates mNumbersTextWatcher, which
		// addNumberRow attaches to each row, and it installs the hierarchy listener that keeps the
		// add button in step as rows come and go.
		setPhoneSectionHeader(section, R.string.myprofile_phone);
		ViewGroup rowsContainer = (ViewGroup) section.findViewById(R.id.rows_container);
		if (mContact.getNumbersCount() > 0) {
			for (PhoneNumber number : mContact.getNumbers()) {
				addNumberRow(rowsContainer, number);
			}
		} else {
			addEmptyNumberRow(rowsContainer);
		}
		container.addView(section);
	}

	/**
	 * Initializes the phone section header
	 *
	 * @param section The data section
	 * @param title   The title resource to display
	 */
	private void setPhoneSectionHeader(final View section, int title) {
		TextView tvLabel = (TextView) section.findViewById(R.id.label);
		tvLabel.setText(title);

		final View tvAdd = section.findViewById(R.id.add);
		tvAdd.setVisibility(View.VISIBLE);
		tvAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ViewGroup rowsContainer = (ViewGroup) section.findViewById(R.id.rows_container);
				addEmptyNumberRow(rowsContainer);
			}
		});

		mNumbersTextWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Typing hides the add button until the edited row holds a valid phone number. The
				// hierarchy listener applies the separate empty-row rule when rows change.
				int visibility = PhoneNumberUtils.isValidNumber(s.toString()) ? View.VISIBLE : View.GONE;
				if (tvAdd.getVisibility() != visibility) {
					tvAdd.setVisibility(visibility);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Not necessary
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Not necessary
			}
		};

		final ViewGroup rowsContainer = (ViewGroup) section.findViewById(R.id.rows_container);
		rowsContainer.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewRemoved(View parent, View child) {
				onRowRemoved(rowsContainer, child, tvAdd, false);
			}

			@Override
			public void onChildViewAdded(View parent, View child) {
				onRowAdded(rowsContainer, child, tvAdd);
			}
		});
	}

	/**
	 * Adds an empty phone number row to the given container
	 *
	 * @param container The container
	 */
	private void addEmptyNumberRow(ViewGroup container) {
		addNumberRow(container, null);
	}

	/**
	 * Adds a phone number row to the given container
	 *
	 * @param container The container
	 * @param number    The {@link PhoneNumber}
	 */
	private void addNumberRow(final ViewGroup container, PhoneNumber number) {
		final View row = mInflater.inflate(R.layout.contact_editor_data_row_phone, container, false);

		final PhoneNumberSkeleton numberData = PhoneNumberSkeleton.make(number);
		// Each row owns one skeleton in mCurrentNumbers. The row's watcher writes into it and the
		// remove button takes it out, so the list and the rows stay in step.
		mCurrentNumbers.add(numberData);

		final TextView tvLabel = (TextView) row.findViewById(R.id.label);
		tvLabel.setText(PhoneNumber.getTypeLabel(numberData.type, numberData.label));
		tvLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showPhoneTypePickerDialog(tvLabel, numberData);
			}
		});

		final EditText etValue = (EditText) row.findViewById(R.id.value);
		etValue.setText(numberData.value);
		// mNumbersTextWatcher is shared by all rows of the section and must exist before this
		// call.
		etValue.addTextChangedListener(mNumbersTextWatcher);
		etValue.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				numberData.value = s.toString();
				updateActionBarState();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Not necessary
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Not necessary
			}
		});

		View ivRemove = row.findViewById(R.id.remove);
		ivRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				container.removeView(row);
				// The row is removed first. If it was the last one, the hierarchy listener adds a
				// fresh empty row and skeleton during removeView.
				mCurrentNumbers.remove(numberData);
				// This runs after the skeleton is dropped, so Done reflects only the remaining
				// numbers.
				updateActionBarState();
			}
		});

		container.addView(row);
	}

	/**
	 * Checks if any of the given phone numbers is valid
	 *
	 * @return true if a valid number was found, false otherwise
	 */
	private boolean hasValidPhoneNumbers() {
		boolean valid = false;
		// The loop stops at the first valid number; an empty list gives false.
		for (PhoneNumberSkeleton number : mCurrentNumbers) {
			valid = PhoneNumberUtils.isValidNumber(number.value);
			if (valid) {
				break;
			}
		}
		return valid;
	}

	/**
	 * Builds the emails layout
	 *
	 * @param container The container for the emails layout
	 */
	private void setEmailUIComponents(ViewGroup container) {
		View section = mInflater.inflate(R.layout.contact_editor_data_section, container, false);
		// As with phones, the header runs first so that mEmailsTextWatcher exists and the
		// hierarchy listener is in place before the first email row is added.
		setEmailSectionHeader(section, R.string.myprofile_email);
		ViewGroup rowsContainer = (ViewGroup) section.findViewById(R.id.rows_container);
		if (mContact.getEmailsCount() > 0) {
			for (Email email : mContact.getEmails()) {
				addEmailRow(rowsContainer, email);
			}
		} else {
			addEmptyEmailRow(rowsContainer);
		}
		container.addView(section);
	}

	/**
	 * Initializes the email section header
	 *
	 * @param section The data section
	 * @param title   The title resource to display
	 */
	private void setEmailSectionHeader(final View section, int title) {
		TextView tvLabel = (TextView) section.findViewById(R.id.label);
		tvLabel.setText(title);

		final View tvAdd = section.findViewById(R.id.add);
		tvAdd.setVisibility(View.VISIBLE);
		tvAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ViewGroup rowsContainer = (ViewGroup) section.findViewById(R.id.rows_container);
				addEmptyEmailRow(rowsContainer);
			}
		});

		mEmailsTextWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Emails are not validated here: any non-empty text shows the add button.
				int visibility = s.length() == 0 ? View.GONE : View.VISIBLE;
				if (tvAdd.getVisibility() != visibility) {
					tvAdd.setVisibility(visibility);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Not necessary
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Not necessary
			}
		};

		final ViewGroup rowsContainer = (ViewGroup) section.findViewById(R.id.rows_container);
		rowsContainer.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewRemoved(View parent, View child) {
				onRowRemoved(rowsContainer, child, tvAdd, true);
			}

			@Override
			public void onChildViewAdded(View parent, View child) {
				onRowAdded(rowsContainer, child, tvAdd);
			}
		});
	}

	/**
	 * Adds an empty email row to the given container
	 *
	 * @param container The container
	 */
	private void addEmptyEmailRow(ViewGroup container) {
		addEmailRow(container, null);
	}

	/**
	 * Adds an email row to the given container
	 *
	 * @param container The container
	 * @param email     The {@link Email}
	 */
	private void addEmailRow(final ViewGroup container, Email email) {
		final View row = mInflater.inflate(R.layout.contact_editor_data_row_email, container, false);

		final EmailSkeleton emailData = EmailSkeleton.make(email);
		// Each row owns one skeleton in mCurrentEmails, written by its watcher and removed with
		// the row.
		mCurrentEmails.add(emailData);

		final TextView tvLabel = (TextView) row.findViewById(R.id.label);
		tvLabel.setText(Email.getTypeLabel(emailData.type, emailData.label));
		tvLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showEmailTypePickerDialog(tvLabel, emailData);
			}
		});

		EditText etValue = (EditText) row.findViewById(R.id.value);
		etValue.setText(emailData.value);
		etValue.addTextChangedListener(mEmailsTextWatcher);
		etValue.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				emailData.value = s.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Not necessary
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Not necessary
			}
		});

		View ivRemove = row.findViewById(R.id.remove);
		ivRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				container.removeView(row);
				mCurrentEmails.remove(emailData);
			}
		});

		container.addView(row);
	}

	/**
	 * Called after a row is added
	 *
	 * @param rowsContainer The container for the rows
	 * @param child         The row which was added
	 * @param tvAdd         The 'add' field
	 */
	private void onRowAdded(ViewGroup rowsContainer, View child, View tvAdd) {
		Set<View> children = new HashSet<>();
		for (int i = 0; i < rowsContainer.getChildCount(); i++) {
			children.add(rowsContainer.getChildAt(i));
		}
		// Adding to a Set keeps the new row from being counted twice if it is already among the
		// children.
		children.add(child);
		setAddVisibility(children, tvAdd);
	}

	/**
	 * Called after a row is removed
	 *
	 * @param rowsContainer  The container for the rows
	 * @param child          The row which was removed
	 * @param tvAdd          The 'add' field
	 * @param isEmailSection true if the rows belong to the email section
	 */
	private void onRowRemoved(ViewGroup rowsContainer, View child, View tvAdd, boolean isEmailSection) {
		Set<View> children = new HashSet<>();
		for (int i = 0; i < rowsContainer.getChildCount(); i++) {
			children.add(rowsContainer.getChildAt(i));
		}
		// The listener may be told of the removal while the row is still a child, so the row is
		// taken out of the set by hand. When no rows remain, an empty row is added, so the section
		// never shows zero rows.
		children.remove(child);
		if (children.size() == 0) {
			if (isEmailSection) {
				addEmptyEmailRow(rowsContainer);
			} else {
				addEmptyNumberRow(rowsContainer);
			}
		} else {
			setAddVisibility(children, tvAdd);
		}
	}

	/**
	 * Set visibility for the 'add' field
	 *
	 * @param children The container rows
	 * @param tvAdd    The 'add' field
	 */
	private void setAddVisibility(Collection<View> children, View tvAdd) {
		// The add button stays hidden while any row has an empty value, so the user cannot stack
		// several blank rows. Children without a value field are ignored.
		for (View child : children) {
			View value = child.findViewById(R.id.value);
			if (value == null) {
				continue;
			}
			EditText etValue = (EditText) value;
			if (etValue.getText().length() == 0) {
				setViewVisibility(tvAdd, View.GONE);
				return;
			}
		}

		setViewVisibility(tvAdd, View.VISIBLE);
	}

    /***
     * Sets the visibility of a view
	 *
     * @param tvAdd The view
     * @param visibility The new visibility
     */
    private void setViewVisibility(View tvAdd, int visibility) {
        if (tvAdd.getVisibility() != visibility) {
            tvAdd.setVisibility(visibility);
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Canceled or failed pickers are ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case CAMERA_PICTURE_REQUEST_CODE:
					// The camera result URI comes from a custom extra, not from getData.
					Uri imageUri = data.getParcelableExtra(INTENT_EXTRA_CAMERA_PICTURE);
					handleCameraPicture(imageUri);
					break;
				case GALLERY_REQUEST_CODE:
					Uri selectedImageUri = data.getData();
					handleGalleryFile(selectedImageUri);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Handles an image captured with the camera to use as the avatar
	 *
	 * @param uri The image {@link Uri}
	 */
	private void handleCameraPicture(Uri uri) {
		if (uri != null) {
			String filePath = Utils.getFilePath(uri);
			if (filePath != null) {
				setPhoto(filePath);
			}
		}
	}

	/**
	 * Handle a file selected from the android Gallery or File browser
	 *
	 * @param uri The file {@link Uri}
	 */
	private void handleGalleryFile(Uri uri) {
		String[] filePathColumn = { MediaStore.MediaColumns.DATA, OpenableColumns.DISPLAY_NAME };
        Cursor cursor = null;
        try {
            cursor = getActivity().getContentResolver().query(uri, filePathColumn, null, null, null);
        } catch(IllegalArgumentException e) {
			ReportManagerAPI.warn(TAG, "Unable to retrieve cursor for uri=" + uri.toString());
        } catch(NullPointerException e) {
			ReportManagerAPI.warn(TAG, "NullPointerException : Unable to retrieve cursor for uri=" + uri.toString());
        }

		if (cursor != null) {
			cursor.moveToFirst();
			// For these providers a local path is used directly when one resolves. Otherwise the
			// image must be downloaded first, named by DISPLAY_NAME or a generated name.
			if (FileTransferManager.getInstance().isPicasaProvider(uri) ||
				FileTransferManager.getInstance().isKitKatProvider(uri)) {
				// Picasa or KitKat Gallery URI
                if (Utils.getFilePathFromGalleryUri(uri) != null) {
                    setPhoto(uri);
                } else {
                    int fileNameColumnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    // Without a DISPLAY_NAME column nothing happens and the photo is left
                    // unchanged.
                    if (fileNameColumnIndex != -1) {
                        String fileName = cursor.getString(fileNameColumnIndex);
                        if (fileName == null || fileName.trim().length() == 0) {
                            // Generated names have the form "photo" + current milliseconds +
                            // ".jpg".
                            fileName = "photo" + System.currentTimeMillis() + ".jpg";
                        }

                        // Reset so that a cancel from an earlier download does not discard this
                        // one.
                        mIsDownloadCancelled = false;
                        showDownloadImageDialog(fileName, uri);
                    }
                }
			} else {
				setPhoto(uri);
			}
		} else if (uri.toString().length() > 0) {
			String fileName = "photo" + System.currentTimeMillis() + ".jpg";
			if (FileTransferManager.getInstance().isPicasaProvider(uri) ||
					FileTransferManager.getInstance().isKitKatProvider(uri)) {
				// Reset so that a cancel from an earlier download does not discard this one.
				mIsDownloadCancelled = false;
				showDownloadImageDialog(fileName, uri);
			} else {
				// Other URIs are copied into local storage under the generated name and used from
				// there.
				File file = StorageManager.getInstance().getFile(fileName, uri);
				setPhoto(Uri.fromFile(file));
			}
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	/**
	 * Sets a photo gallery content
	 *
	 * @param selectedImageUri The photo {@link Uri}
	 */
	private void setPhoto(final Uri selectedImageUri) {
		if (selectedImageUri != null) {
			FileStorePath filePath = Utils.getFilePathFromGalleryUri(selectedImageUri);
			if (filePath == null) {
                // handleGalleryLocalFile always returns an object, so filePath is non-null past
                // this point even when no path was found.
                filePath = handleGalleryLocalFile(selectedImageUri);
            }

			if (filePath != null) {
				// Files from this storage authority are fetched off the UI thread before decoding.
				if ("com.google.android.apps.docs.storage".equals(selectedImageUri.getAuthority())) {
					// handle external file in background and set photo
					final FileStorePath filePathAux = filePath;
					new Thread(new Runnable() {
						@Override
						public void run() {
							File tempFile = StorageManager.getInstance().getFile(filePathAux.getPath(), selectedImageUri);
							if (tempFile != null) {
								setPhoto(tempFile.getAbsolutePath());
								// The temporary copy is deleted only after setPhoto has decoded it
								// into a bitmap.
								tempFile.delete();
							}
						}
					}).start();
				} else {
					setPhoto(FileStore.fullpath(filePath));
				}
			}
		}
	}

	/**
	 * Handle a local file selected from the android Gallery
	 *
	 * @param selectedImage The file {@link Uri}
	 */
	private FileStorePath handleGalleryLocalFile(Uri selectedImage) {
		String filePath = null;

		String[] projection = { MediaStore.MediaColumns.DATA };
		Cursor cursor = getActivity().getContentResolver().query(selectedImage, projection, null, null, null);
		// With no matching row the path stays null.
		if (cursor.moveToFirst()) {
			filePath = cursor.getString(0);
		}
		cursor.close();

		return new FileStorePath(filePath, FileStorePath.View.ORIGINAL);
	}

	/**
	 * Sets an avatar photo
	 *
	 * @param mediaPath The path of the photo file
	 */
	private void setPhoto(String mediaPath) {
		// Decoding is sampled against AVATAR_SIZE. The image is then rotated, cropped around its
		// center and scaled to a height of AVATAR_SIZE (140). A file that cannot be decoded leaves
		// the current photo untouched.
		Bitmap photoBitmap = ImageResizer.decodeSampledBitmapFromFile(mediaPath,
				AVATAR_SIZE, AVATAR_SIZE);
		if (photoBitmap != null) {
			try {
				// Each step reassigns photoBitmap, so if a later step throws, the bitmap from the
				// last step that succeeded is still used.
				photoBitmap = BitmapUtils.handleRotation(mediaPath, photoBitmap, -1);
				photoBitmap = BitmapUtils.cropCenterBitmap(photoBitmap);
				photoBitmap = BitmapUtils.scaleToFitHeight(photoBitmap, AVATAR_SIZE);
			} catch (Exception ex) {
				ReportManagerAPI.error(TAG, "setPhoto. Exception=" + ex.toString());
			}
			setContactPhoto(photoBitmap);
		}
	}

	/**
	 * Saves the contact information
	 */
	private void saveContact() {
		List<PhoneNumber> numbers = new ArrayList<>();
		for (PhoneNumberSkeleton number : mCurrentNumbers) {
			// Numbers that fail validation are dropped silently, so blank rows never reach the
			// contact.
			if (!PhoneNumberUtils.isValidNumber(number.value)) {
				continue;
			}
			if (numbers.contains(number)) {
				continue;
			}
			numbers.add(new PhoneNumber(number.value, number.type, number.label));
		}
		mContact.setNumbers(numbers);

		List<Email> emails = new ArrayList<>();
		for (EmailSkeleton email : mCurrentEmails) {
			// Empty email rows are dropped; other values are stored without validation.
			if (TextUtils.isEmpty(email.value)) {
				continue;
			}
			if (emails.contains(email)) {
				continue;
			}
			emails.add(new Email(email.value, email.type, email.label));
		}
		mContact.setEmails(emails);

		// This must follow setNumbers above. When both names are empty, the display name falls
		// back to the first number that survived the filtering.
		setDisplayName(mContact);

		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Saving contact: " + mContact);
		if (INTENT_EDIT_PROFILE.equals(mAction)) {
			MyContact profile = ((MyContact) mContact);
			// The profile photo may be null, for example after choosing "Default".
			profile.setPhoto(mContactPhoto);
			MyProfileManager.getInstance().setProfile(profile);
			PresenceData presenceData = PresenceManager.getInstance().getMyProfile();
			// The alias is written only when it is non-empty and differs, ignoring case, from the
			// current one. The presence profile is saved either way.
			if (!TextUtils.isEmpty(mAlias) && mAlias != null && !mAlias.equalsIgnoreCase(presenceData.getAlias())) {
				presenceData.setAlias(mAlias);
			}
			PresenceManager.getInstance().saveProfile(presenceData);
			Toast.makeText(getActivity(), R.string.myprofile_saved, Toast.LENGTH_SHORT).show();
		} else {
			// A negative id marks a contact not yet stored, so it is added instead of updated.
			if (mContact.getId() < 0) {
				ContactManager.getInstance().addContact(mContact, mContactPhoto);
			} else {
				ContactManager.getInstance().updateContact(mContact, mContactPhoto);
			}
		}
	}

	/**
     * Calculates the display name for a contact
     *
	 * @param contact The contact
	 */
	private void setDisplayName(Contact contact) {
        // For example, "Ana" and "Rossi" give "Ana Rossi". Empty names with numbers ["3331234567"]
        // give "3331234567", which is also stored as the first name. Runs of whitespace collapse
        // to one space and the ends are trimmed.
        String firstName = contact.getFirstName();
        String surname = contact.getSurname();
		if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(surname)) {
			List<PhoneNumber> numbers = contact.getNumbers();
			if (!numbers.isEmpty()) {
				firstName = numbers.get(0).getValue();
			}
		}
		StringBuilder displayName = new StringBuilder();
		if (!TextUtils.isEmpty(firstName)) {
			displayName.append(firstName);
		}
		if (!TextUtils.isEmpty(contact.getSurname())) {
			displayName.append(" ").append(contact.getSurname());
		}
		String displayNameStr = displayName.toString().replaceAll("\\s+", " ").trim();
		contact.setDisplayName(displayNameStr);
        contact.setFirstNamePresenvingDisplayName(firstName);
        contact.setSurnamePresenvingDisplayName(surname);
    }

    /***
	 * Displays a dialog list to choose the phone number type
	 *
	 * @param tvLabel    The label for the phone number type
	 * @param numberData The phone number being edited
	 */
	private void showPhoneTypePickerDialog(final TextView tvLabel, final PhoneNumberSkeleton numberData) {
		DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST, DialogParams.PriorityLevel.PRIORITY_LOW)
				.dialogId("Contact point type picker");
		for (final int type : ContactEditorUtils.getPhoneTypes()) {
			final String label = PhoneNumber.getTypeLabel(type, null);
			builder.addItem(label, new ICustomDialogAction() {
				@Override
				public void onSelection(DialogFragment d) {
					tvLabel.setText(label);
					numberData.type = type;
					// Choosing a preset type clears any custom label, so the row shows the
					// preset's label.
					numberData.label = null;
				}
			});
		}
		DialogManager.createDialog(builder.build());
	}

	/**
	 * Displays a dialog list to choose the email type
	 *
	 * @param tvLabel   The label for the email type
	 * @param emailData The email being edited
	 */
	private void showEmailTypePickerDialog(final TextView tvLabel, final EmailSkeleton emailData) {
		DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST, DialogParams.PriorityLevel.PRIORITY_LOW)
				.dialogId("Contact point type picker");
		for (final int type : ContactEditorUtils.getEmailTypes()) {
			final String label = Email.getTypeLabel(type, null);
			builder.addItem(label, new ICustomDialogAction() {
				@Override
				public void onSelection(DialogFragment d) {
					tvLabel.setText(label);
					emailData.type = type;
					// As for phones, choosing a preset type drops the custom label.
					emailData.label = null;
				}
			});
		}
		DialogManager.createDialog(builder.build());
	}

	/**
	 * Displays a dialog list to pick the source for the avatar photo
	 */
	private void showPhotoPickerDialog() {
		DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST, DialogParams.PriorityLevel.PRIORITY_LOW)
				.dialogId("my_profile_photo_picker_dialog")
				.title(getString(R.string.myprofile_photo))
				.icon(BaseActivity.getAttributeId(R.attr.customDialogShareGalleryIcon));

		if (Camera.getNumberOfCameras() > 0) {
			// While a call uses the camera, the item is still listed but gets no action.
			boolean isTakePhotoEnabled = !CallUtils.isCameraInUseOnCall();
			builder.addItem(getString(R.string.myprofile_photo_take_photo), isTakePhotoEnabled ? new ICustomDialogAction() {
				@Override
				public void onSelection(DialogFragment dialog) {
					// Dismiss previous dialog
					DialogManager.dismissDialog(dialog);

					Intent imageCaptureIntent = IntentCreator.Multimedia.startCameraPhotoCapture(getActivity());
					startActivityForResult(imageCaptureIntent, CAMERA_PICTURE_REQUEST_CODE);
				}
			} : null);
		}

		builder.addItem(getString(R.string.myprofile_photo_select_image), new ICustomDialogAction() {
			@Override
			public void onSelection(DialogFragment dialog) {
				// Dismiss previous dialog
				DialogManager.dismissDialog(dialog);

				// Without storage permission the picker is not opened; a failure notice is shown
				// instead.
				if (!PermissionUtils.hasSelfPermission(ContactEditorFragment.this.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					PermissionUtils.displayPermissionFailed(ContactEditorFragment.this.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
				} else {
					Intent photoPickerIntent = IntentCreator.FileSystem.openImageFile();
					startActivityForResult(photoPickerIntent, GALLERY_REQUEST_CODE);
				}
			}
		});

		// "Default" option when the profile already has a photo
		if (mContactPhoto != null) {
			// This option is offered only when a photo is set, and choosing it clears the photo.
			builder.addItem(getString(R.string.myprofile_photo_default), new ICustomDialogAction() {
				@Override
				public void onSelection(DialogFragment dialog) {
					// Dismiss previous dialog
					DialogManager.dismissDialog(dialog);

					setContactPhoto(null);
				}
			});
		}

		DialogManager.createDialog(builder.build());
	}

	/**
	 * Displays a dialog to download an image
	 *
	 * @param fileName The name of the image file
	 * @param fileUri  The URI of the image file
	 */
	private void showDownloadImageDialog(final String fileName, final Uri fileUri) {
		DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
				.dialogId("Image progress")
				.title(getString(R.string.tab_share))
				.icon(BaseActivity.getAttributeId(R.attr.customDialogShareIcon))
				.message(getString(R.string.dialog_download_image))
				.persistent(true)
				.addButton(getString(R.string.chat_file_transfer_download), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
					@Override
					public void onSelection(DialogFragment dialog) {
						showDownloadingImageDialog();

						new Thread(new Runnable() {
							@Override
							public void run() {
								final File file = StorageManager.getInstance().getFile(fileName, fileUri);
								// If the user canceled while the file was being fetched, the
								// result is dropped and only the progress dialog is closed. The id
								// must match the one set in showDownloadingImageDialog.
								if (mIsDownloadCancelled) {
									DialogManager.dismissDialog("Image in progress");
								} else {
									// Toasts and photo updates run on the UI thread.
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											DialogManager.dismissDialog("Image in progress");
											if (file == null) {
												Toast.makeText(getActivity(), R.string.chat_invalid_image, Toast.LENGTH_SHORT).show();
											} else {
												setPhoto(Uri.fromFile(file));
											}
										}
									});
								}
							}
						}).start();

						// Dismiss previous dialog
						DialogManager.dismissDialog(dialog);
					}
				})
				.addButton(getString(R.string.chat_file_transfer_decline), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
					@Override
					public void onSelection(DialogFragment dialog) {
						// Dismiss previous dialog
						DialogManager.dismissDialog(dialog);
					}
				}).build();
		DialogManager.createDialog(params);
	}

	/**
	 * Displays the dialog message waiting for the image to download
	 */
	private void showDownloadingImageDialog() {
		DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
				.dialogId("Image in progress")
				.title(getString(R.string.dialog_downloading_image_title))
				.icon(BaseActivity.getAttributeId(R.attr.customDialogShareIcon))
				.viewType(DialogParams.ViewType.PROGRESS)
				.persistent(true)
				.addButton(getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
					@Override
					public void onSelection(DialogFragment dialog) {
						// The download thread reads this flag once getFile returns, so it is set
						// before the fetch is cancelled.
						mIsDownloadCancelled = true;
						StorageManager.getInstance().cancelGetFile();
						DialogManager.dismissDialog("Image in progress");
					}
				}).build();
		DialogManager.createDialog(params);
	}

	@Override
	public void refreshContact(Contact contact) {
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "refreshContact: Contact data changed");
		// This replaces the contact and rebuilds the screen from it.
		mContact = contact;
		if (getView() != null) {
			((ViewGroup) getView().findViewById(R.id.dataSectionsContainer)).removeAllViews();
		}
		mCurrentNumbers.clear();
		mCurrentEmails.clear();
		setUIComponents();
	}

	@Override
	public void onContactDeleted() {
		// The edited contact no longer exists, so the screen closes.
		finish();
	}

	@Override
	public void setContactPhotos(long contactId) {
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "refreshContact: Contact data changed");
	}

	@Override
	public void toggleSelected(PhoneNumber number) {
		// Not necessary
	}

	@Override
	public void toggleSelected(Email email) {
		// Not necessary
	}

	@Override
	public void toggleSelected(Contact contact) {
		// Not necessary
	}

	/**
	 * Creates the my profile section when editing the own profile
	 *
	 * @param container The container for the data sections
	 */
	private void setMyProfileUIComponents(ViewGroup container) {
		if (mContact.isMyProfile()) {
			View section = mInflater.inflate(R.layout.contact_editor_data_section, container, false);
			setMyProfileSectionHeader(section, R.string.app_name);
			ViewGroup rowsContainer = (ViewGroup) section.findViewById(R.id.rows_container);
			addAliasRow(rowsContainer);
			container.addView(section);
		}
	}

	/**
	 * Initializes the my profile section header
	 *
	 * @param section The data section
	 * @param title   The title resource to display
	 */
	private void setMyProfileSectionHeader(View section, int title) {
		TextView tvLabel = (TextView) section.findViewById(R.id.label);
		tvLabel.setText(title);
	}

	/**
	 * Adds the my profile alias row to the given container
	 *
	 * @param container The container
	 */
	private void addAliasRow(ViewGroup container) {
		View row = mInflater.inflate(R.layout.contact_editor_data_row_myprofile, container, false);
		PresenceData presenceData = PresenceManager.getInstance().getMyProfile();
		mAlias = presenceData.getAlias();
		EditText etValue = (EditText) row.findViewById(R.id.value);
		// The alias is capped at 32 characters.
		etValue.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
		// The text is set before the watcher is attached, so mAlias starts as the presence alias.
		etValue.setText(mAlias != null ? mAlias : "");
		etValue.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mAlias = s.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Not necessary
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Not necessary
			}
		});
		container.addView(row);
	}

	/**
	 * Container for all the {@link Email} relevant fields
	 */
	private static class EmailSkeleton {
		public int type;
		public String label;
		public String value;

		public static EmailSkeleton make(Email email) {
			return email != null ? new EmailSkeleton(email) : new EmailSkeleton();
		}

		private EmailSkeleton(Email email) {
			// A negative type is replaced with the default type; label and value are copied as
			// they are.
			type = email.getType() >= 0 ? email.getType() : Email.getDefaultType();
			label = email.getLabel();
			value = email.getValue();
		}

		private EmailSkeleton() {
			type = Email.getDefaultType();
			label = "";
			value = "";
		}
	}

	/**
	 * Container for all the {@link PhoneNumber} relevant fields
	 */
	private static class PhoneNumberSkeleton {
		public int type;
		public String label;
		public String value;

		public static PhoneNumberSkeleton make(PhoneNumber number) {
			return number != null ? new PhoneNumberSkeleton(number) : new PhoneNumberSkeleton();
		}

		private PhoneNumberSkeleton(PhoneNumber number) {
			// A negative type is replaced with the default type; label and value are copied as
			// they are.
			type = number.getType() >= 0 ? number.getType() : PhoneNumber.getDefaultType();
			label = number.getLabel();
			value = number.getValue();
		}

		private PhoneNumberSkeleton() {
			type = PhoneNumber.getDefaultType();
			// An empty row starts with the default type, an empty label and an empty value.
			label = "";
			value = "";
		}
	}
}
