package com.calmetra.wmc.stickers.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.stickers.entities.SelfieSticker;
import com.calmetra.wmc.stickers.entities.Sticker;
import com.calmetra.wmc.store.PackageFilter;
import com.calmetra.wmc.store.StoreManager;
import com.calmetra.wmc.store.StoreUtils;
import com.calmetra.wmc.store.entities.BasePackage;
import com.calmetra.wmc.store.entities.SelfieStickersPackage;
import com.calmetra.wmc.store.entities.StickerPackage;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Displays the list of installed stickers and allows the user to choose one
 */
public class StickerPickerFragment extends BaseFragment {

    private StickersPreviewAdapter mAdapter;

    /**
     * Static constructor of the fragment
     */
    public static StickerPickerFragment newInstance(Intent intent) {
        StickerPickerFragment fragment = new StickerPickerFragment();
        // The intent must carry the SKU id extra read in onActivityCreated, or the hosting
        // activity finishes as soon as it is created.
        fragment.setArguments(intent);
        return fragment;
    }

    /**
     * Default constructor
     */
    public StickerPickerFragment() {
        // Used as the log tag for every ReportManagerAPI call in this fragment.
        TAG = "StickerPickerFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stickers_grid_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle arguments = getArguments();
        String sku = arguments.getString("it.fastweb.tryllo.intent.extra.EXTRA_SKU_ID");
        // With no SKU there is no package to list. setUIComponents is skipped, so mAdapter stays
        // null and refreshUIData does nothing.
        if (TextUtils.isEmpty(sku)) {
            ReportManagerAPI.warn(TAG, "SKU ID not available");
            getActivity().finish();
            return;
        }
        setUIComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume so the grid shows the package's installed state as it is now,
        // not as it was when the view was built.
        refreshUIData();
    }

