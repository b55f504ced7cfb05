package com.calmetra.wmc.capabilities;

import android.content.res.Configuration;

import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.CallsCSManager;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.ConferenceManager;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.entities.WmcConference;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contentshare.ContentShareFilter;
import com.calmetra.wmc.contentshare.ContentShareManager;
import com.calmetra.wmc.contentshare.entities.ContentShare;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.storage.StorageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Static helpers that narrow a list of peers to those a feature can be used with. The return
 * convention is shared: null means self does not have the feature, an empty list means self has it
 * but no peer qualifies or the current state (registration, storage, calls) prevents it, and some
 * paths return the caller's own list rather than a new one.
 */
public class FeaturesAvailability
{
    /**
     * Get a list of URIs that have RCS support
     *
     * @param supportedURIs List of URIs
     * @return A list of URIs that have RCS support
     */
    public static List<URI> getPeersWithRCS (List<URI> supportedURIs)
    {
        // The contains check keeps only the first occurrence of each URI, compared by equals, and
        // preserves input order; each check scans the result, so cost grows quadratically with
        // list size.
        List<URI> uris = new ArrayList<>();
        for (URI u : supportedURIs)
        {
            if (!uris.contains(u))
            {
                Capabilities caps = CapabilitiesManager.getInstance().retrieveCapabilities(u, false, null);
                // Peers with no retrievable capabilities are left out.
                if (caps != null && caps.isRCSe())
                {
                    uris.add(u);
                }
            }
        }
        return uris;
    }

    /**
     * Get a list of URIs that support group chat
     *
     * @param supportedURIs List of URIs
     * @return A list of URIs that support group chat
     */
    public static List<URI> getPeersWithGroupChat(List<URI> supportedURIs)
    {
        // Null when self has no group chat; otherwise the same RCS filter as getPeersWithRCS.
        if ( ! SelfCapabilities.isGroupChatAvailable() )
        {
            return null;
        }

        return getPeersWithRCS(supportedURIs);
    }

    public static List<URI> getPeersWithGroupChatCreation(List<URI> supportedURIs)
    {
        //Requirements: Check self capabilities
        if ( ! SelfCapabilities.isGroupChatAvailable() )
        {
            return null;
        }

        //Requirements: Get peers with RCS
        List<URI> uris = new ArrayList<>();
        for (URI u : supportedURIs)
        {
            if (!uris.contains(u))
            {
                // A null capabilities result falls to the else branch, so a peer whose
                // capabilities are unknown is treated as non-RCS and can still be admitted through
                // the non-RCS mode and prefix rules below.
                Capabilities caps = CapabilitiesManager.getInstance().retrieveCapabilities(u, false, null);
                if (caps != null && caps.isRCSe())
                {
                    if (caps.isRCSe())
                    {
                        uris.add(u);
                    }
                }
                else
                {
                    // Only modes 1 and 2 admit non-RCS peers; any other value leaves them out of
                    // the result.
                    int value = ConfigurationCache.INSTANCE.getGroupChatToNonRCSMode();
                    //if group chat to non-RCS mode is 1 or 2 add it to the list
                    if(value == 1 || value == 2)
                    {
                        //check prefixes
                        List<String> prefixes = ConfigurationCache.INSTANCE.getGroupChatToNonRCSPrefixes();
                        // An empty prefix list means no restriction, so every non-RCS peer is
                        // admitted; the continue skips the prefix loop for this peer.
                        if(prefixes.isEmpty())
                        {
                            uris.add(u);
                            continue;
                        }

                        // The peer is admitted when its username starts with any configured
                        // prefix. For example, with prefixes "12" and "123" and username "1234",
                        // the first match adds it once and the break stops a second add.
                        for(String prefix: prefixes)
                        {
                            if(u.getUsername().startsWith(prefix))
                            {
                                uris.add(u);
                                break;
                            }
                        }
                    }
                }
            }
        }

        return uris;
    }

    /**
     * Check if the group has support for a specific feature
     *
     * @param groupCapability  Group capability to check
     * @param capabilityService Capability service to compare
     * @return True if the group has support to a specific feature
     */
    public static boolean isFeatureAvailableOnGroup(GroupChatInfo groupCapability, CapabilityService capabilityService)
    {
        // A null group info counts as no support.
        return groupCapability != null && isFeatureAvailableOnGroup(groupCapability.getSupportedFeatures(), capabilityService);
    }

    /**
     * Check if features contains a specific feature
     *
     * @param features  Set of features
     * @param capabilityService Capability service to compare
     * @return True if the feature is present at features
     */
    public static boolean isFeatureAvailableOnGroup(Set<String> features, CapabilityService capabilityService)
    {
        // A null feature set means no support; matching any one of the service's feature names is
        // enough.
        if (features != null) {
            for (String feature : capabilityService.getFeatureNames()) {
                if (features.contains(feature)) return true;
            }
        }
        return false;
    }

