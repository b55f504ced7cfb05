/*
 * Logs the contents of a parsed AppConfig at info level through ReportManagerAPI, but only when
 * WmcApplication.DEBUG is true. As an AsyncTask it prints the first execute argument on a
 * background thread, and print(AppConfig) can also be called directly. Modules are printed first,
 * with their dependencies and arguments indented one level, then themes, then the settings tree
 * walked recursively with one more level per group.
 */
package com.calmetra.wmc.modules;

import android.os.AsyncTask;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.settings.entities.BaseSetting;
import com.calmetra.wmc.settings.entities.GroupSetting;

import java.util.Map;

/**
 * Helper class that prints app modules info
 */
public class AppConfigPrinter extends AsyncTask<AppConfig, Void, Void> {

    @Override
    protected Void doInBackground(AppConfig... params) {
        // Only params[0] is printed; any extra arguments are ignored, and executing with no
        // argument throws.
        print(params[0]);
        return null;
    }

    public void print(AppConfig appConfig) {
        if (WmcApplication.DEBUG) {
            for (Module module : appConfig.getModules()) {
                printModule(module);
            }
            for (String theme : appConfig.getThemes()) {
                printTheme(theme);
            }
            for (BaseSetting setting : appConfig.getSettings()) {
                printSetting(setting);
            }
        }
    }

    private void printModule(Module module) {
        print("[Modules] " + module.toString());
        for (Module dependency : module.getDependencies()) {
            print(getLevelIndexIndicator(1) + "[Dependencies] " + dependency.toString());
        }
        for (Map.Entry<String, String> argment : module.getArguments().entrySet()) {
            print(getLevelIndexIndicator(1) + "[Arguments] Key=" + argment.getKey() + ", Value="
                    + argment.getValue());
        }
    }

    private void printTheme(String theme) {
        print("[Themes] " + theme);
    }

    private void printSetting(BaseSetting setting) {
        printSetting(0, setting);
    }

    private void printSetting(int levelIndex, BaseSetting setting) {
        // In setting lines the indent marker follows the tag, whereas in module lines it comes
        // before the tag.
        print("[Settings] " + getLevelIndexIndicator(levelIndex) + setting.toString());
        if (setting.getType().isGroup()) {
            for (BaseSetting childSetting : ((GroupSetting) setting).getSettings()) {
                printSetting(levelIndex + 1, childSetting);
            }
        }
    }

    private void print(String message) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "AppConfigPrinter", message);
    }

    /**
     * Returns one dash per level followed by a space, or an empty string for level 0; for example,
     * level 2 gives "-- ".
     */
    private CharSequence getLevelIndexIndicator(int levelIndex) {
        CharSequence levelString = "";
        if (levelIndex != 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = levelIndex - 1; i >= 0; i--) {
                builder.append("-");
            }
            builder.append(" ");
            levelString = builder;
        }
        return levelString;
    }

}
