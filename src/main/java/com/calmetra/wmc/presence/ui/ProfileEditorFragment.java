/*
 * Shows the user's own profile for editing: a photo that opens the photo picker when tapped, and
 * an alias field limited to 32 characters, both filled from the profile held by PresenceManager.
 * onActivityCreated builds the UI once the view exists. setProfilePhoto, setAlias and getAlias
 * override hooks of BaseProfileFragment and share its mContactPhoto field. On a back key press,
 * handleKeyUp can block leaving when module settings demand a photo or an alias that is missing;
 * in every other case it saves the profile data.
 */
package com.calmetra.wmc.presence.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.dortatra.wcl.PresenceData;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.presence.PresenceManager;
import com.calmetra.wmc.utils.BitmapUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

/**
 * Fragment that handles the UI component regarding the user editor profile
 *
 */
public class ProfileEditorFragment extends BaseProfileFragment {

    /**
     * Initializes a new instance of ProfileEditorFragment
     */
    public static ProfileEditorFragment newInstance() {
        return new ProfileEditorFragment();
    }

    /**
     * Constructor
     */
    public ProfileEditorFragment() {
        TAG = "ProfileEditorFragment";
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.support.v4.app.Fragment#onCreateView(android.view.
     * LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.profile_editor_fragment, container, false);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle
     * )
     */

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so getView() already returns the inflated layout that
        // setUIComponents searches.
        super.onActivityCreated(savedInstanceState);
        // Set UI Components
        setUIComponents();
    }

    /**
     * Sets the initial data on UI elements
     */
    private void setUIComponents() {
        // Set on click listener
        getView().findViewById(R.id.iv_profile_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoPickerDialog();
            }
        });
        // The label opens the same picker as the photo, so either can be tapped.
        FontTextView tvPhotoLabel = (FontTextView) getView().findViewById(R.id.tv_edit_photo_label);
        tvPhotoLabel.setText(R.string.user_profile_edit_photo);
        tvPhotoLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoPickerDialog();
            }
        });

        final EditText etAlias = (EditText) getView().findViewById(R.id.et_alias);
        /** Use it to apply a max length to the alias */
        etAlias.setFilters(
                new InputFilter[] {
                     new InputFilter.LengthFilter(32)
        });

        // This one profile object supplies both the starting alias and the photo source.
        PresenceData myPresence = PresenceManager.getInstance().getMyProfile();
        String alias = myPresence.getAlias();
        // A profile without an alias shows an empty field instead of the text "null".
        etAlias.setText(alias != null ? alias : "");

        // Load and set the profile photo
        loadProfilePhoto(myPresence);
        // Draws from mContactPhoto, or falls back to the default image when it is null.
        setProfilePhoto();
    }

    /**
     * Sets the received photo onto the profile photo area
     */
    @Override
    protected void setProfilePhoto() {
        // The base class may call this hook when no view exists, so the null check avoids a crash.
        if (getView() != null) {
            ImageView ivProfilePhoto = (ImageView) getView().findViewById(
                    R.id.iv_profile_photo);

            // The circular clip uses the photo's full width and height, so the image is not scaled
            // first.
            if (mContactPhoto != null) {
                // Set the new photo
                Bitmap mask = BitmapUtils.getBitmapClippedCircle(mContactPhoto,
                        mContactPhoto.getWidth(), mContactPhoto.getHeight());
                ivProfilePhoto.setImageBitmap(mask);
            } else {
                // Get default photo uri
                ContactUtils.loadVolatilePhoto(ivProfilePhoto);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.calmetra.wmc.presence.ui.BaseProfileFragment#setAlias()
     */

    @Override
    protected void setAlias() {
        // Reloads the stored alias, which replaces anything typed into the field.
        if (getView() != null) {
            EditText etAlias = (EditText) getView().findViewById(R.id.et_alias);

            PresenceData myPresence = PresenceManager.getInstance()
                    .getMyProfile();
            String alias = myPresence.getAlias();
            etAlias.setText(alias != null ? alias : "");
        }
    }

    /* (non-Javadoc)
     * @see com.calmetra.wmc.presence.ui.BaseProfileFragment#getAlias()
     */
    @Override
    protected String getAlias() {
        // Returns null when there is no view, and trimmed text otherwise. For example "  bob "
        // becomes "bob", and whitespace alone becomes empty, which the mandatory alias check
        // treats as missing.
        String alias = null;
        if (getView() != null) {
            EditText etAlias = (EditText) getView().findViewById(R.id.et_alias);
            alias = etAlias.getText().toString().trim();
        }
        return alias;
    }

    @Override
    public boolean handleKeyUp(final int keyCode) {
        boolean isEventHandled = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The photo is checked before the alias, so when both are missing only the photo
            // dialog appears.
            if (ModuleManager.getInstance().isBoolArgumentEnabled("Presence",
                    "profile_mandatory_photo") && mContactPhoto == null) {
                showInvalidPhotoDialog();
                isEventHandled = true;
            } else if (ModuleManager.getInstance().isBoolArgumentEnabled("Presence",
                    "profile_mandatory_alias") && TextUtils.isEmpty(getAlias())) {
                showInvalidAliasDialog();
                isEventHandled = true;
            }
        }

        // Any key other than back also reaches this point and saves. Returning false reports the
        // event as not consumed.
        if (!isEventHandled) {
            saveProfileData();
        }

        return isEventHandled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hide the keyboard since it could stay
        // attached to the view even though the
        // edit text has lost focus
        if (DeviceUtils.isTablet()) {
            // Only tablets hide the keyboard here.
            Utils.hideKeyboard(getActivity());
        }
    }
}