    /**
     * Get a list of URIs that support chat
     *
     * @param supportedURIs List of URIs
     * @return A list of URIs that support chat
     */
    public static List<URI> getPeersWithChat(List<URI> supportedURIs)
    {
        // Null when self has no chat.
        if ( ! SelfCapabilities.isChatAvailable() )
        {
            return null;
        }

        List<URI> uris = new ArrayList<>();
        boolean isRegistered = ControlManager.getInstance().isRegistered() ;
        boolean isIMCapAlwaysOn = ConfigurationCache.INSTANCE.isChatToOfflineAvailable();
        boolean isChatToNonRCS = ConfigurationCache.INSTANCE.isChatToNonRCSAvailable();
        boolean isAllowChatWhenOfflineAvailable = ConfigurationCache.INSTANCE.isChatWhenOfflineAvailable();
        // Shortcut: when chat to non-RCS peers is allowed and self is registered or chat to
        // offline peers is on, the caller's own list is returned as is, with duplicates kept and
        // no capability lookup.
        if (isChatToNonRCS && (isRegistered || isIMCapAlwaysOn)) //return all URIs
        {
            return supportedURIs;
        }

        for (URI u : supportedURIs)
        {
            if (!uris.contains(u))
            {
                Capabilities caps = CapabilitiesManager.getInstance().retrieveCapabilities(u, false, null);
                if ( caps != null )
                {
                    if (isRegistered)
                    {
                        // While registered, an RCS peer qualifies if it has IM, if chat to offline
                        // peers is on, or if it is offline and chat when offline is allowed.
                        if (caps.isRCSe() && (caps.hasIm() || isIMCapAlwaysOn || ( ! caps.isOnline() && isAllowChatWhenOfflineAvailable)))
                        {
                            uris.add(u);
                        }
                    }
                    else //if not registered
                    {
                        // While unregistered, the peer's IM capability is not counted; only the
                        // chat-to-offline and offline-peer rules can admit it.
                        if (caps.isRCSe() && (isIMCapAlwaysOn || ( ! caps.isOnline() && isAllowChatWhenOfflineAvailable)))
                        {
                            uris.add(u);
                        }
                    }

                }
            }
        }
        return uris;
    }

    /**
     * Get a list of URIs that support chat on a VoIP call
     *
     * @param supportedURIs List of URIs
     * @return A list of URIs that support chat on a VoIP call
     */
    public static List<URI> getPeersWithChatOnVoIPCall(List<URI> supportedURIs)
    {
        // Both the in-call chat flag and general chat must be available, otherwise null.
        if ( ! SelfCapabilities.isChatOnVoIPCallAvailable() || ! SelfCapabilities.isChatAvailable() )
        {
            return null;
        }

        // on SMS mode all peers are returned
        if ( SelfCapabilities.isSMSEnabled() )
        {
            return supportedURIs;
        }

        return getPeersWithChat(supportedURIs);
    }

    public static List<URI> getPeersWithChatOnCsCall(List<URI> supportedURIs)
    {
        // Both the in-call chat flag and general chat must be available, otherwise null.
        if ( ! SelfCapabilities.isChatOnCSCallAvailable() || ! SelfCapabilities.isChatAvailable() )
        {
            return null;
        }

        // on SMS mode all peers are returned
        if( SelfCapabilities.isSMSEnabled() )
        {
            return supportedURIs;
        }

        return getPeersWithChat(supportedURIs);
    }

    /**
     * Get a list of URIs that support file transfer
     *
     * @param supportedURIs List of URIs
     * @return A list of URIs that support file transfer
     */
    public static List<URI> getPeersWithFileTransfer(List<URI> supportedURIs)
    {
        if ( ! SelfCapabilities.isFileTransferAvailable() )
        {
            return null;
        }

        // if self has feature file transfer as a link and it is on SMS mode then it can send to any destination
        if ( (SelfCapabilities.isFileTransferAsALinkAvailable() && SelfCapabilities.isSMSEnabled() ) ||
                ConfigurationCache.INSTANCE.isFileTransferToOfflineAvailable() )
        {
            return supportedURIs;
        }

        List<URI> uris = new ArrayList<>();

        // Registration and readable storage are both required; without either the result is an
        // empty list, not null, because self does support the feature.
        if( ! ControlManager.getInstance().isRegistered() || ! StorageManager.getInstance().isAvailableForRead() )
        {
            return uris;
        }

        for (URI u : supportedURIs)
        {
            if (uris.contains(u))
            {
                continue;
            }

            Capabilities caps = CapabilitiesManager.getInstance().retrieveCapabilities(u, false, null);
            if ( caps != null && caps.hasFileTransfer() )
            {
                uris.add(u);
            }
        }

        return uris;
    }

    /**
     * Get the peers of a group that support file transfer
     *
     * @param peerURIs List of peer URIs
     * @param gcInfo Group chat information
     * @return The peers, an empty list if unsupported, or null if self doesn't support it
     */
    public static List<URI> getPeersWithGroupFileTransfer(List<URI> peerURIs, GroupChatInfo gcInfo)
    {
        //Requirements
        if(!SelfCapabilities.isGroupChatAvailable() || !SelfCapabilities.isGroupFileTransferAvailable())
        {
            // Null when self lacks group chat or group file transfer.
            return null;
        }

        //if not registered or storage unavailable return nothing
        List<URI> uris = new ArrayList<>();
        if(!ControlManager.getInstance().isRegistered() || !StorageManager.getInstance().isAvailableForRead())
        {
            return uris;
        }

        // Self must have chat or SMS over IP, plus file transfer, for any peer to be returned.
        boolean isChatSupported = ConfigurationCache.INSTANCE.isChatAvailable();
        boolean isSmsOverIPEnabled = ConfigurationCache.INSTANCE.isSmsOverIPEnabled();
        boolean isFileTransferSupported = ConfigurationCache.INSTANCE.isFileTransferAvailable();
        // With no group info only self configuration is checked; with group info the group must
        // also list the file transfer feature. Peers are never checked one by one, so a match
        // returns the given list as is.
        if(gcInfo == null)
        {
            //need to check if self supports
            if((isChatSupported || isSmsOverIPEnabled) && isFileTransferSupported)
            {
                return peerURIs;
            }
        }
        else
        {
            boolean isFileTransferOnGroup = FeaturesAvailability.isFeatureAvailableOnGroup(gcInfo, CapabilityService.FILE_TRANSFER);
            if((isChatSupported || isSmsOverIPEnabled) && isFileTransferSupported && isFileTransferOnGroup)
            {
                return peerURIs;
            }
        }

        return uris;
    }

