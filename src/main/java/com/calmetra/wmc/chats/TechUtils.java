package com.calmetra.wmc.chats;

import android.os.Bundle;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URIUtils;
import com.calmetra.wmc.capabilities.SelfCapabilities;

import java.io.Serializable;

/**
 * Holds only static helpers; being abstract keeps it from being instantiated directly.
 */
public abstract class TechUtils {

    /**
     * Method used to check if the given technology is XMS
     *
     * @param chatTech technology to check
     * @return true if technology is XMS, native or sms over IP
     */
    public static boolean isXms(ChatMessage.Tech chatTech) {
        // These checks compare with ==, so a null tech returns false instead of throwing.
        return chatTech == ChatMessage.Tech.TECH_XMS || chatTech == ChatMessage.Tech.TECH_XMSoIP;
    }

    /**
     * Method used to check if the given technology is Native XMS
     *
     * @param techTech technology to check
     * @return true if technology is native
     */
    public static boolean isNativeXms(ChatMessage.Tech techTech) {
        return techTech == ChatMessage.Tech.TECH_XMS;
    }

    /**
     * Method used to check if the given technology is SMS over IP
     *
     * @param techTech technology to check
     * @return true if technology is sms over IP
     */
    public static boolean isXmsOIP(ChatMessage.Tech techTech) {
        return techTech == ChatMessage.Tech.TECH_XMSoIP;
    }

    /**
     * Method used to check if the given technology is FT_TECH_XMS
     * @param techTech technology to check
     * @return true if technology is FT_TECH_XMS
     */
    public static boolean isXms(FileTransferInfo.Tech techTech) {
        // Overload for file transfer techs; only FT_TECH_XMS matches.
        return techTech == FileTransferInfo.Tech.FT_TECH_XMS;
    }

    /**
     * Gets the chat tech based on the file transfer tech
     *
     * @param tech file transfer tech
     * @return the chat tech based on the given file transfer tech
     */
    public static ChatMessage.Tech toChatTech(FileTransferInfo.Tech tech) {
        // A null tech throws NullPointerException. HTTP, plugin and MSRP all map to IM. XMS
        // depends on current capabilities and can come back as TECH_NONE.
        switch (tech) {
            case FT_TECH_HTTP:
            case FT_TECH_PLUGIN:
            case FT_TECH_MSRP:
                return ChatMessage.Tech.TECH_IM;
            case FT_TECH_XMS:
                return getXmsTech();
            case FT_TECH_NONE:
            default:
                return ChatMessage.Tech.TECH_NONE;
        }
    }

    /**
     * Tries to get the {@link ChatMessage.Tech} that is attached to the given extras intent
     *
     * @param extras extras bundle from intent
     * @return {@link ChatMessage.Tech} if intent extra has this value, {@link ChatMessage.Tech#TECH_NONE} otherwise
     */
    public static ChatMessage.Tech getChatTech(Bundle extras) {
        return getChatTech(extras, ChatMessage.Tech.TECH_NONE);
    }

    /**
     * Tries to get the {@link ChatMessage.Tech} that is attached to the given extras intent
     *
     * @param extras extras bundle from intent
     * @param defaultTech default value
     * @return {@link ChatMessage.Tech} if intent extra has this value, otherwise return the given defaultTech
     */
    public static ChatMessage.Tech getChatTech(Bundle extras, ChatMessage.Tech defaultTech) {
        ChatMessage.Tech chatTech = defaultTech;
        // extras must be non-null. A missing key, or a value of any other type, leaves the default
        // in place.
        if (extras.containsKey("it.fastweb.tryllo.intent.extra.TECH")) {
            Serializable obj = extras.getSerializable("it.fastweb.tryllo.intent.extra.TECH");
            if (obj instanceof ChatMessage.Tech) {
                chatTech = (ChatMessage.Tech) obj;
            } else if (obj instanceof FileTransferInfo.Tech) {
                // A file transfer tech is converted, and the result can be TECH_NONE even when a
                // different default was passed.
                chatTech = toChatTech((FileTransferInfo.Tech) obj);
            }
        }

        return chatTech;
    }

    /**
     * Returns the Chat tech to be used for XMS
     *
     * @return Chat tech to be used for XMS based on the capabilities
     */
    public static ChatMessage.Tech getXmsTech() {
        // Set the technology depending on the Self Capabilities
        ChatMessage.Tech tech;
        // SMS over IP takes precedence when native SMS is also available.
        if (SelfCapabilities.isSMSoIPEnabled()) {
            // SMS over IP is enabled
            tech = ChatMessage.Tech.TECH_XMSoIP;
        } else if (SelfCapabilities.isNativeSMSAvailable()) {
            // Native SMS
            tech = ChatMessage.Tech.TECH_XMS;
        } else {
            tech = ChatMessage.Tech.TECH_NONE;
        }
        return tech;
    }

    /**
     * Return the tech to be used for SMS broadcast messages
     *
     * @return Chat tech for SMS broadcast messages
     */
    public static ChatMessage.Tech getGroupXmsTech() {
        // Set the technology depending on the Self Capabilities
        ChatMessage.Tech tech;
        // Uses the broadcast capabilities, which are checked separately from the one-to-one SMS
        // ones. Over IP takes precedence.
        if (SelfCapabilities.isSMSBroadcastOverIPEnabled()) {
            tech = ChatMessage.Tech.TECH_XMSoIP;
        } else if (SelfCapabilities.isNativeSMSBroadcastAvailable()) {
            ReportManagerAPI.debug("TechUtils", "sms broadcast is available, return tech TECH_XMS");
            tech = ChatMessage.Tech.TECH_XMS;
        } else {
            ReportManagerAPI.debug("TechUtils", "returning TECH_NONE");
            tech = ChatMessage.Tech.TECH_NONE;
        }
        return tech;
    }

    /**
     * Retrieves the correct Chat tech based on an Uri Schema
     *
     * @param schema Schema to be converted
     * @return tech corresponding to the given rcs scheme
     */
    public static ChatMessage.Tech convertSchemeToChatTech(URIUtils.Schema schema) {
        ChatMessage.Tech tech = ChatMessage.Tech.TECH_NONE;
        // A null schema throws NullPointerException here.
        switch (schema) {
            case SCHEMA_SMS:
            case SCHEMA_MMS:
                tech = getXmsTech();
                break;
            default:
                break;
        }
        // This also covers SMS and MMS schemas when no XMS tech is available, so this method never
        // returns TECH_NONE.
        if (ChatMessage.Tech.TECH_NONE.equals(tech)) {
            //fallback method - use IM tech
            tech = ChatMessage.Tech.TECH_IM;
        }
        return tech;
    }
}
