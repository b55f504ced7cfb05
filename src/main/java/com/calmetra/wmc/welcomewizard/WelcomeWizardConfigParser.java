/*
 * Reads the welcome wizard configuration JSON from the app's assets and turns its "pages" array
 * into a list of page definitions. The public parse() loads the text through loadFromFile(), then
 * hands the resulting object to the private parse(JSONObject), which calls parsePage() once per
 * array entry. Read, parse and structure errors are logged through ReportManagerAPI rather than
 * thrown. A missing or malformed file, or a missing or empty "pages" array, gives an empty list. A
 * bad entry is only left out of the list.
 */
package com.calmetra.wmc.welcomewizard;

import android.content.res.AssetManager;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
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
 * Helper class to parse the configuration file for the Welcome Wizard
 */
public class WelcomeWizardConfigParser
{
    /**
     * Load the contents of the welcome wizard configuration file
     *
     * @return List of WelcomeWizardPageData with the pages to show
     */
    public static List<WelcomeWizardPageData> parse()
    {
        // Load file into a JSONObject
        JSONObject config = loadFromFile();
        // A null config from loadFromFile() is handled by the overload, so callers get an empty
        // list rather than null.
        return parse(config);
    }

    /**
     * Load a JSON object from the welcome wizard configuration file
     *
     * @return JSONObject with the configuration file or null if the file could not be read or parsed
     */
    private static JSONObject loadFromFile()
    {
        // The path is relative to the assets root, not to the file system.
        String fileName = "welcomewizard" + File.separator + "config.json";
        BufferedReader reader = null;
        JSONObject config = null;
        try
        {
            final AssetManager manager = WmcApplication.getContext().getAssets();
            final InputStream inputStream = manager.open(fileName);
            // The stream comes from the asset manager of the application context, so no activity
            // is needed.
            reader = new BufferedReader(new InputStreamReader(inputStream));

            StringBuilder stringBuffer = new StringBuilder();
            String line;
            // readLine() drops line terminators, so the lines are joined with nothing between
            // them; JSON treats those breaks as whitespace between tokens, so the parsed result is
            // unchanged.
            while ((line = reader.readLine()) != null)
            {
                stringBuffer.append(line);
            }
            // Throws JSONException if the joined text is not a JSON object.
            config = new JSONObject(stringBuffer.toString());
        }
        catch (FileNotFoundException e)
        {
            ReportManagerAPI.error("WelcomeWizardConfigParser", "Failed reading whats new json file " + fileName + " : " + e.getMessage());
        }
        catch (IOException e)
        {
            ReportManagerAPI.error("WelcomeWizardConfigParser", "Failed reading whats new json file " + fileName + " : " + e.getMessage());
        }
        catch (JSONException e)
        {
            ReportManagerAPI.error("WelcomeWizardConfigParser", "Failed parsing whats new json file " + fileName + " : " + e.getMessage());
        }
        finally
        {
            // Closing the outer reader also closes the wrapped asset stream. If open() failed,
            // reader is still null and nothing was opened.
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException ignore)
                {
                }
            }
        }

        // Stays null on any of the caught failures.
        return config;
    }

    /**
     * Parse a JSON object and return a List of pages
     *
     * @param config JSON object optionally containing "pages" information for the Welcome Wizard
     */
    private static List<WelcomeWizardPageData> parse(final JSONObject config)
    {
        if (config == null)
        {
            // Here config is null, so the message ends in "null".
            ReportManagerAPI.warn("WelcomeWizardConfigParser", "Invalid config file: " + config);
            return new ArrayList<>();
        }

        final JSONArray pages;
        List<WelcomeWizardPageData> list = new ArrayList<>();
        try
        {
            // The org.json get() throws JSONException for a missing key, so a file without "pages"
            // ends in the catch below.
            Object pagesObj = config.get("pages");
            if (pagesObj == null || !(pagesObj instanceof JSONArray))
            {
                ReportManagerAPI.warn("WelcomeWizardConfigParser", "Invalid config file: " + config);
                return new ArrayList<>();
            }

            pages = (JSONArray) pagesObj;
            // An empty array is logged as invalid. Without this check the loop would still return
            // an empty list, just without the warning.
            if (pages.length() == 0)
            {
                ReportManagerAPI.warn("WelcomeWizardConfigParser", "Invalid config file: " + config);
                return new ArrayList<>();
            }
        }
        catch (JSONException e)
        {
            ReportManagerAPI.warn("WelcomeWizardConfigParser", "Invalid config file: " + config + ": " + e.getLocalizedMessage());
            return new ArrayList<>();
        }

        // Each entry has its own try, so one bad page is logged and skipped while the rest are
        // kept. For example, entries [valid, missing title_string_key, valid] give a list of two
        // pages.
        for (int i = 0; i < pages.length(); i++)
        {
            try
            {
                JSONObject configPage = (JSONObject) pages.get(i);
                WelcomeWizardPageData item = parsePage(configPage);
                // parsePage() returns null for an entry without "id", and that entry is dropped
                // here.
                if (item != null)
                {
                    list.add(item);
                }
            }
            catch (JSONException e)
            {
                ReportManagerAPI.warn("WelcomeWizardConfigParser", "Invalid config object: " + config + "; index=" + i + ": " + e.getLocalizedMessage());
            }
        }
        return list;
    }

    /**
     * Parse a JSON page
     *
     * @param configPage JSONObject representing a page
     * @return WelcomeWizardPageData with data from the page
     */
    private static WelcomeWizardPageData parsePage(final JSONObject configPage) throws JSONException
    {
        WelcomeWizardPageData item = new WelcomeWizardPageData();
        // "id" is the only field checked before reading.
        if (!configPage.has("id"))
        {
            ReportManagerAPI.warn("WelcomeWizardConfigParser", "Invalid page. One of the mandatory fields is missing: " + configPage);
            item = null;
        }
        else
        {
            String id = configPage.getString("id");
            item.setId(id);

            // Defaults when a key is absent: active true, can_show_again true, mandatory false.
            boolean isActive = configPage.has("active") ? configPage.getBoolean("active") : true;
            item.setActive(isActive);

            boolean canShowAgain = configPage.has("can_show_again") ? configPage.getBoolean("can_show_again") : true;
            item.setCanShowAgain(canShowAgain);

            boolean isMandatory = configPage.has("mandatory") ? configPage.getBoolean("mandatory") : false;
            item.setMandatory(isMandatory);

            // A page naming a fragment takes only its class name. Otherwise "title_string_key" and
            // "image_name" are required: getString() throws JSONException, which drops the page in
            // the caller's loop.
            if (configPage.has("fragment"))
            {
                String fragmentClsName = configPage.getString("fragment");
                item.setFragment(fragmentClsName);
            }
            else
            {
                String titleKey = configPage.getString("title_string_key");
                int title = Utils.getStringResourceByName(titleKey);
                item.setTitle(title);

                String imageKey = configPage.getString("image_name");
                int image = Utils.getDrawableResourceByName(imageKey);
                item.setImage(image);

                if (configPage.has("text_string_key"))
                {
                    String textKey = configPage.getString("text_string_key");
                    int text = Utils.getStringResourceByName(textKey);
                    item.setText(text);
                }
                else
                {
                    // 0 means the page has no text resource; Android never assigns 0 as a resource
                    // id.
                    item.setText(0);
                }
            }
        }
        return item;
    }
}
