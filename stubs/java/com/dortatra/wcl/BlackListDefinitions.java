package com.dortatra.wcl;

/** Engine stand-in: the blacklist definitions (the services a number can be blocked for). */
public class BlackListDefinitions {

    /** The blockable services, each one bit of a mask; BLACKLIST_ALL_TAGS is every bit. */
    public enum BlackListTags {
        BLACKLIST_NO_TAGS(0L),
        BlacklistTagChatIncoming(1L),
        BlacklistTagChatOutgoing(1L << 1),
        BlacklistTagFileTransferIncoming(1L << 2),
        BlacklistTagFileTransferOutgoing(1L << 3),
        BlackListTagVoIPCallIncoming(1L << 4),
        BlackListTagVoIPCallOutgoing(1L << 5),
        BlackListTagVideoCallIncoming(1L << 6),
        BlackListTagVideoCallOutgoing(1L << 7),
        BLACKLIST_ALL_TAGS(0xFFL);

        private final long mValue;

        BlackListTags(long value) {
            mValue = value;
        }

        public long value() {
            return mValue;
        }
    }
}
