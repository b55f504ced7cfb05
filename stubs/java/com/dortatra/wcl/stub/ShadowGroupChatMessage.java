package com.dortatra.wcl.stub;

import android.util.Pair;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.URI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Engine stand-in: Robolectric shadow for the natives of GroupChatMessage. The values that
 * GroupChatMessage adds to ChatMessage live in its shadow; the engine's group chat stand-in
 * (GroupChatAPI) fills them through {@link #of(GroupChatMessage)}.
 */
@Implements(GroupChatMessage.class)
public class ShadowGroupChatMessage {

    private static final AtomicLong sPointers = new AtomicLong();

    public URI groupChatURI;
    public URI from;
    public int groupChatId;
    public GroupChatMessage.PartialDeliverState deliverPartialState = GroupChatMessage.PartialDeliverState.NONE;
    public GroupChatMessage.PartialDisplayState displayPartialState = GroupChatMessage.PartialDisplayState.NONE;
    public final Map<URI, Pair<ChatMessage.State, Date>> participantsStates = new LinkedHashMap<URI, Pair<ChatMessage.State, Date>>();

    /** The group values of message (its shadow). */
    public static ShadowGroupChatMessage of(GroupChatMessage message) {
        return Shadow.extract(message);
    }

    @Implementation
    protected long jniCtor() {
        return sPointers.incrementAndGet();
    }

    @Implementation
    protected void jniDtor(long p) {
    }

    @Implementation
    public URI getGroupChatURI() {
        return groupChatURI;
    }

    @Implementation
    public URI getFrom() {
        return from;
    }

    @Implementation
    public int getGroupChatId() {
        return groupChatId;
    }

    @Implementation
    public GroupChatMessage.PartialDeliverState getDeliverPartialState() {
        return deliverPartialState;
    }

    @Implementation
    public GroupChatMessage.PartialDisplayState getDisplayPartialState() {
        return displayPartialState;
    }

    @Implementation
    public Map<URI, Pair<ChatMessage.State, Date>> getParticipantsStates() {
        return participantsStates;
    }
}
