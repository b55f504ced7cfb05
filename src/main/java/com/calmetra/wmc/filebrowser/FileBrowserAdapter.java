/*
 * Feeds the file browser list or grid with the entry names of the directory the FileManager
 * currently points at, and draws each row with a name plus an icon or thumbnail chosen from the
 * entry's kind. Navigation methods move the FileManager to another directory and then call
 * updateContent. updateContent refills the shared name list, asks the hosting FileBrowserActivity
 * to refresh its action bar and scroll to the top, and redraws the view. Names are joined to the
 * current directory string to form paths, which is why every directory change ends in a reload.
 * Deletion runs on a background task behind a blocking progress dialog and reloads the current
 * directory when it finishes.
 */
package com.calmetra.wmc.filebrowser;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.utils.MimeTypeUtils;

import it.fastweb.tryllo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Filebrowser adapter
 */
public class FileBrowserAdapter extends ArrayAdapter<String> {

    private final FileManager mFileMang;
    /**
     * The same list object is handed to the ArrayAdapter superclass, so adding to or clearing it
     * here changes what the adapter shows once notifyDataSetChanged runs.
     */
    private List<String> mDataSource;

    // Used to load images lists
    private ImageLoader imgLoader;

    // CONTEXT
    private Context mContext;

    /**
     * Class constructor.
     *
     * @param context The context
     * @param textViewResourceId The resource id
     * @param fileMang The file manager
     * @param stringsFile List of files
     */
    public FileBrowserAdapter(Context context, int textViewResourceId, FileManager fileMang, List<String> stringsFile) {
        super(context, textViewResourceId, stringsFile);
        mContext = context;
        mFileMang = fileMang;
        mDataSource = stringsFile;
        // The loader's default image is the theme's file icon attribute, resolved to a resource
        // id.
        imgLoader = new ImageLoader(context);
        imgLoader.setDefaultImageResourceId(BaseActivity.getAttributeId(R.attr.fileBrowserFileIcon));
    }

