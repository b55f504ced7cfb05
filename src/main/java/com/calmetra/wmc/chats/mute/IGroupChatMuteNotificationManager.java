package com.calmetra.wmc.chats.mute;

/**
 * Manager used to perform actions on muted group chat conversations
 * 
 */
public interface IGroupChatMuteNotificationManager {
    
    /**
     * Removes a {@link GroupChatMuteNotification} from the list
     * 
     * @param peer
     *            peer string
     * 
     * @return true if removed, false otherwise
     */
    public boolean delete(String peer);
    
    /**
     * verifies if a conversation with a certain peer is muted
     * 
     * @param peer
     *            peer string
     * @return true if muted, false otherwise
     */
    public boolean isMuted(String peer);
}
