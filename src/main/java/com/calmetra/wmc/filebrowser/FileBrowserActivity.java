package com.calmetra.wmc.filebrowser;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.Toast;

import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.storage.IStorageManagerOperationsCallback;
import com.calmetra.wmc.storage.StorageManager;

import it.fastweb.tryllo.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Filebrowser activity
 */
public class FileBrowserActivity extends BaseActivity implements FileBrowserFragment.OnLineSelectedListener, IStorageManagerOperationsCallback {

    /**
     * One key serves three uses: the starting folder passed in, the chosen file's absolute path in
     * the result, and the current folder in saved state.
     */
    public static final String FILE_BROWSER_LOCATION = "com.calmetra.wmc.intent.extra.FILE_BROWSER_LOCATION";

    public static final String FILE_BROWSER_SHOW_HIDDEN = "com.calmetra.wmc.intent.extra.FILE_BROWSER_SHOW_HIDDEN";

    public static final String FILE_BROWSER_SHOW_FILES = "com.calmetra.wmc.intent.extra.FILE_BROWSER_SHOW_FILES";

    public static final String FILE_BROWSER_EXCLUDE_READONLY = "com.calmetra.wmc.intent.extra.FILE_BROWSER_EXCLUDE_READONLY";

    /**
     * The value must be a serialized FileBrowserChoiceMode, not a string. Without it,
     * getSerializableExtra returns null, and tapping a file then neither returns it nor selects
     * it.
     */
    public static final String EXTRA_FILE_BROWSER_CHOICE_MODE = "com.calmetra.wmc.intent.extra.EXTRA_FILE_BROWSER_CHOICE_MODE";

    public static final String EXTRA_FILE_BROWSER_VIEW_MODE = "com.calmetra.wmc.intent.extra.EXTRA_FILE_BROWSER_VIEW_MODE";

    public static final String EXTRA_FILE_BROWSER_FILE_TYPE = "com.calmetra.wmc.intent.extra.EXTRA_FILE_BROWSER_FILE_TYPE";

    public static final String EXTRA_FILE_BROWSER_FILE_PATHS = "com.calmetra.wmc.intent.extra.EXTRA_FILE_BROWSER_FILE_PATHS";

    public static final String EXTRA_FILE_MANAGER_SORT_MODE = "com.calmetra.wmc.intent.extra.EXTRA_FILE_MANAGER_SORT_MODE";

    public static final String EXTRA_FILE_BROWSER_NAVIGATION_MODE = "com.calmetra.wmc.intent.extra.EXTRA_FILE_BROWSER_NAVIGATION_MODE";

    /**
     * Indicates the selection result.
     */
    public enum FileBrowserChoiceMode {
        UNKNOWN,
        SINGLE_FILE,
        MULTIPLE_FILES,
        SINGLE_DIR,
        DELETE;

        /**
         * Checks run in a fixed order and the first substring match wins. For example,
         * "X_SINGLE_DIR" gives SINGLE_DIR, unmatched text gives UNKNOWN, and a null argument
         * throws NullPointerException.
         */
        public static FileBrowserChoiceMode toEnum(String fileBrowserSetting) {
            return fileBrowserSetting.contains("SINGLE_FILE") ? SINGLE_FILE : fileBrowserSetting.contains("SINGLE_DIR") ? SINGLE_DIR : fileBrowserSetting.contains("DELETE") ? DELETE : fileBrowserSetting.contains("MULTIPLE_FILES") ? MULTIPLE_FILES : UNKNOWN;
        }
    }

    /**
     * Indicates the view of the selection result.
     */
    public enum FileBrowserViewMode {
        UNKNOWN,
        LIST_VIEW,
        GRID_VIEW;

        /**
         * First substring match wins; null throws and unmatched text gives UNKNOWN.
         */
        public static FileBrowserViewMode toEnum(String fileBrowserSetting) {
            return fileBrowserSetting.contains("LIST_VIEW") ? LIST_VIEW : fileBrowserSetting.contains("GRID_VIEW") ? GRID_VIEW : UNKNOWN;
        }
    }

    /**
     * Define the type of files that can be selected.
     */
    public enum FileBrowserFileType {
        UNKNOWN,
        TYPE_IMAGE,
        TYPE_VIDEO,
        TYPE_AUDIO;

