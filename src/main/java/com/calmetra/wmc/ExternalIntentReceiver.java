/*
 * Turns intents from other apps into actions of the messaging client: 1:1 chats, SMS/XMS
 * broadcasts, group chats, file or vCard shares, and IP voice or video calls. onCreate waits until
 * the configuration cache holds a usable configuration. processOnCreate then reads the launching
 * intent's action, data URI and type once, and either starts the target screen directly or opens a
 * multi-number contact picker. The picker reply returns to onActivityResult under request code 8.
 * That method re-reads the original intent to decide whether to share files, vCards or text with
 * the picked numbers. Screens it starts get FLAG_ACTIVITY_NEW_TASK added through
 * setExternalIntentReceiverFlags.
 */
package com.calmetra.wmc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatMessage.Tech;
import com.dortatra.wcl.Configuration;
import com.dortatra.wcl.GroupChatAPI;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatParticipantsBundle;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesControllerCallback;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.capabilities.FeaturesAvailability;
import com.calmetra.wmc.chats.TechUtils;
import com.calmetra.wmc.chats.controllers.ChatControllerCallback;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactValues.ContactsListFilter;
import com.calmetra.wmc.contacts.ContactValues.ContactsListMode;
import com.calmetra.wmc.contacts.list.entities.ContactListData;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.ObjectPrinter;
import com.calmetra.wmc.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This Activity is used to receive intents from the outside such as from Contacts application or
 * other external application
 *
 */
public class ExternalIntentReceiver extends BaseActivity implements CapabilitiesControllerCallback, ChatControllerCallback {

    /**
     * Set once processOnCreate starts, so the intent is handled only once even if both the
     * configuration listener and the direct check in onCreate reach it.
     */
    private boolean mTaskExecuted = false;

    /**
     * Kept so onDestroy can remove a listener that is still waiting for configuration when the
     * activity goes away.
     */
    private ConfigurationCache.IConfigurationSubscriber mConfigSubscriber;

    {
        // Instance initializer setting the inherited log tag used by every log call in this class.
        TAG = "ExternalIntentReceiver";
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset on each creation; processOnCreate flips it to true before it reads the intent.
        mTaskExecuted = false;
        // The listener ignores updates until isValid passes, then removes itself and handles the
        // intent; returning early leaves it subscribed for the next update.
        ConfigurationCache.IConfigurationSubscriber subscriber = new ConfigurationCache.IConfigurationSubscriber() {
            @Override
            public void onConfigurationUpdated(Configuration configuration, boolean fullConfig) {
                if (!isValid(configuration)) {
                    ReportManagerAPI.warn(TAG, "Configuration is not ready yet. Waiting for it to ba available");
                    return;
                } else {
                    ConfigurationCache.INSTANCE.unsubscribeConfiguration(this);
                    processOnCreate(savedInstanceState);
                }
            }
        };

        // Subscribing before checking hasConfig means a configuration arriving between the two
        // calls still reaches the listener, and mTaskExecuted keeps the intent from being handled
        // twice if both paths run.
        ConfigurationCache.INSTANCE.subscribeConfiguration(subscriber);
        mConfigSubscriber = subscriber;
        // When the cache already holds a configuration, the listener is dropped and the intent
        // handled at once; this path checks hasConfig only, not isValid.
        if (ConfigurationCache.INSTANCE.hasConfig()) {
            ConfigurationCache.INSTANCE.unsubscribeConfiguration(subscriber);
            processOnCreate(savedInstanceState);
        } else {
            ReportManagerAPI.warn(TAG, "Configuration is not ready yet. Waiting for it to ba available");
        }
    }

    /**
     * A configuration counts as usable only if it is non-null and its LBO P-CSCF address entry is
     * present and non-empty; a missing key (ConfigNotFound) is treated like an empty one.
     */
    private boolean isValid(Configuration config) {
        boolean valid = false;
        if (config != null) {
            try {
                String imsLboPcscfAddress = config.getString("/application/lbo_p-cscf_address/address");
                if (!TextUtils.isEmpty(imsLboPcscfAddress)) {
                    valid = true;
                }
            } catch (Configuration.ConfigNotFound e) {
            }
        }
        return valid;
    }

