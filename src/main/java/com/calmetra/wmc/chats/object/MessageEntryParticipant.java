/*
 * Renders a one-line group chat notice saying which participants were added, were invited or left.
 * getEntryView reads the first entry as a ParticipantsEntry and maps its numeric state to a
 * message string. It then joins the peers' names in bold, with the user's own number shown as a
 * pronoun, and puts the result into that string as HTML inside a separator layout.
 */
package com.calmetra.wmc.chats.object;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.ParticipantsEntry;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.contacts.utils.ContactNameFormatter;
import com.calmetra.wmc.utils.StringFormatter;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

import java.util.Date;
import java.util.List;

/**
 * Class to manage group chat participants changes to be
 * shown on a chat view (labels in the chat that represents
 * when a participant is added, invited or left the group
 * chat).
 */
public class MessageEntryParticipant extends MessageEntry {

    public MessageEntryParticipant(BaseChatFragment _ChatFragment, Entry _Message) {
        super(_ChatFragment, _Message);
        TAG = "MessageEntryParticipant";
    }

    public MessageEntryParticipant(BaseChatFragment _ChatFragment, List<Entry> _Messages) {
        super(_ChatFragment, _Messages);
        TAG = "MessageEntryParticipant";
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getEntryView(int position, View convertView, ViewGroup parent, LayoutInflater inflater,
                             ChatAdapter chatAdapter) {

        // Only the first entry is shown, and it must be a ParticipantsEntry or the cast throws
        // ClassCastException.
        Entry message = mMessages.get(0);
        ParticipantsEntry participantEntry = (ParticipantsEntry) message;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.chat_separator, parent, false);
        }
        TextView msgInfo = ViewHolder.get(convertView, R.id.tv_chat_separator_content);

        int stringId;
        // The stored state is used as an ordinal into GroupChatParticipantState, so it must be
        // between zero and the number of constants minus one.
        GroupChatParticipant.GroupChatParticipantState[] states = GroupChatParticipant.GroupChatParticipantState.values();
        int stateId = participantEntry.getState();
        GroupChatParticipant.GroupChatParticipantState state = states[stateId];

        // Any state other than added, invited or left falls back to the empty string resource.
        switch (state) {
            case GCP_STATE_ADDED:
                stringId = R.string.group_chat_notification_started;
                break;
            case GCP_STATE_INVITED:
                stringId = R.string.group_chat_notification_joined;
                break;
            case GCP_STATE_LEFT:
                stringId = R.string.group_chat_notification_left;
                break;
            default:
                stringId = R.string.empty_string;
        }

        URI myPhoneNumber = Utils.getMyPhoneNumber();

        StringBuilder participants = new StringBuilder();
        List<URI> peers = participantEntry.getPeers();
        for (int i = 0; i < peers.size(); i++) {
            URI peer = peers.get(i);

            String participant;
            // The user's own number is matched with URIUtils.compare and replaced by a bold
            // pronoun; this check is skipped when the own number is unknown.
            if (myPhoneNumber != null && URIUtils.compare(peer, myPhoneNumber)) {
                String pronoun = mChatFragment.getString(R.string.pronoun_second_person_singular_and_plural);
                participant = StringFormatter.format(pronoun, StringFormatter.Style.BOLD).toString();
            } else {
                URI uri = getGroupChatParticipantUri(peer);
                ContactNameFormatter.Params params =
                        new ContactNameFormatter.Params().setPeer(uri)
                                .setFirstNameStyle(StringFormatter.Style.BOLD)
                                .setSurnameStyle(StringFormatter.Style.BOLD);

                participant = ContactNameFormatter.start(params).toString();
            }

            // One peer is used as it is. Every peer before the last is appended with ", " between
            // names, and the last one is merged with the list so far through
            // enumeration_last_token. For example, peers A, B and C build "A, B", then the
            // resource joins "A, B" with C.
            if (peers.size() == 1) {
                participants.append(participant);
            } else if (i < peers.size() - 1) {
                if (i > 0) {
                    participants.append(", ");
                }

                participants.append(participant);
            } else {
                String participantsString =
                        mChatFragment.getString(R.string.enumeration_last_token, participants.toString(),
                                participant);

                participants.replace(0, participants.length(), participantsString);
            }
        }

        // The participant text fills the placeholder of the chosen string; with the empty string
        // resource it is left out.
        String messageString = mChatFragment.getString(stringId, participants);

        // The message is parsed as HTML so that markup in it, such as the bold styling, is
        // rendered.
        msgInfo.setText(Html.fromHtml(messageString));

        return convertView;
    }

    @Override
    protected View getBalloonWrapperView(View mView) {
        /**
         * Currently, participant view (note) does not
         * include an adapted balloon wrapper
         */
        return null;
    }

    @Override
    public int getViewType() {
        // All participant notices share one view type, since they all use the same separator
        // layout.
        return MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_PARTICIPANT.ordinal();
    }

    @Override
    public Date getTimestampAccordingToConfig() {
        return getSingleChatTimestampAccordingToConfig();
    }
}
