package com.calmetra.wmc.chats;

import com.dortatra.wcl.URI;

/**
 * Chats manager interface
 */
public interface IChatManager {

    /**
     * Method to get the current displayed chat
     *
     * @return key of chat displayed
     */
    URI getCurrentChat();

    /**
     * Method to set the current displayed chat
     *
     * @param chatId key of chat displayed
     */
    void setCurrentChat(URI chatId);

    /**
     * Get the group chat subject of the group chat identified by its id
     *
     * @param groupChatId group chat identifier
     * @return the group chat subject
     */
    String getGroupChatSubject(String groupChatId);

    void showFlashMessageDialog(int notificationType, String noticeMsg);

    boolean deleteMuteGroupChat(URI gcUri);

    boolean isGroupChatMuted(URI gcUri);

    /**
     * Get the filter for the chat history
     *
     * @param isGroupChat indicates if the message is a group chat
     * @return the filter used on the chat history
     */
    int getHistoryFilter(boolean isGroupChat);

    /**
     * Counterpart of getHistoryFilter used for the recent module.
     */
    int getHistoryFilterForRecentModule(boolean isGroupChat);
}