    /**
     * Dispatches on the launching intent. A non-null savedInstanceState means the activity is
     * being recreated, so the intent is not handled again.
     */
    private void processOnCreate(Bundle savedInstanceState) {
        if (!mTaskExecuted) {
            ReportManagerAPI.debug(TAG, "processOnCreate. savedInstanceState=" + savedInstanceState);
            mTaskExecuted = true;
            Intent intent = getIntent();
            if (intent != null && savedInstanceState == null) {

                String action = intent.getAction();
                String mimetype = intent.getType();
                String dataString = intent.getDataString();
                Uri uri = intent.getData();

                // Intents from the contacts app may carry only a Data row URI; when no type was
                // given and the URI's authority is the contacts Data authority, the type is looked
                // up from that row so the ACTION_VIEW branch can match it.
                if (TextUtils.isEmpty(mimetype)
                        && uri != null
                        && ContactsContract.Data.CONTENT_URI.getAuthority().equals(uri.getAuthority())) {
                    mimetype = ContactManager.getInstance().getMimeTypeFromDataUri(uri);
                }

                ReportManagerAPI.info(TAG, "External intent received: " + ObjectPrinter.toString(intent));

                // Start SMS, XMS or Group Chat
                if (Intent.ACTION_SENDTO.equals(action) && (dataString.startsWith("sms") || dataString.startsWith("smsto"))) {
                    String message = intent.hasExtra("sms_body") ? intent.getStringExtra("sms_body") : "";
                    String number = uri.getSchemeSpecificPart();

                    // With no number in the URI, a text opens the picker for IM; otherwise a
                    // sendto extra may carry the recipients; with neither, the activity exits.
                    if (TextUtils.isEmpty(number)) {
                        if (!TextUtils.isEmpty(message)) {
                            ContactsListFilter[] filters = createPickerFilter(true);
                            pickMultiNumber(CapabilityService.IM, filters);
                        } else if (intent.hasExtra("sendto")) {
                            // Multiple recipients message
                            Object recipientsObj = intent.getExtras().get("sendto");
                            if (recipientsObj == null || !(recipientsObj instanceof ArrayList<?>)) {
                                exit(new StringBuilder("Invalid numbers received: ").append(recipientsObj).toString());
                            } else {
                                ArrayList<?> recipients = (ArrayList<?>) recipientsObj;
                                // Only a non-empty list whose first entry is a String is parsed;
                                // every entry is then turned into text with toString before
                                // matching.
                                if (!recipients.isEmpty() && recipients.get(0) instanceof String) {
                                    Matcher matcher;
                                    String[] contact;
                                    // A set, so the same number listed twice becomes one
                                    // recipient.
                                    HashSet<URI> numbers = new HashSet<>();
                                    // Each recipient must end in digits, a semicolon, an optional
                                    // plus and digits that may be single-space separated; for
                                    // example "7;+12 34" matches and splits into "7" and "+12 34",
                                    // and only the part after the semicolon is validated and kept.
                                    Pattern pattern = Pattern.compile("(^|\\s+)\\d+\\s?;\\s?\\+?(\\s?\\d)*$");

                                    for (Object recipient : recipients) {
                                        String recipientStr = recipient.toString();
                                        matcher = pattern.matcher(recipientStr);
                                        if (matcher.find()) {
                                            contact = recipientStr.split(";");
                                            if (PhoneNumberUtils.isValidNumber(contact[1]))
                                                numbers.add(new URI(contact[1]));
                                        } else {
                                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Invalid recipient: " + recipientStr);
                                        }
                                    }

                                    // If no entry survives validation the activity exits;
                                    // otherwise the numbers start an XMS conversation with no
                                    // preset text.
                                    if (numbers.isEmpty()) {
                                        exit("Invalid numbers received: empty");
                                    } else {
                                        startChat(null, TechUtils.getXmsTech(), Utils.toArray(numbers, URI[].class));
                                        finish();
                                    }
                                } else {
                                    exit(new StringBuilder("Invalid numbers received: ").append(recipients).toString());
                                }
                            }
                        } else {
                            exit("Invalid number received: " + number);
                        }
                    } else {
                        String[] contactPoints;
                        // Several recipients in one URI are separated by semicolons, e.g.
                        // "smsto:111;222" gives the contact points "111" and "222", each validated
                        // in the String overload of startChat.
                        if (number.contains(";")) {
                            contactPoints = number.split(";");
                        } else {
                            contactPoints = new String[]{number};
                        }
                        // An empty body becomes null so the conversation opens without prefilled
                        // text.
                        startChat(TextUtils.isEmpty(message) ? null : message, Tech.TECH_NONE, contactPoints);
                        finish();
                    }
                } else if (Intent.ACTION_VIEW.equals(action)) {
                    // Start Chat from contact page

                    String number = uri.getSchemeSpecificPart();

                    // A scheme-specific part that is already a valid number opens a chat directly;
                    // otherwise the number is resolved from the contacts Data row and the mimetype
                    // chooses the action.
                    if (TextUtils.isEmpty(number) || !PhoneNumberUtils.isValidNumber(number)) {
                        number = ContactManager.getInstance().getNumberFromDataUri(uri);
                        if (!TextUtils.isEmpty(number) && PhoneNumberUtils.isValidNumber(number)) {
                            // Each custom contacts mimetype maps to one action: chat, IM file
                            // transfer, location push, voice call or video call, with the generic
                            // call type also giving a voice call; an unmatched type only finishes.
                            if ("vnd.android.cursor.item/vnd.it.fastweb.tryllo.chat".equals(mimetype)) {
                                startActivity(setExternalIntentReceiverFlags(IntentCreator.Chat.openChat(getApplicationContext(),
                                        new URI(number))));
                            } else if ("vnd.android.cursor.item/vnd.it.fastweb.tryllo.filetransfer".equals(mimetype)) {
                                startActivity(setExternalIntentReceiverFlags(IntentCreator.FileTransfer.startFileTransfer(
                                        getApplicationContext(), new URI(number), Tech.TECH_IM)));
                            } else if ("vnd.android.cursor.item/vnd.it.fastweb.tryllo.geopush".equals(mimetype)) {
                                startActivity(setExternalIntentReceiverFlags(IntentCreator.Location.startGeolocationPush(getApplicationContext(), new URI(number))));
                            } else if ("vnd.android.cursor.item/vnd.it.fastweb.tryllo.ipvoicecall".equals(mimetype)) {
                                startIpVoiceCall(number);
                            } else if ("vnd.android.cursor.item/vnd.it.fastweb.tryllo.ipvideocall".equals(mimetype)) {
                                startIPVideoCall(number);
                            } else if ("vnd.android.cursor.item/vnd.it.fastweb.tryllo.call".equals(mimetype)) {
                                startIpVoiceCall(number);
                            }
                            finish();
                        } else {
                            // No usable number was found, so the user picks recipients instead and
                            // the result comes back to onActivityResult.
                            ContactsListFilter[] filters = createPickerFilter(true);
                            pickMultiNumber(CapabilityService.IM, filters);
                        }
                    } else {
                        startChat(null, Tech.TECH_NONE, new URI(number));
                        finish();
                    }
                } else if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                    // Pick recipients to share text or files with

                    ContactsListFilter[] filters = createPickerFilter(false);
                    // Plain text seeds the picker with IM and a stream extra with file transfer;
                    // the service only configures the picker, since onActivityResult re-reads the
                    // original intent to decide what to send.
                    if ("text/plain".equals(mimetype)) {
                        pickMultiNumber(CapabilityService.IM, filters);
                    } else if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                        pickMultiNumber(CapabilityService.FILE_TRANSFER, filters);
                    } else {
                        exit("Invalid action. The intent cannot be handled");
                    }
                } else if ("android.intent.action.CALL_PRIVILEGED".equals(action)) {
                    // A privileged call intent starts an IP voice call to the URI's
                    // scheme-specific part, which also finishes the activity.
                    if (uri == null) {
                        exit(new StringBuilder("Invalid number received: ").append(uri).toString());
                    } else {
                        String number = uri.getSchemeSpecificPart();
                        if (TextUtils.isEmpty(number)) {
                            exit(new StringBuilder("Invalid number received: ").append(number).toString());
                        } else {
                            startIpVoiceCall(number);
                        }
                    }
                } else {
                    exit("Invalid action. The intent cannot be handled");
                }
            }
        }
    }

    // /
    // / OVERRIDE METHODS
    // /

    @Override
    public void onDestroy() {
        // Drops the configuration listener in case it is still registered because configuration
        // never became usable while the activity was alive.
        if (mConfigSubscriber != null) {
            ConfigurationCache.INSTANCE.unsubscribeConfiguration(mConfigSubscriber);
        }
        super.onDestroy();
    }

    /**
     * Handles the picker reply for request code 8; any other code, a result other than RESULT_OK
     * or missing data, exits. The recipients come from one of three extras, checked in order: a
     * single phone number, a set of numbers, or an existing chat URI; the subject is read
     * alongside them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((getIntent() != null) && (requestCode == 8) && (resultCode == android.app.Activity.RESULT_OK) && (data != null)) {
            HashSet<URI> destNumbers = new HashSet<URI>();
            if (data.hasExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER")) {
                URI destNumber = (URI) data.getSerializableExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER");
                destNumbers.add(destNumber);
            } else if (data.hasExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBERS")) {
                // The numbers extra is cast to a HashSet of URI; if the key holds null,
                // destNumbers becomes null and the check below exits.
                destNumbers = (HashSet<URI>) data.getExtras().get(
                        "it.fastweb.tryllo.intent.extra.PHONE_NUMBERS");
            } else if (data.getExtras().containsKey("it.fastweb.tryllo.intent.extra.CHAT_URI")) {
                URI destNumber = (URI) data.getSerializableExtra("it.fastweb.tryllo.intent.extra.CHAT_URI");
                destNumbers.add(destNumber);
            }
            String subject = data.getStringExtra("it.fastweb.tryllo.intent.extra.SUBJECT");
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Destination number(s): " + destNumbers);

            // Also covers a reply carrying none of the three extras, which leaves the set empty.
            if ((destNumbers == null) || destNumbers.isEmpty()) {
                exit("Destination numbers are not available");
            } else {
                URI[] numbers = Utils.toArray(destNumbers, URI[].class);
                Intent intent = getIntent();
                String action = intent.getAction();
                String mimetype = intent.getType();

                // The picker reply carries only recipients and a subject, so what to send is
                // decided by re-reading the intent that started this activity.
                if (Intent.ACTION_SENDTO.equals(action)
                        || Intent.ACTION_SEND.equals(action)
                        || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                    // Start the file sharing with groupFT api.
                    if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                        ArrayList<Uri> uriList;

                        // SEND carries one stream Uri and SEND_MULTIPLE a list; both end up in one
                        // list, e.g. a single shared image gives a list of size one.
                        if (Intent.ACTION_SEND.equals(action)) {
                            uriList = new ArrayList<Uri>();
                        } else {
                            uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                        }

                        if (Intent.ACTION_SEND.equals(action)) {
                            uriList.add((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
                        }

                        // vCard streams go through the vCard share flow; other streams, such as
                        // images, are handed with recipients and subject to
                        // ProcessingExternalReceivedImages working on this activity.
                        if ("text/x-vcard".equals(mimetype)) {
                            startVCardShareFromUri(numbers, uriList, subject);
                            finish();
                        } else {
                            new ProcessingExternalReceivedImages(getActivity(),
                                    uriList, numbers, subject).execute();
                        }

                    } else if ("text/plain".equals(mimetype)
                            || intent.hasExtra(Intent.EXTRA_TEXT)
                            || intent.hasExtra("sms_body")) {
                        String message;
                        // EXTRA_TEXT wins over sms_body; with neither, as for a bare text/plain
                        // type, the message is null.
                        if (intent.hasExtra(Intent.EXTRA_TEXT)) {
                            message = intent.getStringExtra(Intent.EXTRA_TEXT);
                        } else if (intent.hasExtra("sms_body")) {
                            message = intent.getStringExtra("sms_body");
                        } else {
                            message = null;
                        }

                        sendMessageShare(message, numbers);
                        finish();
                    } else {
                        finish();
                    }
                } else if (Intent.ACTION_VIEW.equals(action)) {
                    Uri intentData = intent.getData();
                    // Only a VIEW intent whose data is exactly the bare sms: URI sends a message,
                    // with text chosen as in the SEND case; any other VIEW intent only finishes.
                    if ((intentData != null) && Uri.parse("sms:").equals(intent.getData())) {
                        String message = intent.hasExtra(Intent.EXTRA_TEXT) ? intent.getStringExtra(Intent.EXTRA_TEXT)
                                : intent.hasExtra("sms_body") ? intent.getStringExtra("sms_body") : null;

                        sendMessageShare(message, numbers);
                    }
                    finish();
                } else {
                    finish();
                }
            }
        } else {
            exit("Invalid intent received");
        }
    }

    // /
    // / PRIVATE METHODS
    // /

    /**
     * Send the message share
     *
     * @param message   the message
     * @param peerAddrs the peer address
     */
    private void sendMessageShare(String message, URI[] peerAddrs) {
        // A single group chat URI, as returned through the chat URI extra, reopens that group chat
        // with the message prefilled.
        if (peerAddrs.length == 1 && peerAddrs[0] != null && GroupChatUtils.isGroupChatURI(peerAddrs[0])) {
            URI gcURI = peerAddrs[0];
            ReportManagerAPI.debug(TAG, "send message: " + message + " to existing groupchat: " + gcURI);
            startActivity(setExternalIntentReceiverFlags(IntentCreator.Chat.openGroupChat(getApplicationContext(), gcURI, message)));
        } else {
            Tech tech;
            // Several numbers or one plain number: IM when every peer can create group chats,
            // otherwise the XMS tech; for example three peers with two capable gives XMS.
            if (hasGroupChat(peerAddrs)) {
                tech = Tech.TECH_IM;
            } else {
                tech = TechUtils.getXmsTech();
            }

            ReportManagerAPI.debug(TAG, "send message: " + message + " with tech: " + tech + " to numbers: " + peerAddrs);
            startChat(message, tech, peerAddrs);
        }
    }

    /**
     * Start vcard share
     *
     * @param peerAddrs the peer address
     * @param copyList  the list of vcards
     * @param subject   the subject
     */
    private void startVCardShareFromUri(URI[] peerAddrs, final ArrayList<Uri> copyList, String subject) {
        // Arrays.asList wraps the array as a fixed-size list, so numbers has the same length as
        // peerAddrs.
        List<URI> numbers = Arrays.asList(peerAddrs);
        ReportManagerAPI.debug(TAG, "send vcard file to numbers: " + numbers);
        // More than one recipient: if every one supports group file transfer, a new RCS group chat
        // is created and the vCards are shared into it; otherwise the vCards go to the numbers
        // directly.
        if (numbers.size() > 1) {

            List<URI> urisGCCapable = FeaturesAvailability.getPeersWithGroupFileTransfer(numbers, null);
            if (urisGCCapable != null && urisGCCapable.size() == numbers.size()) {
                // All contacts support group file transfer, so share through a new group chat

                ReportManagerAPI.debug(TAG, "start new groupchat to send vcard file");
                // The share is started from this callback, using the URI carried by the group chat
                // info it receives.
                GroupChatAPI.GroupChatUpdatedCallback gcUpdatedCallback = new GroupChatAPI.GroupChatUpdatedCallback() {
                    @Override
                    public void onGroupChatUpdated(GroupChatInfo gcInfo) {
                        startActivity(setExternalIntentReceiverFlags(IntentCreator.VCardShare.startVCardShare(
                                getApplicationContext(), copyList, gcInfo.getUri())));
                    }
                };

                // A null subject becomes empty because it is turned into bytes with getBytes,
                // which needs a non-null string.
                if (subject == null) {
                    subject = "";
                }
                GroupChatAPI.startGroupChat(gcUpdatedCallback, GroupChatInfo.GroupChatType.GC_TYPE_RCS, Utils.toHashSet(peerAddrs), subject.getBytes());

            } else {
                ReportManagerAPI.debug(TAG, "start sending vcard files to each number separatly");
                startActivity(setExternalIntentReceiverFlags(IntentCreator.VCardShare.startVCardShare(
                        getApplicationContext(), copyList, peerAddrs)));
            }
        } else if (numbers.size() == 1) {
            // One recipient that is a group chat URI gets the share inside that existing chat, and
            // one plain number gets a direct share; a null entry does nothing, and an empty array
            // only logs a warning.
            URI gcURI = numbers.get(0);
            ReportManagerAPI.debug(TAG, "single number: " + gcURI);
            if (gcURI != null) {
                if (GroupChatUtils.isGroupChatURI(gcURI)) {
                    ReportManagerAPI.debug(TAG, "share file to current existing groupchat");
                    startActivity(setExternalIntentReceiverFlags(IntentCreator.VCardShare.startVCardShare(
                            getApplicationContext(), copyList, gcURI)));
                } else {
                    ReportManagerAPI.debug(TAG, "start sending files to single number");
                    startActivity(setExternalIntentReceiverFlags(IntentCreator.VCardShare.startVCardShare(
                            getApplicationContext(), copyList, peerAddrs)));
                }

            }
        } else {
            ReportManagerAPI.warn(TAG, "unhandled share action");
        }
    }

    /**
     * Check if has group chat
     *
     * @param peers the list of peers
     *
     * @return true if every peer supports group chat creation
     */
    private boolean hasGroupChat(URI[] peers) {
        // Counts the peers FeaturesAvailability reports as able to create group chats; the result
        // is true only when that count equals the number of peers.
        List<URI> peersWithGroupChatCreation = FeaturesAvailability
                .getPeersWithGroupChatCreation(Arrays.asList(peers));
        return peersWithGroupChatCreation != null && peersWithGroupChatCreation.size() == peers.length;
    }

    /**
     * Start chat
     *
     * @param message       the message
     * @param tech          the tech
     * @param contactPoints the contact points
     */
    private void startChat(String message, Tech tech, String... contactPoints) {
        // Invalid strings are dropped and duplicates merged, e.g. {"111", "111", "x"} gives one
        // URI when "111" passes validation and "x" does not; an empty result makes the URI
        // overload exit.
        Set<URI> numbersSet = new HashSet<>();
        for (String contactPoint : contactPoints) {
            if (PhoneNumberUtils.isValidNumber(contactPoint))
                numbersSet.add(new URI(contactPoint));
        }
        startChat(message, tech, numbersSet.toArray(new URI[numbersSet.size()]));
    }

    /**
     * Open a 1:1 chat, SMS, XMS or group chat with several recipients
     *
     * @param message       Message content
     * @param tech          Message tech
     * @param contactPoints Recipients
     */
    @SuppressWarnings({"ConstantConditions"})
    private void startChat(String message, Tech tech, URI... contactPoints) {
        // No recipients left after filtering ends the activity with a warning.
        if (contactPoints.length == 0) {
            exit("Invalid recipients received: " + contactPoints);
        } else {
            Intent intent;
            // One recipient opens a 1:1 conversation, prefilled when there is a message; the
            // trailing boolean is true with text and false without.
            if (contactPoints.length == 1) {
                // Start regular chat
                if (!TextUtils.isEmpty(message)) {
                    intent = IntentCreator.Chat.openChat(getApplicationContext(), contactPoints[0], tech, message, true);
                } else {
                    intent = IntentCreator.Chat.openChat(getApplicationContext(), contactPoints[0], tech, false);
                }
            } else {
                // Start aggregated group chat
                if (TechUtils.isXms(tech)) {
                    intent = IntentCreator.Chat.startSmsBroadcast(this, message, contactPoints);
                } else {
                    intent = IntentCreator.Chat.startGroupChat(this, message, contactPoints);
                }
            }
            if (intent != null) {
                startActivity(setExternalIntentReceiverFlags(intent));
            }
        }
    }

    /**
     * Opens contacts picker
     *
     * @param defaultService the default Service
     * @param filters        the filter
     */
    private void pickMultiNumber(CapabilityService defaultService, ContactsListFilter... filters) {
        // The picker limit is one less than the configured maximum group chat size, e.g. a maximum
        // of 10 allows 9 picks.
        int limit = ConfigurationCache.INSTANCE.getMaxGroupChatSize() - 1;
        ContactListData.Builder builder = new ContactListData.Builder(ContactsListMode.PICK_MULTI_PHONE_NUMBER)
                .setShowSubject(2)
                .setPickerService(defaultService)
                .setPickerLimit(limit);

        // Request code 8 is the one onActivityResult checks for before using the reply.
        startActivityForResult(putIntentExtraForExternalContactPicker(
                IntentCreator.Contacts.picker(getApplication(), builder.build(), filters)), 8);
    }

    /**
     * Prepares the intent for the external contact picker; currently returns it unchanged
     *
     * @param intent the intent
     *
     * @return the intent
     */
    private Intent putIntentExtraForExternalContactPicker(Intent intent) {
        return intent;
    }

    /**
     * Creates the picker filter
     *
     * @param textShare flag true if is text shared
     *
     * @return the picker filter
     */
    private ContactsListFilter[] createPickerFilter(boolean textShare) {
        ContactsListFilter filter[] = {ContactsListFilter.ANDROID_JOYN,
                ContactsListFilter.ANDROID_ALL, ContactsListFilter.ANDROID_FAVORITES
        };
        return filter;
    }


    /**
     * Performs an audio call
     *
     * @param contactPoint the contact point
     */
    private void startIpVoiceCall(String contactPoint) {
        // Builds a URI from the raw number, asks CallsManager for a voice call and finishes this
        // activity.
        CallsManager.getInstance().makeVoiceCall(new URI(contactPoint));
        finish();
    }

    /**
     * Performs a video call
     *
     * @param contactPoint the contact point
     */
    private void startIPVideoCall(String contactPoint) {
        // Same as the voice path but asks CallsManager for a video call before finishing.
        CallsManager.getInstance().makeVideoCall(new URI(contactPoint));
        finish();
    }

    /**
     * Exits the activity
     *
     * @param reason the reason
     */
    private void exit(String reason) {
        // Logs the reason at warning level, then finishes, so a rejected intent leaves no screen
        // of this activity open.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, reason);
        finish();
    }

    /**
     * Sets the external intent receiver flags
     *
     * @param intent the intent to be processed
     *
     * @return the intent modified
     */
    private Intent setExternalIntentReceiverFlags(Intent intent) {
        // ORs FLAG_ACTIVITY_NEW_TASK into the flags already set, keeping them, and returns the
        // same intent object so it can be passed straight to startActivity.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    // /
    // / INTERFACE METHODS
    // /

    @Override
    public FragmentActivity getActivity() {
        // Returns this activity; the image share at the stream branch is built on it.
        return this;
    }

    /**
     * The chat and capability callbacks from here down are empty; this activity reacts to none of
     * them.
     */
    @Override
    public void updateChatMessage(ChatMessage message) {

    }

    @Override
    public void addGroupChatMessage(GroupChatMessage gcMessage) {

    }

    @Override
    public void updateGroupChatMessage(GroupChatMessage gcMessage) {

    }

    @Override
    public void updateGroupChatInfo(GroupChatInfo groupChatInfo) {

    }

    @Override
    public void setupChat(URI destination) {

    }

    @Override
    public void setupGroupChat(GroupChatInfo gcInfo, boolean isExistingGc) {

    }

    @Override
    public void updateParticipant(GroupChatParticipantsBundle participantsBundle) {

    }

    @Override
    public void showTyping(URI uri) {
    }

    @Override
    public void hideTyping(URI uri) {

    }

    @Override
    public void onTextMessageSent(String messageId, boolean success) {

    }

    @Override
    public void deleteChatMessages(List<String> messagesIds) {

    }

    @Override
    public void addChatMessage(ChatMessage message) {

    }

    @Override
    public void onCapabilitiesPollingProgress(long total, long remaining) {
    }

    @Override
    public void refreshedCapabilities(Capabilities... capabilities) {

    }

    @Override
    public void onCapabilitiesFCDPollingProgress(long total, long remaining) {
    }

}