    /**
     * Get the data in given position.
     *
     * @param position The position
     * @return The data
     */
    public String getData(int position) {
        String result = null;
        // Positions outside the list, negative ones or any position on an empty list, give null
        // instead of throwing; with three entries only 0 to 2 return a name.
        if (position <= mDataSource.size() - 1 && position >= 0) {
            result = mDataSource.get(position);
        }
        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = null;
        ArrayList<String> selectedFiles = mFileMang.getCurrentDirSelectedFiles();
        String name = getData(position);
        // The full path is the current directory string followed directly by the entry name, and
        // this same string is what the selected-files list is searched for below.
        String fileCompletePath = mFileMang.getCurrentDir() + name;
        File target = new File(fileCompletePath);

        LayoutInflater inflater = LayoutInflater.from(mContext);

        // Each call inflates a fresh row, so selection styling starts from the layout defaults and
        // only needs setting when the item is selected.
        if (mFileMang.getViewMode() == FileBrowserActivity.FileBrowserViewMode.GRID_VIEW) {
            row = inflater.inflate(R.layout.file_browser_gridview_row, parent, false);
        } else {
            row = inflater.inflate(R.layout.file_browser_row, parent, false);
        }

        // selection ui
        ViewGroup ll = (ViewGroup) row.findViewById(R.id.file_browser_row_ll);

        // Only plain files in multiple-file mode can show a selection; directories and other modes
        // are always drawn unselected.
        if (mFileMang.getChoiceMode() == FileBrowserActivity.FileBrowserChoiceMode.MULTIPLE_FILES && !target.isDirectory()) {
            // selectable item
            if (selectedFiles != null && selectedFiles.contains(fileCompletePath)) {
                // for grid view we set around the cell a border line to mark item as selected
                ll.setSelected(true);
                TypedValue tv = new TypedValue();
                // Grid cells get a themed border drawable with padding equal to the stroke width
                // so the content does not cover the border; list rows get a themed background
                // color instead.
                if (mFileMang.getViewMode() == FileBrowserActivity.FileBrowserViewMode.GRID_VIEW) {
                    mContext.getTheme().resolveAttribute(R.attr.fileBrowserSelectedCell, tv, true);
                    ll.setBackgroundResource(tv.resourceId);
                    // set padding to avoid object to hide items borders and keep it visible
                    int padding = mContext.getResources().getDimensionPixelSize(BaseActivity.getAttributeId(R.attr.fileBrowserGridViewStrokeWidth));
                    ll.setPadding(padding, padding, padding, padding);
                } else {
                    mContext.getTheme().resolveAttribute(R.attr.fileBrowserSelectedRowColor, tv, true);
                    ll.setBackgroundColor(tv.data);
                }
            }
        } else {
            // not a selectable item. Clear selection if any
            ll.setSelected(false);
        }

        TextView textview = (TextView) row.findViewById(R.id.file_browser_row_tv);
        textview.setText(target.getName());
        SquareImageView imageview = (SquareImageView) row.findViewById(R.id.file_browser_row_iv);
        imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // get the icon type
        if (target.isDirectory()) {

            // In image gallery mode a folder shows its first image, in listing order, as a
            // thumbnail. listFiles returns null for unreadable folders, which falls back to the
            // folder icon like an empty one.
            if (mFileMang.getNavigationMode() == FileBrowserActivity.FileBrowserNavigationMode.GALLERY && mFileMang.getFileType() == FileBrowserActivity.FileBrowserFileType.TYPE_IMAGE) {
                File[] content = target.listFiles();

                if (content == null || content.length <= 0) {
                    imageview.setImageResource(BaseActivity.getAttributeId(R.attr.fileBrowserFolderIcon));
                } else {
                    Boolean imageLoadedAsIcon = false;
                    // The loop stops as soon as one image has been handed to the loader; if none
                    // is found, the plain folder icon is used.
                    for (int i = 0; !imageLoadedAsIcon && i < content.length; i++) {
                        if (MimeTypeUtils.isImageMediaType(content[i].getPath())) {
                            imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            imgLoader.displayImage(content[i], imageview);
                            imageLoadedAsIcon = true;
                        }
                    }

                    if (!imageLoadedAsIcon) {
                        imageview.setImageResource(BaseActivity.getAttributeId(R.attr.fileBrowserFolderIcon));
                    }
                }
            } else {
                imageview.setImageResource(BaseActivity.getAttributeId(R.attr.fileBrowserFolderIcon));
            }

        } else if (MimeTypeUtils.isImageMediaType(fileCompletePath)) {
            // Gallery grids show image thumbnails without their file names.
            if (mFileMang.getNavigationMode() == FileBrowserActivity.FileBrowserNavigationMode.GALLERY && mFileMang.getViewMode() == FileBrowserActivity.FileBrowserViewMode.GRID_VIEW) {
                // in gallery mode we do not show images names
                textview.setVisibility(View.GONE);
            }

            // load image as thumbnail
            imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imgLoader.displayImage(target, imageview);

        } else if (MimeTypeUtils.isVideoMediaType(fileCompletePath)) {
            imageview.setImageResource(BaseActivity.getAttributeId(R.attr.fileBrowserVideoIcon));
        } else if (FileManager.isTxtFile(target)) {
            imageview.setImageResource(BaseActivity.getAttributeId(R.attr.fileBrowserTxtIcon));
        } else if (FileManager.isPdfFile(target)) {
            imageview.setImageResource(BaseActivity.getAttributeId(R.attr.fileBrowserPdfIcon));
        } else if (FileManager.isApkFile(target)) {
            // The archive's application info does not point at the file, so sourceDir and
            // publicSourceDir are set to its path before loadIcon reads the icon from it. When the
            // archive cannot be parsed, no icon is set here.
            PackageInfo packageInfo = mContext.getPackageManager().getPackageArchiveInfo(fileCompletePath, PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                final ApplicationInfo appInfo = packageInfo.applicationInfo;
                appInfo.sourceDir = fileCompletePath;
                appInfo.publicSourceDir = fileCompletePath;
                Drawable d = appInfo.loadIcon(mContext.getPackageManager());
                imageview.setImageDrawable(d);
            }
            imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            imageview.setImageResource(BaseActivity.getAttributeId(R.attr.fileBrowserFileIcon));
        }
        return row;
    }

