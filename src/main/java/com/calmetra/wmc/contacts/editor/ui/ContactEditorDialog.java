package com.calmetra.wmc.contacts.editor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;

import it.fastweb.tryllo.R;

/**
 * {@link BaseFragment} used to display the contact creation and editing
 *
 */
public class ContactEditorDialog extends BaseFragment {

    public ContactEditorDialog() {
        TAG = "ContactEditorDialog";
    }

    /**
     * Get a new instance of ContactEditorDialog.
     *
     * @param arguments Arguments used to initialize the dialog. See {@link ContactEditorFragment#newInstance(Intent data)} for more details.
     * @return New instance of the dialog.
     */
    public static ContactEditorDialog newInstance(Intent arguments) {
        ContactEditorDialog dialog = new ContactEditorDialog();

        dialog.setArguments(arguments);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dialog without title, using the contact editor dialog theme
        int theme = BaseActivity.getAttributeId(R.attr.dialogContactEditor);
        setStyle(DialogFragment.STYLE_NO_TITLE, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onCreateView");
        // Uses the same layout as ContactEditorActivity, which supplies the fl_container that the
        // editor fragment is placed into.
        return inflater.inflate(R.layout.contact_editor_activity, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();
        // Without arguments there is nothing to edit, so the dialog closes itself instead of
        // showing an empty editor.
        if (bundle == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Failed to open contact editor: Bundle does not exist");
            dismiss();
        } else {

            // The window gets a fixed size in pixels, read from dimension resources, instead of
            // wrapping its content.
            int width = getResources().getDimensionPixelSize(R.dimen.dialog_contact_editor_width);
            int height = getResources().getDimensionPixelSize(R.dimen.dialog_contact_editor_height);

            getDialog().getWindow().setLayout(width, height);
            // Keeps the dialog from being dismissed when the user touches outside of it
            getDialog().setCanceledOnTouchOutside(false);

            setUIComponents();
        }
    }

    private void setUIComponents() {

        // The editor is added as a child fragment of this dialog and built from the same arguments
        // the dialog received.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fl_container, ContactEditorFragment.newInstance(getArguments()))
                .commit();
    }
}
