/*
 * Turns the sticker-categories JSON object into StickerCategory entries, each with its list of
 * SketchImage paths. parse rejects a null object, parseCategories walks the "categoryNames" array,
 * and parseImages builds full asset paths for one category from its two parallel name arrays. A
 * null object yields null. A missing or malformed structure is logged as a warning and yields an
 * empty list, so callers get null, an empty list or a complete list, never a partial one.
 */
package com.calmetra.wmc.sketch;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.sketch.entities.SketchImage;
import com.calmetra.wmc.sketch.entities.StickerCategory;
import com.calmetra.wmc.sketch.utils.SketchValues;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible for parsing the stickers categories from the json file.
 */
public class StickersCategoryParser {

    /**
     * Parse a list of stickers categories.
     *
     * @param object JSONObject Json File object.
     * @return List<StickerCategory>
     */
    public static List<StickerCategory> parse(JSONObject object) {
        // Null is passed back unchanged rather than turned into an empty list, so callers must
        // check for both null and empty.
        if (object == null) {
            return null;
        }
        // Read stickers categories from json file
        return parseCategories(object);
    }

    /**
     * Parse a list of stickers categories.
     *
     * @param object JSONObject Json File object.
     * @return List<StickerCategory>
     */
    private static List<StickerCategory> parseCategories(JSONObject object) {
        Object arrayObj;
        try {
            // org.json throws JSONException when the key is absent, and the catch below turns that
            // into an empty list; a value that is present but not an array is caught by the type
            // check.
            arrayObj = object.get("categoryNames");
            if (arrayObj == null || !(arrayObj instanceof JSONArray)) {
                ReportManagerAPI.warn("StickersCategoryParser", "Failed parsing sketches stickers categories. Categories object: "
                        + arrayObj);
                return new ArrayList<StickerCategory>();
            }
        } catch (JSONException e) {
            ReportManagerAPI.warn("StickersCategoryParser", "Failed parsing sketches stickers categories: " + e.getMessage());
            return new ArrayList<StickerCategory>();
        }

        JSONArray stickerNames = (JSONArray) arrayObj;
        List<StickerCategory> stickers = new ArrayList<>();

        // Create stickers objects
        try {
            for (int i = 0; i < stickerNames.length(); i++) {
                // Each element must be an object with "category" and "cover_image" strings; a
                // missing key, or any failure inside parseImages, throws out of the loop.
                JSONObject categorie = (JSONObject) stickerNames.get(i);
                StickerCategory sticker = new StickerCategory(categorie.getString("category"), categorie.getString("cover_image"),
                        parseImages(categorie));
                stickers.add(sticker);
            }
        } catch (JSONException e) {
            ReportManagerAPI.warn("StickersCategoryParser", "Failed parsing sketches stickers categories: " + e.getMessage());
            // Categories already parsed are dropped, so one bad entry empties the whole result.
            stickers = new ArrayList<>();
        }

        return stickers;
    }

    /**
     * Parse images contained at sticker's category.
     *
     * @param category Sticker category json object.
     * @return ArrayList<SketchImage>
     */
    private static ArrayList<SketchImage> parseImages(JSONObject category) throws JSONException {
        ArrayList<SketchImage> images = new ArrayList<>();
        JSONArray jThumbArray = category.getJSONArray("imageThumbnailNames");
        JSONArray jArray = category.getJSONArray("imageNames");
        if (jArray != null) {
            // Thumbnails are read by the same index as images, so "imageThumbnailNames" needs at
            // least as many entries as "imageNames"; a shorter array throws JSONException here and
            // empties the whole category list.
            for (int i = 0; i < jArray.length(); i++) {
                // Paths take the form base, category, file name: for category "animals" and
                // thumbnail "cat_t.png" the result is STICKERS_CATEGORIES_PATH +
                // "/animals/cat_t.png", since File.separator is "/" on Android.
                String imageThumbnailPath = SketchValues.STICKERS_CATEGORIES_PATH + File.separator + category.getString("category") + File.separator + jThumbArray.get(i).toString();
                String imagePath = SketchValues.STICKERS_CATEGORIES_PATH + File.separator + category.getString("category") + File.separator + jArray.get(i).toString();
                images.add(new SketchImage(imagePath, imageThumbnailPath));
            }
        }
        return images;
    }
}
