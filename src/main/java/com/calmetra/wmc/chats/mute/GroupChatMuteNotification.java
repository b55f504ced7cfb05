/*
 * Holds the mute state of one group chat peer and converts it to and from JSON with the keys peer,
 * timestamp, muteduration and forever, so the constructor can read back what toJSONObject writes.
 */
package com.calmetra.wmc.chats.mute;

import com.dortatra.wcl.ReportManagerAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupChatMuteNotification {
    
    private String mPeer;
    private long mTimestamp;
    private long mMuteDuration;
    private boolean mIsForever;
    
    public GroupChatMuteNotification(JSONObject json) {
        
        // A JSONException stops reading at the first bad key. Fields read before it keep their
        // values, the rest stay at defaults, and the object is still created.
        if (json != null) {
            try {
                mPeer = json.getString("peer");
                mTimestamp = json.getLong("timestamp");
                mMuteDuration = json.getLong("muteduration");
                mIsForever = json.getBoolean("forever");
            } catch (JSONException e) {
                ReportManagerAPI.error("GroupChatMuteNotification", "error creating object from JSON", e);
            }
        } else {
            ReportManagerAPI.error("GroupChatMuteNotification", "error creating object from JSON");
            mPeer = null;
            mTimestamp = 0;
            mMuteDuration = 0;
        }
    }
    
    public String getPeer() {
        return mPeer;
    }
    
    public boolean shouldMute() {
        // Both values are compared with System.currentTimeMillis, so they are milliseconds.
        // Timestamp 1000 and duration 500 mute until the clock passes 1500, and forever mutes
        // regardless of time.
        return mTimestamp + mMuteDuration > System.currentTimeMillis() || mIsForever;
    }
    
    public JSONObject toJSONObject() {
        
        JSONObject ret = new JSONObject();
        try {
            ret.put("peer", mPeer);
            ret.put("timestamp", mTimestamp);
            ret.put("muteduration", mMuteDuration);
            ret.put("forever", mIsForever);
        } catch (JSONException e) {
            ReportManagerAPI.error("GroupChatMuteNotification", "error creating json object", e);
        }
        return ret;
    }
}