    /**
     * Get a list of URIs that support vcard share
     *
     * @param supportedURIs List of URIs
     * @return A list of URIs that support vcard share
     */
    public static List<URI> getPeersWithVCardShare(List<URI> supportedURIs)
    {
        if ( ! SelfCapabilities.isVCardShareAvailable() )
        {
            return null;
        }

        // if self has feature file transfer as a link and it is on SMS mode then it can send to any destination
        if ( ( ! SelfCapabilities.isFileTransferAsALinkAvailable() || ! SelfCapabilities.isSMSEnabled() ) &&
                ! ConfigurationCache.INSTANCE.isFileTransferToOfflineAvailable() )
        {
            List<URI> uris = new ArrayList<>();

            // Without registration or readable storage the list stays empty.
            if( ControlManager.getInstance().isRegistered() && StorageManager.getInstance().isAvailableForRead() )
            {
                for (URI u : supportedURIs)
                {
                    if (uris.contains(u))
                    {
                        continue;
                    }

                    Capabilities caps = CapabilitiesManager.getInstance().retrieveCapabilities(u, false, null);
                    if ( caps != null && caps.hasShareVCard() )
                    {
                        uris.add(u);
                    }
                }
            }

            return uris;
        }

        return supportedURIs;
    }

    /**
     * Get the peers of a group that support vcard share
     *
     * @param peerURIs List of peer URIs
     * @param gcInfo Group chat information
     * @return The peers, an empty list if unsupported, or null if self doesn't support it
     */
    public static List<URI> getPeersWithGroupVCardShare(List<URI> peerURIs, GroupChatInfo gcInfo)
    {
        //Requirements
        if(!SelfCapabilities.isGroupChatAvailable() || !SelfCapabilities.isGroupVCardShareAvailable())
        {
            return null;
        }

        List<URI> uris = new ArrayList<>();
        //if not registered or storage unavailable return nothing
        if(!ControlManager.getInstance().isRegistered() || !StorageManager.getInstance().isAvailableForRead())
        {
            return uris;
        }

        // Self must have chat or SMS over IP, plus file transfer; a group info must list the file
        // transfer feature.
        boolean isChatSupported = ConfigurationCache.INSTANCE.isChatAvailable();
        boolean isSmsOverIPEnabled = ConfigurationCache.INSTANCE.isSmsOverIPEnabled();
        boolean isFileTransferSupported = ConfigurationCache.INSTANCE.isFileTransferAvailable();
        if(gcInfo == null)
        {
            //need to check if self supports
            if((isChatSupported || isSmsOverIPEnabled) && isFileTransferSupported)
            {
                return peerURIs;
            }
        }
        else
        {
            boolean isFileTransferOnGroup = FeaturesAvailability.isFeatureAvailableOnGroup(gcInfo, CapabilityService.FILE_TRANSFER);
            if((isChatSupported || isSmsOverIPEnabled) && isFileTransferSupported && isFileTransferOnGroup)
            {
                return peerURIs;
            }
        }

        return uris;
    }

    /**
     * Get a list of URIs that support location push
     *
     * @param supportedURIs List of URIs
     * @return A list of URIs that support location push
     */
    public static List<URI> getPeersWithLocationPush(List<URI> supportedURIs)
    {
        if ( ! SelfCapabilities.isLocationPushAvailable() )
        {
            return null;
        }


        // if self has feature file transfer as a link and it is on SMS mode then it can send to any destination
        if ( ( ! SelfCapabilities.isFileTransferAsALinkAvailable() || ! SelfCapabilities.isSMSEnabled() ) &&
                ! ConfigurationCache.INSTANCE.isFileTransferToOfflineAvailable() )
        {
            List<URI> uris = new ArrayList<>();

            if( ControlManager.getInstance().isRegistered() && StorageManager.getInstance().isAvailableForRead() )
            {
                for (URI u : supportedURIs)
                {
                    if (uris.contains(u))
                    {
                        continue;
                    }

                    Capabilities caps = CapabilitiesManager.getInstance().retrieveCapabilities(u, false, null);
                    // A peer with IM counts even without the location push capability.
                    if ( caps != null && ( caps.hasGeoLocationPush() || caps.hasIm()) )
                    {
                        uris.add(u);
                    }
                }
            }

            return uris;
        }

        return supportedURIs;
    }

    /**
     * Get the peers of a group that support location push
     *
     * @param peerURIs List of peer URIs
     * @param gcInfo Group chat information
     * @return The peers, an empty list if unsupported, or null if self doesn't support it
     */
    public static List<URI> getPeersWithGroupLocationPush(List<URI> peerURIs, GroupChatInfo gcInfo)
    {
        //Requirements
        if(!SelfCapabilities.isGroupChatAvailable() || !SelfCapabilities.isLocationPushAvailable())
        {
            // Null when self lacks group chat or location push.
            return null;
        }

        List<URI> uris = new ArrayList<>();
        //if not registered or storage unavailable return nothing
        if(!ControlManager.getInstance().isRegistered() || !StorageManager.getInstance().isAvailableForRead())
        {
            return uris;
        }

        boolean isChatSupported = ConfigurationCache.INSTANCE.isChatAvailable();
        boolean isSmsOverIPEnabled = ConfigurationCache.INSTANCE.isSmsOverIPEnabled();
        boolean isLocationPushSupported = ConfigurationCache.INSTANCE.isLocationPushAvailable();
        // With no group info only self configuration is checked; with group info the group must
        // also list the location push feature.
        if(gcInfo == null)
        {
            //need to check if self supports
            if((isChatSupported || isSmsOverIPEnabled) && isLocationPushSupported)
            {
                return peerURIs;
            }
        }
        else
        {
            boolean isLocationPushOnGroup = FeaturesAvailability.isFeatureAvailableOnGroup(gcInfo, CapabilityService.GEOLOCATION_PUSH);
            if((isChatSupported || isSmsOverIPEnabled) && isLocationPushSupported && isLocationPushOnGroup)
            {
                return peerURIs;
            }
        }

        return uris;
    }

