/*
 * Declares what a chat screen supplies to a file-transfer controller: its activity, fragment and
 * share filter, plus entry points for forwarding a message, starting a share, handling a picked
 * background or call image path, and reacting to transfer state changes or to a lack of space for
 * an incoming transfer.
 */
package com.calmetra.wmc.chats.controllers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.dortatra.wcl.FileTransferInfo;
import com.calmetra.wmc.chats.ChatValues;
import com.calmetra.wmc.chats.object.MessageEntry;

public interface FileTransferControllerCallback {

    FragmentActivity getActivity();

    Fragment getFragment();

    ChatValues.ShareFilter getShareFilter();

    void setMessageForward(MessageEntry selectedMessage);

    void onEventFileTransferStateChanged(FileTransferInfo fileTransferInfo);

    void startShare(ChatValues.ShareAction shareAction);

    void handleSelectedChatBackground(String selectedImagePath);

    void handleSelectedCallImage(String photoPath);

    void onEventNotEnoughSpaceForIncomingFileTransfer(FileTransferInfo fileTransferInfo);
}
