/*
 * Shows the rows built by BlockedServicesAdapter for the numbers in its arguments and turns taps
 * into blacklist requests. A service row toggles that one service for its number, and a number row
 * blocks or unblocks the number as a whole. The fragment passes itself as the operation callback,
 * and both blacklist callbacks redraw the list so that getView re-reads the lock states. The
 * action bar title and avatar come from the first number only. Create it through newInstance so
 * that the arguments read in onActivityCreated exist.
 */
package com.calmetra.wmc.blacklist.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dortatra.wcl.BlacklistAPI;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.blacklist.BlackListManager;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.components.AvatarGridBuilder;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.photos.ContactPhotoView;
import com.calmetra.wmc.utils.ContactUtils;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for blocking and unblocking the services of each number
 */
public class BlockedServicesFragment extends BaseFragment implements
        AdapterView.OnItemClickListener,
        BlacklistAPI.BlacklistChangedEventCallback,
        BlacklistAPI.BlacklistOperationCallback {

    /**
     * Created in setUIComponents only when numbers are present, and used by the click handler and
     * both blacklist callbacks.
     */
    private BlockedServicesAdapter mAdapter;

    private List<PhoneNumber> mNumbers;

    public BlockedServicesFragment() {
        TAG = "BlockedServicesFragment";
    }

    public static BlockedServicesFragment newInstance(ArrayList<PhoneNumber> phoneNumbers) {
        BlockedServicesFragment blockedServicesFragment = new BlockedServicesFragment();

        // Pass arguments to the blockedServicesFragment
        Bundle args = new Bundle();
        // This is the same key the activity reads from its intent. Holding the list in arguments
        // lets the framework restore it when the fragment is recreated.
        args.putParcelableArrayList("it.fastweb.tryllo.intent.extra.PHONE_NUMBERS", phoneNumbers);
        blockedServicesFragment.setArguments(args);

        return blockedServicesFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onCreateView");
        return inflater.inflate(R.layout.blacklist_blocked_services, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // These arguments come from newInstance, or from the framework's saved copy after
        // recreation, so the adapter is always rebuilt from them.
        mNumbers = args.getParcelableArrayList("it.fastweb.tryllo.intent.extra.PHONE_NUMBERS");

        setUIComponents();
    }

    private void setUIComponents() {
        // Both the activity and the inflated view are needed, because the list and the action bar
        // are looked up inside getView().
        if (getActivity() == null || getView() == null) {
            return;
        }

        // With no numbers nothing is set up: no adapter, no click listener, and the action bar
        // stays as inflated.
        if (mNumbers == null || mNumbers.isEmpty()) {
            return;
        }

        mAdapter = new BlockedServicesAdapter(getActivity(), mNumbers);

        ListView servicesList = (ListView) getView().findViewById(R.id.lv_services);
        servicesList.setAdapter(mAdapter);

        servicesList.setOnItemClickListener(this);

        String number = null;
        if (!mNumbers.isEmpty()) {
            number = mNumbers.get(0).getValue();
        }
        setActionBar(number);
    }

    /**
     * Called when a view has been clicked.
     *
     * @param parent   The AdapterView where the click happened.
     * @param view     The view within the AdapterView that was clicked (this will be a view provided by the adapter)
     * @param position The position of the view in the adapter.
     * @param id       The row id of the item that was clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BlockedServicesAdapter.RowData rowData = mAdapter.getItem(position);
        if (rowData.type == BlockedServicesAdapter.RowData.RowType.SERVICE) {
            CapabilityService capabilityService = (CapabilityService) rowData.data;

            // The service row's number is found by scanning upward. Its URI is built from the raw
            // value, matching the adapter's blocked check, so the toggle acts on the state the row
            // displays.
            PhoneNumber serviceNumber = mAdapter.getNumber(position);
            URI serviceUri = new URI(serviceNumber.getValue());
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Toggle service: " + capabilityService + "; number: " + serviceUri.getUsername());
            BlackListManager.getInstance().toggleBlocked(serviceUri, capabilityService, this);
        } else if (rowData.type == BlockedServicesAdapter.RowData.RowType.NUMBER) {
            PhoneNumber phoneNumber = (PhoneNumber) rowData.data;
            URI serviceUri = phoneNumber.getUri();

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "(Un)locking all services for number: " + phoneNumber);
            // The request is the opposite of the current whole-number state, using the same check
            // that selects the lock-all view in the adapter.
            boolean isBlocked = BlackListManager.getInstance().isBlocked(serviceUri);
            if (isBlocked) {
                BlackListManager.getInstance().unblock(serviceUri, this);
            } else {
                BlackListManager.getInstance().block(serviceUri, this);
            }
        }
    }

    @Override
    public void onBlacklistOperation(URI peer, boolean success, long oldMask, long newMask) {
        if (getActivity() != null) {
            // The refresh is posted to the UI thread because list views may only be changed there.
            // It is skipped when the fragment is detached and getActivity() returns null.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Changes to the blacklist trigger the same redraw. The masks are ignored, since getView reads
     * fresh state from the manager.
     */
    @Override
    public void onBlacklistChangedEvent(URI peer, long oldMask, long newMask) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void setActionBar(String phoneNumber) {
        ActionBar topBar = getTopActionbar();

        // The title prefers the cached contact found under the international form of the number.
        // It falls back to the raw number, then to the block/unblock string when there is no
        // number.
        String internationalNumber = PhoneNumberUtils.toInternationalFormat(phoneNumber);
        final Contact contact = ContactUtils.getCachedContact(internationalNumber);

        String dName;
        if (contact != null) {
            dName = contact.getDisplayName();
        } else if (phoneNumber != null) {
            dName = phoneNumber;
        } else {
            dName = getString(R.string.blacklist_block_unblock);
        }

        // Back finishes the host activity, closing the whole screen.
        topBar.setBackAction(new Action("Back").setTitle(dName).setAction(new Action.IAction() {
            @Override
            public void execute() {
                getActivity().finish();
            }
        }));

        // These are the base display options. The avatar option is added below only when there is
        // a number to build the avatar from.
        int displayOptions = 3;

        if (phoneNumber != null) {
            // Also show the contact avatar as title icon
            displayOptions |= 4;

            // The avatar is built for a single peer from the raw number, with shape and
            // placeholder taken from the contact_avatar_style attribute, and is loaded into the
            // title icon view.
            AvatarGridBuilder.Params params = new AvatarGridBuilder.Params()
                    .setShape(AvatarGridBuilder.Shape.fromConfig(R.attr.contact_avatar_style))
                    .setPlaceholderStyle(AvatarGridBuilder.PlaceholderStyle.fromConfig(R.attr.contact_avatar_style))
                    .addPeer(new URI(phoneNumber));

            ContactPhotoView cpTitleIcon = topBar.getTitleIconView();
            AvatarGridBuilder.start(params, cpTitleIcon);
        }

        topBar.setDisplayOptions(displayOptions);
    }

    private ActionBar getTopActionbar() {
        // The action bar lives inside the fragment's own layout, so this works only after
        // onCreateView; setUIComponents checks getView() before reaching here.
        View view = getView();
        return (ActionBar) view.findViewById(R.id.ab_action_bar);
    }
}
