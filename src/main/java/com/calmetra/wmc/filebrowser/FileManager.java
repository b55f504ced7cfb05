package com.calmetra.wmc.filebrowser;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.filebrowser.FileBrowserActivity.FileBrowserChoiceMode;
import com.calmetra.wmc.filebrowser.FileBrowserActivity.FileBrowserFileType;
import com.calmetra.wmc.filebrowser.FileBrowserActivity.FileBrowserNavigationMode;
import com.calmetra.wmc.filebrowser.FileBrowserActivity.FileBrowserViewMode;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.MimeTypeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Stack;
import java.util.regex.Pattern;

/**
 * This class handles file browser actions
 * 
 */
public class FileManager {

    /**
     * ---------------------------------------------------------------------------------------------------------------- -----
     * DEFINES ----------------------------------------------------------------------------------------------------------------
     */

    /**
     * FIELDS
     */

    private final String TAG = "FileManager";

    /**
     * Field that holds the system file separator
     */
    public final static String separator = System.getProperty("file.separator");

    /**
     * Field that holds the rootpath
     */
    private String mRootPath;

    /**
     * Stack that holds the actual path
     */
    private Stack<String> mPathStack;

    /**
     * Booleans that tells if show hidden documents or not
     */
    private boolean mShowHidden = false;
    private boolean mShowFiles = false;
    private boolean mExcludeReadOnly = false;

    /**
     * Current sort mode
     */
    private SortMode mSortType = SortMode.SORT_ALPHA;

    /**
     * Current choice mode for file selection
     */
    private FileBrowserActivity.FileBrowserChoiceMode mChoiceMode;

    /**
     * Current view mode for file browser
     */
    private FileBrowserActivity.FileBrowserViewMode mViewMode;

    /**
     * Current filter mode for file browser
     */
    private FileBrowserActivity.FileBrowserFileType mOpenMode;

    /**
     * Current navigation mode for file browser
     */
    private FileBrowserActivity.FileBrowserNavigationMode mNavigationMode;

    /**
     * Size of current dir
     */
    private long mDirSize = 0L;

    /**
     * Expanded folders
     */
    private ArrayList<String> mScannedFolders = new ArrayList<String>();

    /**
     * Excluded folders
     */
    private String[] mExcludedFolders = null;

    /**
     * Map that holds all selected files for multi selection
     */
    private HashMap<String, ArrayList<String>> mCurrentMultiSelectedFiles;

    /**
     * ---------------------------------------------------------------------------------------------------------------- -----
     * METHODS ----------------------------------------------------------------------------------------------------------------
     */

    /**
     * Constructor.
     */
    public FileManager() {
        mCurrentMultiSelectedFiles = new HashMap<>();
        mPathStack = new Stack<String>();
        // The stack starts with the separator so peek has an entry before setHomeDir is called.
        mPathStack.push(separator);
    }

    /**
     * Get the folders found by the last scan
     * 
     * @return the scanned folders
     */
    public ArrayList<String> getScannedFolders() {
        return mScannedFolders;
    }

    /**
     * This keeps the caller's array, not a copy. A null array disables exclusion.
     */
    public void setExcludedFolders(String[] folders) {
        mExcludedFolders = folders;
    }

    /**
     * Get the current directory
     * 
     * @return the current full path dir
     */
    public String getCurrentDir() {
        return mPathStack.peek();
    }

    /**
     * Get the current directory name
     * 
     * @return the current dir name
     */
    public String getCurrentDirName() {
        String dirName = null;
        // Check if we are on root
        if (separator.equals(mPathStack.peek())) {
            dirName = separator;
        }
        else {
            File currentDir = new File(mPathStack.peek());
            // Get the current dir name if exists
            if (currentDir.exists() && currentDir.isDirectory()) {
                dirName = currentDir.getName();
            }
        }

        return dirName;
    }

