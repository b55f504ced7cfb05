package com.dortatra.wcl.sdk.filestore;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dortatra.wcl.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class holds the FileStorePath UID data.
 * <p>
 * A FileStorePath is used to provide a uniform access to a file by abstracting the different file providers from the client.
 * The providers can be either local (a file in the file system, or in the apk assets) or remote (a file available via an
 * HTTP/HTTPS url).
 * <p>
 * A FileStorePath is represented by a string that contains the path to the file. The path may start with a schema
 * (the text before the first ':') which selects the provider; the rest of the path is provider specific.
 */
public class FileStorePath implements Parcelable {

    private static final char SEPARATOR = ',';
    private static final char METADATA_SEPARATOR =  '\u001F';

    private View mView;
    private String mPath;
    private String mTempFilename;

    /**
     * setMetadata never leaves this null, but the three-argument constructor and parse() of empty
     * data can.
     */
    private HashMap<MetadataType, String> mMetadata = new HashMap<FileStorePath.MetadataType, String>();

    public static final Parcelable.Creator<FileStorePath> CREATOR = new Parcelable.Creator<FileStorePath>() {
        public FileStorePath createFromParcel(Parcel in) {
            return new FileStorePath(in);
        }

        public FileStorePath[] newArray(int size) {
            return new FileStorePath[size];
        }
    };

    /**
     * Must read fields in the exact order writeToParcel writes them: view ordinal, path, temp
     * filename, then a bundle holding "mMetadata".
     */
    private FileStorePath(Parcel in) {
        mView = View.fromInt(in.readInt());
        mPath = in.readString();
        mTempFilename = in.readString();

        Bundle bundle = in.readBundle();
        mMetadata = (HashMap<MetadataType, String>)bundle.getSerializable("mMetadata");
    }

    /**
     * Base constructor for FileStorePath class.
     *
     * @param view The desired view
     * @param path The path to the file to create
     */
    public FileStorePath(String path, View view) {
        mView = view;
        mPath = path;
    }

    /**
     * Base constructor for FileStorePath class.
     *
     * @param view The desired view
     * @param path The path to the file to create
     * @param metadata The filestore metadata
     */
    public FileStorePath(String path, View view, HashMap<MetadataType, String> metadata) {
        mView = view;
        mPath = path;
        mMetadata = metadata;
    }

    /**
     * Element views.
     * <p>
     * <ul>
     *     <li> ORIGINAL: A <b>copy</b> of the file. </li>
     *     <li> THUMBNAIL: A <b>resized</b> thumbnail image of the element. </li>
     *     <li> RESIZED_SMALL: A <b>resized</b> version of the file. </li>
     *     <li> RESIZED_MEDIUM: A <b>resized</b> version of the file. </li>
     *     <li> RESIZED_LARGE: A <b>resized</b> version of the file. </li>
     *     <li> RESIZED_EXTRA_SMALL: A <b>resized</b> version of the file. </li>
     * </ul>
     */
    public enum View {
        ORIGINAL,
        THUMBNAIL,
        RESIZED_SMALL,
        RESIZED_MEDIUM,
        RESIZED_LARGE,
        RESIZED_EXTRA_SMALL;

        /**
         * Maps a serialized ordinal back to its constant. Values outside 0..5 give null. str() and
         * writeToParcel store ordinal(), so reordering these constants changes the meaning of
         * stored data; new ones belong at the end.
         */
        private static View fromInt(int value) {
            View view = null;
            switch (value) {
                case 0:
                    view = ORIGINAL;
                    break;
                case 1:
                    view = THUMBNAIL;
                    break;
                case 2:
                    view = RESIZED_SMALL;
                    break;
                case 3:
                    view = RESIZED_MEDIUM;
                    break;
                case 4:
                    view = RESIZED_LARGE;
                    break;
                case 5:
                    view = RESIZED_EXTRA_SMALL;
                break;
            }
            return view;
        }
    }