    /**
     * Sets up the UI elements
     */
    private void setUIComponents() {
        // If onCreateView gave no view, the adapter is never created and the grid stays unbound.
        if (getView() == null) {
            return;
        }

        addActionbar();

        // This pixel size is used for both width and height of every preview bitmap.
        // StickersRecentAdapter uses the same dimension.
        int size = getResources().getDimensionPixelSize(2131231034);
        mAdapter = new StickersPreviewAdapter(getActivity(), R.layout.recent_sticker_view, size);

        GridView gridView = (GridView) getView().findViewById(R.id.sticker_grid);
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Sticker sticker = mAdapter.getItem(position);
                // A selfie sticker needs a photo first, so its result is sent later from
                // onActivityResult. Other stickers return straight away.
                if (sticker instanceof SelfieSticker) {
                    startCameraSelfieSticker((SelfieSticker) sticker);
                } else {
                    setResult(sticker);
                }
            }
        });

    }

    /**
     * Sets the back actionbar action
     */
    private void addActionbar() {
        // Display info as action bar
        ActionBar actionbar = (ActionBar) getActivity().findViewById(R.id.action_bar_stickers);
        actionbar.setDisplayOptions(35);

        // Handle back Action
        actionbar.setBackAction(new Action("Back")
                .setTitle(getString(R.string.call_press_back))
                .setAction(new Action.IAction() {
                    @Override
                    public void execute() {
                        // Finishing without setResult leaves Android's default RESULT_CANCELED for
                        // the caller.
                        getActivity().finish();
                    }
                }));
    }

    /**
     * Starts the camera app to take a picture of the user
     *
     * @param sticker Selfie sticker to apply on the camera preview
     */
    private void startCameraSelfieSticker(SelfieSticker sticker) {
        // Check if there is an active video call. If true show a non able to open camera dialog
        WmcCall currentCall = CallsManager.getInstance().getCurrentCall();
        // The camera is blocked only during a video call. Voice calls do not stop it.
        if (currentCall != null && currentCall.isVideoCall()) {
            showNotPossibleToOpenCameraDialog();
        } else {


            /*
             * Compute the sticker dir that is needed to overlay on the camera.
             * For a downloaded sticker, the dir is named after the sticker and sits beside the sticker file.
             * For a bundled sticker, the dir is taken from the sticker preview asset path.
             */

            String stickerDir = null;
            // A non-null URL marks a sticker from a downloaded package.
            if (sticker.getUrl() != null) {
                // downloaded package
                FileStorePath stickerFilePath = StoreUtils.getFilePathForUrl(sticker.getPackageId(), sticker.getUrl(), false);
                String stickerFullPath = FileStore.fullpath(stickerFilePath);
                File stickerDirFile = new File(stickerFullPath);
                // For example, a sticker file at /data/pkg/a.png with name "hat" gives the dir
                // /data/pkg/hat.
                stickerDir = stickerDirFile.getParent() + "/" + sticker.getName();
            } else if (StoreUtils.isAsset(sticker.getPreviewUrl())) {
                // bundled sticker package
                // the dir is the preview path without its file name
                String previewAsset = sticker.getPreviewUrl().getPath();
                int lastSeparatorIndex = previewAsset.lastIndexOf('/');
                // Requires at least one character before the last '/'. "/stickers/hat/p.png" gives
                // "/stickers/hat", while "p.png" or "/p.png" leave stickerDir null.
                if (lastSeparatorIndex > 0) {
                    stickerDir = previewAsset.substring(0, lastSeparatorIndex);
                }
            }
            // Reached when neither branch matched or the preview path had no directory part. The
            // camera is not started and the caller gets no result.
            if (stickerDir == null) {
                ReportManagerAPI.error(TAG, "Failed trying to start the camera with a given sticker");
            } else {
                String previewPathStr = FileStore.fullpath(sticker.getPreviewUrl());
                com.calmetra.wmc.components.SelfieSticker stickerInfo =
                        new com.calmetra.wmc.components.SelfieSticker(sticker.getName(), stickerDir, previewPathStr);
                Intent mmsIntent = IntentCreator.Multimedia.startCameraSelfieSticker(getActivity(), stickerInfo);
                // This request code must match the case in onActivityResult, or the photo is never
                // returned.
                startActivityForResult(mmsIntent, 18);
            }
        }
    }

    /**
     * Shows a dialog warning the user that the camera can't be opened during a video call
     */
    private void showNotPossibleToOpenCameraDialog() {
        DialogParams dialogParams = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Not possible to open camera")
                .title(getActivity().getString(R.string.dialog_info))
                .message(getActivity().getString(R.string.camera_not_available_while_in_videocall_warning))
                .persistent(true)
                .addButton(getActivity().getString(R.string.dialog_dismiss), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
                        new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                DialogManager.dismissDialog(dialog);
                            }
                        })
                .build();
        DialogManager.createDialog(dialogParams);
    }

    /**
     * Notify the caller component of the URL of the selected sticker
     *
     * @param sticker Sticker selected to send
     */
    private void setResult(Sticker sticker) {
        // add sticker to recents list
        StoreManager.getInstance().addRecentSticker(sticker);

        // add sticker uri to intent result
        Intent intent = new Intent();
        // The caller gets the installed sticker file (an asset stays its own path), not its URL.
        intent.putExtra("it.fastweb.tryllo.intent.extra.STICKER",
                StoreUtils.getFilePathForUrl(sticker.getPackageId(), sticker.getUrl(), false).getPath());

        // add sticker's preview url to intent result
        if (sticker.getPreviewUrl() != null) {
            intent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_STICKER_PREVIEW",
                    StoreUtils.getFilePathForUrl(sticker.getPackageId(), sticker.getPreviewUrl(), false).getPath());
        }
        // The result is set before finish so that it reaches the calling activity.
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Retrieves the items and update the view
     */
    private void refreshUIData() {
        if (mAdapter != null) {
            // Fill adapter
            Bundle arguments = getArguments();
            String skuId = arguments.getString("it.fastweb.tryllo.intent.extra.EXTRA_SKU_ID");

            PackageFilter filter = new PackageFilter().addState(BasePackage.State.INSTALLED)
                    .addId(skuId);
            List<BasePackage> packages = StoreManager.getInstance().getPackages(filter);
            // If no installed package matches, the adapter keeps whatever items it already had.
            if (!packages.isEmpty()) {
                // packages are filtered by sku id, so the first one is used
                BasePackage basePackage = packages.get(0);
                // Defaults to an empty list, so a package of any other type shows an empty grid.
                List<? extends Sticker> items = new ArrayList<>();

                if (basePackage.getType() == BasePackage.Type.STICKERS) {
                    items = ((StickerPackage) basePackage).getStickers();
                } else if (basePackage.getType() == BasePackage.Type.SELFIE_STICKERS) {
                    items = ((SelfieStickersPackage) basePackage).getSelfieStickers();
                }

                mAdapter.setItems(items);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ReportManagerAPI.debug(TAG, "onActivityResult. requestCode=" + requestCode + "; resultCode=" + resultCode + "; data=" + data);
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored, and so are results that arrive after the fragment has
        // left its activity.
        if (resultCode != Activity.RESULT_OK || getActivity() == null) {
            return;
        }

        switch (requestCode) {
            case 18:
                // The photo Uri extra is required. Without it nothing is returned and the activity
                // stays open.
                if (data == null || !data.hasExtra("it.fastweb.tryllo.intent.extra.CAMERA_PICTURE")) {
                    ReportManagerAPI.warn(TAG, "Invalid data.");
                    return;
                }
                Uri pathUri = data.getParcelableExtra("it.fastweb.tryllo.intent.extra.CAMERA_PICTURE");
                String path = Utils.getFilePath(pathUri);
                if (TextUtils.isEmpty(path)) {
                    ReportManagerAPI.warn(TAG, "Invalid path. ; path=" + path + "; pathUri=" + pathUri);
                    return;
                }
                // add sticker to recents list
                SelfieSticker sticker = new SelfieSticker();
                sticker.setPath(path);
                StoreManager.getInstance().addRecentSticker(sticker);

                // send intent result
                Intent intent = new Intent();
                intent.putExtra("it.fastweb.tryllo.intent.extra.STICKER", path);
                // Tells the receiver that the STICKER extra is a camera photo path, not a package
                // sticker path.
                intent.putExtra("it.fastweb.tryllo.intent.extra.SELFIE_STICKER", true);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
                break;
        }
    }
}
