/*
 * Feeds an AdapterView with sticker categories loaded once from SketchLoadHelperImpl when the
 * adapter is built. getView reuses rows through a tagged ViewHolder. For each row it starts a
 * BitmapWorkerTask that decodes the category's cover image from the app assets off the main thread
 * and sets it on the row's ImageView. It labels the row with the string at the same position in a
 * resource string array. getCategoryImages returns the images of one category, using the same
 * position index.
 */
package com.calmetra.wmc.sketch.adapters;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.sketch.SketchLoadHelperImpl;
import com.calmetra.wmc.sketch.entities.SketchImage;
import com.calmetra.wmc.sketch.entities.StickerCategory;
import com.calmetra.wmc.sketch.utils.SketchValues;

import it.fastweb.tryllo.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class StickersAdapter extends BaseAdapter {
    private String[] mCategoriesNames;
    private Context mContext;
    private List<StickerCategory> mStickersCategories;

    /**
     * Decodes one asset path into a Bitmap in the background. The view and the context are held
     * only weakly, so a row or context that is gone by the time the task finishes is skipped
     * rather than kept alive.
     */
    private static class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        private String mData;
        private final WeakReference<Context> mContext;
        private final WeakReference<ImageView> mImageViewReference;

        public BitmapWorkerTask(ImageView imageView, Context context) {
            this.mImageViewReference = new WeakReference<>(imageView);
            this.mContext = new WeakReference<>(context);
        }

        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            InputStream ims = null;
            // Only the first argument is used, as the asset path.
            this.mData = params[0];
            // Once the context has been collected there is no AssetManager to read from, so null
            // is returned and onPostExecute does nothing.
            if (this.mContext.get() != null) {
                try {
                    AssetManager assetManager = this.mContext.get().getAssets();
                    ims = assetManager.open(this.mData);
                    bitmap = BitmapFactory.decodeStream(ims);
                    // On success the stream is closed here. The two catch branches below close it
                    // on their own paths, and any error other than IOException is rethrown after
                    // closing.
                    if (ims != null) {
                        try {
                            ims.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (IOException e2) {
                    e2.printStackTrace();
                    if (ims != null) {
                        try {
                            ims.close();
                        } catch (IOException e3) {
                            e3.printStackTrace();
                        }
                    }
                } catch (Throwable th2) {
                    if (ims != null) {
                        try {
                            ims.close();
                        } catch (IOException e4) {
                            e4.printStackTrace();
                        }
                    }
                    throw th2;
                }
            }
            return bitmap;
        }

        /**
         * Runs on the main thread. A null bitmap (missing asset, failed decode or lost context)
         * leaves the current image in place.
         */
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                ImageView imageView = this.mImageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    private static class ViewHolder {
        private ImageView imageView;
        private TextView textView;

        private ViewHolder() {
        }
    }

    public StickersAdapter(Context c) {
        this.mContext = c;
        this.mStickersCategories = new SketchLoadHelperImpl().getStickersCategories();
        // Names are looked up by row position, so this array needs at least as many entries as
        // there are categories, in the same order.
        this.mCategoriesNames = this.mContext.getResources().getStringArray(2131429262);
    }

    public int getCount() {
        return this.mStickersCategories.size();
    }

    public StickerCategory getItem(int position) {
        return this.mStickersCategories.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public ArrayList<SketchImage> getCategoryImages(int pos) {
        return this.mStickersCategories.get(pos).getSketchImages();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Only a freshly inflated row looks up its child views. The holder is stored as the view's
        // tag and read back when the row is recycled.
        if (convertView == null) {
            convertView = ((LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.sketch_toolbox_object, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) convertView.findViewById(2131624787);
            viewHolder.textView = (TextView) convertView.findViewById(2131624825);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // For example, a cover image named c.png becomes STICKERS_CATEGORIES_PATH followed by
        // "/c.png", since File.separator is "/" on Android. The result is the path handed to
        // AssetManager.open.
        String fileName = SketchValues.STICKERS_CATEGORIES_PATH + File.separator + this.mStickersCategories.get(position).getCoverImage();
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "CategoryListAdapter", "Filename:" + fileName);
        // A new task is started on every bind, including rebinds of recycled rows.
        new BitmapWorkerTask(viewHolder.imageView, this.mContext).execute(new String[]{fileName});
        viewHolder.textView.setText(this.mCategoriesNames[position]);
        return convertView;
    }
}