    /**
     * Get a list of URIs that support image share on VoIP call context
     *
     * @param supportedURIs List of URIs
     * @return A list of URIs that support image share on VoIP call
     */
    public static List<URI> getPeersWithImageShareOnVoIPCall(List<URI> supportedURIs)
    {
        // Null when self lacks image share in VoIP calls; the per-peer filter is shared with the
        // CS call case.
        if ( !SelfCapabilities.isImageShareOnVoIPCallAvailable() )
        {
            return null;
        }

        return getPeersWithImageShareOnCall( supportedURIs );
    }

    /**
     * Get a list of URIs that support image share on CS call context
     *
     * @param supportedURIs List of URIs
     * @return A list of URIs that support image share on CS call
     */
    public static List<URI> getPeersWithImageShareOnCsCall(List<URI> supportedURIs)
    {
        // Null when self lacks image share in CS calls; the per-peer filter is shared with the
        // VoIP case.
        if ( ! SelfCapabilities.isImageShareOnCSCallAvailable() )
        {
            return null;
        }

        return getPeersWithImageShareOnCall( supportedURIs );
    }

    /**
     * Get a list of URIs that support image share on call context
     *
     * @param supportedURIs List of URIs
     * @return A list of URIs that support image share on call
     */
    private static List<URI> getPeersWithImageShareOnCall(List<URI> supportedURIs)
    {
        List<URI> uris = new ArrayList<>();

        // Registration and readable storage are both required, otherwise the result is empty.
        if( ControlManager.getInstance().isRegistered() && StorageManager.getInstance().isAvailableForRead() )
        {
            for (URI u : supportedURIs)
            {
                if (uris.contains(u))
                {
                    continue;
                }

                Capabilities caps = CapabilitiesManager.getInstance().retrieveCapabilities(u, false, null);
                if (caps != null )
                {
                    // Check if peer has image share
                    if ( caps.hasImageShare() )
                    {
                        uris.add(u);
                    }
                }

            }
        }

        return uris;
    }

    /**
     * Get a list of URIs that support video share on VoIP call context
     *
     * @param supportedURIs List of URIs
     * @return A list of URIs that support video share on VoIP call
     */
    public static List<URI> getPeersWithVideoShareOnVoIPCall(List<URI> supportedURIs)
    {
        // Null when self lacks video share in VoIP calls; the per-peer filter is shared with the
        // CS call case.
        if ( !SelfCapabilities.isVideoShareOnVoIPCallAvailable() )
        {
            return null;
        }

        return getPeersWithVideoShareOnCall( supportedURIs );
    }

    /**
     * Get a list of URIs that support video share on CS call context
     *
     * @param supportedURIs List of URIs
     * @return A list of URIs that support video share on CS call
     */
    public static List<URI> getPeersWithVideoShareOnCsCall(List<URI> supportedURIs)
    {
        // Null when self lacks video share in CS calls; the per-peer filter is shared with the
        // VoIP case.
        if ( ! SelfCapabilities.isVideoShareOnCSCallAvailable() )
        {
            return null;
        }

        return getPeersWithVideoShareOnCall( supportedURIs );
    }

    /**
     * Get a list of URIs that support video share on call context
     *
     * @param supportedURIs List of URIs
     * @return A list of URIs that support video share on call
     */
    private static List<URI> getPeersWithVideoShareOnCall ( List<URI> supportedURIs )
    {
        List<URI> uris = new ArrayList<>();

        // Registration and readable storage are both required, otherwise the result is empty.
        if( ControlManager.getInstance().isRegistered() && StorageManager.getInstance().isAvailableForRead() )
        {
            for (URI u : supportedURIs)
            {
                if (uris.contains(u))
                {
                    continue;
                }

                Capabilities caps = CapabilitiesManager.getInstance().retrieveCapabilities(u, false, null);
                if (caps != null )
                {
                    // Check if peer has video share
                    if ( caps.hasVideoShare() )
                    {
                        uris.add(u);
                    }
                }

            }
        }

        return uris;
    }

    /**
     * Get a list of URIs that support call composer
     *
     * @param supportedURIs List of URIs
     * @return A list of URIs that support call composer
     */
    public static List<URI> getPeersWithCallComposer(List<URI> supportedURIs)
    {
        if ( ! SelfCapabilities.isCallComposerAvailable() )
        {
            return null;
        }


        //If self doesn't support VoIP/VideoVoIP/CS return null
        if( ( ! SelfCapabilities.isVOIPAvailable() && ! SelfCapabilities.isVideoOIPAvailable() && ! SelfCapabilities.isCSCallAvailable() ) )
        {
            return null;
        }

        List<URI> uris = new ArrayList<>();

        // Only registration is required here; storage is not checked.
        if( ControlManager.getInstance().isRegistered() )
        {
            for (URI u : supportedURIs)
            {
                if (uris.contains(u))
                {
                    continue;
                }

                Capabilities caps = CapabilitiesManager.getInstance().retrieveCapabilities(u, false, null);
                if ( caps != null && caps.hasCallComposer() )
                {
                    uris.add(u);
                }
            }

        }

        return uris;
    }

    /**
     * Get a list of URIs that support VOIP call
     *
     * @param supportedURIs List of URIs
     * @return A list of URIs that support VOIP call
     */
    public static List<URI> getPeersWithVOIP(List<URI> supportedURIs)
    {
        if ( ! SelfCapabilities.isVOIPAvailable() )
        {
            return null;
        }

        List<URI> uris = new ArrayList<>();

        // Not registered gives an empty list, even when breakout would otherwise admit everyone.
        if( ControlManager.getInstance().isRegistered() )
        {
            //if self has breakout mode enabled add all peers.
            if(SelfCapabilities.isVOIPBreakoutToOfflineAvailable() &&
                    SelfCapabilities.isVOIPBreakoutToNonRCSAvailable())
            {
                return supportedURIs;
            }

            for (URI u : supportedURIs)
            {
                if (uris.contains(u))
                {
                    continue;
                }

                Capabilities caps = CapabilitiesManager.getInstance().retrieveCapabilities(u, false, null);
                if (caps == null)
                {
                    continue;
                }

                //Requirements
                //1-if peer is RCSe and self have availability to offline add peer
                //2-if peer has VOIPCall available and self has VOIP available
                //3-if peer isnt RCSe and self VOIP breakout mode available
                if(caps.isRCSe() && (SelfCapabilities.isVOIPBreakoutToOfflineAvailable()))
                {
                    uris.add(u);
                }
                else if((caps.hasVOIPCall() && SelfCapabilities.isVOIPAvailable()))
                {
                    uris.add(u);
                }
                else if(!caps.isRCSe() && SelfCapabilities.isVOIPBreakoutToNonRCSAvailable())
                {
                    uris.add(u);
                }
            }

        }

        return uris;
    }

