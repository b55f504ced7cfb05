/*
 * Shows the file browser's entries in a grid and turns taps and long presses into selections,
 * navigation and file operations. The hosting FileBrowserActivity supplies the FileManager that
 * holds the current directory, view mode, choice mode and selected files, and it must also
 * implement OnLineSelectedListener. After the activity is created, setUIComponents builds a
 * FileBrowserAdapter over either scanned folders (gallery mode) or the current directory's content
 * and attaches it to the grid. Later calls reach that adapter through the grid. Rename, delete and
 * make-directory requests go through DialogManager dialogs, call FileManager or the adapter, and
 * then ask the adapter to refresh. The select button returns the current location and the selected
 * paths to the caller as an activity result.
 */
package com.calmetra.wmc.filebrowser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.components.actionbar.ActionBar.ActionsTransaction;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton.ButtonType;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.DialogParams.CustomDialogType;
import com.calmetra.wmc.dialogs.DialogParams.PriorityLevel;
import com.calmetra.wmc.dialogs.DialogParams.ViewType;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.filebrowser.FileBrowserActivity.FileBrowserChoiceMode;
import com.calmetra.wmc.filebrowser.FileBrowserActivity.FileBrowserNavigationMode;

import it.fastweb.tryllo.R;

import java.io.File;
import java.util.ArrayList;

import static com.calmetra.wmc.BaseActivity.getAttributeId;

/**
 * Class that represents a {@link Fragment} of {@link FileBrowserActivity}.
 * It holds all the contents related with FileBrowser by using {@link FileBrowserAdapter}.
 *
 * @see FileBrowserAdapter
 * @see FileBrowserActivity
 */
public class FileBrowserFragment extends BaseFragment {

    /**
     * Assigned in onActivityCreated and null before then, so the click handlers, updateActionBar
     * and updateNumberColumns rely on the activity having been created.
     */
    private FragmentActivity mActivity;
    /**
     * The same FileManager the host activity owns, fetched in setUIComponents. Until then it is
     * null, so toggleItemSelection, the dialogs and the back action depend on setUIComponents
     * having run.
     */
    private FileManager fileManager;

    public FileBrowserFragment() {
        // Used as the log tag when onAttach reports a host that lacks the listener interface.
        TAG = "FileBrowserFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.file_browser_fragment, container, false);
    }

