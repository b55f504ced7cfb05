/*
 * Hands out one shared IGroupChatMuteNotificationManager, created lazily on the first call with
 * double-checked locking; the volatile field lets other threads see the fully built instance.
 */
package com.calmetra.wmc.chats.mute;

/**
 * Manager used to perform actions on muted group chat conversations
 * 
 */
public class GroupChatMuteNotificationManager {
    
    private static volatile IGroupChatMuteNotificationManager sInstance = null;
    
    public static IGroupChatMuteNotificationManager getInstance() {
        if (sInstance == null) {
            synchronized (GroupChatMuteNotificationManager.class) {
                if (sInstance == null) {
                    sInstance = new GroupChatMuteNotificationManagerImpl();
                }
            }
        }
        return sInstance;
    }
}