    /**
     * Get a list of URIs that support VOIP breakout call
     *
     * @param supportedURIs List of URIs
     * @return A list of URIs that support VOIP breakout call
     */
    public static List<URI> getPeersWithVOIPBreakout(List<URI> supportedURIs)
    {
        // Null is returned only when VoIP and both breakout modes are all off, so this method can
        // return a list while getPeersWithVOIP returns null.
        if ( ! SelfCapabilities.isVOIPAvailable() && !SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                        && !SelfCapabilities.isVOIPBreakoutToNonRCSAvailable() )
        {
            return null;
        }

        List<URI> uris = new ArrayList<>();

        if( ControlManager.getInstance().isRegistered() )
        {
            //if self has breakout mode enabled add all peers.
            if(SelfCapabilities.isVOIPBreakoutToOfflineAvailable() &&
                    SelfCapabilities.isVOIPBreakoutToNonRCSAvailable())
            {
                return supportedURIs;
            }

            for (URI u : supportedURIs)
            {
                if (uris.contains(u))
                {
                    continue;
                }

                Capabilities caps = CapabilitiesManager.getInstance().retrieveCapabilities(u, false, null);
                if (caps == null)
                {
                    continue;
                }

                //Requirements
                //1-if peer is RCSe and self have availability to offline add peer
                //2-if peer isnt RCSe and self VOIP breakout mode available
                if(caps.isRCSe() && (SelfCapabilities.isVOIPBreakoutToOfflineAvailable()))
                {
                    uris.add(u);
                }
                else if(!caps.isRCSe() && SelfCapabilities.isVOIPBreakoutToNonRCSAvailable())
                {
                    uris.add(u);
                }
            }

        }

        return uris;
    }

    /**
     * Get a list of URIs that support Video VoIP call
     *
     * @param supportedURIs List of URIs
     * @return A list of URIs that support Video VoIP call
     */
    public static List<URI> getPeersWithVideoOIP(List<URI> supportedURIs)
    {
        // Null only when both video calling and video breakout are off.
        if( !SelfCapabilities.isVideoOIPAvailable() && !SelfCapabilities.isVideoOIPBreakoutAvailable() )
        {
            return null;
        }

        List<URI> uris = new ArrayList<>();

        if( ControlManager.getInstance().isRegistered() )
        {
            for (URI u : supportedURIs)
            {
                if (uris.contains(u))
                {
                    continue;
                }

                Capabilities caps = CapabilitiesManager.getInstance().retrieveCapabilities(u, false, null);
                // When video breakout is available every peer is added, even one with no
                // capabilities; otherwise the peer must report video calls and self must have
                // video calls available.
                if (SelfCapabilities.isVideoOIPBreakoutAvailable() || ( caps != null &&
                        caps.hasVideoOIPCall() && SelfCapabilities.isVideoOIPAvailable() ))
                {
                    uris.add(u);
                }
            }

        }

        return uris;
    }

    /**
     * Get a list of URIs that support Video Breakout call
     *
     * @param supportedURIs List of URIs
     * @return A list of URIs that support Video Breakout call
     */
    public static List<URI> getPeersWithVideoOIPBreakout(List<URI> supportedURIs)
    {
        if( !SelfCapabilities.isVideoOIPAvailable() && !SelfCapabilities.isVideoOIPBreakoutAvailable() )
        {
            return null;
        }

        List<URI> uris = new ArrayList<>();

        if( ControlManager.getInstance().isRegistered() )
        {
            // All peers are returned only when registered and breakout is available. Plain video
            // calling without breakout passes the null check above but still yields an empty list.
            if (SelfCapabilities.isVideoOIPBreakoutAvailable())
            {
                return supportedURIs;
            }
        }

        return uris;
    }

    /**
     * Get a list of URIs that support (feature) share
     *
     * @param supportedURIs List of URIs
     * @return A list of URIs that support (feature) share
     */
    public static List<URI> getPeersWithShare(List<URI> supportedURIs)
    {

        // Get peers with File Transfer feature
        List<URI> fileTransferUris = FeaturesAvailability.getPeersWithFileTransfer(supportedURIs);
        // The first feature with a non-empty result wins, in the order file transfer, location
        // push, vCard share; later features are not checked once one matches.
        if( fileTransferUris != null && fileTransferUris.size() > 0 )
        {
            return fileTransferUris;
        }

        // Get peers with Location Push feature
        List<URI> locationPushUris = FeaturesAvailability.getPeersWithLocationPush(supportedURIs);
        if( locationPushUris != null  && locationPushUris.size() > 0 )
        {
            return locationPushUris;
        }

        // Get peers with VCard Share feature
        List<URI> vCardShareUris = FeaturesAvailability.getPeersWithVCardShare(supportedURIs);
        if( vCardShareUris != null && vCardShareUris.size() > 0 )
        {
            return vCardShareUris;
        }

        // Null only if no feature is available at all
        return (fileTransferUris == null && locationPushUris == null && vCardShareUris == null) ? null : new ArrayList<URI>();
    }

