package com.calmetra.wmc.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.Call;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.vcard.VCard;
import com.dortatra.wcl.vcard.VCardGlobals;
import com.dortatra.wcl.vcard.VCardProperty;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.SplashScreenActivity;
import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.blacklist.ui.BlockedServicesActivity;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.composer.CallComposerActivity;
import com.calmetra.wmc.calls.conference.ConferenceParticipantsActivity;
import com.calmetra.wmc.calls.ui.CallsIngoingCallActivity;
import com.calmetra.wmc.calls.ui.CallsOngoingCallActivity;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.ChatValues;
import com.calmetra.wmc.chats.TechUtils;
import com.calmetra.wmc.chats.ui.ChatListActivity;
import com.calmetra.wmc.chats.ui.ChatParticipantsActivity;
import com.calmetra.wmc.chats.ui.GroupChatActivity;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.calmetra.wmc.cloudstorage.DropboxManager;
import com.calmetra.wmc.cloudstorage.utils.DbxChooser;
import com.calmetra.wmc.components.SelfieSticker;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.editor.ui.ContactEditorActivity;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.Email;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.list.entities.ContactListData;
import com.calmetra.wmc.contacts.list.ui.ContactPickerActivity;
import com.calmetra.wmc.contacts.profile.ui.ContactProfileActivity;
import com.calmetra.wmc.debugtools.ui.ManualConfigurationActivity;
import com.calmetra.wmc.faq.FAQActivity;
import com.calmetra.wmc.faq.FAQWebActivity;
import com.calmetra.wmc.filebrowser.FileBrowserActivity;
import com.calmetra.wmc.filebrowser.FileManager;
import com.calmetra.wmc.filetransfer.FileTransferValues;
import com.calmetra.wmc.location.LocationValues;
import com.calmetra.wmc.location.ui.LocationActivity;
import com.calmetra.wmc.login.ui.LoginActivity;
import com.calmetra.wmc.media.camera.Camera;
import com.calmetra.wmc.media.camera.CameraPhotoFragment;
import com.calmetra.wmc.media.camera.CameraRecorderActivity;
import com.calmetra.wmc.media.ui.AudioPlayerActivity;
import com.calmetra.wmc.media.ui.AudioRecorderActivity;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.presence.ui.ProfileEditorActivity;
import com.calmetra.wmc.provisioning.ProvisioningActivity;
import com.calmetra.wmc.report.ui.ReportIssueActivity;
import com.calmetra.wmc.report.ui.ReportRateActivity;
import com.calmetra.wmc.report.ui.SendFeedbackActivity;
import com.calmetra.wmc.settings.ui.SettingsAboutActivity;
import com.calmetra.wmc.sketch.controller.BitmapPhotoEffects;
import com.calmetra.wmc.sketch.ui.SelfieStickerActivity;
import com.calmetra.wmc.sketch.ui.SketchActivity;
import com.calmetra.wmc.social.GoogleImage;
import com.calmetra.wmc.social.GoogleImagesPagerActivity;
import com.calmetra.wmc.social.GoogleImagesPickerActivity;
import com.calmetra.wmc.social.SocialUtils;
import com.calmetra.wmc.social.YoutubePickerActivity;
import com.calmetra.wmc.stickers.ui.StickerPackagesListActivity;
import com.calmetra.wmc.stickers.ui.StickerPickerActivity;
import com.calmetra.wmc.store.ui.StoreActivity;
import com.calmetra.wmc.store.ui.packagedetails.PackageDetailsActivity;
import com.calmetra.wmc.vowifi.ui.VoWifiListSettingsActivity;
import com.calmetra.wmc.welcomewizard.WelcomeWizardActivity;
import com.calmetra.wmc.whatsnew.WhatsNewActivity;

import it.fastweb.tryllo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Static factories for every Intent the app builds, grouped by feature in nested classes, with no
 * state of their own. Routing methods read DeviceUtils.isTablet() on each call. On phones they
 * target the feature activity directly. On tablets they target TabNavActivity and carry the
 * request in the action and the extras. Only Multimedia.startSketch and
 * Multimedia.startSketchFromCamera act on the UI themselves; every other method just returns an
 * intent for the caller to start, send or return as a result.
 */
public class IntentCreator {

    /**
     * Stamps the current wall-clock time in milliseconds under INTENT_TIMESTAMP, so two intents
     * built for the same screen still differ in this extra and a receiver reached through
     * onNewIntent can compare deliveries. Callers invoke it after all other extras, so a bundle
     * merged earlier through putExtras cannot replace the value.
     */
    private static void setIntentTimestamp(Intent intent) {
        intent.putExtra("it.fastweb.tryllo.intent.extra.INTENT_TIMESTAMP", System.currentTimeMillis());
    }

    /**
     * Intents for the manual configuration screen and for the configuration-update action.
     */
    public static class Config {

        /**
         * Open manual login settings
         */
        public static Intent openSettingsManualLogin(Context context) {
            Intent intent = new Intent(context, ManualConfigurationActivity.class);
            // NEW_TASK lets this start from a non-activity context, which Android requires for
            // activity starts outside an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        }

        /**
         * Create the update configuration action intent
         */
        public static Intent setConfigAction() {
            // No component and no context: delivery depends only on what is registered for this
            // action string.
            Intent intent = new Intent();
            intent.setAction("it.fastweb.tryllo.settings.SETTINGS_UPDATE_CONFIG");
            return intent;
        }
    }

    /**
     * Intents that hand a URL to whichever app handles ACTION_VIEW for it.
     */
    public static class Web {

        /**
         * Open website on browser
         */
        public static Intent openWebsite(String url) throws ActivityNotFoundException {
            if (!url.startsWith("https://") && !url.startsWith("http://")){
                url = "http://" + url;
            }
            // Building the intent never throws; the declared ActivityNotFoundException can only
            // surface from startActivity when nothing resolves the URI.
            return new Intent(Intent.ACTION_VIEW,
                    android.net.Uri.parse(url));
        }
    }

    /**
     * Intents for the login screen and for the two provisioning steps, MSISDN entry and OTP entry.
     */
    public static class Login {

