/*
 * Shows the matched contacts as a list inside an AlertDialog and passes the normalized number of
 * the tapped row to the action. newInstance stores the activity, the result map and the action in
 * plain fields, not in the fragment's arguments, so they hold only on the instance it built. When
 * they are null, the adapter uses the attached activity, the list stays empty and taps send
 * nothing.
 */
package com.calmetra.wmc.chats.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.AdapterView;
import android.widget.ListView;
import android.view.View;

import com.calmetra.wmc.calls.smartdialer.SearchHelper;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.list.entities.ContactListContact;
import com.calmetra.wmc.dialogs.ICustomStringDialogAction;
import com.calmetra.wmc.utils.ContactUtils;

import java.util.Map;

/**
 * The contacts whose name or number matched what the user typed as a recipient; the number
 * picked goes to the action.
 */
public class ContactSearchResultsDialog extends DialogFragment {

    private Activity mActivity;
    private Map<ContactListContact, SearchHelper.Result> mItems;
    private ICustomStringDialogAction mAction;

    /**
     * Fills the fields of a fresh instance; items may be null, which leaves the list empty.
     */
    public static ContactSearchResultsDialog newInstance(Activity activity, Map<ContactListContact, SearchHelper.Result> items,
                                                         ICustomStringDialogAction action) {
        ContactSearchResultsDialog dialog = new ContactSearchResultsDialog();
        dialog.mActivity = activity;
        dialog.mItems = items;
        dialog.mAction = action;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the activity given to newInstance if there is one, else the activity the fragment
        // is attached to.
        final ContactSearchResultsAdapter adapter = new ContactSearchResultsAdapter(mActivity != null ? mActivity : getActivity());
        if (mItems != null) {
            adapter.setData(mItems);
        }
        ListView list = new ListView(getActivity());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row holds a contact reference and the index of one of its numbers. The
                // number is read from the cached contact, and nothing is sent when the contact is
                // not cached, no action was given or the index is past the end of its numbers.
                ContactSearchResultsAdapter.ContactRef ref = adapter.getItem(position);
                Contact contact = ContactUtils.getCachedContact(ref.contactItem);
                if (contact != null && mAction != null && ref.numberIndex < contact.getNumbers().size()) {
                    mAction.onSelection(contact.getNumbers().get(ref.numberIndex).getNormalizedValue());
                }
                // The dialog closes on every tap, whether or not a number was sent.
                dismiss();
            }
        });
        return new AlertDialog.Builder(getActivity()).setView(list).create();
    }
}