    /**
     * Get a list of URIs that support group (feature) share
     *
     * @param peerURIs List of peer URIs used to check the feature
     * @param gcInfo Group chat information
     * @return A list of URIs that support (feature) share
     */
    public static List<URI> getPeersWithGroupShare(List<URI> peerURIs, GroupChatInfo gcInfo)
    {
        // Get peers with Group File Transfer feature
        List<URI> fileTransferUris = FeaturesAvailability.getPeersWithGroupFileTransfer(peerURIs, gcInfo);
        // Group order differs from the one-to-one case: file transfer, then vCard share, then
        // location push.
        if( fileTransferUris != null && fileTransferUris.size() > 0 )
        {
            return fileTransferUris;
        }

        // Get peers with Group VCard Share feature
        List<URI> vCardShareUris = FeaturesAvailability.getPeersWithGroupVCardShare(peerURIs, gcInfo);
        if( vCardShareUris != null && vCardShareUris.size() > 0 )
        {
            return vCardShareUris;
        }

        // Get peers with Group Location Push feature
        List<URI> locationPushUris = FeaturesAvailability.getPeersWithGroupLocationPush(peerURIs, gcInfo);
        if( locationPushUris != null && locationPushUris.size() > 0 )
        {
            return locationPushUris;
        }

        // Null only if no feature is available at all
        return (fileTransferUris == null && locationPushUris == null && vCardShareUris == null) ? null : new ArrayList<URI>();
    }

    /**
     * Check if quick share is supported for at least one participant within supported URIs
     *
     * @param supportedURIs List of URIs
     * @return A list with contacts supporting quick share
     */
    public static List<URI> getPeersWithQuickShare(List<URI> supportedURIs) {
        return getPeersWithQuickShare(supportedURIs, false);
    }

    /**
     * Check if quick share is supported for at least one participant within supported URIs
     *
     * @param supportedURIs List of URIs
     * @param sms If is a sms conversation
     * @return A list with contacts supporting quick share
     */
    public static List<URI> getPeersWithQuickShare(List<URI> supportedURIs, boolean sms) {
        // Get video peers with quick share
        List<URI> videoUris = FeaturesAvailability.getPeersWithVideoQuickShare(supportedURIs, sms);
        // The first quick share type with a non-empty result wins, in the order video, photo,
        // audio.
        if( videoUris != null && videoUris.size() > 0 )
        {
            return videoUris;
        }

        // Get image peers with quick share
        List<URI> photoUris = FeaturesAvailability.getPeersWithPhotoQuickShare(supportedURIs, sms);
        if( photoUris != null && photoUris.size() > 0 )
        {
            return photoUris;
        }

        // Get audio peers with quick share
        List<URI> audioUris = FeaturesAvailability.getPeersWithAudioQuickShare(supportedURIs, sms);
        if( audioUris != null && audioUris.size() > 0 )
        {
            return audioUris;
        }

        // Null only if no feature is available at all
        return (videoUris == null && photoUris == null && audioUris == null) ? null : new ArrayList<URI>();
    }

    /**
     * Check if quick share is supported for selected video feature on call context
     *
     * @param supportedURIs List of URIs
     * @return A list with contacts supporting quick share
     */
    public static List<URI> getPeersWithVideoQuickShare(List<URI> supportedURIs) {
        return getPeersWithVideoQuickShare(supportedURIs, false);
    }

    /**
     * Check if quick share is supported for selected video feature on call context
     *
     * @param supportedURIs List of URIs
     * @param sms If is a sms conversation
     * @return A list with contacts supporting quick share
     */
    public static List<URI> getPeersWithVideoQuickShare(List<URI> supportedURIs, boolean sms) {
        List<URI> nonRCSUris;

        //Check Requirements
        if( ! SelfCapabilities.isQuickShareAvailable() )
        {
            return null;
        }

        // Quick share is offered only in portrait; in any other orientation null is returned, as
        // if self lacked the feature, so the combined quick share check also returns null.
        if( WmcApplication.getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT )
        {
            return null;
        }

        //Get File Transfer peers only if not a sms conversation
        if (!sms) {
            // Outside SMS the peers must support file transfer; a null there means self lacks file
            // transfer and quick share is reported unavailable.
            nonRCSUris = FeaturesAvailability.getPeersWithFileTransfer(supportedURIs);
        } else {
            // In an SMS conversation the peers are not filtered by file transfer, so the given
            // list passes through unchanged.
            nonRCSUris = supportedURIs;
        }
        if (nonRCSUris == null) {
            return null;
        }

        WmcCall currentOIPCall = CallsManager.getInstance().getCurrentCall();
        WmcCall currentCSCall = CallsCSManager.getInstance().getCurrentCSCall();
        WmcConference conference = ConferenceManager.getInstance().getCurrentConference();
        // Any ongoing call or conference disables video quick share; an empty list, not null,
        // tells the caller the feature exists but cannot be used now.
        if( currentOIPCall != null || currentCSCall != null || conference != null )
        {
            return new ArrayList<URI>();
        }

        return nonRCSUris;
    }

    /**
     * Check if quick share is supported for selected image feature on call context
     *
     * @param supportedURIs List of URIs
     * @return A list with contacts supporting quick share
     */
    public static List<URI> getPeersWithPhotoQuickShare(List<URI> supportedURIs) {
        return getPeersWithPhotoQuickShare(supportedURIs, false);
    }

