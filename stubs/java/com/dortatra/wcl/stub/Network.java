// Engine stand-in: the network's other side.
package com.dortatra.wcl.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Engine stand-in: the network's other side. The start example and the tests act through these
 * methods as the remote party (the provisioning server, peers, the network). The engine never
 * answers for the remote party by itself.
 */
public final class Network {

    private Network() {
    }

    // -- provisioning server

    /**
     * The provisioning server sends a one-time code by SMS to msisdn; the engine calls this once
     * the user has given the number. Returns the code as sent.
     */
    public static String sendOtp(String msisdn) {
        return ProvisioningServer.sendOtp(msisdn);
    }

    /** The one-time code the user's phone received last (what the user reads from the SMS), or null. */
    public static String receivedOtp() {
        return ProvisioningServer.receivedOtp();
    }

    /** The provisioning server checks a code typed for msisdn; a right code is used up. */
    public static boolean checkOtp(String msisdn, String code) {
        return ProvisioningServer.checkOtp(msisdn, code);
    }

    /**
     * The operator's configuration server sends the device a configuration document; the engine
     * keeps it as its local configuration, which it reads at its next init.
     */
    public static void sendConfiguration(String document) throws IOException {
        java.io.File file = new java.io.File(com.dortatra.wcl.sdk.filestore.FileStore.fullpath(
                com.dortatra.wcl.COMLib.getInitConfiguration().getLocalConfigFilePath()));
        file.getParentFile().mkdirs();
        try (OutputStream out = new java.io.FileOutputStream(file)) {
            out.write(document.getBytes(StandardCharsets.UTF_8));
        }
    }

    // -- location shares

    /**
     * A peer shares a location: from (a contact, or a participant when peer is a group chat URI)
     * sends a place (label not null) or their own position. The share arrives in the engine's
     * history and the subscribers are told. Returns the share's id.
     */
    public static int receiveLocation(com.dortatra.wcl.URI from, com.dortatra.wcl.URI peer, double latitude,
            double longitude, String label) {
        com.dortatra.wcl.Location location = new com.dortatra.wcl.Location();
        location.setId(Engine.get().nextId());
        location.setIncoming(true);
        location.setFrom(from);
        location.setPeer(peer != null ? peer : from);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setLocationLabel(label);
        location.setLocationType(label != null ? com.dortatra.wcl.Location.LocationType.LOC_PLACE
                : com.dortatra.wcl.Location.LocationType.LOC_OWN_LOCATION);
        location.setNetworkId("loc-" + location.getId());
        location.setTimestamp(new java.util.Date());
        location.setState(com.dortatra.wcl.FileTransferInfo.State.FT_STATE_TRANSFERRED);
        ShadowGeolocationAPI.incoming(location, com.dortatra.wcl.GeolocationAPI.METHOD_MESSAGE);
        return location.getId();
    }

    /** The peer reports an outgoing location share delivered (displayed: also read). */
    public static boolean reportLocation(int shareId, boolean displayed) {
        return ShadowGeolocationAPI.changeState(shareId, displayed ? com.dortatra.wcl.FileTransferInfo.State.FT_STATE_DISPLAYED
                : com.dortatra.wcl.FileTransferInfo.State.FT_STATE_DELIVERED);
    }

    // -- subscribers and the login server

    /** The operator knows a subscriber who signs in with user and password. */
    public static void addSubscriber(String user, String password) {
        ProvisioningServer.addSubscriber(user, password);
    }

    /** The operator checks a subscriber's credentials. */
    public static boolean checkCredentials(String user, String password) {
        return ProvisioningServer.checkCredentials(user, password);
    }

