/*
 * Hands out one shared IBlackListManager, created on first request as a BlackListManagerImpl, and
 * binds the settings for blocking and the spam folder.
 */
package com.calmetra.wmc.blacklist;

import com.calmetra.wmc.annotation.KeepProguard;
import com.calmetra.wmc.settings.SettingsManager;

/**
 * Black List Manager class
 *
 */
@KeepProguard
public class BlackListManager
{
    private static volatile IBlackListManager sInstance = null;
    
    public static IBlackListManager getInstance()
    {
        // The first null check skips the lock once the instance exists, and the second one, inside
        // the lock, stops two threads that both saw null from each building an instance.
        if (sInstance == null)
        {
            synchronized (BlackListManager.class)
            {
                if (sInstance == null)
                {
                    sInstance = new BlackListManagerImpl();
                }
            }
        }
        return sInstance;
    }
    
    /**
     * Binds the related black list settings
     *
     */
    public static void bindSettings()
    {
        SettingsManager.getInstance().bindSetting("setting_blocklist");
        SettingsManager.getInstance().bindSetting("setting_spam_folder");
    }
}