        /**
         * Opens login screen
         *
         * @param context the application Context,
         */
        public static Intent openLoginScreen(Context context) {
            // NEW_TASK allows a start from a non-activity context. CLEAR_TOP finishes whatever
            // sits above an existing LoginActivity in the task, so login screens do not stack on
            // top of each other.
            Intent intent = new Intent(context, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            return intent;
        }

        /**
         * Opens login screen with some extras to be loaded
         *
         * @param context     the application Context,
         * @param errorCode   the error code,
         * @param reasonCause the reason cause
         */
        public static Intent openLoginScreen(Context context, Session.SessionRegistrationError errorCode,
                                             int reasonCause) {
            // Same flags as the plain overload; the error code and the reason cause travel as
            // extras for LoginActivity to read.
            Intent intent = new Intent(context, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_ERROR_CODE", errorCode);
            intent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_REASON_CAUSE", reasonCause);
            return intent;
        }

        /**
         * Opens login screen from a logout action
         */
        public static Intent openLoginScreenFromLogout(Context context) {
            // Side effect: the stored "login_otp" preference is set to null as soon as this method
            // runs, whether or not the returned intent is ever started.
            Preferences.putString(context, "login_otp", null);
            Intent intent = new Intent(context, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            return intent;
        }

        /**
         * Opens provisioning screen for MSISDN input
         */
        public static Intent openProvisioningMsisdn(Context context, boolean isRetry) {
            // SINGLE_TOP delivers to an existing ProvisioningActivity at the top of the task
            // through onNewIntent instead of creating a second one.
            Intent intent = new Intent(context, ProvisioningActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // PROVISIONING names the step. For the MSISDN step its value is itself the key of the
            // step's own extra, which here holds the retry flag.
            intent.putExtra("it.fastweb.tryllo.intent.extra.PROVISIONING",
                    "it.fastweb.tryllo.intent.extra.USER_INPUT_MSISDN");
            intent.putExtra("it.fastweb.tryllo.intent.extra.USER_INPUT_MSISDN", isRetry);
            // A fresh action on every call makes each intent distinct under Intent.filterEquals,
            // which compares actions but ignores extras, so a PendingIntent built from an earlier
            // intent is not matched and reused. Example: at 5000 ms the action string is "6000".
            intent.setAction("" + (1000L + System.currentTimeMillis()));
            return intent;
        }

        /**
         * Opens provisioning screen for OTP input
         */
        public static Intent openProvisioningOtp(Context context) {
            // Same flags as the MSISDN step; the screen tells the two steps apart by the
            // PROVISIONING value only.
            Intent intent = new Intent(context, ProvisioningActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Selects the OTP step. Unlike the MSISDN step, no flag extra accompanies it.
            intent.putExtra("it.fastweb.tryllo.intent.extra.PROVISIONING",
                    "it.fastweb.tryllo.intent.extra.USER_INPUT.OTP");
            // Per-call unique action, for the same filterEquals reason as in
            // openProvisioningMsisdn.
            intent.setAction("" + (1000L + System.currentTimeMillis()));
            return intent;
        }
    }

    /**
     * Intents for the platform SMS app and for an e-mail chooser.
     */
    public static class EmailAndSMS {

        /**
         * Opens the native SMS application for the given number
         */
        public static Intent openNativeSms(String number) throws ActivityNotFoundException {
            // A null body means the "sms_body" extra is left out.
            return openNativeSms(number, null);
        }

        /**
         * Opens the native SMS application for the given number with an optional body
         */
        public static Intent openNativeSms(String number, String text) throws ActivityNotFoundException {
            // The number is appended exactly as given; a null number yields the text "smsto:null".
            // "sms_body" is the extra the platform messaging app reads as prefilled text.
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
            // Null and empty text are treated alike: no body extra at all.
            if (!TextUtils.isEmpty(text)) {
                smsIntent.putExtra("sms_body", text);
            }
            smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return smsIntent;
        }

        /**
         * Creates a native SMS intent for several participants, separated by ";"
         */
        public static Intent createNativeSMSIntent(HashSet<URI> participants, String message) {
            // The HashSet has no defined order, so recipients appear in the URI in whatever order
            // the set iterates.
            ArrayList<URI> participantsArray = new ArrayList<>(participants);
            List<String> listOfParticipants = SocialUtils.getURIParticipantsUsername(participantsArray);
            StringBuilder formattedList = new StringBuilder();
            int i = 0;
            // Joins with ";" and leaves no trailing separator: ["a", "b", "c"] becomes "a;b;c". An
            // empty set gives "smsto:" with no recipients.
            for (String participant : listOfParticipants) {
                if (listOfParticipants.size() - 1 == i) {
                    formattedList.append(participant);
                } else {
                    formattedList.append(participant).append(";");
                }
                i++;
            }
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + formattedList));
            // Unlike openNativeSms, the body is put even when it is null or empty.
            smsIntent.putExtra("sms_body", message);
            smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return smsIntent;
        }

        /**
         * Opens a chooser to send an e-mail
         */
        public static Intent openEmailSender(Context context, boolean isHtml, String subject, String text,
                                             ArrayList<Uri> attachments, String[] destinations)
                throws ActivityNotFoundException {
            // A null CC array means no EXTRA_CC is added.
            return openEmailSender(context, isHtml, subject, text, attachments, destinations, null);
        }

        /**
         * Opens a chooser to send an e-mail with optional CC destinations
         */
        public static Intent openEmailSender(Context context, boolean isHtml, String subject, String text,
                                             ArrayList<Uri> attachments, String[] destinations,
                                             String[] ccDestinations) throws ActivityNotFoundException {
            // A null list and an empty list are treated the same way.
            boolean hasAttachments = attachments != null && !attachments.isEmpty();
            // ACTION_SEND_MULTIPLE is used only when there are attachments, because EXTRA_STREAM
            // then carries a list of URIs; a plain ACTION_SEND is enough without them.
            Intent i = new Intent(hasAttachments ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
            // NEW_TASK sits on the inner send intent, so the app picked from the chooser runs in
            // its own task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Null or empty recipient arrays leave EXTRA_EMAIL out.
            if (destinations != null && destinations.length > 0) {
                i.putExtra(Intent.EXTRA_EMAIL, destinations);
            }
            if (ccDestinations != null && ccDestinations.length > 0) {
                i.putExtra(Intent.EXTRA_CC, ccDestinations);
            }
            // HTML type is chosen only without attachments. Table: no attachments with isHtml
            // gives "text/html"; every other combination gives "plain/text".
            i.setType(!hasAttachments && isHtml ? "text/html" : "plain/text");
            if (!TextUtils.isEmpty(subject)) {
                i.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            if (!TextUtils.isEmpty(text)) {
                // With isHtml the body is converted by Html.fromHtml into styled text, and this
                // conversion happens whether or not there are attachments.
                CharSequence body = isHtml ? Html.fromHtml(text) : text;
                i.putExtra(Intent.EXTRA_TEXT, body);
            }
            if (hasAttachments) {
                // The list is put as parcelables under EXTRA_STREAM, the form ACTION_SEND_MULTIPLE
                // expects.
                i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
            }
            // The chooser wraps the send intent, so the user is always asked to choose an app. Its
            // title comes from R.string.contacts_send_email.
            return Intent.createChooser(i, context.getString(R.string.contacts_send_email));
        }
    }

    /**
     * Intents for app settings screens, FAQ pages and the system app-details page.
     */
    public static class Settings {

        /**
         * Create open vowifi networks settings activity intent
         */
        public static Intent openVoWifiKnownNetworksList(Context context) {
            // No flags, so the activity joins the caller's task and needs an activity context to
            // start.
            return new Intent(context, VoWifiListSettingsActivity.class);
        }

        /**
         * Create open about activity intent
         */
        public static Intent openAbout(Context context) {
            Intent intent = new Intent(context, SettingsAboutActivity.class);
            // NO_ANIMATION suppresses the window transition when the about screen opens.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            return intent;
        }

        /**
         * Create open faq activity intent
         */
        public static Intent openFaqs(Context context) {
            return new Intent(context, FAQActivity.class);
        }

        /**
         * Create open faq webview activity intent
         */
        public static Intent openFaqsWebview(Context context, String url) {
            // Defaults to animated, so no NO_ANIMATION flag is added.
            return openFaqsWebview(context, url, true);
        }

        /**
         * Create open faq webview activity intent
         */
        public static Intent openFaqsWebview(Context context, String url, boolean animated) {
            Intent intent = new Intent(context, FAQWebActivity.class);
            // Only the non-animated case adds a flag; the animated case keeps the normal activity
            // transition.
            if (!animated) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }
            // The url is passed through unchanged, without the scheme prefixing that
            // Web.openWebsite performs.
            intent.putExtra("key_faq_url", url);
            return intent;
        }

        public static Intent openFaqsBrowser(String url) {
            // No scheme is added here, so url must already be absolute for a browser to resolve
            // it.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            return intent;
        }

        /**
         * Create open application details activity intent
         */
        public static Intent openAppSettingsScreen(Context context) {
            // Uri.fromParts builds "package:<name>" from this app's own package, the form
            // ACTION_APPLICATION_DETAILS_SETTINGS expects.
            Uri packageUri = Uri.fromParts("package", context.getPackageName(), null);
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
            // NEW_TASK because the settings page belongs to the system and may be started from a
            // non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        }
    }

    /**
     * Intents to send, show or share a location and to start turn-by-turn navigation.
     */
    public static class Location {

        /**
         * Routing order matters: the tablet test comes first, so on tablets single and group chats
         * alike go to TabNavActivity. Only phones split by GroupChatUtils.isGroupChatURI.
         */
        public static Intent startGeolocationPush(Context context, URI contactNumber) {
            Intent createdIntent;

            // Create intent based on the current device
            if (DeviceUtils.isTablet()) {
                // For tablets use the same flow
                createdIntent = startGeolocationPushForTablet(context, contactNumber);
            } else if (!GroupChatUtils.isGroupChatURI(contactNumber)) {
                // For phones start the SingeChatActivity
                createdIntent = startGeolocationPushForPhone(context, contactNumber);
            } else {
                // For group chats start the GroupChatActivity
                createdIntent = startGroupGeolocationPush(context, contactNumber, null, null);
            }
            return createdIntent;
        }

        public static Intent startGeolocationPush(Context context, URI contactNumber,
                                                  Bundle extras) {
            // Delegates with a null tech, so no TECH extra is added.
            return startGeolocationPush(context, contactNumber, null, extras);
        }

        public static Intent startGeolocationPush(Context context, URI contactNumber, ChatMessage.Tech tech,
                                                  Bundle extras) {
            // Same routing as the two-argument form. A non-null extras bundle switches the action
            // from geolocation push to the location file picker.
            Intent createdIntent;

            // Create intent based on the current device
            if (DeviceUtils.isTablet()) {
                // For tablets use the same flow
                createdIntent = startGeolocationPushForTablet(context, contactNumber, tech, extras);
            } else if (!GroupChatUtils.isGroupChatURI(contactNumber)) {
                // For phones start the SingeChatActivity
                createdIntent = startGeolocationPushForPhone(
                        context, contactNumber, tech, extras
                );
            } else {
                // For group chats start the GroupChatActivity
                createdIntent = startGroupGeolocationPush(context, contactNumber, tech, extras);
            }
            return createdIntent;
        }

        /**
         * Create start geolocation push for phones
         */
        private static Intent startGeolocationPushForPhone(Context context, URI contactNumber) {
            // Check if it's a chat or a group chat to open the corresponding activity
            boolean isGroupChat = GroupChatUtils.isGroupChatURI(contactNumber);
            // Picks the group builder or the single-chat builder by the URI itself, passing
            // neither a tech nor extras.
            return isGroupChat ? startGroupGeolocationPush(context, contactNumber, null, null) :
                    startGeolocationPushForPhone(context, contactNumber, null, null);
        }

        /**
         * Create start geolocation push for tablets
         */
        private static Intent startGeolocationPushForTablet(Context context, URI contactNumber) {
            // Forwards with null tech and null extras, so the action is START_GEO_LOCATION_PUSH.
            return startGeolocationPushForTablet(context, contactNumber, null, null);
        }

        /**
         * Create start geolocation push for phones
         */
        private static Intent startGeolocationPushForPhone(Context context, URI contactNumber,
                                                           ChatMessage.Tech tech, Bundle extras) {
            // Create chat activity intent
            Intent intent = new Intent(context, SingleChatActivity.class);
            // CLEAR_TOP finishes anything stacked above an existing SingleChatActivity so the chat
            // comes to the front. Any non-null bundle, even an empty one, selects
            // START_LOCATION_FILE_PICKER; only null gives START_GEO_LOCATION_PUSH.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Set the intent action
            intent.setAction(extras == null ? "it.fastweb.tryllo.intent.action.START_GEO_LOCATION_PUSH"
                    : "it.fastweb.tryllo.intent.action.START_LOCATION_FILE_PICKER");

            // Put the peer uri
            intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", contactNumber);

            // Put any extras that were found
            if (null != extras) {
                // putExtras runs after PHONE_NUMBER is set, so a bundle holding that key replaces
                // the peer URI. TECH and the timestamp are put afterwards, so they always win over
                // the bundle.
                intent.putExtras(extras);
            }

            // Check if a technology was found and add it to the intent
            if (null != tech) {
                intent.putExtra("it.fastweb.tryllo.intent.extra.TECH", tech);
            }

            // Set the intent timestamp
            setIntentTimestamp(intent);
            return intent;
        }

        /**
         * Create start geolocation push for group chats on phones
         */
        private static Intent startGroupGeolocationPush(Context context, URI contactNumber, ChatMessage.Tech tech,
                                                        Bundle extras) {
            // Create chat activity intent
            Intent intent = new Intent(context, GroupChatActivity.class);
            // GroupChatActivity gets the same action choice, extras and put order as the
            // single-chat builder; only the target class differs.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Set the intent action
            intent.setAction(extras == null ? "it.fastweb.tryllo.intent.action.START_GEO_LOCATION_PUSH"
                    : "it.fastweb.tryllo.intent.action.START_LOCATION_FILE_PICKER");

            // Put the peer uri
            intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", contactNumber);

            // Put any extras that were found
            if (null != extras) {
                // Same override order as the single-chat builder: the bundle can replace
                // PHONE_NUMBER but not TECH or the timestamp.
                intent.putExtras(extras);
            }

            // Check if a technology was found and add it to the intent
            if (null != tech) {
                intent.putExtra("it.fastweb.tryllo.intent.extra.TECH", tech);
            }

            // Set the intent timestamp
            setIntentTimestamp(intent);
            return intent;
        }

        /**
         * Create start geolocation push for tablets
         */
        private static Intent startGeolocationPushForTablet(Context context, URI contactNumber,
                                                            ChatMessage.Tech tech, Bundle extras) {
            // Create chat activity intent
            Intent intent = new Intent(context, TabNavActivity.class);
            // CLEAR_TOP with SINGLE_TOP keeps an existing TabNavActivity and hands it this intent
            // through onNewIntent rather than recreating it. The action tells it which flow to
            // open.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Set the intent action
            intent.setAction(extras == null ? "it.fastweb.tryllo.intent.action.START_GEO_LOCATION_PUSH"
                    : "it.fastweb.tryllo.intent.action.START_LOCATION_FILE_PICKER");

            // Put the peer uri
            intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", contactNumber);

            // Put any extras that were found
            if (null != extras) {
                // Same override order as the phone builders: the bundle can replace PHONE_NUMBER
                // but not TECH or the timestamp.
                intent.putExtras(extras);
            }

            // Check if a technology was found and add it to the intent
            if (null != tech) {
                intent.putExtra("it.fastweb.tryllo.intent.extra.TECH", tech);
            }

            // Set the intent timestamp
            setIntentTimestamp(intent);
            return intent;
        }

        /**
         * Starts location activity to show a shared location
         */
        public static Intent openLocation(Activity activity, String name,
                                          com.dortatra.wcl.Location mLoc) {
            // mLoc must not be null; its address and coordinates are read into separate extras
            // right here.
            Intent intent = new Intent(activity, LocationActivity.class);
            // The mode tells LocationActivity to display a given location rather than share the
            // user's own.
            intent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_LOCATION_MODE", LocationValues.LocationMode
                    .MODE_SHOW_LOCATION_ON_MAP);
            intent.putExtra("it.fastweb.tryllo.intent.extra.LOCATION_NAME", name);
            intent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_LOCATION_ADDRESS", mLoc.getAddress());
            intent.putExtra("it.fastweb.tryllo.intent.extra.LOCATION_LATITUDE", mLoc.getLatitude());
            intent.putExtra("it.fastweb.tryllo.intent.extra.LOCATION_LONGITUDE", mLoc.getLongitude());
            return intent;
        }

        /**
         * Starts location activity to share outgoing location
         *
         * @param context application context
         * @param mode    location mode to be used to share outgoing location
         */
        public static Intent startOutgoingLocationShare(Context context, LocationValues.LocationMode mode) {
            // Only the mode is passed; no call URI, so LocationActivity handles the share by
            // itself.
            Intent intent = new Intent(context, LocationActivity.class);
            intent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_LOCATION_MODE", mode);
            return intent;
        }

        /**
         * Starts location activity with the defined arguments during a call to share the current
         * location
         *
         * @param context application context
         * @param mode    location mode to be used to share outgoing location
         */
        public static Intent startOutgoingLocationShare(Context context, URI contact,
                                                        LocationValues.LocationMode mode) {
            // A null contact gives the plain location screen. A non-null contact opens the ongoing
            // call screen instead, with the call URI and the mode as extras.
            Intent intent = contact == null ? IntentCreator.Location.startOutgoingLocationShare(context, mode)
                                            : new Intent(context, CallsOngoingCallActivity.class);
            if (contact != null) {
                intent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_CALL_URI", contact);
                intent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_LOCATION_MODE", mode);
            }
            return intent;
        }

        /**
         * Opens google navigation app to start navigation
         *
         * @param latitude  latitude coordinate of the destination
         * @param longitude longitude coordinate of the destination
         */
        public static Intent startNavigation(double latitude, double longitude) {
            // Coordinates use Java's default double formatting: 45.5 and 9.25 give
            // "google.navigation:q=45.5,9.25". When no installed app handles this scheme,
            // startActivity throws ActivityNotFoundException.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    android.net.Uri.parse("google.navigation:q=" + latitude + "," + longitude));
            // NEW_TASK lets callers without an activity context start navigation.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        }
    }

    /**
     * Routes picked-file, given-file and sticker transfers to the right chat screen. The varargs
     * entry points read numbers[0] whenever one number or none is given, so an empty numbers array
     * throws ArrayIndexOutOfBoundsException.
     */
    public static class FileTransfer {

        /**
         * Start a file transfer with a file picker
         */
        public static Intent startFileTransfer(Context context, URI number) {
            // A null tech means no TECH extra is added.
            return startFileTransfer(context, number, null);
        }

        /**
         * Start a file transfer with a file picker for the given technology
         */
        public static Intent startFileTransfer(Context context, URI number, ChatMessage.Tech tech) {
            Intent intent;
            // Both targets get START_FT_FILE_PICKER, so the chat screen opens its picker instead
            // of sending given files.
            if (DeviceUtils.isTablet()) {
                intent = startFileTransferForTablet(context, number, tech);
            } else {
                intent = startFileTransferForPhone(context, number, tech);
            }
            return intent;
        }

        /**
         * Start a file transfer of the given files for the given technology
         */
        public static Intent startFileTransfer(Context context, ArrayList<Uri> data, ChatMessage.Tech tech,
                                               URI... numbers) {
            Intent intent;
            // Routing: more than one number means a multi-recipient transfer; a single group chat
            // URI goes to the group screen; a single plain URI goes to the single chat. On tablets
            // all three end in the same TabNavActivity builder.
            if (numbers.length > 1) {
                intent = startMultipleFileTransfer(context, data, tech, numbers);
            } else if (GroupChatUtils.isGroupChatURI(numbers[0])) {
                intent = startGroupChatFileTransfer(context, data, tech, numbers);
            } else {
                intent = startSingleFileTransfer(context, data, tech, numbers);
            }
            return intent;
        }

        /**
         * Tablets share one builder for every case; only phones pick a per-case activity.
         */
        private static Intent startGroupChatFileTransfer(Context context, ArrayList<Uri> data,
                                                         ChatMessage.Tech tech, URI... numbers) {
            return DeviceUtils.isTablet() ? startFileTransferForTablet(context, data, tech, numbers)
                    : startGroupChatFileTransferForPhone(context, data, tech, numbers);
        }

        private static Intent startSingleFileTransfer(Context context, ArrayList<Uri> data,
                                                      ChatMessage.Tech tech, URI... numbers) {
            return DeviceUtils.isTablet() ? startFileTransferForTablet(context, data, tech, numbers)
                    : startFileTransferForPhone(context, data, tech, numbers);
        }

        private static Intent startMultipleFileTransfer(Context context, ArrayList<Uri> data,
                                                        ChatMessage.Tech tech, URI... numbers) {
            return DeviceUtils.isTablet() ? startFileTransferForTablet(context, data, tech, numbers)
                    : startMultipleFileTransferForPhone(context, data, tech, numbers);
        }

        private static Intent startFileTransferForPhone(Context context, ArrayList<Uri> data,
                                                        ChatMessage.Tech tech, URI... numbers) {
            Intent intent = new Intent(context, SingleChatActivity.class);
            // CLEAR_TOP finishes activities above an existing SingleChatActivity. Only numbers[0]
            // is used, and tech is put even when null.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction("it.fastweb.tryllo.intent.action.ACTION_START_FT_FROM_URI");
            intent.putParcelableArrayListExtra("it.fastweb.tryllo.intent.extra.FILE_URI", data);
            intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", numbers[0]);
            intent.putExtra("it.fastweb.tryllo.intent.extra.TECH", tech);
            setIntentTimestamp(intent);
            return intent;
        }

        private static Intent startMultipleFileTransferForPhone(Context context, ArrayList<Uri> data,
                                                                ChatMessage.Tech tech, URI... numbers) {
            Intent intent = new Intent(context, TabNavActivity.class);
            // Several recipients on a phone go through TabNavActivity rather than a chat screen.
            // All numbers are sent as a HashSet under PHONE_NUMBERS, so equal URIs collapse into
            // one entry: {a, a, b} arrives as two numbers.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction("it.fastweb.tryllo.intent.action.ACTION_START_FT_FROM_URI");
            intent.putParcelableArrayListExtra("it.fastweb.tryllo.intent.extra.FILE_URI", data);
            intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBERS", Utils.toHashSet(numbers));
            intent.putExtra("it.fastweb.tryllo.intent.extra.TECH", tech);
            setIntentTimestamp(intent);
            return intent;
        }

        private static Intent startFileTransferForTablet(Context context, ArrayList<Uri> data,
                                                         ChatMessage.Tech tech, URI... numbers) {
            Intent intent = new Intent(context, TabNavActivity.class);
            // Same TabNavActivity flags as the other tablet routes. The receiver has to check both
            // PHONE_NUMBER and PHONE_NUMBERS, because which one is set depends on how many numbers
            // were given.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction("it.fastweb.tryllo.intent.action.ACTION_START_FT_FROM_URI");
            intent.putParcelableArrayListExtra("it.fastweb.tryllo.intent.extra.FILE_URI", data);
            // tech is put even when null, unlike the picker builders, which skip a null tech.
            intent.putExtra("it.fastweb.tryllo.intent.extra.TECH", tech);

            // If only one number was set, put only the number
            if (numbers.length == 1) {
                intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", numbers[0]);
            } else {
                intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBERS", Utils.toHashSet(numbers));
            }
            setIntentTimestamp(intent);
            return intent;
        }

        private static Intent startGroupChatFileTransferForPhone(Context context, ArrayList<Uri> data,
                                                                 ChatMessage.Tech tech, URI... numbers) {
            // numbers[0] is the group chat URI; the files travel as a parcelable list under
            // FILE_URI.
            Intent intent = new Intent(context, GroupChatActivity.class);
            intent.setAction("it.fastweb.tryllo.intent.action.ACTION_START_FT_FROM_URI");
            intent.putParcelableArrayListExtra("it.fastweb.tryllo.intent.extra.FILE_URI", data);
            intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", numbers[0]);
            intent.putExtra("it.fastweb.tryllo.intent.extra.TECH", tech);
            setIntentTimestamp(intent);
            return intent;
        }

        /**
         * Start a file transfer of the given files
         */
        public static Intent startFileTransfer(Context context, ArrayList<Uri> data, URI... numbers) {
            // Same routing as the overload that takes a tech; none of the builders below put a
            // TECH extra.
            Intent intent;
            if (numbers.length > 1) {
                intent = startMultipleFileTransfer(context, data, numbers);
            } else if (GroupChatUtils.isGroupChatURI(numbers[0])) {
                intent = startGroupChatFileTransfer(context, data, numbers);
            } else {
                intent = startSingleFileTransfer(context, data, numbers);
            }
            return intent;
        }

        private static Intent startGroupChatFileTransfer(Context context, ArrayList<Uri> data, URI... numbers) {
            return DeviceUtils.isTablet() ? startFileTransferForTablet(context, data, numbers)
                    : startGroupChatFileTransferForPhone(context, data, numbers);
        }

        private static Intent startSingleFileTransfer(Context context, ArrayList<Uri> data, URI... numbers) {
            return DeviceUtils.isTablet() ? startFileTransferForTablet(context, data, numbers)
                    : startFileTransferForPhone(context, data, numbers);
        }

        private static Intent startMultipleFileTransfer(Context context, ArrayList<Uri> data, URI... numbers) {
            return DeviceUtils.isTablet() ? startFileTransferForTablet(context, data, numbers)
                    : startMultipleFileTransferForPhone(context, data, numbers);
        }

        /**
         * Picker flow: no file URIs are attached, so the chat screen lets the user choose. TECH is
         * added only when tech is non-null.
         */
        private static Intent startFileTransferForPhone(Context context, URI number, ChatMessage.Tech tech) {
            Intent intent = new Intent(context, SingleChatActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction("it.fastweb.tryllo.intent.action.START_FT_FILE_PICKER");
            intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", number);
            if (null != tech) {
                intent.putExtra("it.fastweb.tryllo.intent.extra.TECH", tech);
            }
            setIntentTimestamp(intent);
            return intent;
        }

        private static Intent startFileTransferForTablet(Context context, URI number, ChatMessage.Tech tech) {
            // Tablet picker flow: same action and extras as the phone builder, delivered to
            // TabNavActivity through onNewIntent.
            Intent intent = new Intent(context, TabNavActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction("it.fastweb.tryllo.intent.action.START_FT_FILE_PICKER");
            intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", number);
            if (null != tech) {
                intent.putExtra("it.fastweb.tryllo.intent.extra.TECH", tech);
            }
            setIntentTimestamp(intent);
            return intent;
        }

        private static Intent startFileTransferForPhone(Context context, ArrayList<Uri> data, URI... numbers) {
            // Given-file flow without a tech; only numbers[0] is used.
            Intent intent = new Intent(context, SingleChatActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction("it.fastweb.tryllo.intent.action.ACTION_START_FT_FROM_URI");
            intent.putParcelableArrayListExtra("it.fastweb.tryllo.intent.extra.FILE_URI", data);
            intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", numbers[0]);
            setIntentTimestamp(intent);
            return intent;
        }

        private static Intent startMultipleFileTransferForPhone(Context context, ArrayList<Uri> data,
                                                                URI... numbers) {
            // Multi-recipient given-file flow without a tech: all numbers go as a HashSet under
            // PHONE_NUMBERS.
            Intent intent = new Intent(context, TabNavActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction("it.fastweb.tryllo.intent.action.ACTION_START_FT_FROM_URI");
            intent.putParcelableArrayListExtra("it.fastweb.tryllo.intent.extra.FILE_URI", data);
            intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBERS", Utils.toHashSet(numbers));
            setIntentTimestamp(intent);
            return intent;
        }

        private static Intent startFileTransferForTablet(Context context, ArrayList<Uri> data, URI... numbers) {
            Intent intent = new Intent(context, TabNavActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction("it.fastweb.tryllo.intent.action.ACTION_START_FT_FROM_URI");
            intent.putParcelableArrayListExtra("it.fastweb.tryllo.intent.extra.FILE_URI", data);

            // If only one number was set, put only the number
            if (numbers.length == 1) {
                intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", numbers[0]);
            } else {
                intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBERS", Utils.toHashSet(numbers));
            }
            setIntentTimestamp(intent);
            return intent;
        }

        private static Intent startGroupChatFileTransferForPhone(Context context, ArrayList<Uri> data,
                                                                 URI... numbers) {
            Intent intent = new Intent(context, GroupChatActivity.class);
            intent.setAction("it.fastweb.tryllo.intent.action.ACTION_START_FT_FROM_URI");
            intent.putParcelableArrayListExtra("it.fastweb.tryllo.intent.extra.FILE_URI", data);
            intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", numbers[0]);
            setIntentTimestamp(intent);
            return intent;
        }

        /**
         * Start a sticker file transfer for the given technology
         */
        public static Intent startStickerFileTransfer(Context context, String stickerPathStr,
                                                      String stickerPathThumbStr, boolean isSelfieSticker,
                                                      ChatMessage.Tech tech, URI... numbers) {
            Intent intent;
            if (numbers.length > 1) {
                intent = startStickerSingleFileTransfer(context, stickerPathStr, stickerPathThumbStr,
                        isSelfieSticker, numbers[0], tech);
            } else if (GroupChatUtils.isGroupChatURI(numbers[0])) {
                // Group sticker transfers drop the caller's tech; the group builders always put
                // TECH_IM.
                intent = startStickerGroupFileTransfer(context, stickerPathStr, stickerPathThumbStr,
                        isSelfieSticker, numbers[0]);
            } else {
                intent = startStickerSingleFileTransfer(context, stickerPathStr, stickerPathThumbStr,
                        isSelfieSticker, numbers[0], tech);
            }
            return intent;
        }

        /**
         * Start a sticker file transfer
         */
        public static Intent startStickerFileTransfer(Context context, String stickerPathStr,
                                                      String stickerPathThumbStr, boolean isSelfieSticker,
                                                      URI... numbers) {
            // Same routing as the overload with a tech; the single-chat builders get null, so they
            // add no TECH extra.
            Intent intent;
            if (numbers.length > 1) {
                intent = startStickerSingleFileTransfer(context, stickerPathStr, stickerPathThumbStr,
                        isSelfieSticker, numbers[0], null);
            } else if (GroupChatUtils.isGroupChatURI(numbers[0])) {
                intent = startStickerGroupFileTransfer(context, stickerPathStr, stickerPathThumbStr,
                        isSelfieSticker, numbers[0]);
            } else {
                intent = startStickerSingleFileTransfer(context, stickerPathStr, stickerPathThumbStr,
                        isSelfieSticker, numbers[0], null);
            }
            return intent;
        }

        private static Intent startStickerSingleFileTransfer(Context context, String stickerPathStr,
                                                             String stickerPathThumbStr, boolean isSelfieSticker,
                                                             URI number, ChatMessage.Tech tech) {
            // Tablets send sticker transfers to TabNavActivity; phones send them to
            // SingleChatActivity.
            return DeviceUtils.isTablet()
                    ? startStickerSingleFileTransferForTablet(context, stickerPathStr, stickerPathThumbStr,
                    isSelfieSticker, number, tech)
                    : startStickerSingleFileTransferForPhone(context, stickerPathStr, stickerPathThumbStr,
                    isSelfieSticker, number, tech);
        }

        private static Intent startStickerSingleFileTransferForPhone(Context context, String stickerPathStr,
                                                                     String stickerPathThumbStr,
                                                                     boolean isSelfieSticker, URI number,
                                                                     ChatMessage.Tech tech) {
            Intent intent = new Intent(context, SingleChatActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Sticker and thumbnail travel as plain path strings, not URIs. SELFIE_STICKER is
            // always put, including false.
            intent.setAction("it.fastweb.tryllo.intent.action.ACTION_START_STICKER_FT");
            intent.putExtra("it.fastweb.tryllo.intent.extra.STICKER", stickerPathStr);
            intent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_STICKER_PREVIEW", stickerPathThumbStr);
            intent.putExtra("it.fastweb.tryllo.intent.extra.SELFIE_STICKER", isSelfieSticker);
            intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", number);
            if (null != tech) {
                intent.putExtra("it.fastweb.tryllo.intent.extra.TECH", tech);
            }
            setIntentTimestamp(intent);
            return intent;
        }

        private static Intent startStickerSingleFileTransferForTablet(Context context, String stickerPathStr,
                                                                      String stickerPathThumbStr,
                                                                      boolean isSelfieSticker, URI number,
                                                                      ChatMessage.Tech tech) {
            // Same sticker extras as the phone builder, delivered to TabNavActivity through
            // onNewIntent.
            Intent intent = new Intent(context, TabNavActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction("it.fastweb.tryllo.intent.action.ACTION_START_STICKER_FT");
            intent.putExtra("it.fastweb.tryllo.intent.extra.STICKER", stickerPathStr);
            intent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_STICKER_PREVIEW", stickerPathThumbStr);
            intent.putExtra("it.fastweb.tryllo.intent.extra.SELFIE_STICKER", isSelfieSticker);
            intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", number);
            if (null != tech) {
                intent.putExtra("it.fastweb.tryllo.intent.extra.TECH", tech);
            }
            setIntentTimestamp(intent);
            return intent;
        }

        private static Intent startStickerGroupFileTransfer(Context context, String stickerPathStr,
                                                            String stickerPathThumbStr, boolean isSelfieSticker,
                                                            URI gcURI) {
            // The group URI is passed on as the only number; tablets route through TabNavActivity,
            // phones through GroupChatActivity.
            return DeviceUtils.isTablet()
                    ? startGroupStickerFileTransferForTablet(context, stickerPathStr, stickerPathThumbStr,
                    isSelfieSticker, gcURI)
                    : startGroupStickerFileTransferForPhone(context, stickerPathStr, stickerPathThumbStr,
                    isSelfieSticker, gcURI);
        }

        private static Intent startGroupStickerFileTransferForPhone(Context context, String stickerPathStr,
                                                                    String stickerPathThumbStr,
                                                                    boolean isSelfieSticker, URI gcURI) {
            Intent intent = new Intent(context, GroupChatActivity.class);
            intent.setAction("it.fastweb.tryllo.intent.action.ACTION_START_STICKER_FT");
            intent.putExtra("it.fastweb.tryllo.intent.extra.STICKER", stickerPathStr);
            intent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_STICKER_PREVIEW", stickerPathThumbStr);
            intent.putExtra("it.fastweb.tryllo.intent.extra.SELFIE_STICKER", isSelfieSticker);
            // TECH_IM is fixed here, whatever tech the caller had.
            intent.putExtra("it.fastweb.tryllo.intent.extra.TECH", ChatMessage.Tech.TECH_IM);
            intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", gcURI);
            setIntentTimestamp(intent);
            return intent;
        }

        private static Intent startGroupStickerFileTransferForTablet(Context context, String stickerPathStr,
                                                                     String stickerPathThumbStr,
                                                                     boolean isSelfieSticker, URI gcURI) {
            Intent intent = new Intent(context, TabNavActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction("it.fastweb.tryllo.intent.action.ACTION_START_STICKER_FT");
            intent.putExtra("it.fastweb.tryllo.intent.extra.STICKER", stickerPathStr);
            intent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_STICKER_PREVIEW", stickerPathThumbStr);
            intent.putExtra("it.fastweb.tryllo.intent.extra.SELFIE_STICKER", isSelfieSticker);
            // TECH_IM is fixed here as in the phone group builder.
            intent.putExtra("it.fastweb.tryllo.intent.extra.TECH", ChatMessage.Tech.TECH_IM);
            intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", gcURI);
            setIntentTimestamp(intent);
            return intent;
        }
    }

    /**
     * Intents for the conference participants screen.
     */
    public static class Conference {

        /**
         * Create conference participants activity intent
         */
        public static Intent openConferenceParticipants(Context context, HashSet<URI> participants) {
            Intent intent = new Intent(context, ConferenceParticipantsActivity.class);
            // The set goes in as a Serializable HashSet, so the receiver reads it back with
            // getSerializableExtra.
            intent.putExtra("it.fastweb.tryllo.intent.extra.CONFERENCE_PARTICIPANTS", participants);
            return intent;
        }
    }

    /**
     * Intents for the dialer tab, call screens, call notifications, native circuit-switched calls
     * and in-call content sharing.
     */
    public static class Calls {

        /**
         * Open Calls screen, will work for Tablet and Phone devices
         */
        public static Intent openCallsScreen(Context context) {
            Intent intent;
            // Phones and tablets differ only in flags. Phones use NEW_TASK with CLEAR_TOP; tablets
            // use CLEAR_TOP with SINGLE_TOP, so the running TabNavActivity receives the intent
            // through onNewIntent.
            if (DeviceUtils.isTablet()) {
                intent = openCallsScreenTablet(context);
            } else {
                intent = openCallsScreenPhone(context);
            }
            return intent;
        }

        /**
         * Open Calls screen for Phone devices
         */
        private static Intent openCallsScreenPhone(Context context) {
            Intent intent = new Intent(context, TabNavActivity.class);
            // NEW_TASK lets the phone variant start from a non-activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction("it.fastweb.tryllo.intent.action.ACTION_GO_CALLS_TAB_DIALER");
            return intent;
        }

        /**
         * Open Calls screen for Tablet devices
         */
        private static Intent openCallsScreenTablet(Context context) {
            Intent intent = new Intent(context, TabNavActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction("it.fastweb.tryllo.intent.action.ACTION_GO_CALLS_TAB_DIALER");
            return intent;
        }

        /**
         * Get an intent for an ingoing call notification. The background flag is forced when there
         * is no valid base activity or a missed call is pending from the background state
         *
         * @param caller the ingoing caller URI
         */
        public static Intent ingoingCallNotificationIntent(URI caller) {
            // Captured once, before the corrections below.
            boolean fromBackground = !Utils.isApplicationInForeground();
            boolean validBaseActivity = (BaseActivity.getCurrentActivity() != null);
            boolean pendingMissedCallBackgroundState = CallsManager.getInstance()
                    .isPreviousMissedCallFromBackgroundState();

            ReportManagerAPI.debug("IntentCreator", "came from background: " + fromBackground);
            ReportManagerAPI.debug("IntentCreator", "valid base activity: " + validBaseActivity);
            ReportManagerAPI.debug("IntentCreator", "is pending missed call from background: " + pendingMissedCallBackgroundState);

            // fromBackground is forced to true when there is no current BaseActivity, or when the
            // app is in the foreground but the previous missed call was flagged as coming from the
            // background. Examples: foreground, activity present, nothing pending gives false;
            // foreground, activity present, pending gives true; background stays true.
            if (!validBaseActivity || (!fromBackground && pendingMissedCallBackgroundState)) {
                ReportManagerAPI.info("IntentCreator", "correct background state, set came from background to true");
                fromBackground = true;
            }

            // COMLib.getContext() is used, so callers need no context of their own; NEW_TASK
            // allows the start from a non-activity context.
            Intent intent = new Intent(COMLib.getContext(), TabNavActivity.class);
            intent.setAction("it.fastweb.tryllo.intent.action.ACTION_OPEN_INGOING_CALL_SCREEN");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_FROM_BACKGROUND", fromBackground);
            intent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_CALL_URI", caller);
            // Same key and value form as setIntentTimestamp, written inline.
            intent.putExtra("it.fastweb.tryllo.intent.extra.INTENT_TIMESTAMP", System.currentTimeMillis());
            return intent;
        }

        /**
         * Get an intent for this method for an ingoing call
         *
         * @param caller the ingoing caller URI
         */
        public static Intent ingoingCallIntent(URI caller) {
            // EXTRA_FROM_BACKGROUND records whether the app was in the foreground when this intent
            // was built.
            Intent intent = new Intent(COMLib.getContext(), CallsIngoingCallActivity.class);
            intent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_FROM_BACKGROUND", !Utils.isApplicationInForeground());
            intent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_CALL_URI", caller);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // In the background, CLEAR_TASK, which only takes effect together with NEW_TASK set
            // above, empties the task so the incoming call screen becomes its only activity.
            if (!Utils.isApplicationInForeground()) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            return intent;
        }

        public static Intent ongoingCallNotificationIntent(URI uri) {
            // Notification form of the ongoing call: TabNavActivity opens the call screen from its
            // action and gets no background flag.
            Intent intent = new Intent(COMLib.getContext(), TabNavActivity.class);
            intent.setAction("it.fastweb.tryllo.intent.action.ACTION_OPEN_ONGOING_CALL_SCREEN");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_CALL_URI", uri);
            intent.putExtra("it.fastweb.tryllo.intent.extra.INTENT_TIMESTAMP", System.currentTimeMillis());
            return intent;
        }

        public static Intent ongoingCallIntent(URI uri) {
            // NO_ANIMATION suppresses the transition, and CLEAR_TOP drops anything stacked above
            // an existing call screen.
            Intent intent = new Intent(COMLib.getContext(), CallsOngoingCallActivity.class);
            intent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_FROM_BACKGROUND", !Utils.isApplicationInForeground());
            intent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_CALL_URI", uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            return intent;
        }


        public static Intent startCsCallFromNonActivity(String number)
                throws ActivityNotFoundException {
            // setFlags replaces the NEW_TASK that startCsCall set, which is why NEW_TASK is listed
            // again here. FLAG_FROM_BACKGROUND marks the start as a background operation rather
            // than direct user interaction.
            Intent i = startCsCall(number);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_FROM_BACKGROUND);
            return i;
        }

        /**
         * Starts the call using the dialler to place a cs call
         */
        public static Intent startCsCall(String number)
                throws ActivityNotFoundException {
            // ACTION_CALL places the call without a confirmation step in the dialer. Starting it
            // requires the CALL_PHONE permission; without it, startActivity throws
            // SecurityException.
            Intent i = new Intent(Intent.ACTION_CALL);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Uri.fromParts encodes the number as the scheme-specific part, so a '#' stays part of
            // the number instead of starting a URI fragment: "*21#" is dialed whole.
            android.net.Uri encodedPhonenumber = android.net.Uri.fromParts(
                    "tel", number, null);
            i.setData(encodedPhonenumber);
            return i;
        }

        /**
         * Starts the call using the dialler to place a cs video call
         */
        public static Intent startCsVideoCall(String number)
                throws ActivityNotFoundException {
            Intent i = new Intent(Intent.ACTION_CALL);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // "videocall" is a plain boolean extra; whether it has any effect depends on the
            // dialer that handles ACTION_CALL.
            i.putExtra("videocall", true);
            android.net.Uri encodedPhonenumber = android.net.Uri.fromParts("tel", number, null);
            i.setData(encodedPhonenumber);
            return i;
        }

        /**
         * Starts vowifi dialog with defined SSID
         *
         * @param context application context
         * @param ssid    ssid name, set to null if not defined
         */
        public static Intent openVoWifiDialog(Context context, String ssid) {
            // SSID is put even when null, so the receiver sees the key present with a null value.
            Intent intent = new Intent(context, TabNavActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction("it.fastweb.tryllo.intent.action.OPEN_VOWIFI_DIALOG");
            intent.putExtra("it.fastweb.tryllo.intent.extra.INTENT_TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("it.fastweb.tryllo.intent.extra.SSID", ssid);
            return intent;
        }

        /**
         * Open Call Log screen to show the list of calls for the defined uri
         */
        public static Intent openCallLog(Context context, URI uri) {
            // The call URI goes under EXTRA_CALL_URI, the same key the call screens read.
            Intent intent = new Intent(context, TabNavActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction("it.fastweb.tryllo.intent.action.ACTION_OPEN_CALL_LOG");
            intent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_CALL_URI", uri);
            setIntentTimestamp(intent);
            return intent;
        }

        public static Intent startIncomingImageShare(Context context, URI contact) {
            // Incoming shares carry no action, while the outgoing variants set START_IMAGE_SHARE
            // or START_VIDEO_SHARE; an intent without an action is therefore the incoming case.
            Intent intent = new Intent(context, CallsOngoingCallActivity.class);
            // NEW_TASK with FROM_BACKGROUND allows a start from a non-activity context and marks
            // it as not user-initiated.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_FROM_BACKGROUND);
            intent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_CALL_URI", contact);
            return intent;
        }

        public static Intent startOutgoingImageShare(Context context, URI contactNumber) {
            Intent intent = new Intent(context, CallsOngoingCallActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_FROM_BACKGROUND);
            intent.setAction("it.fastweb.tryllo.intent.action.START_IMAGE_SHARE");
            intent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_CALL_URI", contactNumber);
            return intent;
        }

        public static Intent startIncomingVideoShare(Context context, URI contact) {
            // Same shape as the incoming image share: no action, only the call URI.
            Intent intent = new Intent(context, CallsOngoingCallActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_FROM_BACKGROUND);
            intent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_CALL_URI", contact);
            return intent;
        }

        public static Intent startOutgoingVideoShare(Context context, URI contactNumber) {
            Intent intent = new Intent(context, CallsOngoingCallActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_FROM_BACKGROUND);
            intent.setAction("it.fastweb.tryllo.intent.action.START_VIDEO_SHARE");
            intent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_CALL_URI", contactNumber);
            return intent;
        }
    }

    /**
     * Intents for the call composer screen.
     */
    public static class CallComposer {

        public static Intent openCallComposer(Context context, URI uri) {
            // No flags; the URI goes under EXTRA_CALL_COMPOSER_URI.
            Intent intent = new Intent(context, CallComposerActivity.class);
            intent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_CALL_COMPOSER_URI", uri);
            return intent;
        }
    }

    /**
     * Intents for picking files from Dropbox, saving files to Dropbox and sending picked Dropbox
     * files into a chat.
     */
    public static class CloudStorage {

        /**
         * Opens the Dropbox chooser to pick a file to share
         */
        public static Intent shareFromDropboxFileBrowser() {
            // The action comes from the DIRECT_LINK result type, so the chooser returns direct
            // links to the files. EXTRA_APP_KEY carries this app's registered key, which the
            // chooser requires.
            Intent intent = new Intent(DbxChooser.ResultType.DIRECT_LINK.action);
            intent.putExtra("EXTRA_APP_KEY", DropboxManager.getInstance().getDropboxAppKey());
            return intent;
        }

        /**
         * Sends the given file to the Dropbox application
         */
        public static Intent saveFileToDropbox(String fullPath) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The MIME type is derived from the path by MimeTypeUtils.
            intent.setType(MimeTypeUtils.getMimeType(fullPath));
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fullPath)));
            // setPackage limits delivery to the Dropbox app, so no chooser appears. If that
            // package is absent, startActivity throws ActivityNotFoundException.
            intent.setPackage(DropboxManager.getInstance().getDropboxPackageName());
            return intent;
        }

        /**
         * Start a Dropbox file transfer
         */
        public static Intent startDropboxFileTransfer(Context context, ArrayList<Uri> fileUris, long fileSize,
                                                      URI... numbers) {
            Intent intent;
            // Only numbers[0] decides group versus single, and an empty array throws
            // ArrayIndexOutOfBoundsException. Unlike FileTransfer, there is no separate
            // multi-recipient route.
            if (GroupChatUtils.isGroupChatURI(numbers[0])) {
                intent = startGroupChatDropboxFileTransfer(context, fileUris, fileSize, numbers);
            } else {
                intent = startSingleChatDropboxFileTransfer(context, fileUris, fileSize, numbers);
            }
            return intent;
        }

        private static Intent startGroupChatDropboxFileTransfer(Context context, ArrayList<Uri> fileUris,
                                                                long fileSize, URI... numbers) {
            // Tablets use the one TabNavActivity builder for both group and single chats.
            return DeviceUtils.isTablet() ? startDropboxFileTransferForTablet(context, fileUris, fileSize, numbers)
                    : startGroupChatDropboxFileTransferForPhone(context, fileUris, fileSize, numbers);
        }

        private static Intent startSingleChatDropboxFileTransfer(Context context, ArrayList<Uri> fileUris,
                                                                 long fileSize, URI... numbers) {
            return DeviceUtils.isTablet() ? startDropboxFileTransferForTablet(context, fileUris, fileSize, numbers)
                    : startDropboxFileTransferForPhone(context, fileUris, fileSize, numbers);
        }

        private static Intent startDropboxFileTransferForPhone(Context context, ArrayList<Uri> fileUris,
                                                               long fileSize, URI... numbers) {
            Intent intent = new Intent(context, SingleChatActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction("it.fastweb.tryllo.intent.action.ACTION_START_DROPBOX_FT");
            intent.putParcelableArrayListExtra("it.fastweb.tryllo.intent.extra.FILE_URI", fileUris);
            // fileSize goes in as a long, so the receiver must read it with getLongExtra.
            intent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_DROPBOX_FILE_SIZE", fileSize);
            intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", numbers[0]);
            return intent;
        }

        private static Intent startDropboxFileTransferForTablet(Context context, ArrayList<Uri> fileUris,
                                                                long fileSize, URI... numbers) {
            // Same extras as the phone builder; a single number goes under PHONE_NUMBER and
            // several under PHONE_NUMBERS.
            Intent intent = new Intent(context, TabNavActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction("it.fastweb.tryllo.intent.action.ACTION_START_DROPBOX_FT");
            intent.putParcelableArrayListExtra("it.fastweb.tryllo.intent.extra.FILE_URI", fileUris);
            intent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_DROPBOX_FILE_SIZE", fileSize);

            // If only one number was set, put only the number
            if (numbers.length == 1) {
                intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", numbers[0]);
            } else {
                intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBERS", Utils.toHashSet(numbers));
            }
            return intent;
        }

        private static Intent startGroupChatDropboxFileTransferForPhone(Context context, ArrayList<Uri> fileUris,
                                                                        long fileSize, URI... numbers) {
            Intent intent = new Intent(context, GroupChatActivity.class);
            intent.setAction("it.fastweb.tryllo.intent.action.ACTION_START_DROPBOX_FT");
            intent.putParcelableArrayListExtra("it.fastweb.tryllo.intent.extra.FILE_URI", fileUris);
            intent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_DROPBOX_FILE_SIZE", fileSize);
            intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", numbers[0]);
            return intent;
        }
    }

    /**
     * Intents for the store, package details and sticker screens.
     */
    public static class Store {

        /**
         * Create open store activity intent
         */
        public static Intent openStore(Context context) {
            return new Intent(context, StoreActivity.class);
        }

        /**
         * Create package details activity intent
         */
        public static Intent openPackageDetails(Context context, String packageId) {
            Intent detailsIntent = new Intent(context, PackageDetailsActivity.class);
            // packageId is stored as given; PackageDetailsActivity reads it from PACKAGE_ID.
            detailsIntent.putExtra("it.fastweb.tryllo.intent.extra.PACKAGE_ID", packageId);
            return detailsIntent;
        }

        /**
         * Create sticker packages list activity intent
         */
        public static Intent openStickerList(Context context) {
            return new Intent(context, StickerPackagesListActivity.class);
        }

        /**
         * Create sticker details activity intent
         */
        public static Intent openStickerDetails(Context context, String skuId) {
            Intent detailsIntent = new Intent(context, StickerPickerActivity.class);
            // skuId is stored as given under EXTRA_SKU_ID.
            detailsIntent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_SKU_ID", skuId);
            return detailsIntent;
        }
    }

    /**
     * Intents for the rating, issue report and feedback screens and for the store listing.
     */
    public static class Report {

        /*
         * Intent to open report main screen
         */
        public static Intent openReportMainScreen(Context context) {
            Intent intent = new Intent(context, ReportRateActivity.class);
            // NEW_TASK so the rate screen can be started from outside an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        }

        /*
         * Intent to open issue reporting screen
         */
        public static Intent openReportIssue(Context context) {
            return new Intent(context, ReportIssueActivity.class);
        }

        /*
         * Intent to open send feedback screen
         */
        public static Intent openSendFeedback(Context context) {
            return new Intent(context, SendFeedbackActivity.class);
        }

        /*
         * Intent to open play store
         */
        public static Intent openPlayStore(Context context) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    android.net.Uri.parse("market://details?id=" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        }
    }

    /**
     * Intents for recording, playing and picking audio, camera capture, ringtone picking and
     * sketching.
     */
    public static class Multimedia {

        /**
         * Starts the audio record intent where the user can record an audio message
         */
        public static Intent startAudioRecorder(Context context) {
            Intent intent = new Intent(context, AudioRecorderActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a recorder already at the top through onNewIntent.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            return intent;
        }

        /**
         * Starts the audio record intent where the user can record an audio message with the
         * defined restrictions for size and time
         */
        public static Intent startAudioRecorder(Context context, int maxSize, int maxDuration) {
            Intent intent = startAudioRecorder(context);
            // Both limits are always put as ints, zero and negatives included.
            // startCameraVideoCapture puts SIZE_LIMIT as a long, and only when positive, so the
            // same key carries different types depending on the caller.
            intent.putExtra("it.fastweb.tryllo.intent.extra.SIZE_LIMIT", maxSize);
            intent.putExtra("it.fastweb.tryllo.intent.extra.DURATION_LIMIT", maxDuration);
            return intent;
        }

        /**
         * Starts audio player activity to play a given file
         */
        public static Intent startAudioPlayer(Context context, String filePath) {
            Intent intent = new Intent(context, AudioPlayerActivity.class);
            // filePath is stored as given; AudioPlayerActivity reads it from FILE_PATH.
            intent.putExtra("it.fastweb.tryllo.intent.extra.FILE_PATH", filePath);
            return intent;
        }

        /**
         * Creates a chooser consisting of the intent to select an audio file
         */
        public static Intent startAudioPick() {
            Intent audioIntent = new Intent();
            // GET_CONTENT with CATEGORY_OPENABLE restricts results to content that can be opened
            // as a stream. The chooser title is a fixed English string.
            audioIntent.setType("audio/*");
            audioIntent.setAction(Intent.ACTION_GET_CONTENT);
            audioIntent.addCategory(Intent.CATEGORY_OPENABLE);
            return Intent.createChooser(audioIntent, "Select audio");
        }

        /**
         * Starts the system ringtone picker intent
         */
        public static Intent startRingtonePick(int type, Uri uri) {
            // type is a RingtoneManager TYPE_ value and selects which tones the picker lists.
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

            // Set the ringtone type
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, type);

            // If an existing URI was found put it into the intent, so it can be checked
            if (null != uri) {
                // With an existing URI the picker preselects that tone.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
            }

            // Set default and silent values
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
            // Hiding the default and silent entries means the user must pick an actual tone.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);

            return intent;
        }

        /**
         * Starts the Camera Activity intent to perform a photo capture
         */
        public static Intent startCameraPhotoCapture(Context context) {
            Intent intent = new Intent(context, CameraRecorderActivity.class);
            // CAMERA_MODE carries a string marker: CAMERA_PICTURE selects photo capture,
            // CAMERA_VIDEO selects video.
            intent.putExtra("it.fastweb.tryllo.intent.extra.CAMERA_MODE",
                    "it.fastweb.tryllo.intent.extra.CAMERA_PICTURE");
            return intent;
        }

        /**
         * Starts the Camera Activity intent to perform a photo capture
         */
        public static Intent startCameraPhotoCapture(Context context, FileTransferValues.MediaSize size) {
            Intent intent = new Intent(context, CameraRecorderActivity.class);
            // The requested image size travels as a FileTransferValues.MediaSize.
            intent.putExtra("it.fastweb.tryllo.intent.extra.IMAGE_SIZE", size);
            intent.putExtra("it.fastweb.tryllo.intent.extra.CAMERA_MODE",
                    "it.fastweb.tryllo.intent.extra.CAMERA_PICTURE");
            return intent;
        }

        /**
         * Create camera photo capture with photo effect option
         */
        public static Intent startCameraPhotoCapture(Context context, boolean photoEdit) {
            // Builds on the basic photo capture and only adds the edit flag.
            Intent intent = startCameraPhotoCapture(context);
            intent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_CAMERA_PHOTO_EDIT", photoEdit);
            return intent;
        }

        public static Intent startCameraPhotoCaptureFrontCamera(Context context) {
            Intent intent = new Intent(context, CameraRecorderActivity.class);
            intent.putExtra("it.fastweb.tryllo.intent.extra.CAMERA_MODE",
                    "it.fastweb.tryllo.intent.extra.CAMERA_PICTURE");
            // Always requests the front camera.
            intent.putExtra("it.fastweb.tryllo.intent.extra.CAMERA_PICTURE_FRONT_CAMERA", true);
            return intent;
        }

        /**
         * Starts the Camera Activity intent to perform a photo capture to be shared during a call
         *
         * @param context  the application Context
         * @param callUri  the call URI
         * @see com.calmetra.wmc.media.camera.CameraRecorderActivity
         */
        public static Intent startCameraPhotoCapture(Context context, URI callUri) {
            Intent intent = startCameraPhotoCapture(context);
            // The call URI goes under EXTRA_CALL_URI, the same key the call screens use.
            intent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_CALL_URI", callUri);
            return intent;
        }

        /**
         * Starts the Camera Activity intent to perform a video capture. This method allows the user to
         * set the restrictions for the size, duration and the quality of the video to be recorded
         * */
        public static Intent startCameraVideoCapture(Context context, long maxSize, int maxDuration,
                                                     Camera.VideoQuality videoQuality) {
            Intent intent = new Intent(context, CameraRecorderActivity.class);
            intent.putExtra("it.fastweb.tryllo.intent.extra.CAMERA_MODE",
                    "it.fastweb.tryllo.intent.extra.CAMERA_VIDEO");
            // Non-positive limits and a null quality leave their extras out, so the camera screen
            // sees no such key. SIZE_LIMIT is a long here.
            if (maxSize > 0) intent.putExtra("it.fastweb.tryllo.intent.extra.SIZE_LIMIT", maxSize);
            if (maxDuration > 0) intent.putExtra("it.fastweb.tryllo.intent.extra.DURATION_LIMIT", maxDuration);
            if (null != videoQuality) intent.putExtra("it.fastweb.tryllo.intent.extra.QUALITY", videoQuality);
            return intent;
        }

        /**
         * Starts the {SketchActivity} intent to perform a sketch on the image that exists in the given
         * URI
         */
        public static void startSketch(Fragment fragment, Uri sketchUri, BitmapPhotoEffects bitmapPhotoEffects) {
            // The fragment must be attached, since getActivity() is dereferenced throughout. The
            // result comes back to this fragment's onActivityResult with request code 18, which
            // the handler must match.
            Intent sketchIntent = new Intent(fragment.getActivity(), SketchActivity.class);
            // Put the URI of the image into the intent
            sketchIntent.putExtra("path", Utils.getFilePath(sketchUri));
            // Carry over the selfie sticker, sticker and face points data from the calling activity
            if (fragment.getActivity().getIntent() != null) {
                // The presence of the key, not its value, switches the target to
                // SelfieStickerActivity. The intent is rebuilt from scratch, so "path" is put
                // again. This replacement must stay before the FILE_STICKER and face-points steps
                // below, or those extras would be lost with the discarded intent.
                if (fragment.getActivity().getIntent().hasExtra("it.fastweb.tryllo.intent.extra.CAMERA_SELFIE_STICKER")) {
                    sketchIntent = new Intent(fragment.getActivity(), SelfieStickerActivity.class);
                    sketchIntent.putExtra("path", Utils.getFilePath(sketchUri));
                    sketchIntent.putExtra("it.fastweb.tryllo.intent.extra.CAMERA_SELFIE_STICKER",
                            fragment.getActivity().getIntent().getBooleanExtra(
                                    "it.fastweb.tryllo.intent.extra.CAMERA_SELFIE_STICKER", false));
                }
                // Passes the sticker from the caller's intent to whichever activity was chosen
                // above.
                if (fragment.getActivity().getIntent().hasExtra("it.fastweb.tryllo.intent.extra.FILE_STICKER")) {
                    SelfieSticker sticker = fragment.getActivity().getIntent()
                            .getParcelableExtra("it.fastweb.tryllo.intent.extra.FILE_STICKER");
                    sketchIntent.putExtra("it.fastweb.tryllo.intent.extra.FILE_STICKER", sticker);
                }
                // Face points come only from a CameraPhotoFragment, and only when it has detected
                // them.
                if (fragment instanceof CameraPhotoFragment && ((CameraPhotoFragment) fragment).getFacePoints() != null) {
                    sketchIntent.putExtra("it.fastweb.tryllo.intent.extra.FACE_POINTS",
                            ((CameraPhotoFragment) fragment).getFacePoints());
                }
            }

            // If an filter effect was found put it int the intent, so it can be checked
            if (bitmapPhotoEffects.hasPhotoEffect())
                sketchIntent.putExtra("filter", bitmapPhotoEffects.getFilterPosition());
            // Start activity for result
            fragment.startActivityForResult(sketchIntent, 18);
        }

        /**
         * Returns the captured image URI as the result of the calling activity and finishes it
         */
        public static void startSketchFromCamera(Fragment fragment, Uri sketchUri) {
            // Starts nothing. It puts the image URI under CAMERA_PICTURE, sets RESULT_OK on the
            // host activity and finishes it, so whoever started the camera receives the URI. The
            // fragment must be attached.
            Intent sketchIntent = new Intent();
            // Put the URI of the image into the intent
            sketchIntent.putExtra("it.fastweb.tryllo.intent.extra.CAMERA_PICTURE", sketchUri);
            // setResult must come before finish; a result set after finishing is not delivered.
            fragment.getActivity().setResult(Activity.RESULT_OK, sketchIntent);
            fragment.getActivity().finish();
        }

        /**
         * Starts the {SketchActivity} intent to perform a sketch on the image that exists in the given
         * path
         */
        public static Intent startSketch(Context context, String path) {
            // Path-based variant: no sticker, face points or filter are passed on.
            Intent sketchIntent = new Intent(context, SketchActivity.class);
            // Put the path of the image into the intent
            sketchIntent.putExtra("path", path);
            return sketchIntent;
        }

        /**
         * Starts the Camera Activity intent to capture a photo for a selfie sticker
         *
         * @param context      the application Context
         * @param selfieSticker the sticker
         */
        public static Intent startCameraSelfieSticker(Context context, SelfieSticker selfieSticker) {
            Intent intent = new Intent(context, CameraRecorderActivity.class);
            intent.putExtra("it.fastweb.tryllo.intent.extra.CAMERA_MODE",
                    "it.fastweb.tryllo.intent.extra.CAMERA_PICTURE");
            // startSketch checks only for this key's presence and then sends the photo to
            // SelfieStickerActivity.
            intent.putExtra("it.fastweb.tryllo.intent.extra.CAMERA_SELFIE_STICKER", true);
            intent.putExtra("it.fastweb.tryllo.intent.extra.FILE_STICKER", selfieSticker);
            return intent;
        }

        public static Intent startCameraSketchImage(Context context){
            // Photo capture whose result is meant for sketching; the flag goes under
            // CAMERA_SKETCH_IMAGE.
            Intent intent = new Intent(context, CameraRecorderActivity.class);
            intent.putExtra("it.fastweb.tryllo.intent.extra.CAMERA_MODE",
                    "it.fastweb.tryllo.intent.extra.CAMERA_PICTURE");
            intent.putExtra("it.fastweb.tryllo.intent.extra.CAMERA_SKETCH_IMAGE", true);
            return intent;
        }
    }

    /**
     * Intents for choosing files through system pickers or the in-app file browser.
     */
    public static class FileSystem {

        /**
         * Create an Intent for a openable file
         */
        @SuppressLint("InlinedApi")
        public static Intent openFile() {
            Intent fileIntent = new Intent();
            fileIntent.setType("*/*");
            // From KitKat on, ACTION_OPEN_DOCUMENT opens the storage access framework picker;
            // older releases fall back to GET_CONTENT. The constant is inlined at build time,
            // hence @SuppressLint("InlinedApi"), and the older branch never uses it.
            if (CompatibilityUtils.hasMinimumSdk(Build.VERSION_CODES.KITKAT))
                fileIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            else
                fileIntent.setAction(Intent.ACTION_GET_CONTENT);
            // CATEGORY_OPENABLE limits results to items that can be opened as a stream.
            fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
            // The chooser title is a fixed English string.
            return Intent.createChooser(fileIntent, "Select file");
        }

        /**
         * Create an Intent for an openable image file
         */
        @SuppressLint("InlinedApi")
        public static Intent openImageFile() {
            Intent imageIntent = new Intent();
            imageIntent.setType("image/*");
            // Same version split as openFile, restricted to images.
            if (CompatibilityUtils.hasMinimumSdk(Build.VERSION_CODES.KITKAT))
                imageIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            else
                imageIntent.setAction(Intent.ACTION_GET_CONTENT);
            imageIntent.addCategory(Intent.CATEGORY_OPENABLE);
            return Intent.createChooser(imageIntent, "Select image");
        }

        /**
         * Create an Intent for an openable video file
         */
        @SuppressLint("InlinedApi")
        public static Intent openVideoFile() {
            Intent videoIntent = new Intent();
            videoIntent.setType("video/*");
            // Same version split as openFile, restricted to videos.
            if (CompatibilityUtils.hasMinimumSdk(Build.VERSION_CODES.KITKAT))
                videoIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            else
                videoIntent.setAction(Intent.ACTION_GET_CONTENT);
            videoIntent.addCategory(Intent.CATEGORY_OPENABLE);
            return Intent.createChooser(videoIntent, "Select video");
        }

        /**
         * Create file browser activity intent for get file uri
         */
        public static Intent openFileBrowser(Context context, FileBrowserActivity.FileBrowserChoiceMode choiceMode,
                                             boolean showFiles, boolean showHidden, boolean excludeReadOnly) {
            Intent filebrowserIntent = new Intent(context, FileBrowserActivity.class);
            // The keys here use their own strings, distinct from the rest of this class;
            // FileBrowserActivity must read exactly these.
            filebrowserIntent.putExtra("com.calmetra.wmc.intent.extra.FILE_BROWSER_GET_FILE", true);
            filebrowserIntent.putExtra("com.calmetra.wmc.intent.extra.EXTRA_FILE_BROWSER_CHOICE_MODE", choiceMode);
            filebrowserIntent.putExtra("com.calmetra.wmc.intent.extra.FILE_BROWSER_SHOW_FILES", showFiles);
            filebrowserIntent.putExtra("com.calmetra.wmc.intent.extra.FILE_BROWSER_SHOW_HIDDEN", showHidden);
            filebrowserIntent.putExtra("com.calmetra.wmc.intent.extra.FILE_BROWSER_EXCLUDE_READONLY",
                    excludeReadOnly);
            return filebrowserIntent;
        }

        /**
         * Create file browser activity intent
         */
        public static Intent openFileBrowser(Activity activityContext, ChatValues.ShareAction shareAction) {
            // Returns null when the share action has no mapping, so callers must check the result.
            Intent filebrowserIntent = null;
            String value = null;
            switch (shareAction) {
                case FILE:
                case GALLERY:
                    value = "share_file";
                    break;
                case IMAGE_FILE:
                    value = "share_image_file";
                    break;
                case VIDEO_FILE:
                    value = "share_video_file";
                    break;
                case AUDIO_FILE:
                    value = "share_audio_file";
                    break;
                case SKETCH:
                    value = "share_sketch";
                    break;
                default:
                    break;
            }
            if (TextUtils.isEmpty(value)) {
                return null;
            }
            // The module argument is a free-form string tested by substring. "INTERNAL" selects
            // the in-app browser, and GET_FILE, SHOW_FILES, SHOW_HIDDEN and EXCLUDE_READ_ONLY each
            // turn their flag on when they appear anywhere in it. Example: a value containing
            // "INTERNAL" and "SHOW_FILES" opens FileBrowserActivity with showFiles true and
            // showHidden false.
            value = ModuleManager.getInstance().getStringArgument("Recent", value);
            boolean isInternal = value.contains(FileBrowserActivity.FileBrowserType.INTERNAL.name());
            boolean getFile = value.contains("GET_FILE");
            boolean showFiles = value.contains("SHOW_FILES");
            boolean showHidden = value.contains("SHOW_HIDDEN");
            boolean excludeReadOnly = value.contains("EXCLUDE_READ_ONLY");
            // Each toEnum reads the same string. UNKNOWN results are not put below, so
            // FileBrowserActivity sees no key for them.
            FileBrowserActivity.FileBrowserChoiceMode choiceMode =
                    FileBrowserActivity.FileBrowserChoiceMode.toEnum(value);
            FileBrowserActivity.FileBrowserViewMode viewMode =
                    FileBrowserActivity.FileBrowserViewMode.toEnum(value);
            FileBrowserActivity.FileBrowserFileType fileType =
                    FileBrowserActivity.FileBrowserFileType.toEnum(value);
            FileBrowserActivity.FileBrowserNavigationMode navigationMode =
                    FileBrowserActivity.FileBrowserNavigationMode.toEnum(value);
            FileManager.SortMode sortMode = FileManager.SortMode.toEnum(value);

            if (isInternal) {
                // Use the internal file browser
                filebrowserIntent = new Intent(activityContext, FileBrowserActivity.class);
                filebrowserIntent.putExtra("com.calmetra.wmc.intent.extra.FILE_BROWSER_GET_FILE", getFile);
                filebrowserIntent.putExtra("com.calmetra.wmc.intent.extra.FILE_BROWSER_SHOW_FILES", showFiles);
                filebrowserIntent.putExtra("com.calmetra.wmc.intent.extra.FILE_BROWSER_SHOW_HIDDEN", showHidden);
                filebrowserIntent.putExtra("com.calmetra.wmc.intent.extra.FILE_BROWSER_EXCLUDE_READONLY",
                        excludeReadOnly);
                // The sort mode is always put, unlike the four optional modes that follow.
                filebrowserIntent.putExtra("com.calmetra.wmc.intent.extra.EXTRA_FILE_MANAGER_SORT_MODE", sortMode);
                if (choiceMode != FileBrowserActivity.FileBrowserChoiceMode.UNKNOWN) {
                    filebrowserIntent.putExtra("com.calmetra.wmc.intent.extra.EXTRA_FILE_BROWSER_CHOICE_MODE",
                            choiceMode);
                }
                if (viewMode != FileBrowserActivity.FileBrowserViewMode.UNKNOWN) {
                    filebrowserIntent.putExtra("com.calmetra.wmc.intent.extra.EXTRA_FILE_BROWSER_VIEW_MODE",
                            viewMode);
                }
                if (fileType != FileBrowserActivity.FileBrowserFileType.UNKNOWN) {
                    filebrowserIntent.putExtra("com.calmetra.wmc.intent.extra.EXTRA_FILE_BROWSER_FILE_TYPE",
                            fileType);
                }
                if (navigationMode != FileBrowserActivity.FileBrowserNavigationMode.UNKNOWN) {
                    filebrowserIntent.putExtra("com.calmetra.wmc.intent.extra.EXTRA_FILE_BROWSER_NAVIGATION_MODE",
                            navigationMode);
                }
            } else {
                // If external, then add external intents as chooser options
                Intent extraIntent;
                // This switch has no default and must list every action the first switch maps; an
                // action missing here would make the method return null on the external path. FILE
                // and GALLERY share the generic file picker, and SKETCH reuses the image picker.
                switch (shareAction) {
                    case FILE:
                    case GALLERY:
                        extraIntent = IntentCreator.FileSystem.openFile();
                        filebrowserIntent = extraIntent;
                        break;
                    case IMAGE_FILE:
                        // Create the image intent
                        extraIntent = IntentCreator.FileSystem.openImageFile();
                        filebrowserIntent = extraIntent;
                        break;
                    case VIDEO_FILE:
                        // Create the video intent
                        extraIntent = IntentCreator.FileSystem.openVideoFile();
                        filebrowserIntent = extraIntent;
                        break;
                    case AUDIO_FILE:
                        // Create the audio intent
                        extraIntent = IntentCreator.Multimedia.startAudioPick();
                        filebrowserIntent = extraIntent;
                        break;
                    case SKETCH:
                        // Create the sketch intent
                        extraIntent = IntentCreator.FileSystem.openImageFile();
                        filebrowserIntent = extraIntent;
                        break;
                }
            }
            return filebrowserIntent;
        }
    }

    /**
     * Intents that open the flash message dialog.
     */
    public static class FlashMessage {

        public static Intent openDialogForMessage(Context context, int messageId, URI numberURI, String text) {
            Intent intent = new Intent(context, TabNavActivity.class);
            // Goes to an existing TabNavActivity through onNewIntent; the action selects the
            // dialog.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction("it.fastweb.tryllo.intent.action.ACTION_OPEN_FLASH_MESSAGE_DIALOG");
            intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", numberURI);
            intent.putExtra("it.fastweb.tryllo.intent.extra.CHAT_MESSAGE_ID", messageId);
            // Null or empty text leaves CHAT_MESSAGE out; the message id is always put.
            if (!TextUtils.isEmpty(text)) {
                intent.putExtra("it.fastweb.tryllo.intent.extra.CHAT_MESSAGE", text);
            }
            setIntentTimestamp(intent);
            return intent;
        }
    }

    /**
     * Intents that open single chats, group chats, voice mail and broadcasts, plus chat-related
     * pickers and results.
     */
    public static class Chat {

        /**
         * Start the SingleChatActivity where the user can view stored messages and send new ones
         */
        public static Intent openChat(Context context, URI number) {
            Intent intent;
            // Tablets open chats inside TabNavActivity; phones open SingleChatActivity directly.
            if (DeviceUtils.isTablet()) {
                intent = openChatForTablet(context, number);
            } else {
                intent = openChatForPhone(context, number);
            }
            return intent;
        }

        /**
         * Start the SingleChatActivity where the user can view stored messages and send new ones with active call flag set
         */
        public static Intent openChat(Context context, URI number, boolean activeCall) {
            Intent intent;
            if (DeviceUtils.isTablet()) {
                intent = openChatForTablet(context, number, activeCall);
            } else {
                intent = openChatForPhone(context, number, activeCall);
            }
            return intent;
        }

        /**
         * Start the SingleChatActivity where the user can view stored messages and send new ones
         * with active call flag set
         */
        public static Intent openChat(Context context, URI number, ChatMessage.Tech tech, boolean activeCall) {
            Intent intent;
            if (DeviceUtils.isTablet()) {
                intent = openChatForTablet(context, number, tech, activeCall);
            } else {
                intent = openChatForPhone(context, number, tech, activeCall);
            }
            return intent;
        }

        /**
         * Start the SingleChatActivity where the user can view stored messages and send new ones
         * with some extras to be loaded
         */
        public static Intent openChat(Context context, URI number, String chatMessage, boolean autoSend) {
            Intent intent;
            if (DeviceUtils.isTablet()) {
                intent = openChatForTablet(context, number, chatMessage, autoSend);
            } else {
                intent = openChatForPhone(context, number, chatMessage, autoSend);
            }
            return intent;
        }

        /**
         * Start the SingleChatActivity where the user can view stored messages and send new ones
         * with some extras to be loaded
         */
        public static Intent openChat(Context context, URI number, ChatMessage.Tech tech, String chatMessage,
                                      boolean autoSend) {
            Intent intent;
            if (DeviceUtils.isTablet()) {
                intent = openChatForTablet(context, number, tech, chatMessage, autoSend);
            } else {
                // The phone branch passes activeCall as false, so this overload always sets
                // CLEAR_TOP on phones.
                intent = openChatForPhone(context, number, tech, chatMessage, autoSend, false);
            }
            return intent;
        }

        /**
         * Open chat activity for phone
         */
        private static Intent openChatForPhone(Context context, URI number) {
            // The full builder always puts TECH; removing it right after leaves the intent with no
            // TECH extra, so the chat screen chooses the technology. The TECH_IM argument
            // therefore never reaches the receiver.
            Intent intent = openChatForPhone(context, number, ChatMessage.Tech.TECH_IM, null, false, false);
            intent.removeExtra("it.fastweb.tryllo.intent.extra.TECH");
            return intent;
        }

        private static Intent openChatForPhone(Context context, URI number, boolean activeCall) {
            // Same TECH removal as above; activeCall is kept.
            Intent intent = openChatForPhone(context, number, ChatMessage.Tech.TECH_IM, null, false, activeCall);
            intent.removeExtra("it.fastweb.tryllo.intent.extra.TECH");
            return intent;
        }

        /**
         * Open chat activity for phone with active call flag set
         */
        private static Intent openChatForPhone(Context context, URI number, ChatMessage.Tech tech,
                                               boolean activeCall) {
            return openChatForPhone(context, number, tech, null, TechUtils.isXms(tech), activeCall);
        }

        /**
         * Open chat activity for phone
         */
        private static Intent openChatForPhone(Context context, URI number, String chatMessage, boolean autoSend) {
            // Same TECH removal; the message and the autoSend flag are kept.
            Intent intent = openChatForPhone(context, number, ChatMessage.Tech.TECH_IM, chatMessage, autoSend, false);
            intent.removeExtra("it.fastweb.tryllo.intent.extra.TECH");
            return intent;
        }

        /**
         * Open chat activity for phone
         */
        private static Intent openChatForPhone(Context context, URI number, ChatMessage.Tech tech,
                                               String chatMessage, boolean autoSend, boolean activeCall) {
            // CHAT_MESSAGE and CHAT_SEND_MESSAGE are added together and only when the message is
            // non-empty, so autoSend true with an empty message adds nothing.
            Intent intent = new Intent(context, SingleChatActivity.class);
            // With an active call CLEAR_TOP is skipped, so activities above an existing
            // SingleChatActivity are not finished.
            if (!activeCall) {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }

            // Set the action to a start chat
            intent.setAction("it.fastweb.tryllo.intent.action.START_CHAT");

            // Put the peer uri
            intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", number);

            // Put the chat technology
            intent.putExtra("it.fastweb.tryllo.intent.extra.TECH", tech);

            // Check if extras were found
            if (!TextUtils.isEmpty(chatMessage)) {
                // Put the chat message
                intent.putExtra("it.fastweb.tryllo.intent.extra.CHAT_MESSAGE", chatMessage);

                // Put the auto send flag
                intent.putExtra("it.fastweb.tryllo.intent.extra.CHAT_SEND_MESSAGE", autoSend);
            }
            setIntentTimestamp(intent);
            return intent;
        }

        /**
         * Open chat activity for tablet
         */
        private static Intent openChatForTablet(Context context, URI number) {
            // Same TECH removal as the phone variant; delivery goes to TabNavActivity through
            // onNewIntent.
            Intent intent = openChatForTablet(context, number, ChatMessage.Tech.TECH_IM, null, false);
            intent.removeExtra("it.fastweb.tryllo.intent.extra.TECH");
            return intent;
        }

        /**
         * Open chat activity for tablet
         */
        private static Intent openChatForTablet(Context context, URI number, boolean activeCall) {
            Intent intent = openChatForTablet(context, number, ChatMessage.Tech.TECH_IM, null, false);
            intent.removeExtra("it.fastweb.tryllo.intent.extra.TECH");
            return intent;
        }

        /**
         * Open chat activity for tablet
         */
        private static Intent openChatForTablet(Context context, URI number, ChatMessage.Tech tech,
                                                boolean activeCall) {
            return openChatForTablet(context, number, tech, null, TechUtils.isXms(tech));
        }

        /**
         * Open chat activity for tablet
         */
        private static Intent openChatForTablet(Context context, URI number, String chatMessage, boolean autoSend) {
            Intent intent = openChatForTablet(context, number, ChatMessage.Tech.TECH_IM, chatMessage, autoSend);
            intent.removeExtra("it.fastweb.tryllo.intent.extra.TECH");
            return intent;
        }

        /**
         * Open chat activity for tablet
         */
        private static Intent openChatForTablet(Context context, URI number, ChatMessage.Tech tech,
                                                String chatMessage, boolean autoSend) {
            Intent intent = new Intent(context, TabNavActivity.class);
            // CLEAR_TOP with SINGLE_TOP hands the request to the running TabNavActivity. The
            // message rules match the phone builder.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Set the action to a start chat
            intent.setAction("it.fastweb.tryllo.intent.action.START_CHAT");

            // Put the peer uri
            intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", number);

            // Put the chat technology
            intent.putExtra("it.fastweb.tryllo.intent.extra.TECH", tech);

            // Check if extras were found
            if (!TextUtils.isEmpty(chatMessage)) {
                // Put the chat message
                intent.putExtra("it.fastweb.tryllo.intent.extra.CHAT_MESSAGE", chatMessage);

                // Put the auto send flag
                intent.putExtra("it.fastweb.tryllo.intent.extra.CHAT_SEND_MESSAGE", autoSend);
            }
            setIntentTimestamp(intent);
            return intent;
        }

        /**
         * Start the SingleChatActivity from call, passing the call technology
         */
        public static Intent openChatFromCall(Context context, URI number, Call.Tech callTech) {
            // NEW_TASK allows a start from a call screen's non-activity context, and there is no
            // CLEAR_TOP here. The Call.Tech travels under EXTRA_CALL_TECH, not TECH, so the two
            // kinds of technology do not share a key.
            Intent intent = new Intent(context, SingleChatActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("it.fastweb.tryllo.intent.action.START_CHAT");
            intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", number);
            intent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_CALL_TECH", callTech);
            setIntentTimestamp(intent);
            return intent;
        }

        /*
         * Starts voice mail chat.
         * For tablets it starts TabNavActivity
         * For phones it starts SingleChatActivity
         */
        public static Intent openChatForVoiceMail(Context context, URI number) {
            Intent intent;
            // Tablets open voice mail inside TabNavActivity; phones open SingleChatActivity.
            if (DeviceUtils.isTablet()) {
                intent = openChatForVoiceMailForTablet(context, number);
            } else {
                intent = openChatForVoiceMailForPhone(context, number);
            }
            return intent;
        }

        /**
         * Create open chat for voiceMail activity intent for phone
         */
        public static Intent openChatForVoiceMailForPhone(Context context, URI number) {
            Intent intent = new Intent(context, SingleChatActivity.class);
            // CLEAR_TOP brings an existing SingleChatActivity forward; the action selects voice
            // mail.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Set the action to a start voice mail
            intent.setAction("it.fastweb.tryllo.intent.action.START_VOICE_MAIL");

            // Put the peer uri
            intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", number);
            setIntentTimestamp(intent);
            return intent;
        }

        /**
         * Create open chat for voiceMail activity intent for tablet
         */
        public static Intent openChatForVoiceMailForTablet(Context context, URI number) {
            Intent intent = new Intent(context, TabNavActivity.class);
            // Same action as the phone variant, delivered to TabNavActivity through onNewIntent.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Set the action to a start voice mail
            intent.setAction("it.fastweb.tryllo.intent.action.START_VOICE_MAIL");

            // Put the peer uri
            intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", number);
            setIntentTimestamp(intent);
            return intent;
        }

        /**
         * Opens group chat
         */
        public static Intent openGroupChat(Context context, URI groupChatUri, String textMessage) {
            Intent chatIntent = new Intent(context, GroupChatActivity.class);

            // Put the intent action to open the group chat
            chatIntent.setAction("it.fastweb.tryllo.intent.action.OPEN_GROUP_CHAT");

            // Put the group chat URI into the intent
            chatIntent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", groupChatUri);

            // Check if it is a tablet or a phone to set the flags
            if (DeviceUtils.isTablet()) {
                // GroupChatActivity is the target on both device types; only the flags differ.
                chatIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
            } else {
                chatIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }

            // Add the message into the intent
            chatIntent.putExtra("it.fastweb.tryllo.intent.extra.CHAT_MESSAGE", textMessage);
            return chatIntent;
        }

        /**
         * Open group chat with auto send
         */
        public static Intent openGroupChat(Context context, URI groupChatUri, String textMessage, boolean autoSend) {
            // autoSend is always put here, unlike the single-chat builders, which add it only with
            // a non-empty message.
            Intent intent = openGroupChat(context, groupChatUri, textMessage);
            intent.putExtra("it.fastweb.tryllo.intent.extra.CHAT_SEND_MESSAGE", autoSend);
            return intent;
        }

        /**
         * Opens a group chat from the application
         */
        public static Intent openGroupChat(Context context, GroupChatInfo groupChat) {
            Intent intent;
            if (DeviceUtils.isTablet()) {
                intent = openGroupChatForTablet(context, groupChat);
            } else {
                intent = openGroupChatForPhone(context, groupChat);
            }
            return intent;
        }

        /**
         * Open group chat for phone
         */
        private static Intent openGroupChatForPhone(Context context, GroupChatInfo groupChat) {
            // TECH holds groupChat.getType(), the group's own type.
            Intent intent = new Intent(context, GroupChatActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Put the intent action to open the group chat
            intent.setAction("it.fastweb.tryllo.intent.action.OPEN_GROUP_CHAT");

            // Put the group chat URI into the intent
            intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", groupChat.getUri());

            // Put the technology
            intent.putExtra("it.fastweb.tryllo.intent.extra.TECH", groupChat.getType());
            setIntentTimestamp(intent);
            return intent;
        }

        /**
         * Open group chat for tablet
         */
        private static Intent openGroupChatForTablet(Context context, GroupChatInfo groupChat) {
            // Same extras as the phone builder, delivered to TabNavActivity through onNewIntent.
            Intent intent = new Intent(context, TabNavActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Put the intent action to open the group chat
            intent.setAction("it.fastweb.tryllo.intent.action.OPEN_GROUP_CHAT");

            // Put the group chat URI into the intent
            intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", groupChat.getUri());

            // Put the technology
            intent.putExtra("it.fastweb.tryllo.intent.extra.TECH", groupChat.getType());
            setIntentTimestamp(intent);
            return intent;
        }

        /**
         * Create start group chat intent
         */
        public static Intent startGroupChat(Context context, String chatMessage, URI... numbers) {
            // Convert to hash set
            HashSet<URI> numbersSet = Utils.toHashSet(numbers);

            // Create new activity intent
            Intent intent = new Intent(context, TabNavActivity.class);

            // Set the flags
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Set the action to a start chat with multiple numbers
            intent.setAction("it.fastweb.tryllo.intent.action.START_GROUP_CHAT");

            // Put the numbers to start the conversation
            intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBERS", numbersSet);

            // Check if extras were found
            if (!TextUtils.isEmpty(chatMessage)) {
                // Put the chat message
                intent.putExtra("it.fastweb.tryllo.intent.extra.CHAT_MESSAGE", chatMessage);
            }

            // Set the chat technology as RCS
            intent.putExtra("it.fastweb.tryllo.intent.extra.TECH", GroupChatInfo.GroupChatType.GC_TYPE_RCS);

            // The TECH extra above holds a GroupChatInfo.GroupChatType, not a ChatMessage.Tech, so
            // receivers must check the type they read under that key. The numbers are a HashSet,
            // so equal URIs collapse and an empty array gives an empty set.
            setIntentTimestamp(intent);
            return intent;
        }

        /**
         * Start SMS broadcast intent
         */
        public static Intent startSmsBroadcast(Context context, String chatMessage, URI... numbers) {
            // Convert to hash set
            HashSet<URI> numbersSet = Utils.toHashSet(numbers);

            // Create new activity intent
            Intent intent = new Intent(context, TabNavActivity.class);

            // Set the flags
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Set the action to a start broadcast with multiple numbers
            intent.setAction("it.fastweb.tryllo.intent.action.START_SMS_BROADCAST");

            // Put the numbers to start the conversation
            intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBERS", numbersSet);

            // Check if extras were found
            if (!TextUtils.isEmpty(chatMessage)) {
                // Put the chat message
                intent.putExtra("it.fastweb.tryllo.intent.extra.CHAT_MESSAGE", chatMessage);
            }

            // Set the chat technology as BROADCAST
            intent.putExtra("it.fastweb.tryllo.intent.extra.TECH", GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST);

            // Same shape as startGroupChat; only the action and the GC_TYPE_BROADCAST type differ.
            setIntentTimestamp(intent);
            return intent;
        }

        /**
         * Create open participants activity intent
         */
        public static Intent openParticipants(Context context, URI groupChatUri) {
            Intent intent = new Intent(context, ChatParticipantsActivity.class);
            // groupChatUri goes under PHONE_NUMBER, the key used for group chat URIs throughout.
            intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", groupChatUri);
            return intent;
        }

        /**
         * Create open memory card settings activity intent
         */
        public static Intent openMemoryCardSettings() {
            // NEW_TASK because this opens a system settings page.
            Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MEMORY_CARD_SETTINGS);
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return settingsIntent;
        }

        /**
         * Create open background selection from camera intent
         *
         * @param context the application Context
         */
        public static Intent openBackgroundSelectionFromCamera(Context context) {
            // Plain photo capture with no size, edit or call extras.
            Intent cameraIntent = new Intent(context, CameraRecorderActivity.class);
            cameraIntent.putExtra("it.fastweb.tryllo.intent.extra.CAMERA_MODE",
                    "it.fastweb.tryllo.intent.extra.CAMERA_PICTURE");
            return cameraIntent;
        }

        /**
         * Create open background selection from gallery intent
         */
        public static Intent openBackgroundSelectionFromGallery(String chooserTitle) {
            // GET_CONTENT for images only; the chooser uses the caller's title.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            return Intent.createChooser(intent, chooserTitle);
        }

        /**
         * Create group chat picker result intent
         */
        public static Intent groupChatPickerResult(URI peer) {
            // Result intent for setResult, with no component; the chosen chat URI goes under
            // CHAT_URI.
            Intent data = new Intent();
            data.putExtra("it.fastweb.tryllo.intent.extra.CHAT_URI", peer);
            return data;
        }
    }

    /**
     * Intents for YouTube and Google Images search, image previews and transfers, and invites
     * through a Twitter app.
     */
    public static class Social {

        /**
         * Open YouTube videos search activity
         */
        public static Intent openYoutubeVideoSearch(Context context) {
            return new Intent(context, YoutubePickerActivity.class);
        }

        /**
         * Open Google images search activity
         */
        public static Intent openGoogleImagesSearch(Context context) {
            return new Intent(context, GoogleImagesPickerActivity.class);
        }

        /**
         * Open Google Images pager preview
         */
        public static Intent openGoogleImagesPagerPreview(Context context, ArrayList<GoogleImage> listImages, int position) {
            Intent intent = new Intent(context, GoogleImagesPagerActivity.class);
            // The images travel as a parcelable list; position is the index the pager starts at.
            intent.putParcelableArrayListExtra(
                    "it.fastweb.tryllo.intent.extra.EXTRA_GOOGLE_IMAGES_PAGER_PREVIEW_LIST", listImages
            );
            intent.putExtra(
                    "it.fastweb.tryllo.intent.extra.EXTRA_GOOGLE_IMAGES_PAGER_PREVIEW_LIST_START", position
            );
            return intent;
        }

        /**
         * Start Google Images file transfer
         */
        public static Intent startGoogleImagesFileTransfer(Context context, ArrayList<GoogleImage> images,
                                                           URI... numbers) {
            // Create the intent
            Intent intent;

            // For chats start the chat activity
            if (!GroupChatUtils.isGroupChatURI(numbers[0])) {
                // Only numbers[0] decides group versus single, so an empty array throws
                // ArrayIndexOutOfBoundsException.
                intent = startSingleChatGoogleImagesFileTransfer(context, images, numbers);
            } else {
                intent = startGroupChatGoogleImagesFileTransfer(context, images, numbers);
            }
            return intent;
        }

        /**
         * Start group chat Google Images file transfer
         */
        private static Intent startGroupChatGoogleImagesFileTransfer(Context context, ArrayList<GoogleImage> images,
                                                                     URI... numbers) {
            // Create the intent
            Intent intent;
            // Tablets use one TabNavActivity builder for group and single chats alike.
            if (DeviceUtils.isTablet()) {
                intent = startGoogleImagesFileTransferForTablet(context, images, numbers);
            } else {
                intent = startGroupChatGoogleImagesFileTransferForPhone(context, images, numbers);
            }
            return intent;
        }

        /**
         * Start single chat Google Images file transfer
         */
        private static Intent startSingleChatGoogleImagesFileTransfer(Context context, ArrayList<GoogleImage> images,
                                                                     URI... numbers) {
            // Create the intent
            Intent intent;
            if (DeviceUtils.isTablet()) {
                intent = startGoogleImagesFileTransferForTablet(context, images, numbers);
            } else {
                intent = startGoogleImagesFileTransferForPhone(context, images, numbers);
            }
            return intent;
        }

        /**
         * Start Google Images file transfer for single chats on phones
         */
        private static Intent startGoogleImagesFileTransferForPhone(Context context, ArrayList<GoogleImage> images,
                                                                    URI... numbers) {
            Intent intent = new Intent(context, SingleChatActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Set the action to start a Google Images ft
            intent.setAction("it.fastweb.tryllo.intent.extra.ACTION_START_GOOGLE_IMAGES_FT");

            // On phones only numbers[0] is used; the images travel as a parcelable list.
            intent.putParcelableArrayListExtra("it.fastweb.tryllo.intent.extra.EXTRA_GOOGLE_IMAGES_SHARE", images);

            // Put the Phone Number
            intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", numbers[0]);
            return intent;
        }

        /**
         * Start Google Images file transfer for group chats on phones
         */
        private static Intent startGroupChatGoogleImagesFileTransferForPhone(Context context, ArrayList<GoogleImage> images,
                                                                             URI... numbers) {
            // Create the ft intent
            Intent intent = new Intent(context, GroupChatActivity.class);

            // Set the action to start a Google Images ft for a group chat
            intent.setAction("it.fastweb.tryllo.intent.extra.ACTION_START_GOOGLE_IMAGES_FT");

            intent.putParcelableArrayListExtra("it.fastweb.tryllo.intent.extra.EXTRA_GOOGLE_IMAGES_SHARE", images);

            // Put the group chat uri
            intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", numbers[0]);
            return intent;
        }

        /**
         * Create start Google Images file transfer tablet intent
         */
        private static Intent startGoogleImagesFileTransferForTablet(Context context, ArrayList<GoogleImage> images,
                                                                     URI... numbers) {
            // Create new activity intent
            Intent intent = new Intent(context, TabNavActivity.class);

            // Set the flags
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Set the action to send Google Images ft
            intent.setAction("it.fastweb.tryllo.intent.extra.ACTION_START_GOOGLE_IMAGES_FT");

            // One number goes under PHONE_NUMBER and several under PHONE_NUMBERS as a HashSet.
            intent.putParcelableArrayListExtra("it.fastweb.tryllo.intent.extra.EXTRA_GOOGLE_IMAGES_SHARE", images);

            // If only one number was set, put only the number
            if (numbers.length == 1) {
                intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", numbers[0]);
            } else {
                // Convert to hash set
                HashSet<URI> numbersSet = Utils.toHashSet(numbers);

                // Put the numbers set
                intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBERS", numbersSet);
            }
            setIntentTimestamp(intent);
            return intent;
        }

        /**
         * Invite friend by using Twitter app
         */
        public static Intent inviteByTwitterApp(Context context, String packageName, String message) {
            // Try for specific twitter app by using a specific intent
            Intent tweetIntent = new Intent(Intent.ACTION_VIEW,
                    android.net.Uri.parse(message));
            // The message is parsed as a URI, so it must already be a URL. setPackage targets the
            // given app; if nothing in that package handles it, the fallback below sends a VIEW
            // intent without a package so the system picks the handler.
            tweetIntent.setPackage(packageName);

            // Check if a twitter app was found in this device by using a specific intent
            if (!Utils.isIntentPresent(context, tweetIntent)) {
                // Use just a simple intent with the url so that the operating system can choose the
                // most appropriate app to open the url
                tweetIntent = new Intent(Intent.ACTION_VIEW,
                        android.net.Uri.parse(message));
            }
            return tweetIntent;
        }
    }

    /**
     * Opens received vCards in a contacts editor and routes vCard shares to chats. The extra-key
     * arrays pair by index: PHONE_EXTRAS[i] goes with PHONE_EXTRAS_TYPE[i], and EMAIL_EXTRAS[i]
     * with EMAIL_EXTRAS_TYPE[i]. Their length of three caps how many numbers and e-mails reach the
     * insert screen. The keys are ContactsContract.Intents.Insert constants.
     */
    public static class VCardShare {
        /**
         * Extra keys for up to three phone numbers of a vCard
         */
        private static final String[] PHONE_EXTRAS = {
                ContactsContract.Intents.Insert.PHONE,
                ContactsContract.Intents.Insert.SECONDARY_PHONE,
                ContactsContract.Intents.Insert.TERTIARY_PHONE,
        };

        /**
         * Extra keys for the types of up to three phone numbers of a vCard
         */
        private static final String[] PHONE_EXTRAS_TYPE = {
                ContactsContract.Intents.Insert.PHONE_TYPE,
                ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE,
                ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE,
        };

        /**
         * Extra keys for up to three e-mails of a vCard
         */
        private static final String[] EMAIL_EXTRAS = {
                ContactsContract.Intents.Insert.EMAIL,
                ContactsContract.Intents.Insert.SECONDARY_EMAIL,
                ContactsContract.Intents.Insert.TERTIARY_EMAIL,
        };

        /**
         * Extra keys for the types of up to three e-mails of a vCard
         */
        private static final String[] EMAIL_EXTRAS_TYPE = {
                ContactsContract.Intents.Insert.EMAIL_TYPE,
                ContactsContract.Intents.Insert.SECONDARY_EMAIL_TYPE,
                ContactsContract.Intents.Insert.TERTIARY_EMAIL_TYPE,
        };

        /**
         * Open vCard with current implementation
         */
        public static Intent openVCard(Context context, VCard vCard) {
            Intent intent;
            // Any data source other than NAB, including an unknown one, falls back to the platform
            // insert screen.
            switch (Preferences.getContactsDataSource()) {
                case ANDROID:
                    intent = openVCardForAndroid(vCard);
                    break;
                case NAB:
                    intent = openVCardForNAB(context, vCard);
                    break;
                default:
                    intent = openVCardForAndroid(vCard);
                    break;
            }
            return intent;
        }

        /**
         * Open vCard with the application contact editor
         */
        private static Intent openVCardForNAB(Context context, VCard vCard) {
            Intent intent = new Intent(context, ContactEditorActivity.class);
            intent.setAction("it.fastweb.tryllo.intent.action.OPEN_VCARD");
            // The vCard is serialised as version 3.0 bytes for the in-app editor.
            intent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_VCARD", vCard.toByteArray(
                    VCardGlobals.VCardVersion.VCARD_3_0));
            return intent;
        }

        /**
         * Open vCard with android implementation
         */
        @SuppressLint("InlinedApi")
        private static Intent openVCardForAndroid(VCard vCard) {
            // ACTION_INSERT with Contacts.CONTENT_TYPE opens the platform new-contact screen,
            // prefilled from the Insert extras put below.
            Intent intent = new Intent(android.content.Intent.ACTION_INSERT);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            // Asks the contacts app to close right after saving, returning the user here.
            intent.putExtra("finishActivityOnSaveCompleted", true);

            // Name
            String name = VCardUtils.getName(vCard);
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);

            // Company
            List<VCardProperty> props = vCard.getProperties(VCardProperty.VCARD_ORGANIZATION);
            // Only the first ORG property is used, and only when it has at least one value.
            if (!props.isEmpty() && !props.get(0).getValues().isEmpty()) {
                String company = props.get(0).getValue();
                intent.putExtra(ContactsContract.Intents.Insert.COMPANY, company);
            }

            // Phone numbers
            props = vCard.getProperties(VCardProperty.VCARD_TELEPHONE);
            // Entries beyond the third are ignored.
            for (int i = 0; i < props.size() && i < PHONE_EXTRAS.length; i++) {
                try {
                    // The type comes from the first parameter; an entry with none, such as
                    // "TEL:+391234", takes the type a new number gets. Order matters: the number
                    // is put before the type is parsed, so a type like "2x" throws
                    // NumberFormatException after the number is stored, which leaves the number
                    // without a type. Anything that throws before the number is put skips that
                    // entry entirely.
                    String type = props.get(i).getParams().isEmpty() ? String.valueOf(PhoneNumber.getDefaultType())
                            : props.get(i).getParams().get(0).getValue().trim();
                    intent.putExtra(PHONE_EXTRAS[i], props.get(i).getValue());
                    // A type starting with a digit is stored as an Integer and anything else as a
                    // String: "2" gives 2, "WORK" gives "WORK". The same key can therefore carry
                    // different types from one entry to the next.
                    intent.putExtra(PHONE_EXTRAS_TYPE[i], !type.isEmpty() && Character.isDigit(
                            type.charAt(0)) ? Integer.parseInt(type) : type);
                } catch (Exception e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "IntentCreator",
                            "Error parsing value | Reason: " + e.getMessage());
                }
            }

            // E-mail
            props = vCard.getProperties(VCardProperty.VCARD_EMAIL);
            // Same capping, ordering and type rules as the phone numbers above.
            for (int i = 0; i < props.size() && i < EMAIL_EXTRAS.length; i++) {
                try {
                    String type = props.get(i).getParams().isEmpty() ? String.valueOf(Email.getDefaultType())
                            : props.get(i).getParams().get(0).getValue().trim();
                    intent.putExtra(EMAIL_EXTRAS[i], props.get(i).getValue());
                    intent.putExtra(EMAIL_EXTRAS_TYPE[i], !type.isEmpty() && Character.isDigit(
                            type.charAt(0)) ? Integer.parseInt(type) : type);
                } catch (Exception e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "IntentCreator",
                            "Error parsing value | Reason: " + e.getMessage());
                }
            }

            // Photo
            if (Utils.packageExists("com.sonyericsson.android.socialphonebook")) {
                // One specific contacts package gets the photo as a bitmap extra. Every other
                // contacts app gets it through Insert.DATA as a Photo data row holding the raw
                // bytes.
                intent.putExtra("photo_bitmap",
                        VCardUtils.getPhotoBitmap(vCard));
            } else {
                // The DATA list holds a single row whose MIMETYPE marks it as a photo.
                ArrayList<ContentValues> data = new ArrayList<ContentValues>();
                byte[] photo = VCardUtils.getPhoto(vCard);
                final ContentValues row = new ContentValues();
                row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds
                        .Photo.CONTENT_ITEM_TYPE);
                row.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photo);
                data.add(row);
                intent.putExtra(ContactsContract.Intents.Insert.DATA, data);
            }
            return intent;
        }

        /**
         * Create start vCard share intent
         */
        public static Intent startVCardShare(Context context, ArrayList<Uri> fileUri,
                                             URI... numbers) {
            Intent intent;
            // Check if multiple contacts are to be shared
            if (numbers.length > 1) {
                // More than one number means a multi-recipient share; otherwise numbers[0] decides
                // between single and group chat.
                intent = startMultipleVCardShare(context, fileUri, null, numbers);
            } else if (!GroupChatUtils.isGroupChatURI(numbers[0])) {
                // For chats start the chat activity
                intent = startSingleVCardShare(context, fileUri, null, numbers);
            } else {
                // For group chats start the GroupChatActivity
                intent = startGroupChatVCardShare(context, fileUri, null, numbers);
            }
            return intent;
        }

        /**
         * Create start vCard share intent
         */
        public static Intent startVCardShare(Context context, Contact contact, URI... numbers) {
            // A null or empty numbers array skips the group check, and the tablet or phone builder
            // is chosen instead.
            Intent intent;
            // Check if to number exists to decide if starting chat or share activity
            if (null != numbers && numbers.length > 0
                    && GroupChatUtils.isGroupChatURI(numbers[0])) {
                // For group chats start the group chat activity
                intent = startGroupChatVCardShare(context, contact, null, numbers);
            } else if (DeviceUtils.isTablet()) {
                // For tablets start the share activity
                intent = startVCardShareForTablet(context, contact, null, numbers);
            } else {
                // For chats start the chat activity
                intent = startVCardShareForPhone(context, contact, null, numbers);
            }
            return intent;
        }

        /**
         * Create start multi vCard share intent
         */
        public static Intent startMultiVCardShare(Context context, ArrayList<Contact> contact,
                                                  ChatMessage.Tech tech, URI... numbers) {
            // The caller's tech is passed to every builder; a null tech adds no TECH extra.
            Intent intent;
            // Check if to number exists to decide if starting chat or share activity
            if (null != numbers && numbers.length > 0
                    && GroupChatUtils.isGroupChatURI(numbers[0])) {
                // For group chats start the group chat activity
                intent = startMultiGroupChatVCardShare(context, contact, tech, numbers);
            } else if (DeviceUtils.isTablet()) {
                // For tablets start the share activity
                intent = startMultiVCardShareForTablet(context, contact, tech, numbers);
            } else {
                // For chats start the chat activity
                intent = startMultiVCardShareForPhone(context, contact, tech, numbers);
            }
            return intent;
        }

        /**
         * Create start multi vCard share intent
         */
        public static Intent startMultiVCardShare(Context context, ArrayList<Contact> contact,
                                                  URI... numbers) {
            // Same routing as the overload with a tech, passing null.
            Intent intent;
            // Check if to number exists to decide if starting chat or share activity
            if (null != numbers && numbers.length > 0
                    && GroupChatUtils.isGroupChatURI(numbers[0])) {
                // For group chats start the group chat activity
                intent = startMultiGroupChatVCardShare(context, contact, null, numbers);
            } else if (DeviceUtils.isTablet()) {
                // For tablets start the share activity
                intent = startMultiVCardShareForTablet(context, contact, null, numbers);
            } else {
                // For chats start the chat activity
                intent = startMultiVCardShareForPhone(context, contact, null, numbers);
            }
            return intent;
        }

        /**
         * Create start group chat vCard share intent
         */
        private static Intent startGroupChatVCardShare(Context context, ArrayList<Uri> fileUri,
                                                       ChatMessage.Tech tech, URI... numbers) {
            Intent intent;
            // Tablets use the URI-list TabNavActivity builder; phones use GroupChatActivity.
            if (DeviceUtils.isTablet()) {
                intent = startVCardShareForTablet(context, fileUri, tech, numbers);
            } else {
                intent = startGroupChatVCardShareForPhone(context, fileUri, tech, numbers);
            }
            return intent;
        }

        /**
         * Create start group chat vCard share intent
         */
        private static Intent startGroupChatVCardShare(Context context, Contact contact, ChatMessage.Tech tech,
                                                       URI... numbers) {
            Intent intent;
            // Tablets use the single-contact TabNavActivity builder; phones use GroupChatActivity.
            if (DeviceUtils.isTablet()) {
                intent = startGroupChatVCardShareForTablet(context, contact, tech, numbers);
            } else {
                intent = startGroupChatVCardShareForPhone(context, contact, tech, numbers);
            }
            return intent;
        }

        /**
         * Create start group chat multi vCard share intent
         */
        private static Intent startMultiGroupChatVCardShare(Context context, ArrayList<Contact> contact,
                                                            ChatMessage.Tech tech, URI... numbers) {
            Intent intent;
            if (DeviceUtils.isTablet()) {
                intent = startMultiGroupChatVCardShareForTablet(context, contact, tech, numbers);
            } else {
                intent = startMultiGroupChatVCardShareForPhone(context, contact, tech, numbers);
            }
            return intent;
        }

        /**
         * Create start vCard share intent
         */
        private static Intent startSingleVCardShare(Context context, ArrayList<Uri> fileUri,
                                                    ChatMessage.Tech tech, URI... numbers) {
            Intent intent;
            if (DeviceUtils.isTablet()) {
                intent = startVCardShareForTablet(context, fileUri, tech, numbers);
            } else {
                intent = startVCardShareForPhone(context, fileUri, tech, numbers);
            }
            return intent;
        }

        /**
         * Create start vCard share intent
         */
        private static Intent startMultipleVCardShare(Context context, ArrayList<Uri> fileUri,
                                                      ChatMessage.Tech tech, URI... numbers) {
            Intent intent;
            if (DeviceUtils.isTablet()) {
                intent = startVCardShareForTablet(context, fileUri, tech, numbers);
            } else {
                intent = startMultipleVCardShareForPhone(context, fileUri, tech, numbers);
            }
            return intent;
        }

        /**
         * Create vCard share phone intent
         */
        private static Intent startMultipleVCardShareForPhone(Context context, ArrayList<Uri> fileUri,
                                                              ChatMessage.Tech tech, URI... contactNumbers) {
            // Several recipients on a phone go through TabNavActivity, with all numbers as a
            // HashSet under PHONE_NUMBERS.
            Intent intent = new Intent(context, TabNavActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Set the action to share vCards
            intent.setAction("it.fastweb.tryllo.intent.action.VCARD_SHARE");

            // The vCard file URIs travel as a parcelable list under FILE_URI.
            intent.putParcelableArrayListExtra("it.fastweb.tryllo.intent.extra.FILE_URI", fileUri);

            // Convert to hash set
            HashSet<URI> numbersSet = Utils.toHashSet(contactNumbers);

            // Put the numbers set
            intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBERS", numbersSet);

            // Check if a technology was found
            if (null != tech) {
                intent.putExtra("it.fastweb.tryllo.intent.extra.TECH", tech);
            }

            setIntentTimestamp(intent);
            return intent;
        }

        /**
         * Create vCard share phone intent
         */
        private static Intent startGroupChatVCardShareForPhone(Context context, ArrayList<Uri> fileUri,
                                                               ChatMessage.Tech tech, URI... numbers) {
            // Create the ft intent
            Intent intent = new Intent(context, GroupChatActivity.class);

            // Set the action
            intent.setAction("it.fastweb.tryllo.intent.action.VCARD_SHARE");

            intent.putParcelableArrayListExtra("it.fastweb.tryllo.intent.extra.FILE_URI", fileUri);

            // Put the group chat uri
            intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", numbers[0]);

            // Check if a technology was found
            if (null != tech) {
                intent.putExtra("it.fastweb.tryllo.intent.extra.TECH", tech);
            }

            setIntentTimestamp(intent);
            return intent;
        }

        /**
         * Create group chat vCard share phone intent
         */
        private static Intent startGroupChatVCardShareForPhone(Context context, Contact contact,
                                                               ChatMessage.Tech tech, URI... numbers) {
            // Create the ft intent
            Intent intent = new Intent(context, GroupChatActivity.class);

            // Set the action
            intent.setAction("it.fastweb.tryllo.intent.action.VCARD_SHARE");

            // A single Contact goes under CONTACT; lists of contacts go under CONTACTS.
            intent.putExtra("it.fastweb.tryllo.intent.extra.CONTACT", contact);

            // Put the group chat uri
            intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", numbers[0]);

            // Check if a technology was found
            if (null != tech) {
                intent.putExtra("it.fastweb.tryllo.intent.extra.TECH", tech);
            }

            setIntentTimestamp(intent);
            return intent;
        }

        /**
         * Create group chat vCard share phone intent
         */
        private static Intent startMultiGroupChatVCardShareForPhone(Context context, ArrayList<Contact> contact,
                                                                    ChatMessage.Tech tech, URI... numbers) {
            // Create the ft intent
            Intent intent = new Intent(context, GroupChatActivity.class);

            // Set the action
            intent.setAction("it.fastweb.tryllo.intent.action.VCARD_SHARE");

            // The list of contacts goes under CONTACTS.
            intent.putExtra("it.fastweb.tryllo.intent.extra.CONTACTS", contact);

            // Put the group chat uri
            intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", numbers[0]);

            // Check if a technology was found
            if (null != tech) {
                intent.putExtra("it.fastweb.tryllo.intent.extra.TECH", tech);
            }

            setIntentTimestamp(intent);
            return intent;
        }

        /**
         * Create group chat vCard share tablet intent
         */
        private static Intent startGroupChatVCardShareForTablet(Context context, Contact contact,
                                                                ChatMessage.Tech tech, URI... numbers) {
            // One number goes under PHONE_NUMBER and several under PHONE_NUMBERS; the contact goes
            // under CONTACT.
            Intent intent = new Intent(context, TabNavActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Set the action to show the share vCard dialog
            intent.setAction("it.fastweb.tryllo.intent.action.VCARD_SHARE");

            // Check if a technology was found
            if (null != tech) {
                intent.putExtra("it.fastweb.tryllo.intent.extra.TECH", tech);
            }

            // If only one number was set, put only the number
            if (numbers.length == 1) {
                intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", numbers[0]);
            } else {
                // Convert to hash set
                HashSet<URI> numbersSet = Utils.toHashSet(numbers);

                // Put the numbers set
                intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBERS", numbersSet);
            }

            intent.putExtra("it.fastweb.tryllo.intent.extra.CONTACT", contact);
            setIntentTimestamp(intent);
            return intent;
        }

        /**
         * Create group chat multi vCard share tablet intent
         */
        private static Intent startMultiGroupChatVCardShareForTablet(Context context,
                                                                     ArrayList<Contact> contact,
                                                                     ChatMessage.Tech tech, URI... numbers) {
            Intent intent = new Intent(context, TabNavActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Set the action to show the share vCard dialog
            intent.setAction("it.fastweb.tryllo.intent.action.VCARD_SHARE");

            // Check if a technology was found
            if (null != tech) {
                intent.putExtra("it.fastweb.tryllo.intent.extra.TECH", tech);
            }

            // If only one number was set, put only the number
            if (numbers.length == 1) {
                intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", numbers[0]);
            } else {
                // Convert to hash set
                HashSet<URI> numbersSet = Utils.toHashSet(numbers);

                // Put the numbers set
                intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBERS", numbersSet);
            }

            // The list goes under CONTACTS, matching the other multi-contact builders.
            intent.putExtra("it.fastweb.tryllo.intent.extra.CONTACTS", contact);
            setIntentTimestamp(intent);
            return intent;
        }

        /**
         * Create vCard share intent for phone
         */
        private static Intent startVCardShareForPhone(Context context, ArrayList<Uri> fileUri,
                                                      ChatMessage.Tech tech, URI... contactNumbers) {
            // CLEAR_TOP brings an existing SingleChatActivity forward. A null tech adds no TECH
            // extra.
            Intent intent = new Intent(context, SingleChatActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Set the action to share vCards
            intent.setAction("it.fastweb.tryllo.intent.action.VCARD_SHARE");

            // Check if a technology was found
            if (null != tech) {
                intent.putExtra("it.fastweb.tryllo.intent.extra.TECH", tech);
            }

            if (contactNumbers.length == 1) {
                intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", contactNumbers[0]);
            } else {
                intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", contactNumbers[0]);
            }

            // The file URIs are put last, after the peer number.
            intent.putParcelableArrayListExtra("it.fastweb.tryllo.intent.extra.FILE_URI", fileUri);

            setIntentTimestamp(intent);
            return intent;
        }

        /**
         * Create vCard share intent for tablet
         */
        private static Intent startVCardShareForTablet(Context context, ArrayList<Uri> fileUri,
                                                       ChatMessage.Tech tech, URI... contactNumbers) {
            // Delivered to TabNavActivity through onNewIntent. One number goes under PHONE_NUMBER,
            // several under PHONE_NUMBERS.
            Intent intent = new Intent(context, TabNavActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Set the action to share vCards
            intent.setAction("it.fastweb.tryllo.intent.action.VCARD_SHARE");

            // Check if a technology was found
            if (null != tech) {
                intent.putExtra("it.fastweb.tryllo.intent.extra.TECH", tech);
            }

            // If only one number was set, put only the number
            if (contactNumbers.length == 1) {
                intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", contactNumbers[0]);
            } else {
                // Convert to hash set
                HashSet<URI> numbersSet = Utils.toHashSet(contactNumbers);

                // Put the numbers set
                intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBERS", numbersSet);
            }

            intent.putParcelableArrayListExtra("it.fastweb.tryllo.intent.extra.FILE_URI", fileUri);

            setIntentTimestamp(intent);
            return intent;
        }

        /**
         * Create vCard share intent for phone
         */
        private static Intent startVCardShareForPhone(Context context, Contact contact,
                                                      ChatMessage.Tech tech, URI... contactNumbers) {
            Intent intent = new Intent(context, SingleChatActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Set the action to share vCards
            intent.setAction("it.fastweb.tryllo.intent.action.VCARD_SHARE");

            // Check if a technology was found
            if (null != tech) {
                intent.putExtra("it.fastweb.tryllo.intent.extra.TECH", tech);
            }

            if (contactNumbers.length == 1) {
                intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", contactNumbers[0]);
            } else {
                intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", contactNumbers[0]);
            }

            // A single Contact goes under CONTACT.
            intent.putExtra("it.fastweb.tryllo.intent.extra.CONTACT", contact);

            setIntentTimestamp(intent);
            return intent;
        }

        /**
         * Create vCard share intent for phone
         */
        private static Intent startMultiVCardShareForPhone(Context context, ArrayList<Contact> contact,
                                                           ChatMessage.Tech tech, URI... contactNumbers) {
            Intent intent = new Intent(context, SingleChatActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Set the action to share vCards
            intent.setAction("it.fastweb.tryllo.intent.action.VCARD_SHARE");

            // Check if a technology was found
            if (null != tech) {
                intent.putExtra("it.fastweb.tryllo.intent.extra.TECH", tech);
            }

            if (contactNumbers.length == 1) {
                intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", contactNumbers[0]);
            } else {
                intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", contactNumbers[0]);
            }

            // A list of contacts goes under CONTACTS.
            intent.putExtra("it.fastweb.tryllo.intent.extra.CONTACTS", contact);

            setIntentTimestamp(intent);
            return intent;
        }

        /**
         * Create vCard share intent for tablet
         */
        private static Intent startVCardShareForTablet(Context context, Contact contact,
                                                       ChatMessage.Tech tech, URI... contactNumbers) {
            Intent intent = new Intent(context, TabNavActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Set the action to share vCards
            intent.setAction("it.fastweb.tryllo.intent.action.VCARD_SHARE");

            // Check if a technology was found
            if (null != tech) {
                intent.putExtra("it.fastweb.tryllo.intent.extra.TECH", tech);
            }

            // If only one number was set, put only the number
            if (contactNumbers.length == 1) {
                intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", contactNumbers[0]);
            } else {
                // Convert to hash set
                HashSet<URI> numbersSet = Utils.toHashSet(contactNumbers);

                // Put the numbers set
                intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBERS", numbersSet);
            }

            // A single Contact goes under CONTACT.
            intent.putExtra("it.fastweb.tryllo.intent.extra.CONTACT", contact);

            setIntentTimestamp(intent);
            return intent;
        }

        /**
         * Create multi vCard share intent for tablet
         */
        private static Intent startMultiVCardShareForTablet(Context context, ArrayList<Contact> contact,
                                                            ChatMessage.Tech tech, URI... contactNumbers) {
            Intent intent = new Intent(context, TabNavActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Set the action to share vCards
            intent.setAction("it.fastweb.tryllo.intent.action.VCARD_SHARE");

            // Check if a technology was found
            if (null != tech) {
                intent.putExtra("it.fastweb.tryllo.intent.extra.TECH", tech);
            }

            // If only one number was set, put only the number
            if (contactNumbers.length == 1) {
                intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", contactNumbers[0]);
            } else {
                // Convert to hash set
                HashSet<URI> numbersSet = Utils.toHashSet(contactNumbers);

                // Put the numbers set
                intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBERS", numbersSet);
            }

            // A list of contacts goes under CONTACTS.
            intent.putExtra("it.fastweb.tryllo.intent.extra.CONTACTS", contact);

            setIntentTimestamp(intent);
            return intent;
        }
    }

    /**
     * Intents for picking, viewing, adding and editing contacts, and the results returned by the
     * pickers.
     */
    public static class Contacts {

        /**
         * Create contact picker intent
         */
        public static Intent picker(Context context, ContactListData listData,
                                    ContactValues.ContactsListFilter... pages) {
            Intent intent = new Intent(context, ContactPickerActivity.class);
            intent.putExtra("it.fastweb.tryllo.intent.extra.CONTACT_LIST_DATA", listData);
            // The pages become a set, so a page listed twice appears once.
            intent.putExtra("it.fastweb.tryllo.intent.extra.CONTACT_PICKER_PAGES",
                    ContactValues.ContactsListFilter.toSet(pages));
            return intent;
        }

        /**
         * Create open contact profile activity intent
         */
        public static Intent openContactProfile(Context context, Contact contact) {
            Intent intent;
            // With the ContactProfile module disabled, the platform contact screen opens;
            // otherwise the in-app profile opens, inside TabNavActivity on tablets.
            if (!ModuleManager.getInstance().isModuleEnabled("ContactProfile")) {
                intent = openNativeContactProfile(context, contact);
            } else if (DeviceUtils.isTablet()) {
                intent = openContactProfileForTablet(context, contact);
            } else {
                intent = openContactProfileForPhone(context, contact);
            }
            return intent;
        }

        private static Intent openNativeContactProfile(Context context, Contact contact) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The lookup URI combines the id with the lookup key, which lets the contacts provider
            // find the contact even after its id changes.
            intent.setData(ContactManager.getInstance().getLookupUri(
                    contact.getId(),
                    contact.getLookupKey()));
            return intent;
        }

        private static Intent openContactProfileForPhone(Context context, Contact contact) {
            Intent intent = new Intent(context, ContactProfileActivity.class);
            // CLEAR_TOP brings an existing ContactProfileActivity forward; only the contact id is
            // passed.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Put the contact id extra
            intent.putExtra("it.fastweb.tryllo.intent.extra.CONTACT_ID", contact.getId());
            return intent;
        }

        private static Intent openContactProfileForTablet(Context context, Contact contact) {
            Intent intent = new Intent(context, TabNavActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Set the right action to display the proper screen
            intent.setAction("it.fastweb.tryllo.intent.action.SHOW_CONTACT_PROFILE");

            // Put the contact id extra
            intent.putExtra("it.fastweb.tryllo.intent.extra.CONTACT_ID", contact.getId());
            setIntentTimestamp(intent);
            return intent;
        }

        /**
         * Add contact
         */
        public static Intent addContact(Context context) {
            // Create intent for the creation of a new contact
            Intent intent;

            // Check if joyn should be the editor or not
            if (Preferences.isUseJoynEditScreenEnabled()) {
                // Use joyn's contact editor activity to add a new contact
                intent = joynAddContact(context);
            } else {
                // Use the native contact editor activity to add a new contact
                intent = nativeAddContact();
            }
            return intent;
        }

        private static Intent nativeAddContact() {
            // The platform new-contact screen with no prefilled fields.
            Intent intent = new Intent(android.content.Intent.ACTION_INSERT);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

            // Force the activity finishes immediately after the contact is saved
            intent.putExtra("finishActivityOnSaveCompleted", true);
            return intent;
        }

        private static Intent joynAddContact(Context context) {
            Intent intent = new Intent(context, ContactEditorActivity.class);
            // The in-app editor in new-contact mode, chosen when the editor preference is on.
            intent.setAction("it.fastweb.tryllo.intent.action.NEW_CONTACT");
            return intent;
        }

        /**
         * Edit contact
         */
        public static Intent editContact(Context context, Contact contact) {
            // Create the intent for the contact editor
            Intent intent;

            // Check if joyn should be the editor or not
            if (Preferences.isUseJoynEditScreenEnabled()) {
                // Use joyn's contact editor activity to edit the contact
                intent = joynEditContact(context, contact);
            } else {
                // Use the native contact editor activity to edit the contact
                intent = nativeEditContact(contact);
            }
            return intent;
        }

        private static Intent nativeEditContact(Contact contact) {
            // ACTION_EDIT on the contact's lookup URI opens the platform editor for that contact.
            Intent intent = new Intent(Intent.ACTION_EDIT);

            // Force the activity finishes immediately after the contact is saved
            intent.putExtra("finishActivityOnSaveCompleted", true);
            intent.setData(ContactManager.getInstance().getLookupUri(contact.getId(),
                    contact.getLookupKey()));
            return intent;
        }

        private static Intent joynEditContact(Context context, Contact contact) {
            Intent intent = new Intent(context, ContactEditorActivity.class);
            // The in-app editor in edit mode; only the contact id is passed.
            intent.setAction("it.fastweb.tryllo.intent.action.EDIT_CONTACT");
            intent.putExtra("it.fastweb.tryllo.intent.extra.CONTACT_ID", contact.getId());
            return intent;
        }

        /**
         * Create add or edit contact activity intent
         */
        public static Intent addOrEditContact(Context context, URI phoneNumber) {
            // The URI's username becomes the number and its chat alias the name candidate.
            return addOrEditContact(context, phoneNumber.getUsername(),
                    ChatUtils.getAlias(phoneNumber));
        }

        /**
         * Create add or edit contact activity intent
         */
        public static Intent addOrEditContact(Context context, String phoneNumber) {
            return addOrEditContact(context, phoneNumber, null);
        }

        /**
         * Create add or edit contact activity intent
         */
        private static Intent addOrEditContact(Context context, String phoneNumber, String phoneName) {
            Intent intent;
            switch (Preferences.getContactsDataSource()) {
                case ANDROID:
                    intent = addOrEditAndroidContact(phoneNumber, phoneName);
                    break;
                case NAB:
                    intent = addOrEditNABContact(context, phoneNumber, phoneName);
                    break;
                default:
                    // An unknown contacts data source returns null, so callers must check the
                    // result.
                    intent = null;
                    break;
            }
            return intent;
        }

        private static Intent addOrEditAndroidContact(String phoneNumber, String phoneName) {
            // ACTION_INSERT_OR_EDIT with CONTENT_ITEM_TYPE lets the user either add to an existing
            // contact or create a new one.
            Intent intent = new Intent(android.content.Intent.ACTION_INSERT_OR_EDIT);
            intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

            // Force the activity finishes immediately after the contact is saved
            intent.putExtra("finishActivityOnSaveCompleted", true);

            // Check if the phone number is a valid number to add as a phone number extra
            if (PhoneNumberUtils.isValidNumber(phoneNumber)) {
                // The phone extra is added only when PhoneNumberUtils accepts the number.
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
            }

            // Check if the contact alias exists to add it as the name
            if (!TextUtils.isEmpty(phoneName) && !PhoneNumberUtils.isValidNumber(phoneName)) {
                // An alias that is empty, or that PhoneNumberUtils accepts as a number, is not
                // used as the name, so a number is never saved as a contact name.
                intent.putExtra(ContactsContract.Intents.Insert.NAME, phoneName);
            }
            return intent;
        }

        private static Intent addOrEditNABContact(Context context, String phoneNumber, String phoneName) {
            // The in-app editor follows the same phone and name rules as the platform path.
            Intent intent = new Intent(context, ContactEditorActivity.class);
            intent.setAction("it.fastweb.tryllo.intent.action.NEW_CONTACT");

            // Check if the phone number is a valid number to add as a phone number extra
            if (PhoneNumberUtils.isValidNumber(phoneNumber)) {
                intent.putExtra("phone", phoneNumber);
            }

            // Check if the contact alias exists to add it as the name
            if (!TextUtils.isEmpty(phoneName) && !PhoneNumberUtils.isValidNumber(phoneName)) {
                intent.putExtra("name", phoneName);
            }
            return intent;
        }

        /**
         * Create open my profile activity intent
         */
        public static Intent myProfile(Context context) {
            return new Intent(context, ProfileEditorActivity.class);
        }

        /**
         * Create open my profile settings activity intent
         */
        public static Intent myProfileSettings(Context context) {
            Intent intent = new Intent(context, ContactEditorActivity.class);
            // The in-app editor in profile mode, used for the user's own profile.
            intent.setAction("it.fastweb.tryllo.intent.action.EDIT_PROFILE");
            return intent;
        }

        /**
         * Create phone number picker result intent
         */
        public static Intent phoneNumberPickerResult(URI chosenNumber) {
            Intent data = new Intent();
            // Result intent for setResult, with no component.
            data.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", chosenNumber);
            return data;
        }

        /**
         * Create multiple phone numbers picker result intent
         */
        public static Intent phoneMultiNumberPickerResult(HashSet<URI> chosenNumbers) {
            return phoneMultiNumberPickerResult(chosenNumbers, null);
        }

        /**
         * Create multiple phone numbers picker result intent
         */
        public static Intent phoneMultiNumberPickerResult(HashSet<URI> chosenNumbers, String subject) {
            Intent data = new Intent();
            data.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBERS", chosenNumbers);
            // Only null skips the subject; an empty string is still put.
            if (subject != null) {
                data.putExtra("it.fastweb.tryllo.intent.extra.SUBJECT", subject);
            }
            return data;
        }


        /**
         * Create contact picker result intent
         */
        public static Intent contactPickerResult(Contact contact) {
            Intent data = new Intent();
            data.putExtra("it.fastweb.tryllo.intent.extra.CONTACT", contact);
            return data;
        }

        /**
         * Create multiple emails picker result intent
         */
        public static Intent multiEmailPickerResult(ArrayList<Email> emails) {
            Intent data = new Intent();
            // The e-mails travel as a parcelable list under EMAILS.
            data.putParcelableArrayListExtra("it.fastweb.tryllo.intent.extra.EMAILS", emails);
            return data;
        }

        /**
         * Create multiple contacts picker result intent
         */
        public static Intent multiContactPickerResult(ArrayList<Contact> contacts) {
            Intent data = new Intent();
            // The contacts list goes under CONTACTS, the key the multi-contact share builders also
            // use.
            data.putExtra("it.fastweb.tryllo.intent.extra.CONTACTS", contacts);
            return data;
        }

        /**
         * Create fast contacts discovery dialog intent
         */
        public static Intent fastContactsDiscovery(Context context, ArrayList<Contact> contacts) {
            // Create new activity intent
            Intent intent = new Intent(context, TabNavActivity.class);
            // Delivered to TabNavActivity through onNewIntent; the action opens the discovery
            // dialog.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putParcelableArrayListExtra("it.fastweb.tryllo.intent.extra.CONTACTS", contacts);
            intent.setAction("it.fastweb.tryllo.intent.action.ACTION_OPEN_FCD_DIALOG");
            setIntentTimestamp(intent);
            return intent;
        }
    }

    /**
     * Intents for blocked services, blocked contacts and the spam folder.
     */
    public static class Blacklist {

        /**
         * Create manage blocked services intent for a contact
         */
        public static Intent manageBlockedServices(Context context, Contact contact) {
            // Get the contact numbers
            List<PhoneNumber> numbers = contact.getNumbers();

            // Create the get blocked services activity intent and put all the contact numbers
            Intent intent = manageBlockedServices(context, numbers.toArray(new PhoneNumber[numbers
                    .size()]));
            // CONTACT_ID is added after the numbers. Here PHONE_NUMBERS holds an array of
            // PhoneNumber, not the HashSet of URI used elsewhere under that key.
            intent.putExtra("it.fastweb.tryllo.intent.extra.CONTACT_ID", contact.getId());

            return intent;
        }

        /**
         * Create manage blocked services intent for the list of phone numbers
         */
        public static Intent manageBlockedServices(Context context, PhoneNumber... numbers) {
            Intent intent = new Intent(context, BlockedServicesActivity.class);
            // numbers is stored as an array of PhoneNumber under PHONE_NUMBERS.
            intent.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBERS", numbers);
            return intent;
        }

        /**
         * Create manage blocked contacts intent
         */
        public static Intent manageBlockedContacts(Context context) {
            Intent intent = new Intent(context, ContactPickerActivity.class);
            // The picker opens in MANAGE_BLOCKED_CONTACTS mode and, unlike Contacts.picker, gets
            // no pages extra.
            ContactListData listData = new ContactListData.Builder(ContactValues.ContactsListMode
                    .MANAGE_BLOCKED_CONTACTS).build();
            intent.putExtra("it.fastweb.tryllo.intent.extra.CONTACT_LIST_DATA", listData);
            return intent;
        }

        /**
         * Opens spam folder
         */
        public static Intent openSpamFolder(Context context) {
            // Open the chat screen intent
            Intent intent = new Intent(context, ChatListActivity.class);

            // Set the intent action to display the chat list
            intent.setAction("it.fastweb.tryllo.intent.action.OPEN_SPAM_FOLDER");

            // Set the overall chat list UI settings - Spam folder mode
            intent.putExtra("it.fastweb.tryllo.intent.extra.IS_SPAM_FOLDER", true);
            return intent;
        }

        /**
         * Opens spam chat
         */
        public static Intent openSpamChat(Context context, URI chatUri) {
            // Open the chat screen intent
            Intent chatIntent = Chat.openChat(context, chatUri);

            // Set the overall chat list UI settings - Spam folder mode
            chatIntent.putExtra("it.fastweb.tryllo.intent.extra.IS_SPAM_FOLDER", true);
            // Reuses Chat.openChat, so the tablet and phone routing and the removal of TECH apply,
            // and then adds the spam-folder flag.
            return chatIntent;
        }
    }


    /**
     * Intents for the home screen, splash, recent tab, wizard, what's-new screen, app details and
     * the launcher shortcut.
     */
    public static class Base {

        /**
         * Create open home screen activity intent
         */
        public static Intent createHomeScreenIntent(Context context) {
            Intent homeIntent = new Intent();
            // ACTION_MAIN with CATEGORY_HOME resolves to the device launcher, not to this app.
            homeIntent.setAction(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            return homeIntent;
        }

        /**
         * Create open home activity intent
         */
        @SuppressLint("InlinedApi")
        public static Intent createHomeIntent(Context context) {
            Intent intent = new Intent(context, TabNavActivity.class);
            // CLEAR_TASK takes effect only together with NEW_TASK; together they empty the task,
            // so TabNavActivity becomes its root and the back stack starts over. The constant is
            // inlined at build time, hence @SuppressLint("InlinedApi").
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setAction("it.fastweb.tryllo.intent.action.GO_APP_HOME");
            setIntentTimestamp(intent);
            return intent;
        }

        /**
         * Creates a splash intent
         */
        public static Intent createSplashScreenIntent(Context context) {
            // No flags, so the splash joins the caller's task.
            Intent splashIntent = new Intent(context,
                    SplashScreenActivity.class);
            return splashIntent;
        }

        /**
         * Create open recent tab activity intent
         */
        public static Intent createRecentIntent(Context context) {
            // Create Intent for the notification
            Intent intent = new Intent(context, TabNavActivity.class);

            // Add flags to prevent creating multiple instances of activities
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The action selects the recent tab inside TabNavActivity.
            intent.setAction("it.fastweb.tryllo.intent.action.ACTION_GO_RECENT_TAB");
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "IntentCreator",
                    "CreateRecentIntent for notifications");
            setIntentTimestamp(intent);
            return intent;
        }

        /**
         * Create open application details activity intent
         */
        public static Intent openApplicationDetails(String packageName) {
            Intent intent = new Intent();
            // Same system page as Settings.openAppSettingsScreen, but for any package; "package:"
            // + name is the form that page expects.
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + packageName));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        }

        /**
         * Create opens welcome wizard activity intent
         */
        public static Intent openOobeWizard(Context context) {
            Intent wizardIntent = new Intent(context, WelcomeWizardActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing wizard, and NO_ANIMATION suppresses the
            // transition.
            wizardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            return wizardIntent;
        }

        public static Intent openWhatsNew(Context context) {
            // Same flags as the wizard.
            Intent intent = new Intent(context, WhatsNewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            return intent;
        }

        /**
         * Create home screen shortcut install intent
         */
        public static Intent createHomeScreenShortcutIntent(Context context) {
            // Set shortcut value
            Intent shortcutIntent = new Intent(context, SplashScreenActivity.class);
            // ACTION_MAIN on the target makes the shortcut start SplashScreenActivity as the app's
            // entry point.
            shortcutIntent.setAction(Intent.ACTION_MAIN);
            Intent addIntent = new Intent();
            // The shortcut's target, name and icon travel as extras of an intent that has no
            // component.
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                    context.getResources().getString(R.string.app_name));
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(
                            context, R.drawable.joyn_ic_launcher));
            // Launcher broadcast action: the result must be sent with sendBroadcast, not
            // startActivity.
            addIntent.setAction(
                    "com.android.launcher.action.INSTALL_SHORTCUT");
            // "duplicate" set to false asks the launcher not to add a second shortcut when one
            // already exists.
            addIntent.putExtra("duplicate", false);
            return addIntent;
        }
    }
}