    /**
     * Check if quick share is supported for selected image feature on call context
     *
     * @param supportedURIs List of URIs
     * @param sms If is a sms conversation
     * @return A list with contacts supporting quick share
     */
    public static List<URI> getPeersWithPhotoQuickShare(List<URI> supportedURIs, boolean sms) {
        List<URI> nonRCSUris;

        //Check Requirements
        if( ! SelfCapabilities.isQuickShareAvailable() )
        {
            return null;
        }

        if( WmcApplication.getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT )
        {
            return null;
        }

        //Get File Transfer peers only if not a sms conversation
        if (!sms) {
            // Outside SMS the peers must support file transfer; a null result makes quick share
            // unavailable.
            nonRCSUris = FeaturesAvailability.getPeersWithFileTransfer(supportedURIs);
        } else {
            nonRCSUris = supportedURIs;
        }
        if( nonRCSUris == null )
        {
            return null;
        }

        WmcCall currentOIPCall = CallsManager.getInstance().getCurrentCall();
        WmcCall currentCSCall = CallsCSManager.getInstance().getCurrentCSCall();
        WmcConference conference = ConferenceManager.getInstance().getCurrentConference();
        if( currentOIPCall != null || currentCSCall != null || conference != null )
        {
            // During a video call or video conference image share is refused; during an audio-only
            // call it is refused only while an outgoing video share exists.
            if( ( currentOIPCall != null && currentOIPCall.isVideoCall() ) || ( currentCSCall != null && currentCSCall.isVideoCall() ) ||
                    ( conference != null && conference.isVideoConference() ) )
            {
                // If in a video call or conference, image share is not supported
                return new ArrayList<URI>();
            }
            else
            {
                // If in a audio call or conference, check if there isn't an outgoing video share
                ContentShareFilter filter = new ContentShareFilter().setIncoming(false).setType(ContentShare.Type.VIDEO_SHARE);
                List<ContentShare<?>> contentShares = ContentShareManager.getInstance().getContentShares(filter);

                // - If no video shares are available, allow image share
                // - Otherwise, don't allow image share
                if( ! contentShares.isEmpty() )
                    return new ArrayList<URI>();
            }
        }

        return nonRCSUris;
    }

    /**
     * Check if quick share is supported for selected audio feature on call context
     *
     * @param supportedURIs List of URIs
     * @return A list with contacts supporting quick share
     */
    public static List<URI> getPeersWithAudioQuickShare(List<URI> supportedURIs) {
        return getPeersWithAudioQuickShare(supportedURIs, false);
    }

    /**
     * Check if quick share is supported for selected audio feature on call context
     *
     * @param supportedURIs List of URIs
     * @param sms If is a sms conversation
     * @return A list with contacts supporting quick share
     */
    public static List<URI> getPeersWithAudioQuickShare(List<URI> supportedURIs, boolean sms) {
        List<URI> nonRCSUris;

        //Check Requirements
        if( ! SelfCapabilities.isQuickShareAvailable() )
        {
            return null;
        }

        if( WmcApplication.getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT )
        {
            return null;
        }

        //Get File Transfer peers only if not a sms conversation
        if (!sms) {
            // Outside SMS the peers must support file transfer; a null result makes quick share
            // unavailable.
            nonRCSUris = FeaturesAvailability.getPeersWithFileTransfer(supportedURIs);
        } else {
            nonRCSUris = supportedURIs;
        }
        if( nonRCSUris == null )
        {
            return null;
        }

        WmcCall currentOIPCall = CallsManager.getInstance().getCurrentCall();
        WmcCall currentCSCall = CallsCSManager.getInstance().getCurrentCSCall();
        WmcConference conference = ConferenceManager.getInstance().getCurrentConference();
        // Any ongoing call or conference disables audio quick share, signalled with an empty list.
        if( currentOIPCall != null || currentCSCall != null || conference != null )
        {
            return new ArrayList<URI>();
        }

        return nonRCSUris;
    }

    /**
     * Check if group quick share is supported for at least one participant within supported URIs
     *
     * @param peerURIs List of peer URIs
     * @param gcInfo Group chat information
     * @return A list with contacts supporting group quick share
     */
    public static List<URI> getPeersWithGroupQuickShare(List<URI> peerURIs, GroupChatInfo gcInfo) {
        return getPeersWithGroupQuickShare(peerURIs, gcInfo, false);
    }

    /**
     * Check if group quick share is supported for at least one participant within supported URIs
     *
     * @param peerURIs List of peer URIs
     * @param gcInfo Group chat information
     * @param sms If is a sms conversation
     * @return A list with contacts supporting group quick share
     */
    public static List<URI> getPeersWithGroupQuickShare(List<URI> peerURIs, GroupChatInfo gcInfo, boolean sms) {
        // Get video peers with quick share
        List<URI> videoUris = FeaturesAvailability.getPeersWithGroupVideoQuickShare(peerURIs, gcInfo, sms);
        // Same precedence as the one-to-one case: video, photo, audio; the first non-empty result
        // is returned.
        if( videoUris != null && videoUris.size() > 0 )
        {
            return videoUris;
        }

        // Get image peers with quick share
        List<URI> photoUris = FeaturesAvailability.getPeersWithGroupPhotoQuickShare(peerURIs, gcInfo, sms);
        if( photoUris != null && photoUris.size() > 0 )
        {
            return photoUris;
        }

        // Get audio peers with quick share
        List<URI> audioUris = FeaturesAvailability.getPeersWithGroupAudioQuickShare(peerURIs, gcInfo, sms);
        if( audioUris != null && audioUris.size() > 0 )
        {
            return audioUris;
        }

        // Null only if no feature is available at all
        return (videoUris == null && photoUris == null && audioUris == null) ? null : new ArrayList<URI>();
    }

    /**
     * Check if group quick share is supported for selected video feature on call context
     *
     * @param peerURIs List of peer URIs
     * @param gcInfo Group chat information
     * @return A list with contacts supporting group quick share
     */
    public static List<URI> getPeersWithGroupVideoQuickShare(List<URI> peerURIs, GroupChatInfo gcInfo) {
        return getPeersWithGroupVideoQuickShare(peerURIs, gcInfo, false);
    }

