package com.calmetra.wmc.social;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.dortatra.wcl.GroupChatAPI;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.blacklist.BlackListManager;
import com.calmetra.wmc.blacklist.BlackListUtils;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.chats.TechUtils;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.social.entities.ShareWrapper;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shared helpers for Facebook, Twitter and SMS invites. All state is static, so every caller
 * shares one callback manager and one share record.
 */
public class SocialUtils
{
    /**
     * Created lazily by getCallbackManager(). Callers should read it through that method, not this
     * field.
     */
    private static CallbackManager sCallbackManager = null;

    /**
     * Holds information regarding the last Facebook share operation. The id is cleared on cancel or error, so no
     * false positives can occur
     */
    public static ShareWrapper sLastShareState = new ShareWrapper();

    /**
     * Initialize facebook sdk if needed
     */
    public static void initializeFacebookSdk()
    {
        // Repeat calls are no-ops once the SDK reports itself initialized, so this can be called
        // from several entry points.
        if (!FacebookSdk.isInitialized())
        {
            FacebookSdk.sdkInitialize(WmcApplication.getContext(), new FacebookSdk.InitializeCallback() {
                @Override
                public void onInitialized()
                {
                    // Creates the shared callback manager as soon as the SDK is ready, so later
                    // share calls find it already built.
                    getCallbackManager();
                }
            });
        }
    }

    /**
     * Retrieves the connection callback manager, instances it if needed
     * 
     * @return CallbackManager
     */
    public static synchronized CallbackManager getCallbackManager()
    {
        if (sCallbackManager == null)
        {
            sCallbackManager = CallbackManager.Factory.create();
        }
        return sCallbackManager;
    }

    /**
     * Post a photo on Facebook wall.
     * 
     * @param activity Activity with which the FacebookSdk.onActivityResult() will be called
     * @param fileStorePath {@link FileStorePath}
     * @param ftId File transfer identifier
     */
    public static void postFacebookPictureOnMyWall(Activity activity, FileStorePath fileStorePath, int ftId)
    {
        ShareDialog shareDialog = new ShareDialog(activity);
        if (ShareDialog.canShow(SharePhotoContent.class))
        {
            final SharePhoto photo = new SharePhoto.Builder().setImageUrl(Uri.fromFile(new File(FileStore.fullpath(fileStorePath)))).build();
            final SharePhotoContent photoContent = new SharePhotoContent.Builder().addPhoto(photo).build();

            // A negative ftId shows the dialog without tracking: no callback is registered and
            // sLastShareState is left untouched.
            if (ftId >= 0)
            {
                sLastShareState.id = ftId;
                // Reset before showing so an earlier SUCCESS is not read as the result of this
                // share.
                sLastShareState.state = SocialValues.ShareState.SHARE_STATE_NONE;
                // Makes problems with the share content arrive through onError, which clears the
                // id, instead of being skipped.
                shareDialog.setShouldFailOnDataError(true);
                // Both share methods register with the same value. Results are delivered through
                // the shared callback manager.
                shareDialog.registerCallback(SocialUtils.getCallbackManager(), getFacebookShareResultCallback(ftId, "postFacebookPictureOnMyWall"), 50);
            }

            shareDialog.show(photoContent);
        }
        else
        {
            // Also reached when the Facebook app cannot present photo content.
            showDialogToInstallFacebookApp(activity);
        }
    }

    /**
     * Post a video on Facebook wall. The video is uploaded from the device to Facebook.
     * 
     * @param activity Activity with which the FacebookSdk.onActivityResult() will be called
     * @param fileStorePath Video path
     * @param ftId File transfer identifier
     */
    public static void postFacebookVideoOnMyWall(Activity activity, FileStorePath fileStorePath, int ftId)
    {
        ShareDialog shareDialog = new ShareDialog(activity);
        if (ShareDialog.canShow(ShareVideoContent.class))
        {
            ShareVideo shareVideo = new ShareVideo.Builder()
                    .setLocalUrl(Uri.fromFile(new File(FileStore.fullpath(fileStorePath))))
                    .build();

            ShareVideoContent shareVideoContent = new ShareVideoContent.Builder()
                    .setVideo(shareVideo)
                    .build();

            if (ftId >= 0)
            {
                sLastShareState.id = -1;
                sLastShareState.state = SocialValues.ShareState.SHARE_STATE_NONE;
                shareDialog.setShouldFailOnDataError(true);
                shareDialog.registerCallback(SocialUtils.getCallbackManager(), getFacebookShareResultCallback(ftId, "postFacebookVideoOnMyWall"), 50);
            }

            shareDialog.show(shareVideoContent);
        }
        else
        {
            showDialogToInstallFacebookApp(activity);
        }
    }

