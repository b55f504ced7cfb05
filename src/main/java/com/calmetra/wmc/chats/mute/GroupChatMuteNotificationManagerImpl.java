/*
 * Keeps muted group chat entries in memory, loaded once from a JSON array string in Preferences
 * when the object is built. isMuted scans the list for an entry whose peer matches and whose mute
 * is still in effect. delete removes the first entry for a peer and writes the whole list back
 * through updateStoredMutedGroupChats, so storage matches memory after each removal. Expired
 * entries stay in the list until deleted.
 */
package com.calmetra.wmc.chats.mute;

import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.utils.Preferences;

import java.util.ArrayList;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager used to perform actions on muted group chat conversations
 * 
 */
public class GroupChatMuteNotificationManagerImpl implements IGroupChatMuteNotificationManager {
    
    /**
     * The same peer may appear more than once, since the loaded array is not deduplicated.
     */
    private ArrayList<GroupChatMuteNotification> mGroupChatList;
    
    public GroupChatMuteNotificationManagerImpl() {
        
        mGroupChatList = new ArrayList<GroupChatMuteNotification>();
        
        String gcMutedString = Preferences.getMutedGroupChats();
        
        // With no stored string the list starts empty.
        if (gcMutedString != null) {
            
            JSONArray storedGroupChat;
            try {
                storedGroupChat = new JSONArray(gcMutedString);
                
                for (int i = 0; i < storedGroupChat.length(); i++) {
                    
                    JSONObject jObj = storedGroupChat.getJSONObject(i);
                    GroupChatMuteNotification gcObj = new GroupChatMuteNotification(jObj);
                    mGroupChatList.add(gcObj);
                }
            } catch (JSONException e) {
                // A malformed array or element ends loading. Entries already added are kept, and
                // an element with bad fields is still added with default values.
                ReportManagerAPI.error("GroupChatMuteNotificationManagerImpl",
                            "error parsing stored muted groupchats: " + e);
            }
        }
    }
    
    @Override
    public boolean delete(String peer) {
        
        boolean ret = false;
        
        // Null and empty peers never match, because the loop below also requires a non-empty peer.
        if (peer == null) {
            
            ReportManagerAPI.error("GroupChatMuteNotificationManagerImpl", "null groupchat mute notification");
            
        } else {
            
            if (mGroupChatList != null) {
                
                ReportManagerAPI.debug("GroupChatMuteNotificationManagerImpl", "delete " + peer + " from muted groupchats");
                
                ListIterator<GroupChatMuteNotification> iter = mGroupChatList.listIterator();
                
                while (iter.hasNext()) {
                    
                    GroupChatMuteNotification conv = iter.next();
                    
                    if (conv != null && !TextUtils.isEmpty(conv.getPeer()) && !TextUtils.isEmpty(peer)
                            && conv.getPeer().equals(peer)) {
                        
                        // Removal goes through the iterator so the list can change during the
                        // walk. Only the first matching entry is removed, and storage is rewritten
                        // before the loop stops.
                        iter.remove();
                        updateStoredMutedGroupChats();
                        ReportManagerAPI.debug("GroupChatMuteNotificationManagerImpl", peer + " deleted from muted groupchats");
                        ret = true;
                        break;
                    }
                }
            } else {
                ReportManagerAPI.error("GroupChatMuteNotificationManagerImpl", "null groupchat mute notification list");
            }
        }
        return ret;
    }
    
    @Override
    public boolean isMuted(String peer) {
        
        boolean ret = false;
        
        if (peer == null) {
            
            ReportManagerAPI.error("GroupChatMuteNotificationManagerImpl", "null groupchat mute notification");
            
        } else {
            
            if (mGroupChatList != null) {
                
                ReportManagerAPI.debug("GroupChatMuteNotificationManagerImpl", "check if " + peer + " is muted");
                
                ListIterator<GroupChatMuteNotification> iter = mGroupChatList.listIterator();
                
                while (iter.hasNext()) {
                    
                    GroupChatMuteNotification conv = iter.next();
                    
                    // An expired entry for the peer does not end the search, so a later unexpired
                    // entry with the same peer still reports muted.
                    if (conv != null && !TextUtils.isEmpty(conv.getPeer()) && !TextUtils.isEmpty(peer)
                            && conv.getPeer().equals(peer) && conv.shouldMute()) {
                        
                        ReportManagerAPI.debug("GroupChatMuteNotificationManagerImpl", "groupchat for peer " + peer
                                + " is muted");
                        ret = true;
                        break;
                    }
                }
            } else {
                ReportManagerAPI.error("GroupChatMuteNotificationManagerImpl", "null groupchat mute notification list");
            }
        }
        return ret;
    }
    
    private void updateStoredMutedGroupChats() {
        
        // Serialises every entry with toJSONObject into the array format the constructor reads,
        // and replaces the stored string.
        if (mGroupChatList != null) {
            
            JSONArray array = new JSONArray();
            
            for (GroupChatMuteNotification not : mGroupChatList) {
                array.put(not.toJSONObject());
            }
            Preferences.setMutedGroupChats(array.toString());
        }
    }
}
