/*
 * Declares what a chat screen provides so that a controller can drive it: setting up a one-to-one
 * or group chat, adding, updating and deleting messages by id, refreshing group info and
 * participants, reporting a sent text, and showing or hiding a typing indicator for a URI. It also
 * exposes the hosting activity.
 */
package com.calmetra.wmc.chats.controllers;

import android.support.v4.app.FragmentActivity;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatParticipantsBundle;
import com.dortatra.wcl.URI;

import java.util.List;

public interface ChatControllerCallback {

    void setupChat(URI contact);

    void setupGroupChat(GroupChatInfo groupChatInfo, boolean isAdhoc);

    FragmentActivity getActivity();

    void addChatMessage(ChatMessage chatMessage);

    void addGroupChatMessage(GroupChatMessage groupChatMessage);

    void deleteChatMessages(List<String> messageIds);

    void updateChatMessage(ChatMessage chatMessage);

    void updateGroupChatMessage(GroupChatMessage groupChatMessage);

    void updateGroupChatInfo(GroupChatInfo groupChatInfo);

    void updateParticipant(GroupChatParticipantsBundle bundle);

    void onTextMessageSent(String txt, boolean markAsSent);

    void showTyping(URI uri);

    void hideTyping(URI uri);
}