        /**
         * First substring match wins; null throws and unmatched text gives UNKNOWN.
         */
        public static FileBrowserFileType toEnum(String fileBrowserSetting) {
            return fileBrowserSetting.contains("TYPE_IMAGE") ? TYPE_IMAGE : fileBrowserSetting.contains("TYPE_VIDEO") ? TYPE_VIDEO : fileBrowserSetting.contains("TYPE_AUDIO") ? TYPE_AUDIO : UNKNOWN;
        }
    }

    /**
     * Define the filebrowser tab navigation flag.
     */
    public enum FileBrowserType {
        INTERNAL, EXTERNAL
    }

    /**
     * The navigation mode.
     */
    public enum FileBrowserNavigationMode {
        UNKNOWN,
        NAVIGATION,
        GALLERY;

        /**
         * "NAVIGATION" is tested before "GALLERY", so a string containing both maps to NAVIGATION.
         */
        public static FileBrowserNavigationMode toEnum(String fileBrowserSetting) {
            return fileBrowserSetting.contains("NAVIGATION") ? NAVIGATION : fileBrowserSetting.contains("GALLERY") ? GALLERY : UNKNOWN;
        }
    }

    // keep a reference to the filemanager
    private FileManager fileManager;
    // keep track of the home directory
    private String homeDirectory;
    // keeps track of the choice mode
    private FileBrowserChoiceMode choiceMode;

    /**
     * Class constructor.
     */
    public FileBrowserActivity() {
        TAG = "FileBrowserActivity";
    }

