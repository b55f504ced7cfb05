package com.dortatra.wcl;

/**
 * Engine stand-in: helpers for group chat URIs. The engine names each group chat
 * sip:gc-N@HOST, HOST being {@link #GROUP_CHAT_HOST}.
 */
public class GroupChatUtils {

    public static final String GROUP_CHAT_HOST = "groupchat.localhost";

    /** True when uri names a group chat (the engine's group chat host). */
    public static boolean isGroupChatURI(URI uri) {
        return uri != null && GROUP_CHAT_HOST.equalsIgnoreCase(uri.getHost());
    }

    static URI groupChatURI(int id) {
        return new URI("sip:gc-" + id + "@" + GROUP_CHAT_HOST);
    }
}