    /**
     * Set the home directory to a given path
     * 
     * @param name The path(name) of the home directory
     */
    public void setHomeDir(String name) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Home dir: " + name);
        mPathStack.clear();
        String[] folders = name.split("/");
        int foldersSize;
        // Below Lollipop the last segment is dropped, so the same example stops at
        // "/storage/emulated/" and that becomes the root.
        if (CompatibilityUtils.hasMinimumSdk(Build.VERSION_CODES.LOLLIPOP)) {
            foldersSize = folders.length;
        }
        else {
            foldersSize = folders.length - 1;
        }
        for (int i = 1; i < foldersSize; i++) {
            if (mPathStack.isEmpty())
                mPathStack.push(separator + folders[i] + separator);
            else
                mPathStack.push(mPathStack.peek() + folders[i] + separator);
        }
        // This handles the case where the loop pushed nothing. For example "/storage" below
        // Lollipop gives ["", "storage"] and a loop bound of 1, so "/storage/" is pushed here and
        // the stack is never left empty.
        if (mPathStack.isEmpty() && folders.length >= 2) {
            mPathStack.push(separator + folders[1] + separator);
        }
        else if (mPathStack.isEmpty()) {
            mPathStack.push(separator);
        }
        mRootPath = getCurrentDir();
    }

    /**
     * Get the root path set by the home directory configuration.
     * 
     * @return The root path, or null if it is not defined
     */
    public String getRootPath() {
        return mRootPath;
    }

    /**
     * Set the show hidden option
     * 
     * @param choice true to show hidden documents, false otherwise
     */
    public void setShowHidden(boolean choice) {
        mShowHidden = choice;
    }

    /**
     * Tells if show files or not
     * 
     * @param choice true to show files, false otherwise
     */
    public void setShowFiles(boolean choice) {
        mShowFiles = choice;
    }

    /**
     * Tells if exclude read-only files from the adapter
     * 
     * @param choice true to show only writable files
     */
    public void setExcludeReadOnly(boolean choice) {
        mExcludeReadOnly = choice;
    }

    /**
     * Set the file manager order type
     * 
     * @param type the sort type
     */
    public void setSortType(SortMode type) {
        mSortType = type;
    }

    /**
     * Go back to the previous directory in the current path
     */
    public void getPreviousDir() {
        // The last entry is never popped, so the stack keeps at least one entry. An empty stack is
        // refilled with the root separator.
        int size = mPathStack.size();
        if (size >= 2) {
            mPathStack.pop();
        }
        else if (size == 0) {
            mPathStack.push(separator);
        }
    }

    /**
     * Get the next directory given by name
     * 
     * @param path name of next directory
     * @param isFullPath Whenever the user is navigating with extended mode (e.g. Gallery) the files have full path.
     */
    public void getNextDir(String path, boolean isFullPath) {
        // A plain name is appended to the current top, which already ends with the separator. For
        // example "/storage/" plus "DCIM" gives "/storage/DCIM/".
        if (!path.equals(mPathStack.peek()) && !isFullPath) {
            if (mPathStack.isEmpty())
                mPathStack.push(separator + path + separator);
            else
                mPathStack.push(mPathStack.peek() + path + separator);
        }
        else if (!path.equals(mPathStack.peek()) && isFullPath && !mPathStack.peek().equals(path + "/")) {
            mPathStack.push(path + separator);
        }
    }

    /**
     * Rename the target path given by name
     * 
     * @param filePath the path of the file to be renamed.
     * @param newName the new name of the file!
     * @return O if the rename is successful or -1 if not.
     */
    public int renameTarget(String filePath, String newName) {
        int result = -1;

        File src = new File(filePath);
        String ext = "";
        // Only files keep their extension, dot included. Directories are renamed to exactly
        // newName. For example "/a/b/photo.jpg" renamed to "pic" becomes "/a/b/pic.jpg".
        if (src.isFile()) {
            int index = filePath.lastIndexOf(".");
            if (index != -1) {
                ext = filePath.substring(filePath.lastIndexOf("."), filePath.length());
            }
        }

        File dest;
        // An empty new name returns -1 without touching the file.
        if (newName.length() >= 1) {
            String newfilePath;
            // Keep the parent path including its trailing separator
            String parentPath = filePath.substring(0, filePath.lastIndexOf(separator) + 1);
            newfilePath = parentPath + newName + ext;
            dest = new File(newfilePath);
            if (src.renameTo(dest)) {
                // The selection map is updated only in multiple files mode and only after the
                // rename succeeded. Its entries are keyed by the current dir.
                if (mChoiceMode == FileBrowserChoiceMode.MULTIPLE_FILES) {
                    renameFromCurrentDirItemSelection(filePath, newfilePath);
                }
                result = 0;
            }
        }
        return result;
    }

    /**
     * Create a dir given by name inside the given path.
     * 
     * @param path the path where directory should be created
     * @param name the dir to create
     * @return 0 if the creation is successful or -1 if not (also when the dir already exists)
     */
    public int createDir(String path, String name) {
        int result = -1;

        // An empty path returns -1. A missing trailing "/" is added before the name is appended.
        int len = path.length();
        if (len >= 1) {
            if (len >= 1) {
                if (path.charAt(len - 1) != '/') {
                    path += separator;
                }
                File file = new File(path + name);
                // This returns -1 when the directory already exists. File.mkdir creates only the
                // last level, so a missing parent also gives -1.
                if (!file.exists() || !file.isDirectory()) {
                    boolean created = file.mkdir();
                    if (created) {
                        result = 0;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Delete for a given target. Also checks for multiple file delete action and acts accordingly.
     * 
     * @param path The file to be deleted
     * @return 0 if the delete is successful or -1 if not.
     */
    public int deleteTarget(String path) {
        int result = 0;

        File target = new File(path);
        // Files need write permission and directories need read permission. Anything else,
        // including a missing path, returns -1.
        if (target.exists() && target.isFile() && target.canWrite()) {
            if (target.delete()) {
                // Remove the selected file path from multi choice file selection
                removeFromCurrentDirItemSelection(path);
            }
            else {
                result = -1;
            }
        }
        else if (target.exists() && target.isDirectory() && target.canRead()) {
            String[] fileList = target.list();
            // For an empty directory this returns 0 right after the delete call.
            if (fileList != null && fileList.length == 0) {
                // Remove the selected file path from multi choice file selection
                removeFromCurrentDirItemSelection(path);
                target.delete();
                return 0;

            }
            else if (fileList != null && fileList.length > 0) {
                // Children are removed depth-first, so the directory can be empty before it is
                // deleted itself.
                for (int index = 0; index < fileList.length; index++) {
                    File tempFile = new File(target.getAbsolutePath() + separator + fileList[index]);
                    if (tempFile.isDirectory()) {
                        deleteTarget(tempFile.getAbsolutePath());
                    }
                    else if (tempFile.isFile()) {
                        // Remove the selected file path from multi choice file selection
                        removeFromCurrentDirItemSelection(tempFile.getAbsolutePath());
                        tempFile.delete();
                    }
                }
            }
            // A non-empty directory reports 0 only if it still exists and its own delete succeeds.
            if (target.exists() && target.delete()) {
                // Remove the selected file path from multi choice file selection
                removeFromCurrentDirItemSelection(path);
                return 0;

            }
            result = -1;
        }
        else {
            result = -1;
        }
        return result;
    }

    /**
     * Check if current path is the root path (given by mRootPath, or a single-entry path stack if the field is null)
     * 
     * @return boolean TRUE if is root, FALSE if is not!
     */
    public boolean isRoot() {
        boolean result = true;
        // Without a home dir, root means a single-entry stack. Otherwise the top must equal the
        // stored root, which includes its trailing separator.
        if (mRootPath == null) {
            if (mPathStack.size() != 1)
                result = false;
        }
        else {
            result = mRootPath.equals(mPathStack.lastElement());
        }
        return result;
    }

    /**
     * Get the content of the actual dir and sorts it according to the current sort mode.
     * 
     * @return ArrayList<String> the directory content.
     */
    public final ArrayList<String> getDirContent() {
        ArrayList<String> dirContent = new ArrayList<String>(0);

        File directory = new File(mPathStack.peek());

        if (directory != null && directory.exists() && directory.isDirectory() && directory.canRead()) {
            String[] list = directory.list();
            // Add the readable entries that respect the hidden, files and read-only configuration
            for (String contentNameDir : list) {
                File contentDir = new File(directory, contentNameDir);
                // Unreadable entries are always skipped. Non-writable entries are skipped only
                // when read-only exclusion is on.
                if (contentDir.canRead() && (!mExcludeReadOnly || (mExcludeReadOnly && contentDir.canWrite()))) {
                    // Hidden entries appear only when mShowHidden is set. Files appear only when
                    // mShowFiles is set. Directories pass on to the type filter either way.
                    if (contentDir.isHidden()) {
                        if (mShowHidden) {
                            // Handled to Exclude Files
                            if (contentDir.isFile()) {
                                if (mShowFiles) {
                                    addFilesToArray(dirContent, contentDir, contentNameDir);
                                }
                            }
                            else {
                                // Handled to show only Directory
                                addFilesToArray(dirContent, contentDir, contentNameDir);
                            }
                        }
                    }
                    else {
                        // Exclude files
                        if (contentDir.isFile()) {
                            if (mShowFiles) {
                                addFilesToArray(dirContent, contentDir, contentNameDir);
                            }
                        }
                        else {
                            // Show only directories
                            addFilesToArray(dirContent, contentDir, contentNameDir);
                        }
                    }
                }
            }

            // Sort parsing the array
            String[] s_array = null;
            String dir = mPathStack.peek();
            // switch to select what sort method to use
            int index = 0;
            // SORT_NONE falls to the default case and keeps the order returned by list().
            switch (mSortType) {
                case SORT_SIZE:
                    s_array = dirContent.toArray(new String[dirContent.size()]);
                    dir = mPathStack.peek();
                    Arrays.sort(s_array, size);
                    dirContent.clear();
                    // Items are already sorted here. Directories are inserted at a running front
                    // index and files are appended, so directories come first and each group keeps
                    // the sorted order.
                    for (String item : s_array) {
                        if (new File(dir + separator + item).isDirectory()) {
                            dirContent.add(index++, item);
                        }
                        else {
                            dirContent.add(item);
                        }
                    }
                    break;
                case SORT_TYPE:
                    s_array = dirContent.toArray(new String[dirContent.size()]);
                    dir = mPathStack.peek();
                    Arrays.sort(s_array, type);
                    dirContent.clear();
                    for (String item : s_array) {
                        if (new File(dir + separator + item).isDirectory()) {
                            dirContent.add(index++, item);
                        }
                        else {
                            dirContent.add(item);
                        }
                    }
                    break;
                // Alphabetical mode does not group directories before files.
                case SORT_ALPHA:
                    Collections.sort(dirContent, alphaComparator);
                    break;
                case SORT_NEWER_FIRST:
                    s_array = dirContent.toArray(new String[dirContent.size()]);
                    dir = mPathStack.peek();
                    Arrays.sort(s_array, date);
                    dirContent.clear();
                    for (String item : s_array) {
                        if (new File(dir + separator + item).isDirectory()) {
                            dirContent.add(index++, item);
                        }
                        else {
                            dirContent.add(item);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return dirContent;
    }

    /**
     * Scan the folders all your children
     * 
     * @param directory the parent path
     * @return ArrayList<String> scanned folder that respects the configuration
     */
    public final ArrayList<String> scanFolders(String directory) {
        ArrayList<String> mFolders = new ArrayList<String>();

        File fDirectory = new File(directory);
        if (fDirectory != null && fDirectory.exists() && fDirectory.isDirectory() && fDirectory.canRead()) {
            File[] list = fDirectory.listFiles();
            if (list != null) {
                for (File entry : list) {
                    // Hidden entries are only taken when mShowHidden is set.
                    // Non-excluded directories are descended into, and their results are merged
                    // in.
                    if (entry.isDirectory() && (mShowHidden || !entry.isHidden()) && !isExcludedFolder(entry.getPath())) {
                        // Recursive call to represent the entire tree
                        mFolders.addAll(scanFolders(entry.getPath()));
                    }

                    else if (entry.canRead() && (!mExcludeReadOnly || (mExcludeReadOnly && entry.canWrite())) && (mShowHidden || !entry.isHidden())) {
                        addFolderToArray(mFolders, entry);
                    }
                }
            }
        }
        // Every recursive call overwrites this field. The outermost call assigns last, so after a
        // full scan it holds the complete tree result.
        mScannedFolders = mFolders;
        return mFolders;
    }

    /**
     * Method to add a file to the folders list respecting the mime types
     * 
     * @param directoryContent ArrayList of files.
     * @param contentDir File to be added.
     * @param contentNameDir Name of the file to be added.
     */
    private void addFilesToArray(ArrayList<String> directoryContent, File contentDir, String contentNameDir) {
        // Outside gallery navigation, directories bypass the media type filter so they can still
        // be navigated. In gallery mode they are filtered like files.
        if (contentDir.isDirectory() && mNavigationMode != FileBrowserNavigationMode.GALLERY) {
            directoryContent.add(contentNameDir);
        }
        else if (mOpenMode == null) {
            directoryContent.add(contentNameDir);
        }
        else {
            // Matching uses the entry name. Types other than image, audio and video accept
            // nothing.
            switch (mOpenMode) {
                case TYPE_IMAGE:
                    if (MimeTypeUtils.isImageMediaType(contentNameDir)) {
                        directoryContent.add(contentNameDir);
                    }
                    break;
                case TYPE_AUDIO:
                    if (MimeTypeUtils.isAudioMediaType(contentNameDir)) {
                        directoryContent.add(contentNameDir);
                    }
                    break;
                case TYPE_VIDEO:
                    if (MimeTypeUtils.isVideoMediaType(contentNameDir)) {
                        directoryContent.add(contentNameDir);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Method to handle allowed folders scanned from the main directory respecting the mime types
     * 
     * @param folders Array of folders to be returned.
     * @param entry File to be checked.
     */
    private void addFolderToArray(ArrayList<String> folders, File entry) {
        // Only non-directory entries whose media type matches the current file type add their
        // folder. With no file type set, nothing is ever added.
        Boolean containsFile = false;
        if (mOpenMode != null && !entry.isDirectory()) {
            switch (mOpenMode) {
                case TYPE_IMAGE:
                    if (MimeTypeUtils.isImageMediaType(entry.getPath())) {
                        containsFile = true;
                    }
                    break;
                case TYPE_AUDIO:
                    if (MimeTypeUtils.isAudioMediaType(entry.getPath())) {
                        containsFile = true;
                    }
                    break;
                case TYPE_VIDEO:
                    if (MimeTypeUtils.isVideoMediaType(entry.getPath())) {
                        containsFile = true;
                    }
                    break;
                default:
                    containsFile = false;
                    break;
            }
            if (containsFile) {
                // This stores the parent folder relative to the current dir, once per folder. With
                // current dir "/storage/" and entry "/storage/DCIM/a.jpg", the parent
                // "/storage/DCIM" becomes "DCIM". The current dir is quoted, so replaceFirst
                // matches it literally.
                String partialPath = entry.getParent().replaceFirst(Pattern.quote(getCurrentDir()), "");
                if (!folders.contains(partialPath)) {
                    folders.add(partialPath);
                }
            }
        }
    }

    /**
     * Checks if the current folder is excluded or not.
     * 
     * @param directory Directory currently being scanned
     * @return True if the directory is excluded
     */
    private Boolean isExcludedFolder(String directory) {
        if (TextUtils.isEmpty(directory)) {
            return true;
        }
        if (mExcludedFolders != null) {
            for (String filter : mExcludedFolders) {
                // This is a substring match on the whole path. A filter "cache" therefore also
                // excludes "/a/mycache/b". An empty path counts as excluded, and a null list
                // excludes nothing.
                if (directory.contains(filter)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public static boolean isImageFile(File file) {
        boolean result = false;

        if (file != null && file.exists() && file.isFile()) {
            String ext = getFileExtension(file);
            if (ext != null)
                ext = ext.toLowerCase();

            // The extension is lowercased before comparing, so "JPG" and "jpg" both match.
            if ("png".equals(ext) || "jpg".equals(ext) || "jpeg".equals(ext) || "gif".equals(ext) || "tiff".equals(ext) || "tif".equals(ext))
                result = true;
        }

        return result;
    }

    public static boolean isTxtFile(File file) {
        boolean result = false;

        if (file != null && file.exists() && file.isFile()) {
            String ext = getFileExtension(file);
            if (ext != null)
                ext = ext.toLowerCase();

            result = "txt".equals(ext);
        }

        return result;
    }

    public static boolean isPdfFile(File file) {
        boolean result = false;

        if (file != null && file.exists() && file.isFile()) {
            String ext = getFileExtension(file);
            if (ext != null)
                ext = ext.toLowerCase();

            result = "pdf".equals(ext);
        }

        return result;
    }

    public static boolean isApkFile(File file) {
        boolean result = false;

        if (file != null && file.exists() && file.isFile()) {
            String ext = getFileExtension(file);
            if (ext != null)
                ext = ext.toLowerCase();

            result = "apk".equals(ext);
        }

        return result;
    }

    public static String getFileExtension(File file) {
        String extension = null;
        if (file != null && file.exists() && file.isFile()) {
            String ext = file.toString();
            // The extension is returned without its dot and with its case kept. For example
            // "/a/Photo.JPG" gives "JPG". Missing paths and non-files give null.
            extension = ext.substring(ext.lastIndexOf(".") + 1);
        }

        return extension;
    }

    /**
     * This Comparator sort strings (file names) by alphabet
     */
    private static final Comparator<String> alphaComparator = new Comparator<String>() {
        @Override
        public int compare(String str1, String str2) {
            // Case is ignored, so "b.txt" and "B.txt" compare as equal.
            return str1.toLowerCase().compareTo(str2.toLowerCase());
        }
    };

    /**
     * This Comparator sort strings (file names) by size
     */
    private final Comparator<String> size = new Comparator<String>() {
        @Override
        public int compare(String object1, String object2) {
            int result = 0;
            // The size and date comparators resolve names against the top of the path stack. They
            // must only be used while the stack still points at the listed directory.
            String dir = mPathStack.peek();
            Long length1 = Long.valueOf(new File(dir + separator + object1).length());
            Long length2 = Long.valueOf(new File(dir + separator + object2).length());
            // This gives ascending size, smallest first.
            result = length1.compareTo(length2);
            return result;
        }
    };

    /**
     * This Comparator sort SORT_NEWER_FIRST by date
     */
    private final Comparator<String> date = new Comparator<String>() {
        @Override
        public int compare(String object1, String object2) {
            int result = 0;
            String dir = mPathStack.peek();
            Long lastModified1 = Long.valueOf(new File(dir + separator + object1).lastModified());
            Long lastModified2 = Long.valueOf(new File(dir + separator + object2).lastModified());
            // The operands are swapped, so the most recently modified entry comes first.
            result = lastModified2.compareTo(lastModified1);
            return result;
        }
    };

    /**
     * This Comparator sort SORT_TYPE by type (extension)
     */
    private final Comparator<String> type = new Comparator<String>() {
        @Override
        public int compare(String str1, String str2) {
            int result = 0;
            String ext1 = "";
            String ext2 = "";
            try {
                // This compares the text after the last dot, case-insensitively. A name without a
                // dot uses the whole name. Equal extensions fall back to a case-insensitive
                // full-name compare.
                ext1 = str1.substring(str1.lastIndexOf(".") + 1, str1.length()).toLowerCase();
                ext2 = str2.substring(str2.lastIndexOf(".") + 1, str2.length()).toLowerCase();
                result = ext1.compareTo(ext2);
                if (result == 0) {
                    result = str1.toLowerCase().compareTo(str2.toLowerCase());
                }
            }
            catch (IndexOutOfBoundsException e) {
                // Keep the entries as equal
            }
            return result;
        }
    };

    /**
     * Set choice mode for file browser.
     * 
     * @param choiceMode
     */
    public void setChoiceMode(FileBrowserChoiceMode choiceMode) {
        mChoiceMode = choiceMode;
    }

    /**
     * Get choice mode for file browser.
     * 
     * @return choice mode
     */
    public FileBrowserChoiceMode getChoiceMode() {
        return mChoiceMode;
    }

    /**
     * Set view mode for file browser.
     * 
     * @param viewMode
     */
    public void setViewMode(FileBrowserViewMode viewMode) {
        mViewMode = viewMode;
    }

    /**
     * Get view mode for file browser.
     * 
     * @return view mode
     */
    public FileBrowserViewMode getViewMode() {
        return mViewMode;
    }

    /**
     * Set file type mode for file browser.
     * 
     * @param openMode
     */
    public void setFileType(FileBrowserFileType openMode) {
        mOpenMode = openMode;
    }

    /**
     * Get file type mode for file browser.
     * 
     * @return file type mode
     */
    public FileBrowserFileType getFileType() {
        return mOpenMode;
    }

    /**
     * Set navigation mode for file browser.
     * 
     * @param navigationMode
     */
    public void setNavigationMode(FileBrowserNavigationMode navigationMode) {
        mNavigationMode = navigationMode;
    }

    /**
     * Get navigation mode for file browser.
     * 
     * @return navigation mode
     */
    public FileBrowserNavigationMode getNavigationMode() {
        return mNavigationMode;
    }

    /**
     * Public method to toogle multi file selection
     * 
     * @param currentDir The current Dir
     * @param filepath Path to match
     */
    public void toggleCurrentDirItemSelection(String currentDir, String filepath) {
        // Selections are stored per directory. The list is put back even when it was updated in
        // place, and a list left empty stays in the map.
        ArrayList<String> files = mCurrentMultiSelectedFiles.get(currentDir);
        if (files != null) {
            if (files.contains(filepath)) {
                files.remove(filepath);
            }
            else {
                files.add(filepath);
            }
        }
        else {
            files = new ArrayList<>();
            files.add(filepath);
        }

        mCurrentMultiSelectedFiles.put(currentDir, files);
    }

    /**
     * Public method to check if file is selected in multi file selection
     * 
     * @param filePath Path to match
     * @return True if the file is selected
     */
    public boolean isFileInSelectedFiles(String filePath) {
        boolean result = false;

        Collection<ArrayList<String>> paths = mCurrentMultiSelectedFiles.values();
        for (ArrayList<String> p : paths) {
            if (p.contains(filePath)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Public method to carry the multi file selection of a file that was renamed over to its new path
     * 
     * @param filePath Path to match
     * @param newfilePath The renamed file path
     */
    public void renameFromCurrentDirItemSelection(String filePath, String newfilePath) {
        String currentDir = getCurrentDir();
        ArrayList<String> files = mCurrentMultiSelectedFiles.get(currentDir);
        if (files != null) {
            // If the old path was selected the new path takes its place. Otherwise the renamed
            // file stays unselected.
            if (files.contains(filePath)) {
                files.set(files.indexOf(filePath), newfilePath);
            }
        }
        else {
            files = new ArrayList<>();
        }

        mCurrentMultiSelectedFiles.put(currentDir, files);
    }

    /**
     * Public method to remove an item from the selected files array
     * 
     * @param filepath
     */
    public void removeFromCurrentDirItemSelection(String filepath) {
        String currentDir = getCurrentDir();
        ArrayList<String> files = mCurrentMultiSelectedFiles.get(currentDir);
        if (files != null) {
            if (files.contains(filepath)) {
                files.remove(filepath);
            }

            mCurrentMultiSelectedFiles.put(currentDir, files);
        }
    }

    /**
     * Public method that gives the all selected files in a multi file selection mode
     * 
     * @return return an ArrayList of the multi selected files
     */
    public ArrayList<String> getAllSelectedFiles() {
        ArrayList<String> selectedFiles = new ArrayList<String>();
        Collection<ArrayList<String>> paths = mCurrentMultiSelectedFiles.values();
        for (ArrayList<String> p : paths) {
            selectedFiles.addAll(p);
        }
        return selectedFiles;
    }

    /**
     * Public method to get current selected files for current dir.
     * 
     * @return return an ArrayList of the multi selected files for current dir or null if there is none
     */
    public ArrayList<String> getCurrentDirSelectedFiles() {
        // This returns the stored list itself, so changes to it change the selection. It returns
        // null when the current dir has none.
        return mCurrentMultiSelectedFiles.get(getCurrentDir());
    }

    /**
     * Clears the selected files from the sdcard from the hashmap
     */
    public void clearSelectedFilesFromSDCard() {
        if (mCurrentMultiSelectedFiles != null) {
            // The iterator's remove is used because removing through the map while iterating it
            // throws ConcurrentModificationException. Whole directory entries are dropped, not
            // single files.
            Iterator<Entry<String, ArrayList<String>>> iter = mCurrentMultiSelectedFiles.entrySet().iterator();
            while (iter.hasNext()) {
                Entry<String, ArrayList<String>> entry = iter.next();
                if (isFileFromSDCard(entry.getKey())) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Check if the entire branch is internal or external storage
     * 
     * @return true if it contains external branch
     */
    public boolean isFileFromSDCard(String filepath) {
        boolean result = false;
        if (filepath == null) {
            return result;
        }

        File extStore = Environment.getExternalStorageDirectory();
        // This is a substring test against the external storage path. A null path gives false.
        result = filepath.contains(extStore.getAbsolutePath());
        return result;
    }

    public enum SortMode {
        SORT_NONE,
        SORT_ALPHA,
        SORT_TYPE,
        SORT_SIZE,
        SORT_NEWER_FIRST;

        public static SortMode toEnum(String fileBrowserSetting) {

            // The names are checked as substrings in this order, so a setting containing two names
            // resolves to the first one checked. An empty value or no match gives SORT_TYPE. For
            // example "SORT_ALPHA" gives SORT_ALPHA.
            if (!TextUtils.isEmpty(fileBrowserSetting)) {
                if (fileBrowserSetting.contains(SORT_TYPE.name()))
                    return SORT_TYPE;

                if (fileBrowserSetting.contains(SORT_ALPHA.name()))
                    return SORT_ALPHA;

                if (fileBrowserSetting.contains(SORT_NONE.name()))
                    return SORT_NONE;

                if (fileBrowserSetting.contains(SORT_SIZE.name()))
                    return SORT_SIZE;

                if (fileBrowserSetting.contains(SORT_NEWER_FIRST.name()))
                    return SORT_NEWER_FIRST;
            }

            return SORT_TYPE;
        }
    }

}