    /**
     * Get a facebook results callback handler
     *
     * @param ftId file transfer identifier
     * @param debugTag source of the request
     * @return the callback registered
     */
    private static FacebookCallback<Sharer.Result> getFacebookShareResultCallback(final int ftId,
                                                                                  final String debugTag)
    {
        // Each callback captures its own ftId. A late success therefore reports the transfer it
        // was created for.
        return new FacebookCallback<Sharer.Result>()
        {
            @Override
            public void onSuccess(Sharer.Result result)
            {
                ReportManagerAPI.debug("SocialInviteUtils", debugTag + " onSuccess()");
                // Observers compare id with their own transfer id, so a success only counts for
                // the transfer that started it.
                sLastShareState.id = ftId;
                sLastShareState.state = SocialValues.ShareState.SHARE_STATE_SUCCESS;
            }

            @Override
            public void onCancel()
            {
                ReportManagerAPI.debug("SocialInviteUtils", debugTag + " onCancel()");
                // Only the id is cleared. The state keeps its previous value, so readers must
                // check id before state.
                sLastShareState.id = -1;
            }

            @Override
            public void onError(FacebookException error)
            {
                ReportManagerAPI.debug("SocialInviteUtils", debugTag + " onError()");
                // No false positives, id is cleared in case of error
                sLastShareState.id = -1;
                // The error toast is skipped when no activity is in the foreground. The cleared id
                // is the only trace left.
                final Activity activity = BaseActivity.getCurrentActivity();
                if (activity != null)
                {
                    String message = WmcApplication.getContext().getString(R.string.notification_facebook_share_text_failed);
                    Utils.showMessage(activity, message, Toast.LENGTH_LONG);
                }
            }
        };
    }

    /**
     * Posts content on my Facebook timeline.
     * 
     * @param fragment Fragment that will receive the Facebook On Activity Result
     */
    public static void postFacebookOnWall(Fragment fragment)
    {
        // No result callback is registered here, so sLastShareState is never updated by link
        // shares.
        ShareDialog shareDialog = new ShareDialog(fragment);
        String facebookText = fragment.getString(R.string.social_invite_contact_facebook);
        String facebookLink = fragment.getString(R.string.social_invite_fb_link);

        if (ShareDialog.canShow(ShareLinkContent.class))
        {
            final ShareLinkContent shareContent = new ShareLinkContent.Builder()
                    .setContentDescription(facebookText)
                    .setContentUrl(Uri.parse(facebookLink))
                    .build();

            shareDialog.show(shareContent);
        }
        else
        {
            showDialogToInstallFacebookApp(fragment.getActivity());
        }
    }

    /**
     * Shows a dialog informing the user that the Facebook app is not available
     * 
     * @param activity Activity used to fetch the dialog texts
     */
    private static void showDialogToInstallFacebookApp(final Activity activity)
    {
        // Build custom dialog
        DialogParams.Builder smsWarningBuilder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW).
                dialogId("SMS Cost May Apply Warning").
                title(activity.getResources().
                        getString(R.string.social_no_facebook_title)).
                message(activity.getResources().getString(R.string.social_no_facebook)).
                addButton(activity.getString(R.string.dialog_ok), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction()
                {
                    @Override
                    public void onSelection(final DialogFragment dialog)
                    {
                        // OK only dismisses the dialog. Nothing is launched and no install action
                        // is started.
                        dialog.dismiss();
                    }
                });

