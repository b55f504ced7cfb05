/*
 * Describes a selfie sticker as an emoticon whose image is a preview file, plus body, skin and
 * mask images and a JSON file of face placement data. The name-based constructor derives the four
 * asset paths from a folder and a name. The parcel constructor restores the five paths, then reads
 * the JSON to fill the sticker id, face angle, scale, center and color list. Only the five paths
 * are parceled, so the name and preview URL are null after unparceling, and the JSON fields are
 * filled only on that path.
 */
package com.calmetra.wmc.components;

import android.content.res.AssetManager;
import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.store.StoreUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelfieSticker extends Emoticon implements Parcelable {

	// --------------------
	// Members
	// --------------------
	private String mName;
	private String mStickerID;
	private String mBodyPath;
	private String mSkinPath;
	private String mMaskPath;
	private String mPreviewURL;
	private String mPreviewPath;
	private String mJsonPath;
	/**
	 * Stays at (0, 0) unless the JSON has a faceCenter object.
	 */
	private Point mFaceCenter = new Point();
	private int mFaceAngle;
	/**
	 * Zero means unset; getFaceScale reports it as 1.
	 */
	private double mFaceScale;
	private ArrayList<String> mColors = new ArrayList<>();

	// --------------------
	// Parcelable Stuff
	// --------------------
	public static final Parcelable.Creator<SelfieSticker> CREATOR = new Parcelable.Creator<SelfieSticker>() {
		@Override
		public SelfieSticker createFromParcel(Parcel in) {
			return new SelfieSticker(in);
		}

		@Override
		public SelfieSticker[] newArray(int size) {
			return new SelfieSticker[size];
		}
	};

	public SelfieSticker(Parcel in) {
		mBodyPath = in.readString();
		mPreviewPath = in.readString();
		mMaskPath = in.readString();
		mSkinPath = in.readString();
		mJsonPath = in.readString();

        // The preview file is also the image the emoticon base class uses.
        setPath(mPreviewPath);
		setExtension(".png");

		// Face data comes from the JSON file at mJsonPath; a missing or invalid file leaves the
		// defaults in place.
		parseJson();
	}

	// --------------------
	// Constructors
	// --------------------

	public SelfieSticker(String name, String folderPath, String previewUrl) {
		mName = name;
		mPreviewURL = previewUrl;
		// The preview image is located through FileStore by its URL.
		mPreviewPath = FileStore.fullpath(new FileStorePath(previewUrl));
        setPath(mPreviewPath);
		setExtension(".png");
		setFolderPath(folderPath, mName);

	}

	// --------------------
	// Public Methods
	// --------------------
	private void setFolderPath(String folderPath, String folderName) {
		// Example: folder /stickers and name cat give /stickers/cat_body.png, cat_mask.png,
		// cat_skin.png and /stickers/cat.json.
		mBodyPath = folderPath + "/" + folderName + "_body.png";
		mMaskPath = folderPath + "/" + folderName + "_mask.png";
		mSkinPath = folderPath + "/" + folderName + "_skin.png";
		mJsonPath = folderPath + "/" + folderName + ".json";
	}

	public String getBodyPath() {
		return mBodyPath;
	}

	public String getSkinPath() {
		return mSkinPath;
	}

	public String getMaskPath() {
		return mMaskPath;
	}

	public Point getFaceCenter() {
		return mFaceCenter;
	}

	public int getFaceAngle() {
		return mFaceAngle;
	}

	public double getFaceScale() {
		if (mFaceScale == 0) {
			// Stores the fallback so that later calls return 1 directly.
			mFaceScale = 1;
		}

		return mFaceScale;
	}

	// Parse's a json file and maps the correspondent variables
	private boolean parseJson() {
		JSONObject jsonObject = getJsonObject();
		boolean parsedOK = false;

		if (jsonObject != null) {
			// String values
			mStickerID = jsonObject.optString("stickerId");

			// Integer values
			mFaceAngle = jsonObject.optInt("faceAngle");

			// Double values
			mFaceScale = jsonObject.optDouble("faceScale", 0);

			// Center Point
			JSONObject faceCenter = jsonObject.optJSONObject("faceCenter");
			if (faceCenter != null) {
				mFaceCenter.x = faceCenter.optInt("x");
				mFaceCenter.y = faceCenter.optInt("y");
			}

			// Color Array
			mColors.clear();
			JSONArray colors = jsonObject.optJSONArray("colors");

			if (colors != null) {
				for (int i = 0; i < colors.length(); i++) {
					String color = (String) colors.opt(i);
					mColors.add(color);
				}
			}

			// All is good
			parsedOK = true;
		}

		return parsedOK;
	}

	private JSONObject getJsonObject() {

		JSONObject jsonObject = null;
		try {
			String s = getJSonString();
			// A null string from a failed read, an empty file, or a parse error all leave the
			// result null.
			if (!TextUtils.isEmpty(s)) {
				jsonObject = new JSONObject(s);
			}
		} catch (Exception e) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "SelfieSticker", "Invalid JSON; path: " + mJsonPath);
		}

		return jsonObject;
	}

	private String getJSonString() {
		String jsonString = null;

		try {
			Reader reader;

			// Open the json file, either from the assets or from the file system
			if (StoreUtils.isAsset(mJsonPath)) {
				AssetManager manager = WmcApplication.getContext().getAssets();
				String assetPath = mJsonPath.replace("asset://", "");
				InputStream inputStream = manager.open(assetPath);
				reader = new InputStreamReader(inputStream);
			} else {
				File file = new File(mJsonPath);
				reader = new FileReader(file);
			}

			// Read the file into a string
			BufferedReader bufferedReader = new BufferedReader(reader);
			StringBuffer stringBuffer = new StringBuffer();

			String nextLine;
			while ((nextLine = bufferedReader.readLine()) != null) {
				stringBuffer.append(nextLine);
				// Newlines are restored between lines, and trim removes the final one.
				stringBuffer.append("\n");
			}

			// Close the file
			reader.close();

			jsonString = stringBuffer.toString().trim();

		} catch (IOException ioe) {
			// On a read failure the method returns null.
			ioe.printStackTrace();
		}

		return jsonString;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order must match the parcel constructor: body, preview, mask, skin, then JSON.
		dest.writeString(mBodyPath);
		dest.writeString(mPreviewPath);
		dest.writeString(mMaskPath);
		dest.writeString(mSkinPath);
		dest.writeString(mJsonPath);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SelfieSticker [mName=");
		builder.append(mName);
		builder.append(", mPreviewURL=");
		builder.append(mPreviewURL);
		builder.append("]");
		return builder.toString();
	}
}