    /**
     * Starts the operator's login server on this machine (127.0.0.1, a free port) and returns its
     * URL. A POST of {"user":{"authname":..., "password":...}} for a known subscriber answers 200
     * with the subscriber's configuration document; anything else answers 401.
     */
    public static String startLoginServer() throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/login", loginHandler());
        server.start();
        Engine.get().onReset(new Runnable() {
            @Override
            public void run() {
                server.stop(0);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/login";
    }

    /** The operator's login server's answer to one request (see {@link #startLoginServer()}), to serve at any address. */
    public static HttpHandler loginHandler() {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int code = HttpURLConnection.HTTP_UNAUTHORIZED;
                String body = "";
                try {
                    String request = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                    JSONObject user = new JSONObject(request).getJSONObject("user");
                    String name = user.getString("authname");
                    String password = user.getString("password");
                    if (checkCredentials(name, password)) {
                        code = HttpURLConnection.HTTP_OK;
                        body = subscriberConfig(name, password);
                    }
                } catch (Exception e) {
                    code = HttpURLConnection.HTTP_BAD_REQUEST;
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        };
    }

    /**
     * The operator's provisioning hands the engine this configuration value (key as the engine's
     * configuration names it, e.g. the store's catalogue address): the engine holds it from now on,
     * on top of every configuration it loads.
     */
    public static void operatorConfig(String key, String value) {
        Engine.get().<String, String>map("network.operatorConfig").put(key, value);
        Engine.get().config.put(key, value);
    }

    /** The configuration document the operator hands a signed-in subscriber. */
    public static String subscriberConfig(String user, String password) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<wap-provisioningdoc version=\"1.1\">\n"
                + "  <characteristic type=\"APPLICATION\">\n"
                + "    <characteristic type=\"PUBLIC_USER_IDENTITY_LIST\">\n"
                + "      <parm name=\"PUBLIC_USER_IDENTITY\" value=\"tel:" + user + "\"/>\n"
                + "    </characteristic>\n"
                + "    <characteristic type=\"APP_AUTH\">\n"
                + "      <parm name=\"UserName\" value=\"" + user + "\"/>\n"
                + "      <parm name=\"UserPwd\" value=\"" + password + "\"/>\n"
                + "    </characteristic>\n"
                + "    <characteristic type=\"SERVICES\">\n"
                + "      <parm name=\"ChatAuth\" value=\"1\"/>\n"
                + "      <parm name=\"ftAuth\" value=\"1\"/>\n"
                + "    </characteristic>\n"
                + "  </characteristic>\n"
                + "</wap-provisioningdoc>\n";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    // -- contacts: a peer's capabilities and presence, the network address book

    /**
     * The network reports peer's capabilities: the feature names it supports (e.g. "RCSEENABLED",
     * "RCSIM", "IPCALL", "VIDEO", "RCSIM-FT"); none for a peer that is not an RCS user.
     */
    public static void peerCapabilities(String peer, String... features) {
        com.dortatra.wcl.CapabilityAPI.networkCapabilities(new com.dortatra.wcl.URI(peer), features);
    }

    /** The network reports peer's presence: its alias and picture (a file path, or null). */
    public static void peerPresence(String peer, String alias, String picturePath) {
        com.dortatra.wcl.PresenceAPI.networkPresence(new com.dortatra.wcl.URI(peer), alias, picturePath);
    }

    /** The user's network address book holds a contact; the engine's next sync brings it in. */
    public static void nabContact(String displayName, String... numbers) {
        com.dortatra.wcl.NABContact contact = new com.dortatra.wcl.NABContact();
        contact.setDisplayName(displayName);
        String[] names = displayName == null ? new String[0] : displayName.trim().split(" ", 2);
        contact.setFirstName(names.length > 0 ? names[0] : "");
        contact.setSurname(names.length > 1 ? names[1] : "");
        java.util.List<com.dortatra.wcl.NABContactAddr> addrs = new java.util.ArrayList<>();
        for (String number : numbers) {
            addrs.add(new com.dortatra.wcl.NABContactAddr(number, 2, null));
        }
        contact.setNumbers(addrs);
        com.dortatra.wcl.NABAPI.networkContact(contact);
    }

    // -- calls: peers calling, answering, ending; shares and call composer data during a call

    /** The peer calls this device (video: a video call). False while not registered, already in a call with peer or blocked. */
    public static boolean incomingCall(String peer, boolean video) {
        return com.dortatra.wcl.CallEngine.get().incomingCall(new com.dortatra.wcl.URI(peer), video);
    }

    /** The called peer's phone rings. */
    public static boolean peerRinging(String peer) {
        return com.dortatra.wcl.CallEngine.get().peerRinging(new com.dortatra.wcl.URI(peer));
    }

    /** The called peer answers (video: with video, when the call is a video call). */
    public static boolean peerAnswers(String peer, boolean video) {
        return com.dortatra.wcl.CallEngine.get().peerAnswers(new com.dortatra.wcl.URI(peer), video);
    }

    /** The called peer declines the call. */
    public static boolean peerRejects(String peer) {
        return com.dortatra.wcl.CallEngine.get().peerRejects(new com.dortatra.wcl.URI(peer));
    }

    /** The peer ends the call (an incoming call not yet answered becomes a missed call). */
    public static boolean peerEndsCall(String peer) {
        return com.dortatra.wcl.CallEngine.get().peerEnds(new com.dortatra.wcl.URI(peer));
    }

    /** A cellular (CS) call with peer starts on the device (incoming: the peer calls). */
    public static boolean csCall(String peer, boolean incoming) {
        return com.dortatra.wcl.CallEngine.get().csCall(new com.dortatra.wcl.URI(peer), incoming);
    }

    /** The cellular call with peer is answered. */
    public static boolean csCallConnected(String peer) {
        return com.dortatra.wcl.CallEngine.get().csCallConnected(new com.dortatra.wcl.URI(peer));
    }

    /** The cellular call with peer ends. */
    public static boolean csCallEnds(String peer) {
        return com.dortatra.wcl.CallEngine.get().csCallEnds(new com.dortatra.wcl.URI(peer));
    }

    /** The peer puts the call on hold or takes it back. */
    public static boolean peerHolds(String peer, boolean hold) {
        return com.dortatra.wcl.CallEngine.get().peerHolds(new com.dortatra.wcl.URI(peer), hold);
    }

    /** The peer asks to turn the call into a video call (video true) or a voice call. */
    public static boolean peerRequestsCallType(String peer, boolean video) {
        return com.dortatra.wcl.CallEngine.get().peerRequestsCallType(new com.dortatra.wcl.URI(peer), video);
    }

    /** The peer accepts or rejects this device's request to turn the call into a video call. */
    public static boolean peerAnswersCallType(String peer, boolean accept) {
        return com.dortatra.wcl.CallEngine.get().peerAnswersCallType(new com.dortatra.wcl.URI(peer), accept);
    }

    /** The network measures the quality of the call with peer. */
    public static boolean callQuality(String peer, com.dortatra.wcl.CallDefinitions.MeanOpinionScore audio,
                                      com.dortatra.wcl.CallDefinitions.MeanOpinionScore video) {
        return com.dortatra.wcl.CallEngine.get().callQuality(new com.dortatra.wcl.URI(peer), audio, video);
    }

    /** A conference server invites this device to conference confUri with participants. */
    public static boolean incomingConference(String confUri, String subject, boolean video, String... participants) {
        java.util.List<com.dortatra.wcl.URI> peers = new java.util.ArrayList<>();
        for (String participant : participants) {
            peers.add(new com.dortatra.wcl.URI(participant));
        }
        return com.dortatra.wcl.CallEngine.get().incomingConference(new com.dortatra.wcl.URI(confUri), peers, subject, video);
    }

    /** A peer joins the conference (the URI of the conference as the engine reports it). */
    public static boolean peerJoinsConference(com.dortatra.wcl.URI confUri, String peer) {
        return com.dortatra.wcl.CallEngine.get().peerJoinsConference(confUri, new com.dortatra.wcl.URI(peer));
    }

    /** A peer leaves the conference or is removed from it. */
    public static boolean peerLeavesConference(com.dortatra.wcl.URI confUri, String peer) {
        return com.dortatra.wcl.CallEngine.get().peerLeavesConference(confUri, new com.dortatra.wcl.URI(peer));
    }

    /** The conference server ends the conference. */
    public static boolean conferenceEnds(com.dortatra.wcl.URI confUri) {
        return com.dortatra.wcl.CallEngine.get().conferenceEnds(confUri);
    }

    /** The peer of a call in progress sends the picture at path (a file on this device). */
    public static boolean incomingImageShare(String peer, String path) {
        return com.dortatra.wcl.CallEngine.get().incomingImageShare(new com.dortatra.wcl.URI(peer),
                new com.dortatra.wcl.sdk.filestore.FileStorePath(path));
    }

    /** The peer accepts (the picture is then sent) or rejects this device's picture share. */
    public static boolean peerAnswersImageShare(String peer, boolean accept) {
        return com.dortatra.wcl.CallEngine.get().peerAnswersImageShare(new com.dortatra.wcl.URI(peer), accept);
    }

    /** The peer of a call in progress starts sending live video. */
    public static boolean incomingVideoShare(String peer) {
        return com.dortatra.wcl.CallEngine.get().incomingVideoShare(new com.dortatra.wcl.URI(peer));
    }

    /** The peer accepts or rejects this device's video share. */
    public static boolean peerAnswersVideoShare(String peer, boolean accept) {
        return com.dortatra.wcl.CallEngine.get().peerAnswersVideoShare(new com.dortatra.wcl.URI(peer), accept);
    }

    /** The peer stops the video share (its own or the one it receives). */
    public static boolean peerEndsVideoShare(String peer) {
        return com.dortatra.wcl.CallEngine.get().peerEndsVideoShare(new com.dortatra.wcl.URI(peer));
    }

    /** The peer sends call composer data (before calling): subject, importance, location and picture file (null: none). */
    public static void incomingCallComposer(String peer, String subject, boolean important,
                                            com.dortatra.wcl.GeoURI location, String picture) {
        com.dortatra.wcl.api.callcomposer.CallComposerData data = new com.dortatra.wcl.api.callcomposer.CallComposerData();
        data.setComposerId(String.valueOf(Engine.get().nextId()));
        data.setPeer(new com.dortatra.wcl.URI(peer));
        data.setSubject(subject);
        data.setImportance(important ? com.dortatra.wcl.api.callcomposer.CallComposerData.CallImportance.IMPORTANT
                : com.dortatra.wcl.api.callcomposer.CallComposerData.CallImportance.STANDARD);
        data.setLocation(location);
        com.dortatra.wcl.api.callcomposer.CallComposerAPI.incomingData(data, picture);
    }

    /** The call composer data sent to peer and not yet received there. */
    public static java.util.List<com.dortatra.wcl.api.callcomposer.CallComposerData> callComposerSentTo(String peer) {
        return com.dortatra.wcl.api.callcomposer.CallComposerAPI.sentTo(new com.dortatra.wcl.URI(peer));
    }

    /** The peer's side receives the call composer data sent to it. */
    public static boolean peerReceivesCallComposer(String peer) {
        return com.dortatra.wcl.api.callcomposer.CallComposerAPI.peerReceived(new com.dortatra.wcl.URI(peer));
    }

    // -- chats: one-to-one and group chat messages, file transfers

    /** The peer from sends a chat message (an sms: URI sends an SMS). Returns it as the engine stored it. */
    public static com.dortatra.wcl.ChatMessage incomingChatMessage(com.dortatra.wcl.URI from, String text) {
        return com.dortatra.wcl.ChatAPI.receiveMessage(from, text);
    }

    /** The peer's device reports that the outgoing message id arrived. */
    public static boolean chatMessageDelivered(int id) {
        return com.dortatra.wcl.ChatAPI.reportState(id, com.dortatra.wcl.ChatMessage.State.STATE_DELIVERED);
    }

    /** The peer reports that they read the outgoing message id. */
    public static boolean chatMessageDisplayed(int id) {
        return com.dortatra.wcl.ChatAPI.reportState(id, com.dortatra.wcl.ChatMessage.State.STATE_DISPLAYED);
    }

    /** The network could not deliver the outgoing message id. */
    public static boolean chatMessageFailed(int id) {
        return com.dortatra.wcl.ChatAPI.reportState(id, com.dortatra.wcl.ChatMessage.State.STATE_FAILED);
    }

    /** No delivery report came in time for the outgoing message id. */
    public static boolean chatMessageTimeout(int id) {
        return com.dortatra.wcl.ChatAPI.reportTimeout(id);
    }

    /** The peer from starts or stops typing. */
    public static void chatIsTyping(com.dortatra.wcl.URI from, boolean typing) {
        com.dortatra.wcl.ChatAPI.reportIsTyping(from, typing);
    }

    /** The peer from sends a flash message (shown at once, not stored). */
    public static void incomingFlashMessage(com.dortatra.wcl.URI from, String text) {
        com.dortatra.wcl.api.flashmessage.FlashMessageAPI.deliver(com.dortatra.wcl.ChatAPI.flashMessage(from, text));
    }

    /** The peer from invites the user to a new group chat with subject and the others. */
    public static com.dortatra.wcl.GroupChatInfo incomingGroupChat(com.dortatra.wcl.URI from, String subject,
                                                                   com.dortatra.wcl.URI... others) {
        return com.dortatra.wcl.GroupChatAPI.receiveGroupChat(from, subject, java.util.Arrays.asList(others));
    }

    /** The participant from sends a message to the group chat group. */
    public static com.dortatra.wcl.GroupChatMessage incomingGroupChatMessage(com.dortatra.wcl.URI group,
                                                                             com.dortatra.wcl.URI from, String text) {
        return com.dortatra.wcl.GroupChatAPI.receiveMessage(group, from, text);
    }

    /** The participant (null: every participant) received the outgoing group message id. */
    public static boolean groupChatMessageDelivered(int id, com.dortatra.wcl.URI participant) {
        return com.dortatra.wcl.GroupChatAPI.reportState(id, participant, com.dortatra.wcl.ChatMessage.State.STATE_DELIVERED);
    }

    /** The participant (null: every participant) read the outgoing group message id. */
    public static boolean groupChatMessageDisplayed(int id, com.dortatra.wcl.URI participant) {
        return com.dortatra.wcl.GroupChatAPI.reportState(id, participant, com.dortatra.wcl.ChatMessage.State.STATE_DISPLAYED);
    }

    /** Participants join the group chat group. */
    public static boolean groupChatJoined(com.dortatra.wcl.URI group, com.dortatra.wcl.URI... participants) {
        return com.dortatra.wcl.GroupChatAPI.reportParticipants(group, java.util.Arrays.asList(participants),
                com.dortatra.wcl.GroupChatParticipant.GroupChatParticipantState.GCP_STATE_CONNECTED);
    }

    /** Participants leave (or are removed from) the group chat group. */
    public static boolean groupChatLeft(com.dortatra.wcl.URI group, com.dortatra.wcl.URI... participants) {
        return com.dortatra.wcl.GroupChatAPI.reportParticipants(group, java.util.Arrays.asList(participants),
                com.dortatra.wcl.GroupChatParticipant.GroupChatParticipantState.GCP_STATE_LEFT);
    }

    /** A participant changes the subject (topic) of the group chat group. */
    public static boolean groupChatSubject(com.dortatra.wcl.URI group, String subject) {
        return com.dortatra.wcl.GroupChatAPI.reportSubject(group, subject);
    }

    /** The participant from of the group chat group starts or stops typing. */
    public static void groupChatIsTyping(com.dortatra.wcl.URI group, com.dortatra.wcl.URI from, boolean typing) {
        com.dortatra.wcl.GroupChatAPI.reportIsTyping(group, from, typing);
    }

    /** The peer from offers a file (mimeType null: from its name); it waits for the user to accept. */
    public static com.dortatra.wcl.FileTransferInfo incomingFile(com.dortatra.wcl.URI from, String fileName,
                                                                 String mimeType, byte[] content) {
        return com.dortatra.wcl.FileTransferAPI.receiveFile(from, from, fileName, mimeType, content);
    }

    /**
     * The peer from (a tel: or sms: URI) sends an MMS with subject and one part (fileName, mimeType,
     * content): its notification arrives first while the engine downloads the message.
     */
    public static com.dortatra.wcl.FileTransferInfo incomingMms(com.dortatra.wcl.URI from, String subject,
                                                                String fileName, String mimeType, byte[] content) {
        wit.com.google.android.mms.pdu.EncodedStringValue sender = new wit.com.google.android.mms.pdu.EncodedStringValue(from.getUsername());
        wit.com.google.android.mms.pdu.PduPart part = new wit.com.google.android.mms.pdu.PduPart();
        part.setContentType(mimeType.getBytes());
        part.setName(fileName.getBytes());
        part.setContentLocation(fileName.getBytes());
        part.setData(content);
        wit.com.google.android.mms.pdu.PduBody body = new wit.com.google.android.mms.pdu.PduBody();
        body.addPart(part);
        wit.com.google.android.mms.pdu.RetrieveConf message = new wit.com.google.android.mms.pdu.RetrieveConf();
        message.setFrom(sender);
        message.setSubject(new wit.com.google.android.mms.pdu.EncodedStringValue(subject));
        message.setBody(body);
        byte[] retrieved = new wit.com.google.android.mms.pdu.PduComposer(null, message).make();
        wit.com.google.android.mms.pdu.NotificationInd notification = new wit.com.google.android.mms.pdu.NotificationInd();
        notification.setFrom(sender);
        notification.setSubject(new wit.com.google.android.mms.pdu.EncodedStringValue(subject));
        notification.setMessageSize(retrieved.length);
        notification.setContentLocation(("mms-" + System.nanoTime()).getBytes());
        return com.dortatra.wcl.FileTransferAPI.receiveMms(com.dortatra.wcl.URIUtils.convertURI(from,
                com.dortatra.wcl.URIUtils.Schema.SCHEMA_MMS), new wit.com.google.android.mms.pdu.PduComposer(null, notification).make(), retrieved);
    }

    /** The participant from offers a file to the group chat group. */
    public static com.dortatra.wcl.FileTransferInfo incomingGroupFile(com.dortatra.wcl.URI group, com.dortatra.wcl.URI from,
                                                                      String fileName, String mimeType, byte[] content) {
        return com.dortatra.wcl.FileTransferAPI.receiveFile(group, from, fileName, mimeType, content);
    }

    /** The peer has sent (an incoming file) or the network has taken (an outgoing one) transferred bytes of file id. */
    public static boolean fileTransferProgress(int id, long transferred) {
        return com.dortatra.wcl.FileTransferAPI.reportProgress(id, transferred);
    }

    /**
     * The peer has sent all of the accepted file id (the engine saves it where the user accepted it),
     * or the network has taken all of the outgoing file id.
     */
    public static boolean fileTransferCompleted(int id) {
        return com.dortatra.wcl.FileTransferAPI.reportReceived(id);
    }

    /** The peer's device received the outgoing file id. */
    public static boolean fileTransferDelivered(int id) {
        return com.dortatra.wcl.FileTransferAPI.reportState(id, com.dortatra.wcl.FileTransferInfo.State.FT_STATE_DELIVERED);
    }

    /** The peer opened the outgoing file id. */
    public static boolean fileTransferDisplayed(int id) {
        return com.dortatra.wcl.FileTransferAPI.reportState(id, com.dortatra.wcl.FileTransferInfo.State.FT_STATE_DISPLAYED);
    }

    /** The transfer id failed in the network. */
    public static boolean fileTransferFailed(int id) {
        return com.dortatra.wcl.FileTransferAPI.reportState(id, com.dortatra.wcl.FileTransferInfo.State.FT_STATE_FAILED);
    }

    /** The peer cancelled the transfer id. */
    public static boolean fileTransferCancelled(int id) {
        return com.dortatra.wcl.FileTransferAPI.reportState(id, com.dortatra.wcl.FileTransferInfo.State.FT_STATE_CANCELLED_REMOTELY);
    }

    /** The files the user sent to peer, as the network took them. */
    public static java.util.List<com.dortatra.wcl.FileTransferInfo> filesSentTo(com.dortatra.wcl.URI peer) {
        java.util.Map<Integer, com.dortatra.wcl.FileTransferInfo> all = Engine.get().map("filetransfer.transfers");
        java.util.List<com.dortatra.wcl.FileTransferInfo> sent = new java.util.ArrayList<>();
        synchronized (all) {
            for (com.dortatra.wcl.FileTransferInfo info : all.values()) {
                if (!info.isIncoming() && peer.equals(info.getPeer())) {
                    sent.add(info);
                }
            }
        }
        return sent;
    }

    // -- the operator's system requests (upgrade information)

    /** The network sends the user's client a system request of systemType (e.g. the upgrade information) with its data. */
    public static void systemRequest(String systemType, String systemData) {
        com.dortatra.wcl.api.eucr.EUCRAPI.deliverSystemRequest(systemType, systemData);
    }
}
