package com.calmetra.wmc.sketch;

import android.content.Context;
import android.content.res.AssetManager;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.sketch.entities.SketchImage;
import com.calmetra.wmc.sketch.entities.StickerCategory;
import com.calmetra.wmc.sketch.utils.SketchValues;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.json.JSONObject;

/**
 * Implementation for loading sketch background and sticker files.
 */
public class SketchLoadHelperImpl implements ISketchLoadHelper {

    private Context mContext;

    /**
     * Constructor.
     */
    public SketchLoadHelperImpl() {
        // The application context is captured once, so the helper can outlive any activity and
        // still read assets later.
        mContext = WmcApplication.getContext();
    }

    /**
     * Load the list of sketches backgrounds.
     *
     * @return List<SketchImage>
     */
    public List<SketchImage> getSketchesBackgrounds() {
        // Load backgrounds from file
        JSONObject backgrounds = loadSketchCategoryFromFile(SketchValues.SKETCH_BACKGROUNDS_FILENAME);
        // Parse json object
        return StickersFileParser.parse(backgrounds, SketchValues.SKETCH_BACKGROUNDS_PATH, "backgrounds");
    }

    /**
     * Load the categories list of stickers.
     *
     * @return List<StickerCategory>
     */
    @Override
    public List<StickerCategory> getStickersCategories() {
        // Load stickers categories from file
        JSONObject stickerCategories = loadSketchCategoryFromFile(SketchValues.STICKERS_CATEGORIES_FILENAME);
        // Parse json object
        return StickersCategoryParser.parse(stickerCategories);
    }

    /**
     * Load sketch categories(background or stickers) from assets.
     *
     * @param fileName Name of the json file.
     * @return JSONObject
     */
    private JSONObject loadSketchCategoryFromFile(String fileName) {
        BufferedReader bufferedReader = null;
        try {
            AssetManager assetManager = mContext.getAssets();
            InputStream inputStream = assetManager.open(fileName);
            // readLine strips line terminators, so lines are joined with nothing between them.
            // JSON string values cannot hold raw line breaks, so valid JSON parses the same.
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder stringBuffer = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuffer.append(line);
            }
            // Convert the read content to json object
            String jsonString = stringBuffer.toString();
            return new JSONObject(jsonString);
        } catch (Exception e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "SketchManager",
                    "Failed reading sketches json file " + fileName + " : " + e.getMessage(), e);
        } finally {
            // Closing the reader also closes the wrapped asset stream. If open() threw, the reader
            // is still null and there is nothing to close.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "SketchManager",
                            "Failed reading sketches json file " + fileName + " : " + e.getMessage(), e);
                }
            }
        }
        // Null means the file could not be read or parsed. The parsers pass this null straight
        // back to the caller.
        return null;
    }
}