    /**
     * A host without OnLineSelectedListener is logged and finished rather than causing an
     * exception here. The item click listeners later cast getActivity() to that interface without
     * checking again.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof OnLineSelectedListener)) {
            ReportManagerAPI.error(TAG, activity.toString() + " must implement OnLineSelectedListener");
            activity.finish();
        }
    }

    /**
     * Setup waits until here because setUIComponents looks views up through the activity and casts
     * it to FileBrowserActivity, which needs the activity's content view to exist. A null activity
     * skips setup entirely.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();
        if (mActivity != null) {
            setUIComponents();
        }
    }

    /**
     * SINGLE_FILE and DELETE hide the footer. SINGLE_DIR and MULTIPLE_FILES show it and wire
     * select and cancel. Any other choice mode leaves the footer as the layout defines it. The
     * listener reads both fm and the fileManager field, which setUIComponents passes in as the
     * same object.
     */
    private void setUpFooterButtons(final FileManager fm) {
        LinearLayout ll_footer = (LinearLayout) getView().findViewById(R.id.ll_footer);

        if (fm.getChoiceMode() == FileBrowserChoiceMode.SINGLE_FILE ||
                fm.getChoiceMode() == FileBrowserChoiceMode.DELETE) {
            if (ll_footer != null) {
                ll_footer.setVisibility(View.GONE);
            }
        } else if ((fm.getChoiceMode() == FileBrowserChoiceMode.SINGLE_DIR ||
                fm.getChoiceMode() == FileBrowserChoiceMode.MULTIPLE_FILES) && ll_footer != null) {
            ll_footer.setVisibility(View.VISIBLE);
            // Select button
            Button btn_path_select = (Button) getView().findViewById(R.id.btn_path_select);
            btn_path_select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // With no file selected (a folder picker selects none: it returns the folder
                    // shown), a toast is shown and the browser stays open. Otherwise the current
                    // directory must be writable before RESULT_OK is returned with the location
                    // and path extras.
                    final ArrayList<String> paths = fileManager.getAllSelectedFiles();
                    if (paths.isEmpty() && fm.getChoiceMode() != FileBrowserChoiceMode.SINGLE_DIR) {
                        Toast.makeText(mActivity, getString(R.string.share_vcard_select_at_least_one_item), Toast.LENGTH_SHORT).show();
                    } else {
                        // The location always comes from the directory currently shown, not from
                        // the selected files, so a folder picker returns the folder being browsed.
                        String currentLocation = fm.getCurrentDir();
                        File directory = new File(currentLocation);
                        if (!directory.canWrite()) {
                            Toast.makeText(mActivity, getString(R.string.file_browser_warning_permission_denied_write_folder, currentLocation), Toast.LENGTH_SHORT).show();
                        } else {
                            // Make sure the returned location ends with a separator
                            if (currentLocation != null && currentLocation.length() > 0
                                    && !FileManager.separator.equals(currentLocation.subSequence(currentLocation.length() - 1, currentLocation.length()))) {
                                // For example, if the separator is "/", a location of
                                // "/sdcard/Download" is returned as "/sdcard/Download/", while
                                // "/sdcard/Download/" is left unchanged.
                                currentLocation += FileManager.separator;
                            }
                            Intent intent = new Intent();
                            intent.putExtra("com.calmetra.wmc.intent.extra.FILE_BROWSER_LOCATION", currentLocation);
                            // In SINGLE_DIR mode this list can be empty, because the empty check
                            // above is skipped for that mode.
                            intent.putExtra("com.calmetra.wmc.intent.extra.EXTRA_FILE_BROWSER_FILE_PATHS", paths);

                            mActivity.setResult(Activity.RESULT_OK, intent);
                            mActivity.finish();
                        }
                    }
                }
            });

            // Cancel button
            Button btn_path_cancel = (Button) getView().findViewById(R.id.btn_path_cancel);
            btn_path_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel returns no data intent, only RESULT_CANCELED.
                    getActivity().setResult(Activity.RESULT_CANCELED);
                    getActivity().finish();
                }
            });
        }
    }

    /**
     * Order matters here. fileManager must be set before updateNumberColumns, which does nothing
     * while it is null. The adapter must be on the grid before ScanFilesTask, because
     * getFileBrowserAdapter reads it back from the grid.
     */
    private void setUIComponents() {

        GridView fbGridview = ((GridView) mActivity.findViewById(R.id.grid_view));
        fileManager = ((FileBrowserActivity) getActivity()).getFileManager();
        updateNumberColumns();

        ArrayList<String> content = null;
        if (fileManager.getNavigationMode() == FileBrowserNavigationMode.GALLERY) {

            // Gallery navigation mode. Content = scanned folders
            fileManager.setExcludedFolders(mActivity.getResources().getStringArray(R.array.excluded_folders));
            content = fileManager.getScannedFolders();
        } else {
            // Content = current directory content
            content = fileManager.getDirContent();
        }

        // The adapter gets the shared FileManager and the content list chosen above. Later
        // refreshes (nextDirectory, previousDirectory, delete) go through this adapter.
        FileBrowserAdapter mFileBrowserAdapter = new FileBrowserAdapter(getActivity(), R.layout.file_browser_row, fileManager, content);
        setUpFooterButtons(fileManager);

        TextView tv_emptyList = (TextView) mActivity.findViewById(R.id.empty);
        // The empty view is shown whenever the adapter reports zero items. updateActionBar changes
        // its text depending on the choice mode.
        fbGridview.setEmptyView(tv_emptyList);
        fbGridview.setAdapter(mFileBrowserAdapter);

        // A scan is started only in gallery mode and only when no scanned folders exist yet. The
        // task receives the adapter that is now on the grid.
        if (fileManager.getNavigationMode() == FileBrowserNavigationMode.GALLERY &&
                fileManager.getScannedFolders().isEmpty()) {
            // Gallery navigation mode. Check if we have scanned folders
            new ScanFilesTask(mActivity, fileManager, getFileBrowserAdapter()).execute();
        }

        fbGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // The selected highlight is cleared before the position is forwarded. The host decides
            // whether a tap opens a folder or toggles a selection.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Clear the selected state of the clicked item
                view.setSelected(false);

                ((OnLineSelectedListener) getActivity()).onLineSelectedListener(position);
            }
        });

        fbGridview.setOnItemLongClickListener(new OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                ((OnLineSelectedListener) getActivity()).onLineLongPressedListener(position);
                // Returning false leaves the long press unconsumed, so the grid's default
                // long-press handling still runs after the host is notified.
                return false;
            }
        });

        addActionBar();
    }

    private void addActionBar() {
        final FileManager fm = ((FileBrowserActivity) getActivity()).getFileManager();
        final ActionBar actionBar = (ActionBar) getView().findViewById(R.id.action_bar);
        // updateActionBar reapplies this same display options value after changing actions.
        actionBar.setDisplayOptions(35);
        actionBar.setDisplayShowIconEnabled(false);
        actionBar.setBackAction(createBackAction(fm.getCurrentDirName(), fm.getCurrentDir()));
        // The make-directory action is added unconditionally at first. updateActionBar removes it
        // later when the current folder is not writable.
        actionBar.newActionsTransaction().addAction(createMkDirAction()).commit();
    }

    /**
     * Updates the current ActionBar view with new data.
     */
    public void updateActionBar() {
        // Must run after setUIComponents, since it uses mActivity and the grid's adapter. The back
        // action's title and subtitle track the current directory's name and path.
        final ActionBar actionBar = (ActionBar) getView().findViewById(R.id.action_bar);
        final FileManager fm = ((FileBrowserActivity) getActivity()).getFileManager();
        actionBar.setBackAction(createBackAction(fm.getCurrentDirName(), fm.getCurrentDir()));

        File f = new File(fm.getCurrentDir());
        boolean canWriteInFolder = (f != null && f.exists() && f.canWrite());
        ActionsTransaction transaction = actionBar.newActionsTransaction();
        if (canWriteInFolder) {
            transaction.addAction(createMkDirAction());
        } else {
            // The id passed here must match the one given in createMkDirAction, or the action is
            // never removed from an unwritable folder.
            transaction.removeAction("Make directory");
        }
        transaction.commit();
        actionBar.setDisplayOptions(35);

        final GridView fbGridview = (GridView) mActivity.findViewById(R.id.grid_view);
        final TextView emptyView = (TextView) fbGridview.getEmptyView();
        // An empty grid in SINGLE_DIR mode shows a prompt to select the directory. Any other empty
        // or non-empty state resets the text to the empty-directory message.
        if (getFileBrowserAdapter().getCount() == 0) {
            FileBrowserActivity fba = (FileBrowserActivity) getActivity();
            if (fba.getFileManager().getChoiceMode() == FileBrowserChoiceMode.SINGLE_DIR) {
                emptyView.setText(getString(R.string.select_directory));
            } else
                emptyView.setText(getString(R.string.empty_directory));
        } else {
            emptyView.setText(getString(R.string.empty_directory));
        }
    }

    /**
     * At the root, back goes to the activity's own back handling. Anywhere else the adapter moves
     * to the parent directory, so the browser stays open.
     */
    private Action createBackAction(String title, String subtitle) {
        return new Action("Back").setTitle(title).setSubtitle(subtitle).setAction(new Action.IAction() {
            @Override
            public void execute() {
                if (fileManager.isRoot()) {
                    getActivity().onBackPressed();
                } else {
                    getFileBrowserAdapter().previousDirectory();
                }
            }
        });
    }

    /**
     * The action id doubles as the key updateActionBar uses to remove it. Tapping it hands the
     * request to the activity's makeDirAction.
     */
    private Action createMkDirAction() {
        return new Action("Make directory").setIcon(BaseActivity.getAttributeId(R.attr.fileBrowserCreateFolderIcon))
                .setTitle(R.string.chat_file_make_file_directory).setAction(new Action.IAction() {
                    @Override
                    public void execute() {
                        ((FileBrowserActivity) mActivity).makeDirAction();
                    }
                });
    }

    /**
     * Toggles the item selection on the position that is received as parameter
     *
     * @param position The position of the file on the list that needs to be changed
     */
    public void toggleItemSelection(int position) {
        // The full path is the current directory plus the item name, so the current directory is
        // expected to end with the separator, as it does for the select button.
        final String currentDir = fileManager.getCurrentDir();
        final String filepath = currentDir + getFileBrowserAdapter().getData(position);
        // The cap is six selected files. Deselecting is always allowed: with six selected, tapping
        // one of them drops the count to five, while tapping a seventh unselected item only shows
        // the limit dialog.
        if ((!fileManager.isFileInSelectedFiles(filepath)) && (fileManager.getAllSelectedFiles().size() == 6)) {
            showMaxNumberReachedDialog();
        } else {
            fileManager.toggleCurrentDirItemSelection(currentDir, filepath);
            // notifyDataSetChanged redraws the grid so the selection state of the toggled item is
            // shown.
            getFileBrowserAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Fetches the {@link com.calmetra.wmc.filebrowser.FileBrowserAdapter} inside the grid view
     *
     * @return The {@link com.calmetra.wmc.filebrowser.FileBrowserAdapter} that currently feeds
     * the grid view.
     */
    public FileBrowserAdapter getFileBrowserAdapter() {
        // The adapter is read from the grid on every call instead of being cached. It is null
        // before setUIComponents attaches one, and the cast assumes only a FileBrowserAdapter is
        // ever set.
        GridView fbGridview = (GridView) getActivity().findViewById(R.id.grid_view);
        return (FileBrowserAdapter) fbGridview.getAdapter();
    }

    /**
     * Updates the {@link GridView} number of columns depending on the current {@link FileBrowserFragment#fileManager} view mode.
     */
    private void updateNumberColumns() {
        // LIST_VIEW gives a single column with no spacing or padding. GRID_VIEW fits as many
        // columns of the themed width as the screen allows, using one themed spacing value for
        // padding and both gaps. Other view modes leave the grid unchanged.
        if (fileManager != null) {
            GridView fbGridview = (GridView) getActivity().findViewById(R.id.grid_view);
            int sp = 0;
            switch (fileManager.getViewMode()) {
                case LIST_VIEW:
                    fbGridview.setNumColumns(1);
                    fbGridview.setHorizontalSpacing(0);
                    fbGridview.setVerticalSpacing(0);
                    fbGridview.setPadding(0, 0, 0, 0);
                    break;
                case GRID_VIEW:
                    sp = mActivity.getResources().getDimensionPixelSize(getAttributeId(R.attr.fileBrowserGridViewCellSpacing));
                    fbGridview.setColumnWidth((int) mActivity.getResources().getDimension(getAttributeId(R.attr.fileBrowserGridViewColumnWidth)));
                    fbGridview.setNumColumns(GridView.AUTO_FIT);
                    fbGridview.setPadding(sp, sp, sp, sp);
                    fbGridview.setHorizontalSpacing(sp);
                    fbGridview.setVerticalSpacing(sp);
                    break;
            }
        }
    }

    /**
     * Scrolls the {@link GridView} back to the top
     */
    public void scrollToTop() {
        final GridView fbGridview = (GridView) getActivity().findViewById(R.id.grid_view);
        // Posting delays the jump until after pending layout passes, so it lands after a data
        // refresh has redrawn the grid.
        fbGridview.post(new Runnable() {
            public void run() {
                fbGridview.setSelection(0);
            }
        });
    }

    /**
     * Container Activity must implement this interface
     */
    public interface OnLineSelectedListener {

        /**
         * Both callbacks receive the grid position, which the host maps to an entry through the
         * adapter.
         */
        void onLineSelectedListener(int line);

        void onLineLongPressedListener(int line);
    }

    /**
     * Creates a custom dialog to give user options when he has long pressed a
     * file or folder
     *
     * @param file     {@link File}
     * @param filename {@link String} O nome do ficheiro seleccionado
     */
    public void createLongClickDialog(final File file, final String filename) {
        // The title depends on whether the entry is a folder or a file. Rename needs only the name
        // because it rebuilds the path from the current directory, while delete gets the File for
        // its path and the name for the warning text.
        DialogParams.Builder builder = new DialogParams.Builder(CustomDialogType.DIALOG_LIST, PriorityLevel.PRIORITY_LOW)
                .dialogId("File operations")
                .title(file.isDirectory() ? getActivity().getString(R.string.folder_operations) : getActivity().getString(R.string.file_operations))
                .icon(getAttributeId(R.attr.customDialogChatListIcon));

        // Item rename
        builder.addItem(getActivity().getString(R.string.rename), new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                createRenameFileDialog(filename);
            }
        });

        // Item delete
        builder.addItem(getActivity().getString(R.string.delete), new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                createDeleteWarningDialog(file, filename);
            }
        });

        // Both items dismiss this list before opening their follow-up dialog, so only one dialog
        // is shown at a time.
        DialogManager.createDialog(builder.build());
    }

    /**
     * Creates a dialog asking the user to confirm the deletion of the file
     *
     * @param file         {@link File}
     * @param fileNameView {@link String} name of the selected file
     */
    private void createDeleteWarningDialog(final File file, final String fileNameView) {
        DialogParams.Builder builder = new DialogParams.Builder(CustomDialogType.DIALOG_BUTTONS, PriorityLevel.PRIORITY_LOW)
                .dialogId("File delete")
                .title(getActivity().getString(R.string.warning))
                .icon(getAttributeId(R.attr.customDialogChatListIcon))
                .message(getActivity().getString(R.string.file_browser_warning_operation_delete, fileNameView));

        // Positive button
        builder.addButton(getActivity().getString(R.string.ok), ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                // The delete is done through the adapter by full path, so the adapter can update
                // its own list.
                getFileBrowserAdapter().delete(file.getPath());
            }
        });

        // Negative button
        builder.addButton(getActivity().getString(R.string.cancel), ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
            }
        });

        DialogManager.createDialog(builder.build());
    }

    /**
     * Creates a custom dialog to allow user to change the new directory name
     */
    public void createMakeDirDialog() {

        final LinearLayout filenameView;
        // The same layout serves the rename dialog. Its path label shows the current directory,
        // and the EditText inside it is read when the user confirms.
        filenameView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.file_browser_rename_dialog_external_view, null, false);
        if (filenameView != null) {
            TextView tv_filepath = (TextView) filenameView.findViewById(R.id.tv_rename_path);
            if (tv_filepath != null)
                tv_filepath.setText(fileManager.getCurrentDir());
        }

        DialogParams.Builder builder = new DialogParams.Builder(CustomDialogType.DIALOG_BUTTONS, PriorityLevel.PRIORITY_LOW)
                .dialogId("Create folder")
                .title(getActivity().getString(R.string.file_browser_create_folder))
                .icon(getAttributeId(R.attr.customDialogChatListIcon));

        /* Positive button */
        builder.addButton(getActivity().getString(R.string.save), ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                // The dialog is dismissed before the EditText is read. This still works because
                // the handler keeps its own reference to filenameView.
                DialogManager.dismissDialog(dialog);

                //Fetch information from dialog view
                EditText et_filename = (EditText) filenameView.findViewById(R.id.et_dialog_filename);
                if (et_filename != null) {
                    makeDir(et_filename.getText().toString());
                }
            }
        });

        // Negative button
        builder.addButton(getActivity().getString(R.string.cancel), ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
            }
        });

        builder.viewType(ViewType.CUSTOM).externalView(filenameView);

        DialogManager.createDialog(builder.build());
    }

    /**
     * Creates the new directory
     */
    private void makeDir(String newfilename) {
        // An empty name creates nothing and shows no message, but the adapter is still told to
        // refresh. A createDir result of 0 means success, and any other value produces the
        // not-created toast.
        if (newfilename.length() > 0) {

            int ret = fileManager.createDir(fileManager.getCurrentDir(), newfilename);
            if (ret == 0) { // No errors
                Toast.makeText(getActivity(), getString(R.string.file_browser_warning_folder_created, newfilename.toString()), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), R.string.file_browser_warning_folder_not_created, Toast.LENGTH_SHORT).show();
            }
        }
        getFileBrowserAdapter().nextDirectory();
    }

    /**
     * Creates a custom dialog to allow user to change the file|folder name
     * It will also show the currentDir
     *
     * @param selectedfilename {@link String} old filename
     */
    private void createRenameFileDialog(final String selectedfilename) {

        final LinearLayout filenameView;
        filenameView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.file_browser_rename_dialog_external_view, null, false);
        if (filenameView != null) {
            TextView tv_filepath = (TextView) filenameView.findViewById(R.id.tv_rename_path);
            if (tv_filepath != null)
                tv_filepath.setText(fileManager.getCurrentDir());
        }

        DialogParams.Builder builder = new DialogParams.Builder(CustomDialogType.DIALOG_BUTTONS, PriorityLevel.PRIORITY_LOW)
                .dialogId("Rename file or folder")
                .title(getActivity().getString(R.string.file_browser_rename_item, selectedfilename))
                .icon(getAttributeId(R.attr.customDialogChatListIcon));

        /*Positive button*/
        builder.addButton(getActivity().getString(R.string.rename), ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                //Fetch information from dialog view
                EditText et_filename = (EditText) filenameView.findViewById(R.id.et_dialog_filename);
                if (et_filename != null) {
                    renameFile(dialog, selectedfilename, et_filename.getText().toString());
                }
            }
        });

        /*Negative button*/
        builder.addButton(getActivity().getString(R.string.cancel), ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
            }
        });

        builder.viewType(ViewType.CUSTOM).externalView(filenameView);
        DialogManager.createDialog(builder.build());
    }

    /**
     * Renames a file
     *
     * @param dialog          {@link DialogFragment}
     * @param oldfilename     {@link String} - Name of the file that is going to be changed
     * @param newfilename     String  - Name of the new file
     */
    private void renameFile(DialogFragment dialog, String oldfilename, String newfilename) {
        if (newfilename.length() == 0) {
            DialogManager.dismissDialog(dialog);
        }

        boolean duplicated = false;
        String newName = newfilename;

        // Names are compared only for entries that contain a dot. The part before the first dot is
        // matched against the new name, and the entry's extension from the first dot (dot
        // included) is matched against the old name's extension, ignoring case in both. For
        // example, renaming "photo.jpg" to "Beach" when "beach.jpg" is listed gives "beach" =
        // "Beach" and ".jpg" = ".jpg", so a duplicate toast appears and no rename happens. An
        // entry like "archive.tar.gz" splits into "archive" and ".tar.gz".
        for (int i = 0; i < getFileBrowserAdapter().getCount(); i++) {

            String item = getFileBrowserAdapter().getItem(i);

            if (item != null && item.length() > 0) {
                if ((item.indexOf(".") >= 0)) {
                    String name = item.substring(0, item.indexOf("."));
                    String itemExt = (item.indexOf(".") < item.length()) ? item.substring(item.indexOf("."), item.length()) : "";
                    // The old extension is recomputed for every entry. It is an empty string when
                    // the old name has no dot, and in that case only entries ending in a bare dot
                    // could still match it.
                    String oldItemExt = ((oldfilename != null) && (oldfilename.indexOf(".") >= 0) && (oldfilename.indexOf(".") < oldfilename.length())) ? oldfilename.substring(oldfilename.indexOf("."), oldfilename.length()) : "";

                    if ((newName.equalsIgnoreCase(name)) && (itemExt.equalsIgnoreCase(oldItemExt))) {
                        Toast.makeText(getActivity(), getString(R.string.file_browser_warning_item_duplicated, getFileBrowserAdapter().getItem(i)), Toast.LENGTH_LONG).show();
                        duplicated = true;
                        break;
                    }
                }
            }
        }

        if (!duplicated) {
            // renameTarget gets the full old path, built as selections are (the current dir ends
            // with the separator), and the bare new name. A return of 0 means success, and any
            // other value is reported as a failure.
            int ret = fileManager.renameTarget(fileManager.getCurrentDir() + oldfilename, newfilename);
            if (ret == 0) { // No errors
                // The success message shows the new name with the old extension appended, so
                // renaming "photo.jpg" to "Beach" reports "Beach.jpg".
                String oldItemExt = ((oldfilename != null) && (oldfilename.indexOf(".") >= 0) && (oldfilename.indexOf(".") < oldfilename.length())) ? oldfilename.substring(oldfilename.indexOf("."), oldfilename.length()) : "";
                Toast.makeText(getActivity(), getString(R.string.file_browser_warning_item_renamed, oldfilename, newName + oldItemExt), Toast.LENGTH_LONG).show();

            } else {
                Toast.makeText(getActivity(), getString(R.string.file_browser_warning_item_not_renamed, oldfilename), Toast.LENGTH_LONG).show();
            }
        }
        DialogManager.dismissDialog(dialog);
        // The refresh runs whatever the outcome, including after a duplicate or a failed rename.
        getFileBrowserAdapter().nextDirectory();
    }

    /**
     * Shows the max number allowed of files to be selected
     */
    private void showMaxNumberReachedDialog() {
        // The dialog is built only while the fragment has a view and an activity, because its
        // strings come from the activity. Its message shows the same limit of six that
        // toggleItemSelection enforces.
        if (getView() != null && getActivity() != null) {
            DialogParams.Builder paramsEmpty = new DialogParams.Builder(CustomDialogType.DIALOG_BUTTONS, PriorityLevel.PRIORITY_MEDIUM)
                    .dialogId("Max number reached")
                    .title(getActivity().getString(R.string.dialog_info))
                    .message(getActivity().getString(R.string.chat_file_transfer_max_num_files, Integer.valueOf(6)));

            paramsEmpty.addButton(getActivity().getString(R.string.dialog_ok), ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {

                @Override
                public void onSelection(DialogFragment dialog) {
                    DialogManager.dismissDialog(dialog);
                }
            });
            DialogManager.createDialog(paramsEmpty.build());
        }
    }
}
