/*
 * Provides the single upgrade manager and the UpgradeObject model describing an available
 * application upgrade. UpgradeObject parses upgrade JSON from the server or from preferences and
 * writes itself back to preferences under the same keys. It decides whether the upgrade still
 * needs showing and whether it is mandatory by comparing dotted version strings with the installed
 * version name.
 */
package com.calmetra.wmc.upgradesystem;

import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.annotation.KeepProguard;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

@KeepProguard
public class AppUpgradeManager {

    private static volatile IAppUpgradeManager sInstance;

    public static class UpgradeObject {
        private String mUpgradeURL;
        private String mWhatsNew;
        private String mLatestVersion;
        private String mMandatoryVersion;
        private boolean mFailedParse;
        private boolean mAlreadyDismissed;
        private boolean mShowDismiss;

        public UpgradeObject(String upgradeJSON) {
            // Null or empty input marks the object as failed, leaving every string null and every
            // flag false, so isValid is false.
            if (TextUtils.isEmpty(upgradeJSON)) {
                mFailedParse = true;
            } else {
                try {
                    JSONObject obj = new JSONObject(upgradeJSON);
                    // org.json isNull is true for both a missing key and a JSON null, so absent
                    // fields become empty strings.
                    mUpgradeURL = obj.isNull("upgrade_url") ? "" : obj.getString("upgrade_url");
                    mWhatsNew = obj.isNull("whats_new") ? "" : obj.getString("whats_new");
                    mLatestVersion = obj.isNull("latest_version") ? "" : obj.getString("latest_version");
                    mMandatoryVersion = (obj.isNull("mandatory_version") || !obj.getString("mandatory_version").matches("(\\d+\\.){2,3}(\\*|\\d+)")) ? "" : obj.getString("mandatory_version");
                    mAlreadyDismissed = !obj.isNull("already_dismissed") && obj.getBoolean("already_dismissed");
                    // The dismiss button shows by default: an absent or null show_dismiss gives
                    // true, otherwise only the value 1 does.
                    mShowDismiss = obj.isNull("show_dismiss") || obj.getInt("show_dismiss") == 1;
                    mFailedParse = false;
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed document, or a field that getBoolean or getInt cannot convert,
                    // lands here and marks the object as failed.
                    mFailedParse = true;
                }
            }
        }

        /**
         * Writes the same keys the constructor reads, so a parsed object reloads with equal
         * values; show_dismiss goes out as 1 or 0 to match the constructor's check.
         */
        private String toJson() throws JSONException {
            JSONObject obj = new JSONObject();
            obj.put("upgrade_url", mUpgradeURL);
            obj.put("whats_new", mWhatsNew);
            obj.put("mandatory_version", mMandatoryVersion);
            obj.put("already_dismissed", mAlreadyDismissed);
            obj.put("show_dismiss", mShowDismiss ? 1 : 0);
            obj.put("latest_version", mLatestVersion);
            return obj.toString();
        }

        public void save() {
            try {
                String upgradeJSON = toJson();
                Preferences.setAppUpgradeJSON(upgradeJSON);
            } catch (JSONException e) {
                ReportManagerAPI.debug("AppUpgradeManager", "Couldn't parse json. " + e.getLocalizedMessage());
            }
        }

        public boolean isValid() {
            // Valid means parsed, not dismissed unless mandatory, and an installed version code no
            // newer than the one recorded when the upgrade data arrived; e.g. data stored at code
            // 50 stops being valid once code 51 is installed.
            return !mFailedParse && (!mAlreadyDismissed || isMandatory()) && Preferences.getApplicationVersionCode() <= Preferences.getEUCRVersion();
        }

        public boolean isShowDismiss() {
            return mShowDismiss;
        }

        public String getWhatsNew() {
            return mWhatsNew;
        }

        public String getUpgradeURL() {
            return mUpgradeURL;
        }

        /**
         * Sets if the update was dismissed by the user
         *
         * @param alreadyDismissed boolean if the update was dismissed by the user
         */
        public void setAlreadyDismissed(boolean alreadyDismissed) {
            this.mAlreadyDismissed = alreadyDismissed;
        }

        /**
         * Checks if {@code newVersion} is to be updated to
         *
         * @param newVersion version to compare with the current application version
         * @return True if new version is equal to or higher than current
         */
        private boolean shouldUpdate(String newVersion) {
            boolean shouldUpdate = false;
            try {
                int[] newVer = parseVersion(newVersion);
                // parseVersion always leaves the fourth term at 0, so only three terms ever
                // decide; if either string fails to parse, the result stays false.
                int[] currentVer = parseVersion(Utils.getAppVersionName());

                // True when newVer is equal or higher, compared term by term. 3.2.0 against
                // 3.1.9 is true, and so are equal versions.
                if (!(newVer[0] <= currentVer[0] && (newVer[0] != currentVer[0] ||
                        (newVer[1] <= currentVer[1])) && (newVer[0] != currentVer[0] ||
                        newVer[1] != currentVer[1] || (newVer[2] <= currentVer[2])) &&
                        (newVer[0] != currentVer[0] || newVer[1] != currentVer[1] ||
                                newVer[2] != currentVer[2] || (newVer[3] <= currentVer[3])) &&
                        !Arrays.equals(newVer, currentVer))) {
                    shouldUpdate = true;
                }
            } catch (IllegalArgumentException e) {
                ReportManagerAPI.error("UpgradeObject", "Failed trying to parse the version: " + e.getMessage());
            }
            return shouldUpdate;
        }

        /**
         * Parses a version string with dot or dash separated terms.
         *
         * @param versionName Version.
         * @return An array with the first three terms, missing terms as 0.
         * @throws IllegalArgumentException Thrown when the version is an
         *                                  invalid version.
         */
        private int[] parseVersion(String versionName) throws IllegalArgumentException {
            int version[] = {0, 0, 0, 0};
            try {
                // Splits on dots or dashes, so 3.2.0-beta reads as 3, 2, 0 with the fourth piece
                // ignored; a piece such as '*' among the first three fails.
                String versions[] = versionName.split("[.-]");
                // Input made only of separators splits to nothing; an empty string gives one empty
                // piece and fails in Integer.valueOf instead.
                if (versions.length == 0) throw new IllegalArgumentException("Invalid version: " + versionName);

                version[0] = Integer.valueOf(versions[0]);
                version[1] = (versions.length >= 2) ? Integer.valueOf(versions[1]) : 0;
                version[2] = (versions.length >= 3) ? Integer.valueOf(versions[2]) : 0;
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid version: " + versionName);
            }
            return version;
        }

        public boolean isMandatory() {
            // Mandatory when a well-formed mandatory version was given and it is equal to or above
            // the installed version name.
            return !TextUtils.isEmpty(mMandatoryVersion) && shouldUpdate(mMandatoryVersion);
        }

        @Override
        public String toString() {
            String string;
            try {
                string = toJson();
            } catch (JSONException e) {
                string = "";
            }

            return string;
        }
    }

    /**
     * The first call builds AppUpgradeManagerImpl, whose constructor subscribes it to call,
     * system-request and configuration events.
     */
    public static IAppUpgradeManager getInstance() {
        if (sInstance == null) {
            synchronized (AppUpgradeManager.class) {
                if (sInstance == null) {
                    sInstance = new AppUpgradeManagerImpl();
                }
            }
        }
        return sInstance;
    }
}
