/*
 * Reads the what's new JSON asset named by WhatsNewValues.WHATS_NEW_CONFIG_FILENAME and turns it
 * into page descriptions or a version number. Each public entry point reloads and reparses the
 * whole file through loadWhatsNewPagesFromFile, so nothing is cached between calls. The expected
 * root is an object holding a "configurations" array whose entries carry a "version" int and a
 * "pages" array of page objects. Read and parse failures are reported through ReportManagerAPI and
 * become null, an empty list or -1 instead of being thrown.
 */
package com.calmetra.wmc.whatsnew;

import android.content.res.AssetManager;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.utils.Utils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the json based whats new pages configuration
 *
 */
public class WhatsNewConfigParser {

    /**
     * Returns null when the file cannot be read or is not a JSON object, and an empty list when
     * "configurations" is missing or malformed; WhatsNewFragment treats both results as nothing to
     * show.
     */
    public static List<WhatsNewPage> getWhatsNewPages() {
        JSONObject jsonRootObject = loadWhatsNewPagesFromFile(WhatsNewValues.WHATS_NEW_CONFIG_FILENAME);
        return parse(jsonRootObject);
    }

    /**
     * Only checks that the asset can be opened and does not parse it, so a file holding invalid
     * JSON still counts as existing.
     */
    public static boolean whatsNewConfigExists() {
        boolean exists = false;
        try {
            AssetManager assetManager = WmcApplication.getContext().getAssets();
            InputStream iStream = assetManager.open(WhatsNewValues.WHATS_NEW_CONFIG_FILENAME);
            iStream.close();
            exists = true;
        } catch (IOException e) {
            ReportManagerAPI.error("WhatsNewConfigParser",
                    "Failed reading whats new json file " + WhatsNewValues.WHATS_NEW_CONFIG_FILENAME + " : " + e.getMessage());
        }

        return exists;
    }

    /**
     * Returns -1 when the file is unreadable, "configurations" is not an array, or no entry yields
     * a version.
     */
    public static int getWhatsNewVersion() {
        JSONObject jsonRootObject = loadWhatsNewPagesFromFile(WhatsNewValues.WHATS_NEW_CONFIG_FILENAME);
        if (jsonRootObject != null) {
            JSONArray configArray;
            Object object;
            try {
                object = jsonRootObject.get("configurations");
                // JSONObject.get throws when the key is absent, which lands in the catch; a
                // present key of another type, including JSON null, takes the else branch.
                if (object != null && (object instanceof JSONArray)) {
                    configArray = (JSONArray) object;
                } else {
                    ReportManagerAPI.warn("WhatsNewConfigParser", "getWhatsNewVersion . Failed parsing whats new jason. Configuration object: " + object);
                    return -1;
                }
            } catch (JSONException e) {
                ReportManagerAPI.warn("WhatsNewConfigParser", "getWhatsNewVersion . Failed parsing whats new jason: " + e.getMessage());
                return -1;
            }

            // Scans entries in order and returns the first version read; an entry without an int
            // "version" is logged and passed over, because version stays -1 until some entry
            // succeeds. For example [{"pages":[]},{"version":7}] gives 7.
            int version = -1;
            for (int i = 0; i < configArray.length(); i++) {
                try {
                    JSONObject jo_inside = (JSONObject) configArray.get(i);
                    version = jo_inside.getInt("version");
                } catch (JSONException e) {
                    ReportManagerAPI.warn("WhatsNewConfigParser", "getWhatsNewVersion . Failed parsing whats new jason: " + e.getMessage());
                }
                if (version != -1) {
                    return version;
                }
            }
        }

        return -1;
    }