        DialogManager.createDialog(smsWarningBuilder.build());
    }

    /**
     * Posts content on my twitter timeline
     * 
     * @param fragment Fragment from which the Twitter app is launched
     */
    public static void postOnTwitterTimeline(Fragment fragment)
    {
        String twitterText = fragment.getString(R.string.social_invite_contact_twitter);
        String uriString = null;

        try
        {
            // The text is URL-encoded, so spaces and '&' in the string cannot break the tweet
            // intent query.
            uriString = String.format("https://twitter.com/intent/tweet?text=%s", URLEncoder.encode(twitterText, "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            // If encoding failed, uriString would stay null and be passed to the intent creator
            // as-is.
            ReportManagerAPI.error("SocialInviteUtils", "UTF-8 should always be supported URLEncoder.encode() failed for text[" + twitterText + "]");
        }
        // The fragment must be attached, because getActivity() is dereferenced directly.
        fragment.getActivity().startActivity(IntentCreator.Social.inviteByTwitterApp(fragment.getActivity(), "com.twitter.android", uriString));
    }

    /**
     * Opens an SMS chat for a single destination or an SMS broadcast for several. If not available, falls back to
     * the native SMS application
     * 
     * @param activity Activity
     * @param destNumbers The list of SMS destination numbers
     * @param body Body message for the SMS
     */
    public static void startInviteSMS(final Activity activity, HashSet<URI> destNumbers, final String body)
    {
        // Exactly one number opens a single chat. Any other size, including an empty set, takes
        // the broadcast path.
        if (destNumbers.size() == 1)
        {
            if (SelfCapabilities.isSMSAvailable())
            {
                final URI number = destNumbers.iterator().next();
                // A blocked number needs user confirmation first. The chat opens only from the
                // dialog's continue action.
                if (BlackListManager.getInstance().isBlocked(number, CapabilityService.SMS))
                {
                    BlackListUtils.showBlockedServiceDialog(number,
                        // Action to be taken in case the user decides to continue
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Start invite to chat only if active activity is not null and not being destroyed to
                                // avoid Fragment.onAttach() exceptions
                                if (activity != null && !activity.isFinishing())
                                {
                                    // Posting through runOnUiThread keeps the activity start on
                                    // the UI thread, whichever thread the dialog's continuation
                                    // runs on.
                                    activity.runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            activity.startActivity(IntentCreator.Chat.openChat(activity, number, TechUtils.getXmsTech(), body, false));
                                        }
                                    });
                                }
                            }
                        }, CapabilityService.SMS);
                }
                else
                {
                    activity.startActivity(IntentCreator.Chat.openChat(activity, number, TechUtils.getXmsTech(), body, false));
                }
            }
            else
            {
                // Falls back to the platform SMS app with the original, unconverted numbers.
                activity.startActivity(IntentCreator.EmailAndSMS.createNativeSMSIntent(destNumbers, body));
            }
        }
        else
        {
            if (SelfCapabilities.isSMSBroadcastAvailable())
            {
                // A set, so peers that convert to the same SMS URI are sent to only once.
                Set<URI> convertedUris = new HashSet<>();

                for (URI peer : destNumbers)
                {
                    URI newUri = URIUtils.convertURI(peer, URIUtils.Schema.SCHEMA_SMS);
                    convertedUris.add(newUri);
                }
                GroupChatAPI.startGroupChat(new GroupChatAPI.GroupChatUpdatedCallback()
                {
                    @Override
                    public void onGroupChatUpdated(com.dortatra.wcl.GroupChatInfo gcInfo)
                    {
                        // The chat opens only after the group chat callback delivers the
                        // broadcast's URI.
                        activity.startActivity(IntentCreator.Chat.openGroupChat(activity, gcInfo.getUri(), body, false));
                    }
                }, GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST,
                        convertedUris,
                        new byte[0]);
            }
            else
            {
                activity.startActivity(IntentCreator.EmailAndSMS.createNativeSMSIntent(destNumbers, body));
            }
        }
    }

    /**
     * Retrives a list with the URIs sent as parameters but in username form.
     * 
     * @param uriParticipants list with the URIs to convert.
     * @return the list with the converted URIs into usernames.
     */
    public static List<String> getURIParticipantsUsername(List<URI> uriParticipants)
    {
        // One username per URI, in input order. Duplicates are kept.
        List<String> participants = new ArrayList<String>();
        for (URI uri : uriParticipants)
        {
            participants.add(uri.getUsername());
        }
        return participants;
    }
}
