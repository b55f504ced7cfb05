package com.calmetra.wmc.myprofile;

import android.content.Context;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.entities.MyContact;
import com.calmetra.wmc.utils.Preferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible to manage the user profile.
 */
public class MyProfileManagerImpl implements IMyProfileManager {

    private Context mContext;

    private MyContact mContact;

    /**
     * The context is fetched once and used to resolve the files directory on each load and save.
     */
    public MyProfileManagerImpl() {
        mContext = WmcApplication.getContext();
    }

    /**
     * Overrides setProfile
     * @param profile
     */
    @Override
    public void setProfile(MyContact profile) {
        // Update the attributes
        mContact = profile;

        // Parse the contact to get a json object
        JSONObject myProfileJson = MyProfileParser.toJson(mContact);

        // Save the parsed profile into a file
        saveProfileToFile(myProfileJson);
    }

    /**
     * Overrides getProfile
     * @return MyContact
     */
    @Override
    public MyContact getProfile() {
        // A cached profile wins over the file. setProfile(null) clears the cache, so the next call
        // falls through to the file or the device contact.
        if (mContact != null) {
            return mContact;
        }

        // The flag is set only after a successful write. If the file is then missing or
        // unreadable, parse gets null and returns null, and a null contact is not cached, so each
        // call rereads the file.
        if (Preferences.isMyProfileCreated()) {
            JSONObject myProfileJson = loadProfileFromFile();
            mContact = MyProfileParser.parse(myProfileJson);

            return mContact;
        }

        // Obtain the contact on the device. It may be null
        mContact = ContactManager.getInstance().getMyProfile();
        // Save the parsed profile into a file
        JSONObject myProfileJson = MyProfileParser.toJson(mContact);
        // If the device has no profile, toJson returns null and nothing is saved. The flag stays
        // unset, so the next call asks the device again.
        saveProfileToFile(myProfileJson);

        return mContact;
    }

    /**
     * Method responsible to load the user profile from its file in the app files directory.
     * @return JSONObject
     */
    private JSONObject loadProfileFromFile() {
        BufferedReader buffreader = null;
        try {
            // Build a string buffer for storing the JSON object from the file
            StringBuffer dataBuffer = new StringBuffer();

            // Create a buffered reader to read the file profile
            buffreader = new BufferedReader(new InputStreamReader(new FileInputStream(
                    mContext.getFilesDir().getAbsolutePath() + File.separator + "myprofile")));

            // Read the file
            String line;
            // readLine drops line breaks. The lines are joined with nothing between them, which
            // works because JSONObject.toString writes the whole object on one line.
            while ((line = buffreader.readLine()) != null) {
                dataBuffer.append(line);
            }

            // Convert back and build the json object
            return new JSONObject(dataBuffer.toString());
        } catch (FileNotFoundException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "MyProfileManager",
                    "Failed reading user profile from file: " + e.getMessage(), e);
        } catch (IOException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "MyProfileManager",
                    "Failed reading user profile from file: " + e.getMessage(), e);
        } catch (JSONException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "MyProfileManager",
                    "Failed parsing user profile: " + e.getMessage(), e);
        } finally {
            if (buffreader != null) {
                try {
                    buffreader.close();
                } catch (IOException e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "MyProfileManager",
                            "Error reading myprofile from file: " + e.getMessage(), e);
                }
            }
        }
        // Every failure path ends here, and getProfile passes the null to MyProfileParser.parse,
        // which returns null.
        return null;
    }

    /**
     * Writes the user profile JSON to its file in the app files directory
     */
    private boolean saveProfileToFile(JSONObject contact) {

        // toJson returns null for a null contact; nothing is written and the flag is not touched.
        if (contact == null) {
            return false;
        }

        boolean success = false;
        // Write JSONObject as file
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "MyProfileManager", "Saving use profile to file");
        FileWriter file = null;
        // FileWriter truncates an existing file, so each save replaces the whole profile. The path
        // must match the one in loadProfileFromFile.
        try {
            // Build the filename
            String filename = mContext.getFilesDir()
                    .getAbsolutePath()
                    + File.separator + "myprofile";

            // Build a new store file
            file = new FileWriter(filename);

            // Populate with file with user profile json value
            file.write(contact.toString());
            file.flush();
            file.close();

            // File was saved
            success = true;
            // Reached only after write, flush and close succeed; a failed write leaves the flag as
            // it was.
            Preferences.setMyProfileCreated(true);
        } catch (IOException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "MyProfileManager", "Failed saving user profile file", e);
        }

        return success;
    }
}