    /**
     * File store metadata types.
     */
    public enum MetadataType {
        METADATA_TYPE_VALIDITY;

        /**
         * Only 0 is known; any other key gives null, which parse() then stores as a null map key.
         */
        private static MetadataType fromInt(int value) {
            MetadataType type = null;
            switch (value) {
                case 0:
                    type = METADATA_TYPE_VALIDITY;
                    break;
            }
            return type;
        }
    }

    /**
     * Constructor with default view.
     *
     * @param path The path to the file to create
     */
    public FileStorePath(String path) {
        this(path, View.ORIGINAL);
    }

    /**
     * Default constructor with default view.
     * <p>
     * This constructor allows later the use of {@link FileStorePath#parse(String)} method.
     */
    public FileStorePath() {
        this(null, View.ORIGINAL);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // mView must be non-null here, since ordinal() is called on it.
        out.writeInt(mView.ordinal());
        out.writeString(mPath);
        out.writeString(mTempFilename);

        Bundle bundle = new Bundle();
        // HashMap and enum keys are Serializable, which the bundle needs; the key must match the
        // one read back in the parcel constructor.
        bundle.putSerializable("mMetadata", mMetadata);
        out.writeBundle(bundle);
    }

    /**
     * Returns the field view from the {@link FileStorePath} object.
     * @return the field view from the FileStorePath object
     */
    public View getView() {
        return mView;
    }

    /**
     * Sets the view to the {@link FileStorePath} object.
     * @param view The view to set
     */
    public void setView(View view) {
        mView = view;
    }

    /**
     * Returns the path of the file from the {@link FileStorePath} object.
     * @return the path of the file from the FileStorePath object
     */
    public String getPath() {
        return mPath;
    }

    /**
     * Sets the path to the {@link FileStorePath} object.
     * @param path The path to set
     */
    public void setPath(String path) {
        mPath = path;
    }

    /**
     * Returns the temporary filename from the {@link FileStorePath} object.
     * @return the temporary filename from the {@link FileStorePath} object
     */
    public String getTempFilename() {
        return mTempFilename;
    }

    /**
     * Sets the temporary filename to the {@link FileStorePath} object.
     * @param tempFilename The temporary filename to set
     */
    public void setTempFilename(String tempFilename) {
        mTempFilename = tempFilename;
    }

    /**
     * Returns the filestore metadata from the {@link FileStorePath} object.
     * @return the filestore metadata from the {@link FileStorePath} object
     */
    public HashMap<MetadataType, String> getMetadata() {
        return mMetadata;
    }

    /**
     * Sets the filestore metadata to the {@link FileStorePath} object.
     * @param metadata The filestore metadata to set
     */
    public void setMetadata(HashMap<MetadataType, String> metadata) {
        // Stores the caller's map itself, so later changes made through that map show up in this
        // object.
        if (metadata != null) {
            this.mMetadata = metadata;
        } else {
            mMetadata = new HashMap<FileStorePath.MetadataType, String>();
        }
    }

