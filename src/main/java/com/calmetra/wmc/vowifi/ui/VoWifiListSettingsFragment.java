/*
 * Lists the stored VoWifi whitelist as toggle rows and switches between two modes. In select mode
 * a row click flips that network's enabled flag and writes the whole map back to Preferences. The
 * Edit action swaps the action bars and the click listener into delete mode, where clicks add or
 * remove SSIDs in mSelectedElements and the back title shows how many are picked. A confirmed
 * delete removes the picked SSIDs from the stored map, then hideDeleteKnownNetworks restores
 * select mode and rebuilds the rows from Preferences. mElementList is shared with the adapter, and
 * a VoWifiController created here is resumed and paused with the fragment and reports through the
 * IVoWifiEvent methods.
 */
package com.calmetra.wmc.vowifi.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.DialogParams.PriorityLevel;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.vowifi.VoWifiController;
import com.calmetra.wmc.vowifi.cb.IVoWifiEvent;
import com.calmetra.wmc.vowifi.entities.VoWifiElement;
import com.calmetra.wmc.vowifi.entities.VoWifiElement.ELEMENT_TYPE;

import it.fastweb.tryllo.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

/**
 * Fragment where the user can disable and delete VoWifi networks.
 */

public class VoWifiListSettingsFragment extends BaseFragment implements IVoWifiEvent {

	/**
	 * Rows shown by the adapter, in the whitelist's key order; setUIComponents clears and refills
	 * this same instance.
	 */
	private List<VoWifiElement> mElementList;
	/**
	 * SSIDs picked in delete mode; cleared when delete mode ends. Being a LinkedList, contains and
	 * remove scan it linearly.
	 */
	private List<String> mSelectedElements;
	private VoWifiListSettingsAdapter mAdapter;
	private VoWifiController mVoWifiController;

	public static VoWifiListSettingsFragment newInstance() {
		return new VoWifiListSettingsFragment();
	}

	public VoWifiListSettingsFragment() {
		TAG = "VoWifiListSettingsFragment";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.settings_vowifi_list_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Skips all setup when the host activity is finishing or the view was not created, leaving
		// every field null.
		if (getActivity() == null || getActivity().isFinishing() || getView() == null)
			return;

		// Both lists must exist before setUIComponents fills mElementList and the adapter starts
		// reading it.
		mElementList = new LinkedList<VoWifiElement>();
		mSelectedElements = new LinkedList<String>();
		setActionBar();
		setUIComponents();
		mVoWifiController = new VoWifiController(this);
	}


	private void setActionBar() {
		ActionBar navActionbar = (ActionBar) getActivity().findViewById(R.id.navigation_action_bar);
		navActionbar.setDisplayOptions(35);
		navActionbar.setBackAction(getBackAction(getActivity().getString(R.string.setting_vowifi_manage_networks_title)));
		navActionbar.newActionsTransaction().addAction(getEditAction()).commit();
	}

	private void setUIComponents() {
		// Copies the stored whitelist into a TreeMap so rows come out in natural String order;
		// e.g. Cafe sorts before home, because uppercase letters sort ahead of lowercase ones.
		Map<String, Boolean> elementsList = new TreeMap<String, Boolean>(Preferences.getVoWifiWhitelist());
		mElementList.clear();

		// An empty whitelist yields a single OFFLINE placeholder row that carries a message string
		// instead of an SSID.
		if (elementsList.size() == 0) {
			mElementList.add(new VoWifiElement(ELEMENT_TYPE.OFFLINE, getActivity().getString(R.string.settings_vowifi_nowifi), false));
		} else {
			for (Entry<String, Boolean> element : elementsList.entrySet()) {
				mElementList.add(new VoWifiElement(ELEMENT_TYPE.NETWORK, element.getKey(), element.getValue()));
			}
		}
		// Each rebuild creates a new adapter over the same mElementList.
		mAdapter = new VoWifiListSettingsAdapter(this, mElementList);
		ListView listView = (ListView) getView().findViewById(R.id.vowifi_networks_list);
		listView.setAdapter(mAdapter);
		// Every rebuild installs the select-mode listener, so callers that stay in delete mode
		// must set the delete listener again afterwards.
		listView.setOnItemClickListener(onSelectModeItemClickListener());
	}

