/*
 * Turns a JSON object holding an array of image entries into SketchImage objects, whose file and
 * thumbnail paths get a directory prefix supplied by the caller. The caller also names the array's
 * key, so one parser serves any list of this shape. A null object yields null; a missing or
 * non-array node, or any bad entry, is logged as a warning and yields an empty list.
 */
package com.calmetra.wmc.sketch;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.sketch.entities.SketchImage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible for parsing stickers files from the json file.
 */
public class StickersFileParser {

    /**
     * Parse a list of stickers files.
     *
     * @param path Images paths.
     * @return List<SketchImage>
     */
    public static List<SketchImage> parse(JSONObject object, String path, String nodeName) {
        if (object == null) {
            return null;
        }
        // Read stickers from json file
        return parseJsonFile(object, path, nodeName);
    }

    /**
     * Parse a list of stickers files.
     *
     * @param path Images paths.
     * @return List<SketchImage>
     */
    private static List<SketchImage> parseJsonFile(JSONObject object, String path, String nodeName) {
        Object arrayObj;
        try {
            // A missing key throws JSONException rather than returning null, and the catch below
            // handles it.
            arrayObj = object.get(nodeName);
            if (arrayObj == null || !(arrayObj instanceof JSONArray)) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "StickersFileParser",
                        "Failed parsing sketches json file. Object: " + arrayObj);
                return new ArrayList<>();
            }
        } catch (JSONException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "StickersFileParser", "Failed parsing sketches json file: " + e.getMessage());
            return new ArrayList<>();
        }

        JSONArray backgroundsNames = (JSONArray) arrayObj;
        List<SketchImage> stickers = new ArrayList<>();

        // Create stickers objects
        try {
            for (int i = 0; i < backgroundsNames.length(); i++) {
                JSONObject image = (JSONObject) backgroundsNames.get(i);
                // Each entry needs "file" and "thumbnail" keys; with path "bg" and file "a.png"
                // the image path becomes "bg/a.png".
                SketchImage background = new SketchImage(path + File.separator + image.getString("file"), path + File.separator + image.getString("thumbnail"));
                stickers.add(background);
            }
        } catch (JSONException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "StickersFileParser", "Failed parsing sketches json file: " + e.getMessage());
            // Entries already parsed are dropped, so one malformed entry empties the whole list.
            stickers = new ArrayList<>();
        }

        return stickers;
    }
}