    /**
     * Check if group quick share is supported for selected video feature on call context
     *
     * @param peerURIs List of peer URIs
     * @param gcInfo Group chat information
     * @param sms If is a sms conversation
     * @return A list with contacts supporting group quick share
     */
    public static List<URI> getPeersWithGroupVideoQuickShare(List<URI> peerURIs, GroupChatInfo gcInfo, boolean sms) {
        List<URI> nonRCSUris;

        //Check Requirements
        if( ! SelfCapabilities.isQuickShareAvailable() )
        {
            return null;
        }

        if( WmcApplication.getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT )
        {
            return null;
        }

        //Get File Transfer peers only if not a sms conversation
        if (!sms) {
            // Group quick share depends on group file transfer, so its null result, meaning self
            // lacks group chat or group file transfer, propagates as null.
            nonRCSUris = FeaturesAvailability.getPeersWithGroupFileTransfer(peerURIs, gcInfo);
        } else {
            nonRCSUris = peerURIs;
        }
        if (nonRCSUris == null) {
            return null;
        }

        WmcCall currentOIPCall = CallsManager.getInstance().getCurrentCall();
        WmcCall currentCSCall = CallsCSManager.getInstance().getCurrentCSCall();
        WmcConference conference = ConferenceManager.getInstance().getCurrentConference();
        // Any ongoing call or conference disables group video quick share, signalled with an empty
        // list.
        if( currentOIPCall != null || currentCSCall != null || conference != null )
        {
            return new ArrayList<URI>();
        }

        return nonRCSUris;
    }

    /**
     * Check if group quick share is supported for selected image feature on call context
     *
     * @param peerURIs List of peer URIs
     * @param gcInfo Group chat information
     * @return A list with contacts supporting group quick share
     */
    public static List<URI> getPeersWithGroupPhotoQuickShare(List<URI> peerURIs, GroupChatInfo gcInfo) {
        return getPeersWithGroupPhotoQuickShare(peerURIs, gcInfo, false);
    }

    /**
     * Check if group quick share is supported for selected image feature on call context
     *
     * @param peerURIs List of peer URIs
     * @param gcInfo Group chat information
     * @param sms If is a sms conversation
     * @return A list with contacts supporting group quick share
     */
    public static List<URI> getPeersWithGroupPhotoQuickShare(List<URI> peerURIs, GroupChatInfo gcInfo, boolean sms) {
        List<URI> nonRCSUris;

        //Check Requirements
        if( ! SelfCapabilities.isQuickShareAvailable() )
        {
            return null;
        }

        if( WmcApplication.getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT )
        {
            return null;
        }

        //Get File Transfer peers only if not a sms conversation
        if (!sms) {
            // Outside SMS the group must support file transfer; a null result makes group quick
            // share unavailable.
            nonRCSUris = FeaturesAvailability.getPeersWithGroupFileTransfer(peerURIs, gcInfo);
        } else {
            nonRCSUris = peerURIs;
        }
        if( nonRCSUris == null )
        {
            return null;
        }

        WmcCall currentOIPCall = CallsManager.getInstance().getCurrentCall();
        WmcCall currentCSCall = CallsCSManager.getInstance().getCurrentCSCall();
        WmcConference conference = ConferenceManager.getInstance().getCurrentConference();
        if( currentOIPCall != null || currentCSCall != null || conference != null )
        {
            // Same rule as the one-to-one case: any video call or conference refuses image share,
            // and an audio call refuses it only while an outgoing video share exists.
            if( ( currentOIPCall != null && currentOIPCall.isVideoCall() ) || ( currentCSCall != null && currentCSCall.isVideoCall() ) ||
                    ( conference != null && conference.isVideoConference() ) )
            {
                // If in a video call or conference, image share is not supported
                return new ArrayList<URI>();
            }
            else
            {
                // If in a audio call or conference, check if there isn't an outgoing video share
                ContentShareFilter filter = new ContentShareFilter().setIncoming(false).setType(ContentShare.Type.VIDEO_SHARE);
                List<ContentShare<?>> contentShares = ContentShareManager.getInstance().getContentShares(filter);

                // - If no video shares are available, allow image share
                // - Otherwise, don't allow image share
                if( ! contentShares.isEmpty() )
                    return new ArrayList<URI>();
            }
        }

        return nonRCSUris;
    }

    /**
     * Check if group quick share is supported for selected audio feature on call context
     *
     * @param peerURIs List of peer URIs
     * @param gcInfo Group chat information
     * @return A list with contacts supporting group quick share
     */
    public static List<URI> getPeersWithGroupAudioQuickShare(List<URI> peerURIs, GroupChatInfo gcInfo) {
        return getPeersWithGroupAudioQuickShare(peerURIs, gcInfo, false);
    }

    /**
     * Check if group quick share is supported for selected audio feature on call context
     *
     * @param peerURIs List of peer URIs
     * @param gcInfo Group chat information
     * @param sms If is a sms conversation
     * @return A list with contacts supporting group quick share
     */
    public static List<URI> getPeersWithGroupAudioQuickShare(List<URI> peerURIs, GroupChatInfo gcInfo, boolean sms) {
        List<URI> nonRCSUris;

        //Check Requirements
        if( ! SelfCapabilities.isQuickShareAvailable() )
        {
            return null;
        }

        if( WmcApplication.getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT )
        {
            return null;
        }

        //Get File Transfer peers only if not a sms conversation
        if (!sms) {
            // Outside SMS the group must support file transfer; a null result makes group quick
            // share unavailable.
            nonRCSUris = FeaturesAvailability.getPeersWithGroupFileTransfer(peerURIs, gcInfo);
        } else {
            nonRCSUris = peerURIs;
        }
        if( nonRCSUris == null )
        {
            return null;
        }

        WmcCall currentOIPCall = CallsManager.getInstance().getCurrentCall();
        WmcCall currentCSCall = CallsCSManager.getInstance().getCurrentCSCall();
        WmcConference conference = ConferenceManager.getInstance().getCurrentConference();
        // Any ongoing call or conference disables group audio quick share, signalled with an empty
        // list.
        if( currentOIPCall != null || currentCSCall != null || conference != null )
        {
            return new ArrayList<URI>();
        }

        return nonRCSUris;
    }
}