    /**
     * Get FileManager object.
     *
     * @return FileManager object
     */
    public FileManager getFileManager() {
        return fileManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)) {
            Toast.makeText(FileBrowserActivity.this, getString(R.string.file_browser_storage_mounted_message), Toast.LENGTH_SHORT).show();
        }

        // get values from the intents
        boolean excludeReadOnly = getIntent().getBooleanExtra(FILE_BROWSER_EXCLUDE_READONLY, false);
        // Files are shown unless the caller opts out; hidden and read-only filtering are off by
        // default.
        boolean showFiles = getIntent().getBooleanExtra(FILE_BROWSER_SHOW_FILES, true);
        boolean showHidden = getIntent().getBooleanExtra(FILE_BROWSER_SHOW_HIDDEN, false);
        String location = getIntent().getStringExtra(FILE_BROWSER_LOCATION);
        choiceMode = (FileBrowserChoiceMode) getIntent().getSerializableExtra(EXTRA_FILE_BROWSER_CHOICE_MODE);
        FileBrowserViewMode viewMode = (FileBrowserViewMode) getIntent().getSerializableExtra(EXTRA_FILE_BROWSER_VIEW_MODE);
        FileBrowserFileType fileType = (FileBrowserFileType) getIntent().getSerializableExtra(EXTRA_FILE_BROWSER_FILE_TYPE);
        FileBrowserNavigationMode navigationMode = (FileBrowserNavigationMode) getIntent().getSerializableExtra(EXTRA_FILE_BROWSER_NAVIGATION_MODE);
        // Missing enum extras stay null and are passed to the file manager as null. The view mode
        // and the sort mode get a default below.
        FileManager.SortMode mSortMode = (FileManager.SortMode) getIntent().getSerializableExtra(EXTRA_FILE_MANAGER_SORT_MODE);

        // create file manager to be used by the fragment
        fileManager = new FileManager();
        fileManager.setExcludeReadOnly(excludeReadOnly);
        fileManager.setShowHidden(showHidden);
        fileManager.setShowFiles(showFiles);
        fileManager.setChoiceMode(choiceMode);
        // Without a view mode extra, the list layout is used.
        fileManager.setViewMode(viewMode == null ? FileBrowserViewMode.LIST_VIEW : viewMode);
        fileManager.setFileType(fileType);
        fileManager.setNavigationMode(navigationMode);
        fileManager.setSortType(mSortMode == null ? FileManager.SortMode.SORT_ALPHA : mSortMode);

        // setup initial directory
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // The requested location is only taken as home while storage is mounted. Otherwise
            // home falls back to the external storage path.
            homeDirectory = location == null ? Environment.getExternalStorageDirectory().getAbsolutePath() : location;
        } else {
            // no sd card, then the location is the default path
            homeDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        // Home must be set before entering the requested folder below. If that folder is rejected,
        // browsing starts at home.
        fileManager.setHomeDir(homeDirectory);

        // The requested folder is entered only if it exists, is a directory and is readable;
        // otherwise the file manager stays at home.
        if (location != null) {
            // User has specified the initial path within intent extras, so we need to check the validity of the passed directory
            File initialDir = new File(location);
            if (initialDir.exists()) {
                if (initialDir.isDirectory()) {
                    if (initialDir.canRead()) {
                        fileManager.getNextDir(initialDir.getPath(), true);
                    }
                }
            }
        }

        // On recreation the fragment manager restores the existing fragment. This check keeps a
        // second one from being stacked over it.
        if (getFileBrowserFragment() == null || savedInstanceState == null) {
            // add fragment
            FileBrowserFragment fileBrowserFragment = new FileBrowserFragment();
            // The fragment gets the same extras the activity was started with.
            fileBrowserFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fileBrowserFragment).commit();
        }
    }

    /**
     * Returns the FileBrowserFragment object.
     *
     * @return FileBrowserFragment
     */
    private FileBrowserFragment getFileBrowserFragment() {
        return (FileBrowserFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Delegates to the fragment's dialog, so the fragment must already be attached.
     */
    public void makeDirAction() {
        File theNewFolder = new File(fileManager.getCurrentDir());

        // obtain the FileBrowserFragment
        FileBrowserFragment frag = getFileBrowserFragment();

        // show the dialog to create the folder
        frag.createMakeDirDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // subscribe to get called when storage goes down in order to popup a warning message
        StorageManager.getInstance().subscribeStorageOperations(FileBrowserActivity.this);

        // check if file browser adapter is not null. If true
        // update content
        FileBrowserFragment frag = getFileBrowserFragment();
        // The adapter may not exist yet on the first resume. Later resumes reload the folder to
        // pick up changes made while paused.
        if (frag != null && frag.getFileBrowserAdapter() != null) {
            frag.getFileBrowserAdapter().updateContent();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // save current dir in case of onDestroy
            outState.putString(FileBrowserActivity.FILE_BROWSER_LOCATION, fileManager.getCurrentDir());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onCreate, so fileManager and homeDirectory are already set. A saved
        // folder then overrides the intent location, and with no saved folder the browser returns
        // to home.
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // restore current dir in case of onCreate
            String savedCurrentDir = savedInstanceState.getString(FileBrowserActivity.FILE_BROWSER_LOCATION);
            if (savedCurrentDir == null) {
                // initial dir
                savedCurrentDir = homeDirectory;
            }

            // setup initial directory or restore last state.
            File initialDir = new File(savedCurrentDir);
            // A saved folder that was removed or made unreadable is skipped, leaving the position
            // set in onCreate.
            if (initialDir.exists()) {
                if (initialDir.isDirectory()) {
                    if (initialDir.canRead()) {
                        fileManager.getNextDir(initialDir.getPath(), true);
                    }
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // handle backbutton press
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back at the root ends the activity as cancelled. Elsewhere it moves up one level.
            // Either way the key is consumed.
            if (fileManager.isRoot()) {
                // closes filebrowser activity
                setResult(RESULT_CANCELED);
                finish();
            } else {
                // go up only one directory
                getFileBrowserFragment().getFileBrowserAdapter().previousDirectory();
            }
            handled = true;
        } else {
            // default
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Updates the navigation
     */
    public void updateNavState() {
        // obtain the FileBrowserFragment
        FileBrowserFragment frag = getFileBrowserFragment();

        // update action bar
        frag.updateActionBar();
    }

    public void scrollToTop() {
        // obtain the FileBrowserFragment
        FileBrowserFragment frag = getFileBrowserFragment();

        // scroll set to top
        frag.scrollToTop();
    }

    @Override
    public void onLineSelectedListener(int index) {
        // The path is built by appending the entry name straight onto the current directory, so
        // the current directory string is expected to end with a separator.
        String name = getFileBrowserFragment().getFileBrowserAdapter().getData(index);

        File clickedFile = new File(fileManager.getCurrentDir() + name);

        if (clickedFile.exists()) {
            if (clickedFile.isDirectory()) {
                // check if we have permission to read the folder
                if (clickedFile.canRead()) {
                    // current directory is a directory, so go in it
                    getFileBrowserFragment().getFileBrowserAdapter().toDirectory(name, false);
                } else {
                    // we do not have read permission
                    Toast.makeText(this, getString(R.string.file_browser_warning_permission_denied_read_folder, clickedFile.getName()), Toast.LENGTH_SHORT).show();
                }
            } else if (clickedFile.isFile() && (choiceMode == FileBrowserChoiceMode.SINGLE_FILE)) {
                // create intent to return the file path
                Intent returnIntent = new Intent();
                returnIntent.putExtra(FILE_BROWSER_LOCATION, clickedFile.getAbsolutePath());

                // add selected file to the list of paths array
                ArrayList<String> mFilePaths = new ArrayList<>();
                mFilePaths.add(clickedFile.getAbsolutePath());

                returnIntent.putExtra(FILE_BROWSER_LOCATION, clickedFile.getAbsolutePath());
                // The result carries the path both as a single string and as a one-element list,
                // so callers written for either form can read it.
                returnIntent.putExtra(EXTRA_FILE_BROWSER_FILE_PATHS, mFilePaths);
                setResult(RESULT_OK, returnIntent);
                finish();
            } else if (clickedFile.isFile() && (choiceMode == FileBrowserChoiceMode.MULTIPLE_FILES)) {
                // toggle the selection of this line
                getFileBrowserFragment().toggleItemSelection(index);

            }
        } // end if exists
    }

    @Override
    public void onLineLongPressedListener(int index) {
        String name = getFileBrowserFragment().getFileBrowserAdapter().getData(index);

        File filePath = new File(fileManager.getCurrentDir() + name);

        // The options dialog is shown for existing entries, except in gallery mode at the root,
        // where the entries are scanned folders. Paths are compared ignoring case.
        if (filePath.exists() && (fileManager.getNavigationMode() != FileBrowserNavigationMode.GALLERY || !fileManager.getRootPath().equalsIgnoreCase(fileManager.getCurrentDir()))) {
            // for items selected from long click, we will show an alert dialog with a list of options

            // create the popup dialog
            getFileBrowserFragment().createLongClickDialog(filePath, name);
        }
    }

    @Override
    public void onPause() {
        // Unsubscribes before super.onPause, mirroring the subscribe in onResume.
        StorageManager.getInstance().unsubscribeStorageOperations(FileBrowserActivity.this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // nullify filemanager
        fileManager = null;
    }

    @Override
    public void onActionMediaUnmounted() {
        Toast.makeText(FileBrowserActivity.this, getString(R.string.file_browser_storage_unmounted_message), Toast.LENGTH_SHORT).show();

        if (fileManager != null && getFileBrowserFragment() != null && getFileBrowserFragment().getFileBrowserAdapter() != null) {
            String mCurrentDir = fileManager.getCurrentDir();
            // Selected files stored on the removed card are dropped before the list is reloaded.
            fileManager.clearSelectedFilesFromSDCard();
            if (fileManager.isFileFromSDCard(mCurrentDir)) {
                // current directory was located on the sdcard and this has been removed
                String homeDirectory = this.homeDirectory;
            }
            // Home is reset to the folder chosen in onCreate, then the listing is rebuilt.
            fileManager.setHomeDir(homeDirectory);
            getFileBrowserFragment().getFileBrowserAdapter().updateContent();
        }
    }

    @Override
    public void onActionMediaMounted() {
        Toast.makeText(FileBrowserActivity.this, getString(R.string.file_browser_storage_mounted_message), Toast.LENGTH_SHORT).show();
        if (fileManager != null && getFileBrowserFragment() != null && getFileBrowserFragment().getFileBrowserAdapter() != null) {
            String mCurrentDir = fileManager.getCurrentDir();
            // Re-enters the current folder by full path so its contents are read again from the
            // remounted storage.
            fileManager.getNextDir(mCurrentDir, true);
            getFileBrowserFragment().getFileBrowserAdapter().updateContent();
        }
    }
}