    /**
     * Lines are joined without their line breaks; JSON treats breaks between tokens as whitespace,
     * so the parsed object is unchanged. Returns null on any read or parse error, after logging it
     * with the filename.
     */
    private static JSONObject loadWhatsNewPagesFromFile(String filename) {
        BufferedReader bufferedReader = null;
        JSONObject jsonRootObject = null;
        try {
            AssetManager assetManager = WmcApplication.getContext().getAssets();
            InputStream iStream = assetManager.open(filename);

            bufferedReader = new BufferedReader(new InputStreamReader(iStream));
            StringBuilder stringBuffer = new StringBuilder();
            String str = null;
            while ((str = bufferedReader.readLine()) != null) {
                stringBuffer.append(str);
            }

            String text = stringBuffer.toString();
            jsonRootObject = new JSONObject(text);
        } catch (FileNotFoundException e) {
            ReportManagerAPI.error("WhatsNewConfigParser",
                    "Failed reading whats new json file " + filename + " : " + e.getMessage(), e);
            return null;
        } catch (IOException e) {
            ReportManagerAPI.error("WhatsNewConfigParser",
                    "Failed reading whats new json file " + filename + " : " + e.getMessage(), e);
            return null;
        } catch (JSONException e) {
            ReportManagerAPI.error("WhatsNewConfigParser",
                    "Failed reading whats new json file " + filename + " : " + e.getMessage(), e);
            return null;
        } finally {
            // Runs after success and after the early returns in the catch blocks, so the reader,
            // and the asset stream it wraps, is closed whenever it was created.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    ReportManagerAPI.error("WhatsNewConfigParser",
                            "Failed reading whats new json file " + filename + " : " + e.getMessage(), e);
                }
            }
        }

        return jsonRootObject;
    }

    /**
     * Keeps the null from a failed load distinct from an empty page list, which callers check
     * separately.
     */
    private static List<WhatsNewPage> parse(JSONObject jsonRootObject) {
        return jsonRootObject == null ? null : parseWhatsNewPages(jsonRootObject);
    }

    private static List<WhatsNewPage> parseWhatsNewPages(JSONObject jsonRootObject) {
        JSONArray configArray;
        Object object;
        try {
            object = jsonRootObject.get("configurations");
            if (object != null && (object instanceof JSONArray)) {
                configArray = (JSONArray) object;
            } else {
                ReportManagerAPI.warn("WhatsNewConfigParser", "Failed parsing whats new jason. Configuration object: " + object);
                return new ArrayList<>();
            }
        } catch (JSONException e) {
            ReportManagerAPI.warn("WhatsNewConfigParser", "Failed parsing whats new jason: " + e.getMessage());
            return new ArrayList<>();
        }

        List<WhatsNewPage> pages;
        try {
            pages = new ArrayList<>();
            for (int i = 0; i < configArray.length(); i++) {
                JSONObject jo_inside = (JSONObject) configArray.get(i);
                pages = parsePages(jo_inside);
            }
        } catch (JSONException e) {
            // A JSONException from any entry, including one without a "pages" array, discards all
            // pages parsed so far and yields an empty list.
            ReportManagerAPI.warn("WhatsNewConfigParser", "Failed parsing whats new jason: " + e.getMessage());
            return new ArrayList<>();
        }

        return pages;
    }

    /**
     * Builds one WhatsNewPage per element of the entry's "pages" array, in array order. Every key
     * is optional: an absent key leaves the page default (null id or fragment, false mandatory, 0
     * resource ids), and WhatsNewDefaultPageFragment hides the description when the text resource
     * stays 0.
     */
    private static ArrayList<WhatsNewPage> parsePages(JSONObject jsonRootObject)
            throws JSONException {
        ArrayList<WhatsNewPage> pages = new ArrayList<>();

        JSONArray pagesArray = jsonRootObject.getJSONArray("pages");
        if (pagesArray != null) {
            for (int i = 0; i < pagesArray.length(); i++) {
                JSONObject jo_inside = (JSONObject) pagesArray.get(i);
                WhatsNewPage whatsNewPage = new WhatsNewPage();

                // The id is what WhatsNewFragment stores in the shown-pages set when the tour
                // finishes, and pages whose id is in that set are dropped from later tours.
                if (jo_inside.has("id")) {
                    whatsNewPage.setId(jo_inside.getString("id"));
                }

                if (jo_inside.has("fragment")) {
                    whatsNewPage.setFragment(jo_inside.getString("fragment"));
                }

                // Mandatory pages are where the skip and start buttons in WhatsNewFragment jump to
                // instead of finishing the tour.
                if (jo_inside.has("mandatory")) {
                    whatsNewPage.setIsMandatory(jo_inside.getBoolean("mandatory"));
                }

                // Title, text and image values are resource names resolved to integer ids here
                // through Utils; the page keeps only the resulting ints, which are what
                // WhatsNewPage writes to a Parcel.
                if (jo_inside.has("title_string_key")) {
                    int resid =
                            Utils.getStringResourceByName(jo_inside.getString("title_string_key"));
                    whatsNewPage.setTitleResource(resid);
                }

                if (jo_inside.has("text_string_key")) {
                    int resid =
                            Utils.getStringResourceByName(jo_inside.getString("text_string_key"));
                    whatsNewPage.setTextResource(resid);
                }

                if (jo_inside.has("image_resource")) {
                    int resid =
                            Utils.getDrawableResourceByName(jo_inside.getString("image_resource"));
                    whatsNewPage.setImageResource(resid);
                }

                pages.add(whatsNewPage);
            }
        }

        return pages;
    }
}
