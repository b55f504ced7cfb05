package com.calmetra.wmc.chats.object;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.LocationEntry;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.GroupChatFragment;
import com.calmetra.wmc.social.YoutubeClient;
import com.calmetra.wmc.utils.MimeTypeUtils;

import java.util.List;

/**
 * Utilities class used for creating a message entry object based on the entry type
 * */
public class MessageEntryBuilder
{
	/**
	 * Create a message entry object from an entry
	 * 
	 * @param chatFragment The fragment where the message is showed
	 * @param entry The entry object
	 * @return The message entry, null if was not possible create
	 * */
	public static MessageEntry createMessageEntry(BaseChatFragment chatFragment, Entry entry)
	{
		// Stays null when the type is -1 or unrecognised, so callers must handle a null result.
		MessageEntry mEntry = null;

		// A null entry is not an error here: it stands for the typing indicator.
		if (entry == null)
		{
			// Is typing
			mEntry = new MessageEntryIsTyping(chatFragment);
		}
		else
		{
			// -1 means no member colour. Only incoming group entries replace it, so outgoing group
			// entries keep -1.
			int groupMemberColor = -1;
			switch (entry.getType())
			{
				// The YouTube check runs before the plain chat fallback. Any text preview that is
				// a video URL is rendered as a YouTube entry, never as a single message.
				case 1:
				{
					// Instant message
					if (YoutubeClient.isYoutubeVideoUrl(entry.getTextPreview()))
					{
						// Youtube message
						mEntry = new MessageEntryFileTransferYoutube(chatFragment, entry);
					}
					else
					{
						// Normal message
						mEntry = new MessageEntryChatSingle(chatFragment, entry);
					}
					break;
				}
				case 2:
				{
					// Relies on type 2 always being a FileTransferEntry. Any other class here
					// throws ClassCastException.
					FileTransferEntry entryFT = (FileTransferEntry) entry;
					FileTransferInfo ftInfo = entryFT.getData();

					// Group versus one-to-one is decided by the transfer's peer URI, not by the
					// fragment type.
					if (GroupChatUtils.isGroupChatURI(ftInfo.getPeer()))
					{
						// GroupChat File Transfers
						if (ftInfo.isIncoming())
						{
							groupMemberColor = chatFragment.getGroupChatColorFilter(ftInfo.getFrom());
						}

						// Checks are ordered and the first match wins. VCard and MMS are tested on
						// the file name, sticker and audio on the file type, so a file matching
						// several tests gets the earliest class.
						if (MimeTypeUtils.isVCardType(ftInfo.getFileName()))
						{
							// VCard
							mEntry = new MessageEntryGroupVCard(chatFragment, entry, groupMemberColor, ftInfo.getFrom());
						}
						else if (MimeTypeUtils.isStickerType(ftInfo.getFileType()))
						{
							// Sticker
							mEntry = new MessageEntryGroupFileTransferSticker(chatFragment, entry, ftInfo.getFrom());
						}
						else if (MimeTypeUtils.isAudioMediaType(ftInfo.getFileType()))
						{
							// Audio
							mEntry = new MessageEntryGroupAudio(chatFragment, entry, groupMemberColor, ftInfo.getFrom());
						}
						else if (MimeTypeUtils.isMmsType(ftInfo.getFileName()))
						{
							// MMS
							mEntry = new MessageEntryGroupMMS(chatFragment, entry, groupMemberColor, ftInfo.getFrom());
						}
						else
						{
							// Other file transfer types
							mEntry = new MessageEntryGroupFileTransfer(chatFragment, entry, groupMemberColor, ftInfo.getFrom());
						}
					}
					else
					{
						// Normal File Transfers
						if (MimeTypeUtils.isVCardType(ftInfo.getFileName()))
						{
							// VCard
							mEntry = new MessageEntryVCard(chatFragment, entry);
						}
						else if (MimeTypeUtils.isStickerType(ftInfo.getFileType()))
						{
							// Sticker
							mEntry = new MessageEntryFileTransferSticker(chatFragment, entry);
						}
						else if (MimeTypeUtils.isAudioMediaType(ftInfo.getFileType()))
						{
							// Audio
							mEntry = new MessageEntryAudio(chatFragment, entry);
						}
						else if (MimeTypeUtils.isMmsType(ftInfo.getFileName()))
						{
							// MMS
							mEntry = new MessageEntryMMS(chatFragment, entry);
						}
						else
						{
							// Other file transfer types
							mEntry = new MessageEntryFileTransfer(chatFragment, entry);
						}
					}
					break;
				}
				case 8:
				{
					GroupChatMessageEntry entryChat = (GroupChatMessageEntry) entry;
					GroupChatMessage chatMessage = entryChat.getData();

					if (chatMessage.getIncoming())
					{
						// Here the colour is keyed on the entry peer, whereas file transfers and
						// locations use the sender from their data.
						groupMemberColor = chatFragment.getGroupChatColorFilter(entry.getPeer());
					}

					if (YoutubeClient.isYoutubeVideoUrl(entry.getTextPreview()))
					{
						// GroupChat YouTube Transfers
						MessageEntry entryYouTubeMessage = new MessageEntryGroupFileTransferYoutube(chatFragment, entry,
							groupMemberColor, entry.getPeer());

						mEntry = entryYouTubeMessage;
					}
					else
					{
						// GroupChat Single message
						GroupChatFragment groupFragment = (GroupChatFragment) chatFragment;

						mEntry = new MessageEntryGroupChat(groupFragment, entry, groupMemberColor, entry.getPeer());
					}
					break;
				}
				case 64:
				{
					mEntry = new MessageEntryParticipant(chatFragment, entry);
					break;
				}
				case 16:
				{
					LocationEntry locationEntry = (LocationEntry) entry;
					Location messageLocation = locationEntry.getData();

					// Location entries decide group versus one-to-one from the entry peer.
					if (GroupChatUtils.isGroupChatURI(entry.getPeer()))
					{
						if (messageLocation.isIncoming())
						{
							groupMemberColor = chatFragment.getGroupChatColorFilter(messageLocation.getFrom());
						}
						// Group locations also require a GroupChatFragment; another fragment class
						// throws ClassCastException.
						mEntry = new MessageEntryGroupLocation((GroupChatFragment) chatFragment, entry, groupMemberColor, messageLocation.getFrom());
					}
					else
					{
						mEntry = new MessageEntryLocation(chatFragment, entry);
					}
					break;
				}
				// Logged and left null; no entry is built for an invalid type.
				case -1:
					// Invalid entry type
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "MessageEntryBuilder", "ENTRY_INVALID");
					break;
				// New entry types fall through to here and yield null until a case is added.
				default:
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "MessageEntryBuilder", "Unhandled entry type " + entry.getType());
					break;
			}
		}
		return mEntry;
	}

	/**
	 * Create a message entry object from a list of the same entries
	 * 
	 * @param chatFragment The fragment where the message is showed
	 * @param entry The list of entries
	 * @return The message entry, null if was not possible create
	 * */
	public static MessageEntry createMessageEntry(BaseChatFragment chatFragment, List<Entry> entry)
	{
		// Same mapping as the single-entry overload, but the whole list is passed on so
		// consecutive messages share one row.
		MessageEntry mEntry = null;

		// A null list or a null first element means typing. An empty list is not covered: get(0)
		// throws IndexOutOfBoundsException.
		if (entry == null || entry.get(0) == null)
		{
			// Is typing
			mEntry = new MessageEntryIsTyping(chatFragment);
		}
		else
		{
			int groupMemberColor = -1;
			// Only the first entry's type is read. Every entry in the list is assumed to share it.
			switch (entry.get(0).getType())
			{
				case 1:
				{
					ChatMessageEntry entryChat = (ChatMessageEntry) entry.get(0);
					ChatMessage chatMessage = entryChat.getData();

					// Youtube videos
					String videoId = YoutubeClient.getYoutubeVideoId(chatMessage.getContent());
					if (videoId != null)
					{
						mEntry = new MessageEntryFileTransferYoutube(chatFragment, entry);
					}
					else
					{
						// Instant message
						mEntry = new MessageEntryChatSingle(chatFragment, entry);
					}
					break;
				}
				case 2:
				{
					FileTransferEntry entryFT = (FileTransferEntry) entry.get(0);
					FileTransferInfo ftInfo = entryFT.getData();

					// Group detection here uses the first entry's peer, not the transfer info's
					// peer.
					if (GroupChatUtils.isGroupChatURI(entry.get(0).getPeer()))
					{
						// GroupChat File Transfers
						if (ftInfo.isIncoming())
						{
							groupMemberColor = chatFragment.getGroupChatColorFilter(ftInfo.getFrom());
						}

						if (MimeTypeUtils.isVCardType(ftInfo.getFileName()))
						{
							// VCard
							mEntry = new MessageEntryGroupVCard(chatFragment, entry, groupMemberColor, ftInfo.getFrom());
						}
						else if (MimeTypeUtils.isStickerType(ftInfo.getFileType()))
						{
							// Sticker
							mEntry = new MessageEntryGroupFileTransferSticker(chatFragment, entry, ftInfo.getFrom());
						}
						else if (MimeTypeUtils.isAudioMediaType(ftInfo.getFileType()))
						{
							// Audio
							mEntry = new MessageEntryGroupAudio(chatFragment, entry, groupMemberColor, ftInfo.getFrom());
						}
						else if (MimeTypeUtils.isMmsType(ftInfo.getFileName()))
						{
							// MMS
							mEntry = new MessageEntryGroupMMS(chatFragment, entry, groupMemberColor, ftInfo.getFrom());
						}
						else
						{
							// Other file transfer types
							mEntry = new MessageEntryGroupFileTransfer(chatFragment, entry, groupMemberColor, ftInfo.getFrom());
						}
					}
					else
					{
						// Normal File Transfers
						if (MimeTypeUtils.isVCardType(ftInfo.getFileName()))
						{
							// VCard
							mEntry = new MessageEntryVCard(chatFragment, entry);
						}
						else if (MimeTypeUtils.isStickerType(ftInfo.getFileType()))
						{
							// Sticker
							mEntry = new MessageEntryFileTransferSticker(chatFragment, entry);
						}
						else if (MimeTypeUtils.isAudioMediaType(ftInfo.getFileType()))
						{
							// Audio
							mEntry = new MessageEntryAudio(chatFragment, entry);
						}
						else if (MimeTypeUtils.isMmsType(ftInfo.getFileName()))
						{
							// MMS
							mEntry = new MessageEntryMMS(chatFragment, entry);
						}
						else
						{
							// Other file transfer types
							mEntry = new MessageEntryFileTransfer(chatFragment, entry);
						}
					}
					break;
				}
				case 8:
				{
					GroupChatMessageEntry entryChat = (GroupChatMessageEntry) entry.get(0);
					GroupChatMessage chatMessage = entryChat.getData();

					if (chatMessage.getIncoming())
					{
						groupMemberColor = chatFragment.getGroupChatColorFilter(entry.get(0).getPeer());
					}

					// Youtube videos
					if (YoutubeClient.isYoutubeVideoUrl(entry.get(0).getTextPreview()))
					{
						// GroupChat YouTube Transfers
						mEntry = new MessageEntryGroupFileTransferYoutube(chatFragment, entry.get(0), groupMemberColor, entry.get(0).getPeer());
					}
					else
					{
						// GroupChat Single message
						mEntry = new MessageEntryGroupChat((GroupChatFragment) chatFragment, entry, groupMemberColor, entry.get(0).getPeer());
					}
					break;
				}
				case 64:
				{
					mEntry = new MessageEntryParticipant(chatFragment, entry);
					break;
				}
				case 16:
				{
					LocationEntry locationEntry = (LocationEntry) entry.get(0);
					Location messageLocation = locationEntry.getData();

					// Group detection uses the location's own peer, while the colour and sender
					// come from the location's sender.
					if (GroupChatUtils.isGroupChatURI(messageLocation.getPeer()))
					{
						if (messageLocation.isIncoming())
						{
							groupMemberColor = chatFragment.getGroupChatColorFilter(messageLocation.getFrom());
						}
						mEntry = new MessageEntryGroupLocation((GroupChatFragment) chatFragment, entry, groupMemberColor, messageLocation.getFrom());
					}
					else
					{
						mEntry = new MessageEntryLocation(chatFragment, entry);
					}
					break;
				}
				case -1:
					// Invalid entry type
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "MessageEntryBuilder", "ENTRY_INVALID");
					break;
				default:
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "MessageEntryBuilder", "Unhandled entry type " + entry.get(0).getType());
					break;
			}
		}
		return mEntry;
	}

	/**
	 * Create a message entry object from an entry by specify if is a new entry
	 * 
	 * @param chatFragment The fragment
	 * @param entry The entry object
	 * @param isNew Boolean value, set true when is a new entry, false when repopulate
	 *            the list view
	 * @return The message entry, null if was not possible create
	 * */
	public static MessageEntry createMessageEntry(BaseChatFragment chatFragment, Entry entry, boolean isNew)
	{
		// Delegates to the single-entry overload, so a null entry still yields the typing
		// indicator.
		MessageEntry mEntry = createMessageEntry(chatFragment, entry);
		// Only stickers use the isNew value, to decide whether to animate
		if (mEntry != null && mEntry instanceof MessageEntryFileTransferSticker)
		{
			((MessageEntryFileTransferSticker) mEntry).setAnimate(isNew);
		}
		return mEntry;
	}

	/**
	 * Returns the number of message types
	 */
	public static int getMessageTypesCount()
	{
		// Equals the number of MESSAGE_ENTRY_TYPE constants, so adding or removing a constant
		// changes this count.
		return MessageEntry.MESSAGE_ENTRY_TYPE.values().length;
	}
}
