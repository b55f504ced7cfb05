package com.calmetra.wmc.report.ui;

import com.calmetra.wmc.modules.ModuleManager;

/**
 * Utility class to manage configurations changing the way messages are sent
 */
public class SendFeedbackUtils {

    /**
     * Enum that store the possible send modes
     */
    public enum SendFeedbackMode {
        EMAIL,
        HTTP,
        HTTP_AND_EMAIL;

        /**
         * Each constant's name is the string looked up in the config argument, so renaming HTTP or
         * EMAIL changes which config values match.
         */
        public static SendFeedbackMode fromConfig(String module, String argument) {
            boolean isHttp = ModuleManager.getInstance().isStringArgumentEnabled(
                    module, argument, HTTP.toString());
            boolean isEmail = ModuleManager.getInstance().isStringArgumentEnabled(
                    module, argument, EMAIL.toString());

            // Both enabled gives HTTP_AND_EMAIL. Neither enabled falls back to EMAIL, so this
            // never returns null.
            return isHttp && isEmail ? HTTP_AND_EMAIL :
                    isHttp ? HTTP :
                            isEmail ? EMAIL : EMAIL;
        }
    }
}