    /**
     * Parses a string and reads its objects values.
     * <p>
     * It is used in conjunction with the {@link FileStorePath#FileStorePath()} constructor.
     *
     * @param data The data to parse
     * @return true if the string was correctly parsed, false otherwise.
     */
    public boolean parse(String data) {
        // Empty or null data resets everything to defaults, with metadata null, and counts as
        // success. Otherwise at least a view and a path are required. A non-numeric view or
        // metadata key throws NumberFormatException. An unknown view number gives a null view.
        boolean retVal = false;

        if (TextUtils.isEmpty(data)) {
            mView = View.ORIGINAL;
            mPath = null;
            mTempFilename = null;
            mMetadata = null;
            retVal = true;
        } else {
            List<String> mainParts = StringUtils.split(data, METADATA_SEPARATOR);
            if ((mainParts != null) && (mainParts.size() >= 1)) {
                List<String> firstParts = StringUtils.split(mainParts.get(0), SEPARATOR, 3);
                if ((firstParts != null) && (firstParts.size() >= 2)) {
                    mView = View.fromInt(Integer.parseInt(firstParts.get(0)));
                    mPath = firstParts.get(1);
                    // With only two fields, mTempFilename keeps whatever value it had before.
                    if( firstParts.size() == 3){
                        mTempFilename = firstParts.get(2);
                    }
                    mMetadata = new HashMap<FileStorePath.MetadataType, String>();
                    // Reads key/value pairs from index 1 onward. An odd number of trailing parts
                    // returns false, but by then the view, path and earlier pairs have already
                    // been assigned.
                    for (int metadataCount = 1; metadataCount < mainParts.size(); metadataCount++) {
                        String key = mainParts.get(metadataCount);
                        metadataCount++;
                        if (metadataCount >= mainParts.size()) {
                            return false;
                        } else {
                            String value = mainParts.get(metadataCount);
                            mMetadata.put(MetadataType.fromInt(Integer.parseInt(key)), value);
                        }
                    }
                    retVal = true;
                }
            }
        }

        return retVal;
    }

    /**
     * Returns a string data representation of the {@link FileStorePath} object.
     *
     * @return the data string as a string data representation of the {@link FileStorePath} object
     */
    public String str() {
        String data;

        // An empty path serializes to "" whatever the view, temp name or metadata, and parse("")
        // restores the defaults.
        if (TextUtils.isEmpty(mPath)) {
            data = new String();
        } else {
            StringBuilder uriBuilder = new StringBuilder();
            uriBuilder.append(Integer.toString(mView.ordinal()));
            uriBuilder.append(SEPARATOR);
            uriBuilder.append(StringUtils.escape(mPath, SEPARATOR));
            if (!TextUtils.isEmpty(mTempFilename)) {
                uriBuilder.append(SEPARATOR);
                uriBuilder.append(mTempFilename);
            }
            // Pair order follows HashMap iteration; with a single MetadataType there is at most
            // one pair.
            if ((mMetadata != null) && (mMetadata.size() > 0)) {
                for (Map.Entry<MetadataType, String> metadataType : mMetadata
                        .entrySet()) {
                    MetadataType key = metadataType.getKey();
                    String value = metadataType.getValue();
                    uriBuilder.append(METADATA_SEPARATOR);
                    uriBuilder.append(key.ordinal());
                    uriBuilder.append(METADATA_SEPARATOR);
                    uriBuilder.append(value);
                }
            }
            data = uriBuilder.toString();
        }

        return data;
    }

    /**
     * Compares this object to the specified object for equality.
     * @param obj The object to compare this FileStorePath against.
     * @return true if the object is of the same type ({@link FileStorePath})
     *          and all its fields (view, path, temporary filename and metadata) are the same
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj) {
        boolean retVal = true;
        if (this == obj) {
            return retVal;
        }
        if (!(obj instanceof FileStorePath)) {
            return false;
        }
        FileStorePath other = (FileStorePath) obj;
        // Compares path, view, temp filename and metadata; metadata equality is map equality.
        if (!TextUtils.equals(mPath, other.mPath)) {
            retVal = false;
        } else if (mView != other.mView) {
            retVal = false;
        } else if (!TextUtils.equals(mTempFilename, other.mTempFilename)) {
            retVal = false;
        } else if (mMetadata == null ? other.mMetadata != null : !mMetadata.equals(other.mMetadata)) {
            retVal = false;
        }
        return retVal;
    }

    @Override
    public int hashCode() {
        int result = (mPath != null) ? mPath.hashCode() : 0;
        result = 31 * result + ((mView != null) ? mView.hashCode() : 0);
        result = 31 * result + ((mTempFilename != null) ? mTempFilename.hashCode() : 0);
        result = 31 * result + ((mMetadata != null) ? mMetadata.hashCode() : 0);
        return result;
    }
}