	private Action getBackAction(String title) {
		return new Action("Back").setTitle(title).setAction(new Action.IAction() {

			@Override
			public void execute() {
				getActivity().finish();
			}
		});
	}

	/**
	 * Back action used in delete mode: it leaves delete mode instead of finishing the activity,
	 * and its title carries the selection count.
	 */
	private Action getEditBackAction(String title) {
		return new Action("Back").setTitle(title).setAction(new Action.IAction() {

			@Override
			public void execute() {
				hideDeleteKnownNetworks();
			}
		});
	}
	
	private Action getEditAction() {
		return new Action("Done").setIcon(BaseActivity.getAttributeId(R.attr.actionBarEditContactIcon)).setAction(new Action.IAction() {

			@Override
			public void execute() {
				// Enters delete mode: the back title starts at a count of 0, the Done action is
				// removed, the delete bar is shown with its click handler, and row clicks switch
				// to toggling the selection.
				ActionBar navActionbar = (ActionBar) getActivity().findViewById(R.id.navigation_action_bar);
				navActionbar.setBackAction(getEditBackAction(getActivity().getString(R.string.vowifi_selected_networks, 0)));
				navActionbar.newActionsTransaction()
				.removeAction("Done")
				.commit();
				ActionBar deleteActionbar = (ActionBar) getActivity().findViewById(R.id.delete_action_bar);
				deleteActionbar.setCustomView(R.layout.delete_view);
				deleteActionbar.getCustomView().setOnClickListener(onDeleteKnownNetworksAction());
				deleteActionbar.setDisplayOptions(64);
				deleteActionbar.setVisibility(View.VISIBLE);
				ListView listView = (ListView) getView().findViewById(R.id.vowifi_networks_list);
				listView.setOnItemClickListener(onDeleteModeItemClickListener());
			}
		});
	}