    /**
     * Update the content of the adapter
     */
    public void updateContent() {
        // clear image loader cache
        imgLoader.clearCache();

        // The list is cleared in place rather than replaced, because the superclass keeps the same
        // reference.
        if (!mDataSource.isEmpty()) {
            mDataSource.clear();
        }

        File home = new File(mFileMang.getRootPath());
        File currentDirectory = new File(mFileMang.getCurrentDir());

        // At the gallery home, compared ignoring case, the scanned folders are listed instead of
        // the directory's own entries.
        if (mFileMang.getNavigationMode() == FileBrowserActivity.FileBrowserNavigationMode.GALLERY && home.getPath().equalsIgnoreCase(currentDirectory.getPath())) {
            // scanned folders are only shown in gallery mode when we are at Home.
            for (String data : mFileMang.getScannedFolders()) {
                mDataSource.add(data);
            }
        } else {
            for (String data : mFileMang.getDirContent()) {
                mDataSource.add(data);
            }
        }

        ((FileBrowserActivity) mContext).updateNavState();
        ((FileBrowserActivity) mContext).scrollToTop();
        this.notifyDataSetChanged();
    }

    /**
     * Returns true even at the root, where nothing changes and no reload happens.
     */
    public boolean previousDirectory() {
        // make sure we should be able to navigate to a higher directory
        if (!mFileMang.isRoot()) {
            mFileMang.getPreviousDir();
            updateContent();
        }
        return true;
    }

    /**
     * Reloads the directory already open by passing its whole path; the delete task uses this to
     * refresh the list after removal.
     */
    public boolean nextDirectory() {
        return toDirectory(mFileMang.getCurrentDir(), true);
    }

    /**
     * Navigate to the next
     *
     * @param name Next directory
     * @return A boolean with the result
     */
    public boolean toDirectory(String name, boolean isFullPath) {
        // Callers pass an entry name with false or a whole path with true, as the activity's row
        // click and nextDirectory do.
        mFileMang.getNextDir(name, isFullPath);
        updateContent();
        return true;
    }

    /**
     * Delete target.
     *
     * @param strFileName The file name that will be deleted
     */
    public void delete(String strFileName) {
        // Task type 1 is deletion, the only type this adapter starts.
        new BackgroundWork(1).execute(strFileName);
    }

    /**
     * The type number picks the operation in each step; the result list is always null and
     * onPostExecute ignores it.
     */
    private class BackgroundWork extends AsyncTask<String, Void, ArrayList<String>> {

        private int type;
        private ProgressDialog pr_dialog;

        private BackgroundWork(int type) {
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            switch (type) {
                case 1:
                    // The dialog is indeterminate and cannot be cancelled, so the user waits until
                    // the delete finishes.
                    pr_dialog = ProgressDialog.show(mContext,
                                                    mContext.getResources().getString(R.string.delete),
                                                    mContext.getResources().getString(R.string.file_browser_warning_deleting_files),
                                                    true, false);
                    break;
                default:
                    break;
            }

        }

        @Override
        protected ArrayList<String> doInBackground(String... params) {
            switch (type) {
                case 1:
                    // Runs on a worker thread, deleting each given name in order.
                    for (String strFileName : params) {
                        mFileMang.deleteTarget(strFileName);
                    }
                    break;
                default:
                    break;
            }

            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<String> file) {
            switch (type) {
                case 1:
                    // onPostExecute runs on the main thread, where the list reload and dialog
                    // dismissal take place.
                    nextDirectory();
                    pr_dialog.dismiss();
                    break;
                default:
                    break;

            }
        }

    }

}
