package com.calmetra.wmc.contacts.editor.ui;

import android.os.Bundle;

import com.calmetra.wmc.BaseActivity;

import it.fastweb.tryllo.R;

/**
 * Activity that hosts the contact creation and editing, using {@link ContactEditorFragment}
 *
 */
public class ContactEditorActivity extends BaseActivity {

    public ContactEditorActivity() {
        TAG = "ContactEditorActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on first creation; when the activity is restored from saved
        // state the fragment manager restores it into the content view.
        if (savedInstanceState == null) {
            setUIComponents();
        } else {
            setContentView(R.layout.contact_editor_activity);
        }
    }

    private void setUIComponents() {

        setContentView(R.layout.contact_editor_activity);

        // The editor fragment is configured from the intent that started this activity.
        ContactEditorFragment fragment = ContactEditorFragment.newInstance(getIntent());
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_container, fragment)
                .commit();
    }
}
