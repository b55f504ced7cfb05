/*
 * Shows the discovered contacts in a dialog fragment, with a title carrying their count and a
 * horizontal list whose rows open the tapped contact's profile. The list travels in the fragment
 * arguments set by newInstance, is read in onActivityCreated and is shared with the adapter.
 * setUIComponents runs from onActivityCreated and again on every onResume, so it has to tolerate
 * repeated calls. Between onResume and onPause the fragment listens for contact cache loads and
 * redraws its rows when one completes.
 */
package com.calmetra.wmc.contacts;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.components.HorizontalListView;
import com.calmetra.wmc.contacts.cb.IContactCacheLoadedCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.utils.IntentCreator;

import it.fastweb.tryllo.R;

import java.util.ArrayList;

public class FastContactsDiscoveryDialog extends BaseFragment implements IContactCacheLoadedCallback {

    // Data Members
    private ArrayList<Contact> mContacts;
    /**
     * Created by the first setUIComponents call that finds a view, then reused by later calls.
     */
    private FastContactsDiscoveryAdapter mContactsAdapter;

    /**
     * Create a new instance of the {@link FastContactsDiscoveryDialog}.
     * @param contacts Contacts to be presented
     * @return {@link FastContactsDiscoveryDialog} instance
     */
    public static FastContactsDiscoveryDialog newInstance(ArrayList<Contact> contacts) {
        ReportManagerAPI.debug(FastContactsDiscoveryDialog.class.getSimpleName(),
                "request create new FastContactsDiscoveryDialog instance, contacts: " + contacts);

        // Create a new instance of the FastContactsDiscoveryDialog
        FastContactsDiscoveryDialog discoveredContactsDialog = new FastContactsDiscoveryDialog();

        // Supply input as an arguments
        Bundle args = new Bundle();
        // The same key is read back in onActivityCreated. Because the list is in the arguments
        // bundle, it also survives fragment recreation.
        args.putParcelableArrayList("it.fastweb.tryllo.intent.extra.FAST_DISCOVERY_CONTACTS", contacts);
        discoveredContactsDialog.setArguments(args);

        return discoveredContactsDialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, so true overrides the false set there, and a tap outside
        // the dialog cancels it.
        getDialog().setCanceledOnTouchOutside(true);

        // Obtain parameters
        mContacts = getArguments().getParcelableArrayList("it.fastweb.tryllo.intent.extra.FAST_DISCOVERY_CONTACTS");
        // If the arguments hold no list, an empty one is used, which gives a title count of 0 and
        // a hidden list.
        if (mContacts == null)
            mContacts = new ArrayList<>();

        setUIComponents();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(false);
        return inflater.inflate(R.layout.fast_contacts_discovery_dialog, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate because the style is applied when the dialog is built later.
        setStyle(STYLE_NO_TITLE, BaseActivity.getAttributeId(R.attr.dialogContactsNewRCSContactsStyle));
    }

    private void setUIComponents() {
        // Without a view, the method returns and the adapter stays null until a later call finds
        // one.
        if (getView() == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, FastContactsDiscoveryDialog.class.getSimpleName(),
                    "Failed to obtain current view");
            return;
        }

        // Obtain views
        final HorizontalListView lstActions = (HorizontalListView) getView().findViewById(R.id.lst_actions);
        lstActions.setCenterChilds(true);
        final FontTextView txtTitle = (FontTextView) getView().findViewById(R.id.txt_title);

        // Set UI Components
        txtTitle.setText(getString(mContacts.size() == 1 ? R.string.new_rcs_contact : R.string.new_rcs_contacts,
                mContacts.size()));

        // Only the first successful call creates and attaches the adapter, so repeated onResume
        // calls keep the same one.
        if (mContactsAdapter == null) {
            mContactsAdapter = new FastContactsDiscoveryAdapter(this, mContacts);
            lstActions.setAdapter(mContactsAdapter);
        }

        // List visibility
        lstActions.setVisibility(mContactsAdapter.isEmpty() ? View.GONE : View.VISIBLE);

        // Set on item click listener
        lstActions.setOnItemClickListener(getActionsOnItemClickListener());
    }

    /**
     * Get the module's on item click listener.
     * @return on item click listener
     */
    private AdapterView.OnItemClickListener getActionsOnItemClickListener() {
        // mContactsAdapter is read at click time, and it is already assigned before the listener
        // is attached.
        return new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Obtain the associated contact
                Contact contact = mContactsAdapter.getItem(position);

                ReportManagerAPI.debug(FastContactsDiscoveryDialog.class.getSimpleName(),
                        "onItemClick: contact pressed: " + contact);

                // Launch the contact profile
                dismiss();
                // The dialog is dismissed first, and the intent is then built for the tapped
                // contact.
                startActivity(IntentCreator.Contacts.openContactProfile(getActivity(), contact));
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();

        ReportManagerAPI.debug(FastContactsDiscoveryDialog.class.getSimpleName(), "on start");

        // Make the dialog transparent
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Control the dialog's transparency outside
        getDialog().getWindow().setDimAmount(0.5F);
    }

    @Override
    public void onResume() {
        // Subscribing here and unsubscribing in onPause limits cache callbacks to the resumed
        // period.
        super.onResume();

        // Get notified about cache load complete
        ContactManager.getInstance().subscribeCacheLoaded(this);

        // UI Components
        setUIComponents();
    }

    @Override
    public void onPause() {
        // Won't need callbacks anymore
        ContactManager.getInstance().unsubscribeCacheLoaded(this);

        super.onPause();
    }

    // IContactCacheLoadedCallback

    @Override
    public void onCacheLoaded() {
        // The callback can arrive after the fragment has detached, and with no activity there is
        // no UI thread to post to.
        if (getActivity() == null || !isAdded())
            return;

        // The caller's thread is not assumed to be the UI thread, so the refresh is posted there.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The adapter is still null if setUIComponents has not yet run with a view, and
                // then nothing is refreshed.
                if (mContactsAdapter != null) {
                    ReportManagerAPI.debug(FastContactsDiscoveryDialog.class.getSimpleName(), "onCacheLoaded");
                    // Makes the list call getView again, so names and RCS indicators are read
                    // again from the contact objects.
                    mContactsAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    public ArrayList<Contact> getContacts() {
        // Returns the same list the adapter uses. recreateDialog passes it to a new dialog after
        // dismissing this one.
        return mContacts;
    }
}
