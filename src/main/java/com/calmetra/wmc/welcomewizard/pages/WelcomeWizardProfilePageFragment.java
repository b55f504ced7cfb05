/*
 * Wizard page where the user sets a profile photo and an alias, built on the shared profile
 * fragment base. On resume it subscribes to presence updates for the user's own number and checks
 * the current profile. A newer version with a valid id fills in the alias and photo, unless the
 * user has already entered either; in that case a dialog asks whether to replace them, and
 * declining makes later updates be ignored. A text watcher keeps mCurrentAlias in step with the
 * edit box, and the last applied version, alias and ignore flag survive recreation through the
 * saved state. The profile is saved only through execute.
 */
package com.calmetra.wmc.welcomewizard.pages;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.dortatra.wcl.PresenceAPI;
import com.dortatra.wcl.PresenceData;
import com.dortatra.wcl.PresenceDefinitions;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.presence.PresenceManager;
import com.calmetra.wmc.presence.ui.BaseProfileFragment;
import com.calmetra.wmc.utils.BitmapUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.ObjectPrinter;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

public class WelcomeWizardProfilePageFragment extends BaseProfileFragment implements
        PresenceAPI.EventPresenceDataUpdatedCallback, IWelcomeWizardPage {
    private ImageView mIvPhoto;

    private EditText mEdAlias;

    /**
     * Last alias taken from the edit box or set from presence; it is never null, and it is trimmed
     * only when read through getAlias.
     */
    private String mCurrentAlias = "";

    public WelcomeWizardProfilePageFragment() {
        TAG = "WelcomeWizardProfilePageFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.profile_wizard, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ReportManagerAPI.debug(TAG, "onActivityCreated()");

        // Views must be bound before the restore below, because setAlias writes into mEdAlias.
        setUIComponents();

        // On a fresh start the version stays null, so the first profile check treats any profile
        // with a valid id as new.
        if (savedInstanceState != null) {
            // restore last known presence data change version
            mPresenceDataVersion = savedInstanceState.getString("presence_version", null);
            // restore last known alias
            String alias = savedInstanceState.getString("contact_name", "");
            setAlias(alias);
            // verify if the presence updates should be enabled or disabled
            mIgnorePresenceUpdates = savedInstanceState.getBoolean("presence_ignore", mIgnorePresenceUpdates);
        }
    }

    /**
     * The photo and its label both open the same photo picker.
     */
    private void setUIComponents() {
        ReportManagerAPI.debug(TAG, "setUIComponents()");

        mIvPhoto = (ImageView) getView().findViewById(R.id.add_photo_image);
        mIvPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoPickerDialog();
            }
        });

        FontTextView tvPhotoLabel = (FontTextView) getView().findViewById(R.id.photo_label_image);
        tvPhotoLabel.setText(R.string.user_profile_add_photo);
        tvPhotoLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoPickerDialog();
            }
        });

        mEdAlias = (EditText) getView().findViewById(R.id.alias_edittext);
        // Caps the alias at 32 characters as it is typed.
        mEdAlias.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
    }

    @Override
    protected void setProfilePhoto() {
        // Presence callbacks can reach here after the view is gone; without a view, the photo is
        // left alone.
        if (getView() != null) {
            if (mContactPhoto != null) {
                // A present photo is shown clipped to a 140 by 140 circle; otherwise
                // ContactUtils.loadVolatilePhoto fills the view.
                Bitmap bitmap = BitmapUtils.getBitmapClippedCircle(mContactPhoto, 140, 140);
                mIvPhoto.setImageBitmap(bitmap);
            } else {
                ContactUtils.loadVolatilePhoto(mIvPhoto);
            }
        }
    }

    /**
     * The base hook is a no-op here; the alias is driven by the private setAlias and the text
     * watcher instead.
     */
    @Override
    protected void setAlias() {
        // do nothing
    }

    @Override
    protected String getAlias() {
        // Trimmed, so an alias made only of spaces counts as empty when validated.
        return mCurrentAlias.trim();
    }

    /**
     * Null becomes an empty string, which keeps mCurrentAlias non-null for the trim and isEmpty
     * checks.
     */
    private void setAlias(String alias) {
        if (alias == null) {
            alias = "";
        }
        // When this is called before onResume, the watcher is not yet attached, so this setText
        // does not notify the parent; mCurrentAlias is assigned directly afterward in either case.
        mEdAlias.setText(alias);
        mCurrentAlias = alias;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The subscription is filtered to the user's own number and skipped when that number is
        // unknown; only the immediate check below runs then.
        URI myUri = Utils.getMyPhoneNumber();
        if (myUri != null) {
            PresenceAPI.subscribeFilteredPresenceDataUpdatedEvent(this, myUri);
        }

        // Passing null makes checkPresenceData read the current profile, which catches changes
        // made while the page was paused.
        checkPresenceData(null);
        notifyParentFragment();
        // The watcher is added last and removed in onPause, so repeated resume cycles never stack
        // listeners.
        mEdAlias.addTextChangedListener(mWatcher);
    }

    /**
     * Checks if there's new presence data for my profile. If there's new alias or/and photo, the
     * alias and photo are updated.
     *
     * @param presenceData The updated presence data
     */
    private void checkPresenceData(PresenceData presenceData) {
        ReportManagerAPI.debug(TAG, "checkPresenceData()");

        // The flag is set when the user declines to replace local values, or restored from saved
        // state; from then on presence never overwrites the page.
        if (mIgnorePresenceUpdates) {
            return;
        }

        if (presenceData == null) {
            presenceData = PresenceManager.getInstance().getMyProfile();
        }

        // verify if is a new presence data with valid id
        if (!presenceData.getVersion().equals(mPresenceDataVersion) && presenceData.getId() != -1) {
            ReportManagerAPI.debug(TAG,
                    "checkPresenceData() Received new presence data. " + presenceData.getAlias() + " ; " + ObjectPrinter.toString(presenceData.getPicture()));

            // New data counts only when its id is not -1 and its version differs from the last one
            // applied. Example: stored version 3, incoming version 4, empty alias and no photo, so
            // the data is applied directly and 4 is stored. If the user had typed an alias, the
            // dialog is shown instead and 3 stays stored.
            if (!TextUtils.isEmpty(mCurrentAlias) || mContactPhoto != null) {
                // there's already a valid alias or photo in filled but there's a new
                // presence to be set. should we replace the current picture and alias for the new ones?
                DialogParams dialogParams = getConfirmChangesDialog();
                DialogManager.createDialog(dialogParams);
            } else {
                String alias = presenceData.getAlias();
                setAlias(alias);

                loadProfilePhoto(presenceData);
                setProfilePhoto();
                // update the latest presence version
                mPresenceDataVersion = presenceData.getVersion();
            }
        }
    }

    /**
     * Builds the replace-or-keep dialog. Apply re-reads the profile from PresenceManager rather
     * than using the data that triggered the check, applies it only when the id is not -1, and
     * dismisses the dialog either way.
     */
    public DialogParams getConfirmChangesDialog() {
        return new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_HIGH)
                .dialogId("Verification Presence Data ")
                .icon(BaseActivity.getAttributeId(R.attr.warningIcon))
                .title(getString(R.string.user_profile_warning_title))
                .message(getString(R.string.user_profile_warning_information_available))
                .viewType(DialogParams.ViewType.NONE)
                .addButton(getString(R.string.dialog_apply), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        PresenceData presenceData = PresenceManager.getInstance().getMyProfile();
                        if (presenceData.getId() != -1) {
                            String alias = presenceData.getAlias();
                            setAlias(alias);

                            loadProfilePhoto(presenceData);
                            setProfilePhoto();
                            // update the latest presence version
                            mPresenceDataVersion = presenceData.getVersion();
                        }

                        DialogManager.dismissDialog(dialog);
                    }
                })
                .addButton(getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        // registers the fact that local changes were made. from now on
                        // the presence updates will be ignored
                        mIgnorePresenceUpdates = true;

                        // Because onSaveInstanceState stores the flag, the choice to keep local
                        // values also survives recreation.
                        DialogManager.dismissDialog(dialog);
                    }
                })
                .build();
    }

    /**
     * A no-op override, so any call to saveProfileData on this page does nothing; execute reaches
     * the base save through super instead.
     */
    @Override
    public void saveProfileData() {
        // do nothing
    }

    @Override
    public void onPause() {
        // Undoes onResume's watcher and subscription before the base pause runs.
        mEdAlias.removeTextChangedListener(mWatcher);
        PresenceAPI.unsubscribeFilteredPresenceDataUpdatedEvent(this);

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only non-default values are written; when a key is absent, the restore in
        // onActivityCreated falls back to null, an empty alias and the current flag.
        if (mPresenceDataVersion != null) {
            outState.putString("presence_version", mPresenceDataVersion);
        }
        if (!TextUtils.isEmpty(mCurrentAlias)) {
            outState.putString("contact_name", mCurrentAlias);
        }
        if (mIgnorePresenceUpdates) {
            outState.putBoolean("presence_ignore", mIgnorePresenceUpdates);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean validateUserData(boolean userAction) {
        // Photo is checked before alias, and only the first failing rule is reported. Example:
        // with both rules on, no photo and a blank alias, the photo dialog is shown and false is
        // returned. With userAction false the result is the same, but no dialog appears.
        boolean valid = false;
        //verify if photo is mandatory and ir was fill with success
        if (ModuleManager.getInstance().isBoolArgumentEnabled("Presence", "profile_mandatory_photo") &&
                mContactPhoto == null) {
            if (userAction) { // show dialog warning
                showInvalidPhotoDialog();
            }
        } else if (ModuleManager.getInstance().isBoolArgumentEnabled("Presence", "profile_mandatory_alias") &&
                TextUtils.isEmpty(getAlias())) { // verify if alias is mandatory and was fill with success
            if (userAction) { // show dialog warning
                showInvalidAliasDialog();
            }
        } else {
            valid = true;
        }

        return valid;
    }

    @Override
    public void execute() {
        ReportManagerAPI.debug(TAG, "execute()");

        // calls the super method, to save the profile data
        super.saveProfileData();
    }

    @Override
    public void onEventPresenceDataUpdated(final PresenceData presenceData, PresenceDefinitions.PresenceDataResult presenceDataResult) {
        // verify if the result and the data are valid
        if (presenceDataResult == PresenceDefinitions.PresenceDataResult.RESULT_SUCCESS && presenceData != null) {
            // Failed results and null data are dropped before this point.
            ReportManagerAPI.debug(TAG,
                    "onEventPresenceDataUpdated() Received presence data. " + presenceData.getAlias() + " ; " + ObjectPrinter.toString(presenceData.getPicture()));

            // if the fragment is not added or is detached, do not continue
            if (!isAdded() || isDetached()) {
                // A fragment that is not added has no activity to post to, so the update is
                // dropped.
                return;
            }

            // The check touches views, so it is posted to the UI thread; the final parameter lets
            // the Runnable capture the data.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkPresenceData(presenceData);
                }
            });
        }
    }

    /**
     * Copies the edit box into mCurrentAlias and calls notifyParentFragment only when the alias
     * may be switching between empty and non-empty.
     */
    private TextWatcher mWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String sStr = s.toString();

            // Both branches store the new text, and notification is skipped only when the old and
            // new values are both non-blank. Example: "" to "A" notifies, "A" to "Ab" does not,
            // "Ab" to "" notifies, and "" to " " notifies as well.
            if (!TextUtils.isEmpty(mCurrentAlias.trim()) && !TextUtils.isEmpty(sStr.trim())) {
                mCurrentAlias = sStr;
            } else {
                mCurrentAlias = sStr;
                notifyParentFragment();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    // Holds the presence data version to verify if there's new presence data
    private String mPresenceDataVersion = null;

    // Whether presence updates for my profile are ignored after local changes were kept
    private boolean mIgnorePresenceUpdates = false;
}