	private OnItemClickListener onSelectModeItemClickListener() {
		return new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Flips the checkbox shown on the row first, then mirrors its new state into the
				// model and storage.
				CheckBox toggleButton = (CheckBox) view.findViewById(R.id.preference_row_checkbox);
				if (toggleButton != null) {
					toggleButton.setChecked(!toggleButton.isChecked());
					// The element is replaced rather than edited because VoWifiElement has no
					// setters; the type is always NETWORK here.
					mElementList.set(position, new VoWifiElement(ELEMENT_TYPE.NETWORK, mElementList.get(position).getSSID(), toggleButton.isChecked()));
					// Reads the stored map, changes one key and writes the whole map back, so
					// other SSIDs keep their values; e.g. toggling home from true stores
					// home=false.
					Map<String, Boolean> elementsList = Preferences.getVoWifiWhitelist();
					elementsList.put(mElementList.get(position).getSSID(), mElementList.get(position).getStatus());
					Preferences.setVoWifiWhitelist(elementsList);
					// Rebinds the rows from mElementList so every checkbox matches the stored
					// state.
					mAdapter.notifyDataSetChanged();
				}
			}
		};
	}

	private OnItemClickListener onDeleteModeItemClickListener() {
		return new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Toggles membership: a first click adds the SSID and a second click on the same
				// row removes it. The title count follows, e.g. picking two rows shows 2.
				String ssid = mElementList.get(position).getSSID();
				if (mSelectedElements.contains(ssid)) {
					mSelectedElements.remove(ssid);
				} else {
					mSelectedElements.add(ssid);
				}
				ActionBar navActionbar = (ActionBar) getActivity().findViewById(R.id.navigation_action_bar);
				navActionbar.setBackAction(getEditBackAction(getActivity().getString(R.string.vowifi_selected_networks, mSelectedElements.size())));
				// Rebinds the rows so the adapter's isElementSelected lookup updates their
				// activated state.
				mAdapter.notifyDataSetChanged();
			}
		};
	}
	
	private View.OnClickListener onDeleteKnownNetworksAction() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View clickView) {
				// Deleting needs at least one picked network; otherwise a toast is shown and
				// delete mode stays on.
				if (mSelectedElements.size() > 0) {
					showDeleteConfirmationDialog();
				} else {
					Toast.makeText(getActivity(), R.string.select_one_network_to_delete_toast, Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	/**
	 * Queried by the adapter for each network row it binds.
	 */
	public boolean isElementSelected(String ssid) {
		return mSelectedElements.contains(ssid);
	}
	
	private void showDeleteConfirmationDialog() {
		DialogParams paramsDelete = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
				PriorityLevel.PRIORITY_LOW)
				.dialogId("Delete confirmation")				
                .icon(BaseActivity.getAttributeId(R.attr.customDialogChatListIcon))
                .title(getString(R.string.chat_dialog_delete))
                .message(getString(R.string.network_dialog_delete_confirmation))
                .addButton(getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);
                        }
                })
                .addButton(getString(R.string.dialog_delete), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);
                            // Removes each picked SSID from a freshly read map, skipping SSIDs
                            // that are no longer stored, then writes the map back once.
                            Map<String, Boolean> elementList = Preferences.getVoWifiWhitelist();
                            for (String ssid : mSelectedElements) {
                            	if (elementList.containsKey(ssid)) { 		
                            		elementList.remove(ssid);
                            	}
                            }
                            Preferences.setVoWifiWhitelist(elementList);
                            // Leaving delete mode clears the selection and rebuilds the rows from
                            // the updated Preferences.
                            hideDeleteKnownNetworks();
                        }
                })
                .build();
		DialogManager.createDialog(paramsDelete);
	}
	
	/**
	 * Restores select mode: the normal back and Edit actions, a hidden delete bar, an empty
	 * selection and a rebuilt list with the select-mode listener.
	 */
	private void hideDeleteKnownNetworks() {
		ActionBar navActionbar = (ActionBar) getActivity().findViewById(R.id.navigation_action_bar);
		navActionbar.setBackAction(getBackAction(getActivity().getString(R.string.setting_vowifi_manage_networks_title)));
		navActionbar.newActionsTransaction().addAction(getEditAction()).commit();
		ActionBar deleteActionbar = (ActionBar) getActivity().findViewById(R.id.delete_action_bar);
		deleteActionbar.setDisplayOptions(0);
		deleteActionbar.setVisibility(View.GONE);
		// Cleared before the rebuild so that no row is bound as activated.
		mSelectedElements.clear();
		setUIComponents();
	}

	// Controller

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the pause in onPause, which runs before the superclass call.
		mVoWifiController.resume();
	}

	@Override
	public void onPause() {
		mVoWifiController.pause();
		super.onPause();
	}

	/**
	 * No action on this screen; only whitelist changes trigger a rebuild here.
	 */
	@Override
	public void onDisconnect() {
	}

	@Override
	public void onConnectionEstablishedToKnownWifi() {
	}

	@Override
	public void onKnownWifiStateUpdate() {
		// Rebuilds the action bar and the list from the stored whitelist. In delete mode the action
		// bars and the selection stay, and row clicks keep picking networks.
		if (getActivity().findViewById(R.id.delete_action_bar).getVisibility() == View.VISIBLE) {
			setUIComponents();
			((ListView) getView().findViewById(R.id.vowifi_networks_list)).setOnItemClickListener(onDeleteModeItemClickListener());
			return;
		}
		setActionBar();
		setUIComponents();
	}
}
