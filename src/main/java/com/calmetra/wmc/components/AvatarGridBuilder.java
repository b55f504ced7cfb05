/*
 * Builds a square or round avatar bitmap for one or more participants, given either as peer URIs
 * or as stored contact IDs, and delivers it to a ContactPhotoView or to an AvatarBuilderCallback.
 * A static start call creates one builder per request, which first tries to reuse a cached single
 * photo on the calling thread and otherwise hands the work to a shared pool of ten threads. On the
 * pool, ensurePhotosExist counts outstanding contact-photo and presence-cache loads and runs the
 * drawing step once both counters reach zero. Drawing picks a single image or a grid of up to four
 * bays, fills each bay with a presence photo, a contact photo, initials or a placeholder image,
 * and then optionally erases everything outside a circle. Results for a view are posted to the
 * main thread and applied only if the view's tag still holds the hash of the Params that started
 * the request, while the shared static Paint and Path objects are locked while a thread mutates
 * them.
 */
package com.calmetra.wmc.components;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.cb.IContactPhotoLoadedCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.ContactPhotoBitmap;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.photos.ContactPhotoView;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.presence.PresenceManager;
import com.calmetra.wmc.presence.PresenceManagerImpl;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Avatar grid builder
 * This class has static methods to dynamically generate an avatar
 */
public class AvatarGridBuilder {

    /**
     * Log tag passed to every ReportManagerAPI call in this class.
     */
    private static String TAG = "AvatarGridBuilder";

    /**
     * Every builder that misses the cache submits its drawing here, and the load callbacks in
     * ensurePhotosExist resubmit the post action here, so up to ten avatars can render at the same
     * time.
     */
    private static final Executor sExecutor = Executors.newFixedThreadPool(10);

    /**
     * These paints are static and shared by all builders on all pool threads; each draw method
     * locks the paint whose color or text size it changes, so one thread cannot alter a setting
     * while another thread is drawing with it.
     */
    private static final TextPaint sTextPaint = new TextPaint();
    private static final Paint sTextBackgroundPaint;
    private static final Paint sImageBackgroundPaint;
    private static final Paint sSeparatorPaint;

    /**
     * A CLEAR transfer mode turns every pixel this paint touches fully transparent instead of
     * painting a color.
     */
    private static final Paint sCircleEraserPaint;
    /**
     * With INVERSE_EVEN_ODD fill, drawing a circle path fills everything outside the circle, so
     * combined with the clearing paint it removes the corners of the bitmap.
     */
    private static final Path sCirclePath;
    private static final Paint sCircleStrokePaint;

    static {
        // Runs once when the class loads and reads theme attributes through the application
        // context, so that context must already exist before any builder is used.
        String fontName = BaseActivity.getAttributeString(R.attr.avatarTextStyle);
        Typeface typeFace = FontUtils.getFont(WmcApplication.getContext(), fontName);
        sTextPaint.setTypeface(typeFace);
        int colorRes = BaseActivity.getAttributeId(R.attr.avatarTextColor);
        sTextPaint.setColor(CompatibilityUtils.getColor(colorRes));
        sTextPaint.setTextAlign(Paint.Align.CENTER);
        sTextPaint.setAntiAlias(true);

        sTextBackgroundPaint = new Paint();
        sImageBackgroundPaint = new Paint();

        sSeparatorPaint = new Paint();
        sSeparatorPaint.setStrokeJoin(Paint.Join.MITER);
        // The divider color is set only for a positive width; a width of zero makes
        // drawAvatarSeparator skip drawing altogether.
        int separatorWidth = WmcApplication.getContext().getResources()
                .getDimensionPixelSize(BaseActivity.getAttributeId(R.attr.avatarDividerWidth));
        sSeparatorPaint.setStrokeWidth(separatorWidth);
        if (separatorWidth > 0) {
            int separatorColor = CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.avatarDividerColor));
            sSeparatorPaint.setColor(separatorColor);
        }

        sCircleEraserPaint = new Paint();
        sCircleEraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        sCircleEraserPaint.setAntiAlias(true);
        sCirclePath = new Path();
        sCirclePath.setFillType(Path.FillType.INVERSE_EVEN_ODD);

        sCircleStrokePaint = new Paint();
        sCircleStrokePaint.setAntiAlias(true);
        sCircleStrokePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Counts of photo and presence loads still outstanding for this request. The load callbacks
     * decrement them and may do so on other threads; the post action is scheduled when both are at
     * or below zero.
     */
    private int mPendingContactAvatars = 0;
    private int mPendingPresenceAvatars = 0;
    /**
     * Target bitmap size in pixels; both constructors force it to a square using the smaller side.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Set in applyParams, and its hashCode is compared with the view tag to tell whether this
     * request is still the current one.
     */
    private Params mParams;
    /**
     * Set to null once the result is delivered or the request is discarded, so any later check
     * finds nothing to update.
     */
    private ContactPhotoView mView;
    private AvatarBuilderCallback mCallback;
    //Background colors per username, allocated once per builder
    private Map<String, Integer> mAvatarColors;

    /**
     * Initialize a new avatar builder to draw on a callback
     *
     * @param callback The {@link AvatarBuilderCallback} to return the bitmap
     */
    protected AvatarGridBuilder(AvatarBuilderCallback callback) {
        // Size comes from two dimension resources and is then squared; for example a width of 96
        // and a height of 80 both become 80.
        mCallback = callback;
        mWidth = (int) WmcApplication.getContext().getResources().getDimension(2131230794);
        mHeight = (int) WmcApplication.getContext().getResources().getDimension(2131230789);
        if (mWidth != mHeight) {
            int smallerSize = Math.min(mWidth, mHeight);
            mWidth = smallerSize;
            mHeight = smallerSize;
        }
    }

    /**
     * Initialize a new avatar builder to draw on the specified view
     * and captures the bitmap from a custom view
     *
     * @param view The {@link ContactPhotoView} to set the bitmap args
     */
    protected AvatarGridBuilder(ContactPhotoView view) {
        // Uses the view's current laid-out size, which is zero if layout has not happened yet; the
        // draw methods then drop the request.
        mView = view;
        mWidth = mView.getWidth();
        mHeight = mView.getHeight();

        if (mWidth != mHeight) {
            int smallerSize = Math.min(mWidth, mHeight);
            mWidth = smallerSize;
            mHeight = smallerSize;
        }
    }

    /**
     * Start building a new avatar. The bitmap will be rendered into the view.
     *
     * @param params Set of params to customize the avatar
     * @param view The view to draw the avatar
     */
    public static synchronized void start(final Params params, final ContactPhotoView view) {
        // A null Params is logged and ignored, and the view is left unchanged.
        if (params == null) {
            ReportManagerAPI.warn(TAG, "Null params");
            return;
        }
        // The tag is written before any asynchronous work, so an older request still running for
        // the same view fails its hash check and drops its result. The hash covers only peers and
        // contacts, not shape or style.
        view.setTag(R.id.view_contact_avatar_hash, params.hashCode());
        // A measured view starts at once; otherwise the build waits until the first layout pass
        // gives the view a size.
        if (view.getWidth() != 0 && view.getHeight() != 0) {
            AvatarGridBuilder instance = new AvatarGridBuilder(view);
            view.setParams(params);
            instance.applyParams(params);
        } else {
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // The listener removes itself first so the avatar is started once, not on
                    // every later layout change.
                    v.removeOnLayoutChangeListener(this);
                    AvatarGridBuilder instance = new AvatarGridBuilder((ContactPhotoView) v);
                    ((ContactPhotoView) v).setParams(params);
                    instance.applyParams(params);
                }
            });
        }
    }

    /**
     * Start building a new avatar. The bitmap will be rendered through a callback.
     *
     * @param params Set of params to customize the avatar
     * @param callback The callback to capture the bitmap
     */
    public static synchronized void start(final Params params, final AvatarBuilderCallback callback) {
        // Logs and returns; the concatenated message always reads as null here.
        if (params == null) {
            ReportManagerAPI.warn(TAG, "Invalid params: " + params);
            return;
        }

        // Callback builders always fail the cache check in setCachedImage because they have no
        // view, so they always draw on the pool.
        AvatarGridBuilder instance = new AvatarGridBuilder(callback);
        instance.applyParams(params);
    }

    /**
     * Apply params to the builder thread
     *
     */
    protected void applyParams(Params params) {
        // Params are stored before the cache attempt, because setCachedImage and every later step
        // read them.
        mParams = params;
        // The cache attempt runs on the caller's thread; the pool is used only on a miss.
        boolean isCached = setCachedImage();
        if (!isCached) {
            sExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    startParams();
                }
            });
        }
    }

    /**
     * If possible, get the current cached image from ContactManager and set it to the
     * AvatarManager
     *
     * @return true if image was from cache and is set, false otherwise
     */
    private boolean setCachedImage() {

        // Only a single participant drawn on a view without a custom circle stroke can use a cached image

        if (mParams.getCircleStrokeColor() != 0 ||
                mParams.getCircleStrokeWidth() >= 0 ||
                mView == null ||
                (mParams.getPeersCount() > 0 && mParams.getPeersCount() > 1) ||
                (mParams.getPeersCount() <= 0 && mParams.getContactsCount() > 1) ||
                (mParams.getPeersCount() <= 0 && mParams.getContactsCount() == 0)) {

            // Reached when a stroke color is set, a stroke width of zero or more is set, the
            // target is a callback instead of a view, there are two or more peers, or, with no
            // peers, there are zero or several contacts. Only a single participant shown on a view
            // with the default stroke settings goes on to the cache lookup.
            return false;
        }

        Contact contact = null;
        if (mParams.getPeersCount() > 0 ? mParams.getPeersCount() <= 1 : mParams.getContactsCount() <= 1) {
            // Module setting that decides whether a presence (server) photo outranks the locally
            // stored contact photo.
            boolean isServerPreferred = ModuleManager.getInstance().isBoolArgumentEnabled("Presence", "contact_photo_from_server_is_prioritary");

            if (mParams.getPeersCount() > 0) {
                // Peers take precedence over contacts; Params never holds both kinds at once.
                contact = ContactUtils.getCachedContact(mParams.getPeers().get(0));
            } else { //ContactsCount > 0
                contact = ContactManager.getInstance().getCachedContactById(mParams.getContacts().get(0));
            }

            //Try to get bitmap from presence first
            if (isServerPreferred) {
                // With no peers the participant is null, and the presence lookup then searches
                // only the contact's own numbers, or returns null when the contact is also null.
                final Bitmap avatar = getPresenceBitmapForContact(contact, mParams.getPeers().size() > 0 ? mParams.getPeers().get(0) : null);
                if (avatar != null) {

                    // This method may run on any thread, so setting the image is posted to the
                    // main looper, and the runnable checks the tag again in case a newer request
                    // replaced this one in the meantime.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The tag holds an Integer set in start, so the cast unboxes it for
                            // comparison with the current Params hash.
                            if (mView != null && ((int) mView.getTag(R.id.view_contact_avatar_hash)) == mParams.hashCode()) {
                                mView.setImageBitmap(avatar, false);
                            }
                        }
                    });
                    ReportManagerAPI.debug(TAG, "Cache hit on avatar image.");
                    // Returning true tells applyParams to skip the pool entirely.
                    return true;
                }
            }
            if (contact == null) {
                return false;
            }

            // Asked without a load callback, so a null result simply falls through to a full build
            // on the pool.
            final ContactPhotoBitmap photo = ContactManager.getInstance().getContactPhoto(contact.getId(), true, null);
            if (photo == null) {
                return false;
            }

            // The generated placeholder was built for a different display name
            if (photo.getAvatarType() == ContactPhotoBitmap.AVATAR_TYPE.GENERATED_PLACEHOLDER && !contact.getDisplayName().equalsIgnoreCase(photo.getDisplayName())) {
                return false;
            }

            if (photo.getAvatar() != null && photo.getAvatarType() != ContactPhotoBitmap.AVATAR_TYPE.DEFAULT_PLACEHOLDER) {
                // Return false, since we want to generate the bitmap for the avatar and resize as needed - the
                // difference between the real avatar and the resized one is >30% for one of the sides
                if (mWidth > (1.3f * photo.getAvatar().getWidth()) || mHeight > (1.3f * photo.getAvatar().getHeight())) {
                    // Example: a 130-pixel view with a 100-pixel cached photo uses the cache,
                    // because 130 is not greater than 1.3 × 100, but a 131-pixel view triggers a
                    // rebuild.
                    return false;
                }
                // The posted runnable repeats the same tag check as above before replacing the
                // image.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (mView != null && ((int) mView.getTag(R.id.view_contact_avatar_hash)) == mParams.hashCode()) {
                            mView.setImageBitmap(photo.getAvatar(), false);
                        }
                    }
                });
                ReportManagerAPI.debug(TAG, "Cache hit on avatar image.");
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on a pool thread: it waits for the needed photos, checks that the request is still
     * wanted, and then draws.
     */
    private void startParams() {
        ensurePhotosExist(new Runnable() {
            @Override
            public void run() {

                // The request is dropped when there is no target at all, or when only a view is
                // set and its tag no longer matches. When a callback is set, drawing goes ahead
                // whatever state the view is in.
                if (mCallback == null && mView == null ||
                        (mCallback == null && mView != null && ((int) mView.getTag(R.id.view_contact_avatar_hash)) != mParams.hashCode())) {
                    ReportManagerAPI.debug(TAG, "Invalid view state. discarding callback");
                    mView = null;
                    return;
                }

                // Single avatar
                if (mParams.getPeersCount() < 2 && mParams.getContactsCount() < 2) {
                    // One participant, or none at all, gives a full-size single avatar; two or
                    // more in either list give a grid.
                    drawSingleAvatar();
                } else { // Grid avatar
                    drawGridAvatar();
                }
            }
        });
    }

    /**
     * Ensures that the necessary contact photos exist in memory.
     * When the photos are loaded, the delegate call will be run
     *
     * @param postAction Action to execute after all the contact item
     * photos are cached
     */
    protected void ensurePhotosExist(final Runnable postAction) {
        // Peers are counted when there are any; otherwise stored contacts are counted.
        int totalCount;
        if (mParams.getPeersCount() <= 0)
            totalCount = mParams.getContactsCount();
        else
            totalCount = mParams.getPeersCount();

        // The same module setting as in setCachedImage decides whether presence caches must also
        // be loaded before drawing.
        boolean isServerPhotoPreferred = ModuleManager.getInstance().isBoolArgumentEnabled("Presence", "contact_photo_from_server_is_prioritary");

        // Both counters start at the number of bays that will be drawn; for example 6 peers with
        // the maximum of 4 gives 4. When presence is not preferred, the presence counter is left
        // unchanged and takes no part in the wait.
        mPendingContactAvatars = Math.min(totalCount, mParams.getMaxParticipants());
        if (isServerPhotoPreferred)
            mPendingPresenceAvatars = Math.min(totalCount, mParams.getMaxParticipants());
        // Visits only the participants that the drawing methods will read; participants beyond the
        // maximum never have their photos loaded.
        for (int i = 0; i < Math.min(totalCount, mParams.getMaxParticipants()); ++i) {
            Contact cachedContact;
            if (mParams.getPeersCount() <= 0)
                cachedContact = ContactManager.getInstance().getCachedContactById(mParams.getContacts().get(i));
            else
                cachedContact = ContactUtils.getCachedContact(mParams.getPeers().get(i));

            if (isServerPhotoPreferred) {
                ArrayList<URI> uris;

                //If the contact is not stored, use the peer instead
                if (cachedContact != null) {
                    // A stored contact is queried under all of its phone numbers.
                    uris = ChatUtils.toUris(cachedContact.getNumbers());
                } else {
                    if (mParams.getPeersCount() <= 0) {
                        //Couldn't perform query due to unknown contacts, reduce number of participants
                        mPendingContactAvatars--;
                        // An unknown contact ID has no URI to query and no photo to load, so both
                        // counters are reduced for it right away.
                        mPendingPresenceAvatars--;
                        continue;
                    }
                    uris = new ArrayList<>();
                    // A peer missing from the address book is queried by its own URI.
                    uris.add(mParams.getPeers().get(i));
                }

                // Returns true when the cache is already loaded. The callback, which may fire
                // later, decrements the presence counter and schedules the post action if the
                // contact-photo counter is also exhausted.
                boolean isAlreadyLoaded = PresenceManager.getInstance().loadCacheForURIs(uris, new PresenceManagerImpl.ICacheLoadedCallback() {
                    @Override
                    public void onCacheLoaded() {
                        // Whichever load finishes last sees both counters at or below zero and
                        // hands the post action to the pool.
                        if (--mPendingPresenceAvatars <= 0 && mPendingContactAvatars <= 0) {
                            sExecutor.execute(postAction);
                        }
                    }
                });

                //Bitmap is already queried
                if (isAlreadyLoaded) {
                    // Already loaded, so this participant's presence count is settled now.
                    mPendingPresenceAvatars--;
                }
            }

            if (cachedContact != null) {
                // A non-null result means the photo is available now; otherwise the callback
                // decrements the counter when the photo arrives.
                ContactPhotoBitmap contactPhoto = ContactManager.getInstance().getContactPhoto(cachedContact.getId(), true, new IContactPhotoLoadedCallback() {
                    @Override
                    public void onPhotoLoaded(long id) {
                        if (--mPendingContactAvatars <= 0 && mPendingPresenceAvatars <= 0) {
                            sExecutor.execute(postAction);
                        }
                    }
                });
                //Bitmap is already queried
                if (contactPhoto != null)
                    mPendingContactAvatars--;
            } else {
                //Contact is not saved in the database
                mPendingContactAvatars--;
            }
        }

        //If there are no contact photos to retrieve at this point, we should run the action directly
        if (mPendingContactAvatars <= 0 && mPendingPresenceAvatars <= 0) {
            // When every item was already available, the action runs right here on the current
            // pool thread instead of being resubmitted.
            postAction.run();
        }
    }

    /**
     * Fills the whole bitmap with one participant. For a stored contact the order is presence
     * photo (when preferred), then the stored PHOTO, then a placeholder. For peers, an anonymous
     * caller gets the plain placeholder, the user's own number falls back through contact name,
     * stored alias and a localized "me" label, and any other peer follows the contact order, or
     * uses presence or the plain placeholder if it is not stored.
     */
    private void drawSingleAvatar() {
        // A zero size means the view was never measured; the request is dropped and no callback or
        // view update happens.
        if (mWidth <= 0 || mHeight <= 0) {
            ReportManagerAPI.warn(TAG, "drawSingleAvatar. View is not ready");
            mView = null;
            return;
        }

        boolean isServerPreferred = ModuleManager.getInstance().isBoolArgumentEnabled("Presence", "contact_photo_from_server_is_prioritary");

        // ARGB_8888 keeps an alpha channel, so corners erased by drawClippedCircle come out
        // transparent.
        final Bitmap myBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(myBitmap);
        // Stays DEFAULT_PLACEHOLDER unless a branch draws a photo or generated placeholder; the
        // final value is reported to the callback and decides the last argument passed to the
        // view.
        ContactPhotoBitmap.AVATAR_TYPE currentAvatarType;
        currentAvatarType = ContactPhotoBitmap.AVATAR_TYPE.DEFAULT_PLACEHOLDER;
        Point size = new Point(mWidth, mHeight);
        Point position = new Point(0, 0);

        if (mParams.getContactsCount() > 0) {
            //Draw the first contact on this list

            //First priority, check if it's stored
            long contactID = mParams.getContacts().get(0);
            Contact contact = ContactManager.getInstance().getCachedContactById(contactID);
            if (contact != null) {
                Bitmap presenceBitmap;
                if (isServerPreferred && (presenceBitmap = getPresenceBitmapForContact(contact, null)) != null) {
                    // Square avatars use drawSquareBitmap, which crops inward when the theme style
                    // is round; round avatars draw the full centre crop and rely on the circle
                    // clip below.
                    if (mParams.getShape() == Shape.SQUARE) {
                        drawSquareBitmap(canvas, size, position, presenceBitmap);
                    } else {
                        drawBitmap(canvas, size, position, presenceBitmap);
                    }
                    currentAvatarType = ContactPhotoBitmap.AVATAR_TYPE.PHOTO;
                } else {
                    //Get contact avatar after (and if) presence efforts fail
                    ContactPhotoBitmap avatar = ContactManager.getInstance().getContactPhoto(contact.getId(), true, null);
                    if (avatar != null && avatar.getAvatarType() == ContactPhotoBitmap.AVATAR_TYPE.PHOTO) {
                        if (mParams.getShape() == Shape.SQUARE) {
                            drawSquareBitmap(canvas, size, position, avatar.getAvatar());
                        } else {
                            drawBitmap(canvas, size, position, avatar.getAvatar());
                        }
                        currentAvatarType = avatar.getAvatarType();
                    } else {
                        // The first stored number's international value is the key used to pick
                        // the placeholder background color.
                        PhoneNumber num = contact.getNumbers().get(0);
                        String username = num.getInternationalValue();
                        currentAvatarType = drawPlaceholder(canvas, username, contact.getDisplayName(), size, position);
                    }
                }
            } else {
                drawSinglePlaceholder(canvas, size, position);
            }
        } else if (mParams.getPeersCount() > 0) {
            //Draw the first contact on this list
            URI participant = mParams.getPeers().get(0);

            if (WmcCall.isCallerAnonymous(participant)) {
                drawSinglePlaceholder(canvas, size, position);
            } else {

                // The peer is the current user
                URI thisNumber = Utils.getMyPhoneNumber();
                // Matches when the peer is the user's own number.
                if (thisNumber != null && URIUtils.compare(participant, thisNumber)) {
                    String username = participant.getUsername();

                    String displayName = Preferences.getStoredUserAlias();
                    String participantUri = ChatUtils.getInternationalUsername(participant);
                    Contact contact = ContactUtils.getCachedContact(participantUri);
                    Bitmap presenceBitmap;
                    if (isServerPreferred && (presenceBitmap = PresenceManager.getInstance().getBitmapForURI(participant)) != null) {
                        if (mParams.getShape() == Shape.SQUARE) {
                            drawSquareBitmap(canvas, size, position, presenceBitmap);
                        } else {
                            drawBitmap(canvas, size, position, presenceBitmap);
                        }
                        currentAvatarType = ContactPhotoBitmap.AVATAR_TYPE.PHOTO;
                    } else if (contact != null) {
                        // The username here is the raw URI username, whereas for other peers the
                        // international form is used only for the contact lookup.
                        currentAvatarType = drawPlaceholder(canvas, username, contact.getDisplayName(), size, position);
                    } else if (!TextUtils.isEmpty(displayName)) {
                        currentAvatarType = drawPlaceholder(canvas, username, displayName, size, position);
                    } else {
                        // Last resort for the own user: the localized "me" string supplies the
                        // initials.
                        displayName = WmcApplication.getContext().getString(R.string.groupchat_participant_me);
                        currentAvatarType = drawPlaceholder(canvas, username, displayName, size, position);
                    }
                } else {
                    String username = participant.getUsername();

                    String participantUri = ChatUtils.getInternationalUsername(participant);
                    Contact contact = ContactUtils.getCachedContact(participantUri);
                    if (contact != null) {
                        Bitmap presenceBitmap;
                        if (isServerPreferred && (presenceBitmap = getPresenceBitmapForContact(contact, participant)) != null) {
                            if (mParams.getShape() == Shape.SQUARE) {
                                drawSquareBitmap(canvas, size, position, presenceBitmap);
                            } else {
                                drawBitmap(canvas, size, position, presenceBitmap);
                            }
                            currentAvatarType = ContactPhotoBitmap.AVATAR_TYPE.PHOTO;
                        } else {
                            //Get contact avatar after (and if) presence efforts fail
                            ContactPhotoBitmap avatar = ContactManager.getInstance().getContactPhoto(contact.getId(), true, null);
                            if (avatar != null && avatar.getAvatarType() == ContactPhotoBitmap.AVATAR_TYPE.PHOTO) {
                                if (mParams.getShape() == Shape.SQUARE) {
                                    drawSquareBitmap(canvas, size, position, avatar.getAvatar());
                                } else {
                                    drawBitmap(canvas, size, position, avatar.getAvatar());
                                }
                                currentAvatarType = avatar.getAvatarType();
                            } else {
                                // A stored contact without a real photo gets initials or an image
                                // placeholder, following the placeholder style.
                                currentAvatarType = drawPlaceholder(canvas, username, contact.getDisplayName(), size, position);
                            }
                        }
                    } else if (isServerPreferred) {
                        Bitmap presenceBitmap = PresenceManager.getInstance().getBitmapForURI(participant);
                        if (presenceBitmap != null) {
                            if (mParams.getShape() == Shape.SQUARE) {
                                drawSquareBitmap(canvas, size, position, presenceBitmap);
                            } else {
                                drawBitmap(canvas, size, position, presenceBitmap);
                            }
                            currentAvatarType = ContactPhotoBitmap.AVATAR_TYPE.PHOTO;
                        } else {
                            drawSinglePlaceholder(canvas, size, position);
                        }
                    } else {
                        drawSinglePlaceholder(canvas, size, position);
                    }
                }
            }


        } else {
            drawSinglePlaceholder(canvas, size, position);
        }

        // Only ROUND clears the corners and draws the optional stroke ring.
        if (mParams.getShape() == Shape.ROUND) {
            drawClippedCircle(canvas);
        }

        // Delivers the bitmap together with the type decided above.
        onAvatarCreated(myBitmap, currentAvatarType);
    }

    /**
     * Returns the first non-null presence bitmap among the contact's URIs, or, without a contact,
     * the one for the participant URI. For example numbers A and B with participant B are tried in
     * the order B, then A.
     */
    public Bitmap getPresenceBitmapForContact(Contact contact, URI participant) {

        // With neither a contact nor a participant there is nothing to look up.
        if (contact == null && participant == null)
            return null;

        Bitmap presenceBitmap;
        if (contact != null) {
            List<URI> contactUris = ChatUtils.toUris(contact.getNumbers());
            //Try the participant's URI first
            if (participant != null && mParams.getPeersCount() > 0 && contactUris.contains(participant)) {
                // The participant is moved to the front only when this request has peers and the
                // contact actually owns that URI.
                contactUris.remove(participant);
                contactUris.add(0, participant);
            }
            for (URI uri : (contactUris)) {
                presenceBitmap = PresenceManager.getInstance().getBitmapForURI(uri);
                if (presenceBitmap != null)
                    return presenceBitmap;
            }
            return null;
        } else {
            // Not stored locally, so only the participant URI itself can be queried.
            return PresenceManager.getInstance().getBitmapForURI(participant);
        }
    }

    /**
     * Draws one bay per participant, up to the maximum of 4, using the same source priorities as
     * the single avatar but always with the square cropping draw.
     */
    private void drawGridAvatar() {
        if (mWidth <= 0 || mHeight <= 0) {
            ReportManagerAPI.warn(TAG, "drawGridAvatar. View is not ready");
            mView = null;
            return;
        }

        boolean isServerPreferred = ModuleManager.getInstance().isBoolArgumentEnabled("Presence", "contact_photo_from_server_is_prioritary");

        int totalCount = 0;
        // More than one peer uses the peers list; otherwise the contact count is used, which can
        // be zero.
        if (mParams.getPeersCount() > 1)
            totalCount = mParams.getPeersCount();
        else
            totalCount = mParams.getContactsCount();
        // Bays drawn are capped at the Params maximum, which is fixed at 4.
        int contactsCount = Math.min(totalCount, mParams.getMaxParticipants());
        final Bitmap myBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(myBitmap);

        for (int i = 0; i < contactsCount; ++i) {
            // Bay size and position depend only on the bay index and the bay count, matching the
            // separator lines drawn later.
            Point size = getBaySize(i, contactsCount);
            Point position = getBayPosition(i, contactsCount);

            // When participants exceed the bays, the last bay shows a count instead of a person;
            // for example 6 participants with 4 bays shows people in bays 0 to 2 and the count 6 −
            // 4 + 1 = 3 in bay 3, since that bay's own participant is hidden too.
            if (i == contactsCount - 1 && totalCount > contactsCount) {
                String extraCount = WmcApplication.getContext().getString(R.string.recent_more_x_participants, totalCount - contactsCount + 1);
                // The count text sits on the theme's group-chat background color rather than a
                // per-user color.
                int themeColor = CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.groupChatAvatarTextBackgroundColor));
                drawText(canvas, size, position, extraCount, themeColor);
            } else {
                if (mParams.getContactsCount() > 0) {
                    //Draw the contact of this bay

                    //First priority, check if it's stored
                    long contactID = mParams.getContacts().get(i);
                    Contact contact = ContactManager.getInstance().getCachedContactById(contactID);

                    if (contact != null) {
                        Bitmap presenceBitmap;
                        if (isServerPreferred && (presenceBitmap = getPresenceBitmapForContact(contact, null)) != null) {
                            // Grid bays always go through drawSquareBitmap, whatever shape the
                            // Params request.
                            drawSquareBitmap(canvas, size, position, presenceBitmap);
                        } else {
                            //Get contact avatar after (and if) presence efforts fail
                            ContactPhotoBitmap avatar = ContactManager.getInstance().getContactPhoto(contact.getId(), true, null);
                            if (avatar != null && avatar.getAvatarType() == ContactPhotoBitmap.AVATAR_TYPE.PHOTO) {
                                drawSquareBitmap(canvas, size, position, avatar.getAvatar());
                            } else {
                                PhoneNumber num = contact.getNumbers().get(0);
                                String username = num.getInternationalValue();
                                drawPlaceholder(canvas, username, contact.getDisplayName(), size, position);
                            }
                        }
                    } else {
                        drawSinglePlaceholder(canvas, size, position);
                    }
                } else if (mParams.getPeersCount() > 0) {
                    //Draw the peer of this bay
                    URI participant = mParams.getPeers().get(i);

                    if (WmcCall.isCallerAnonymous(participant)) {
                        drawSinglePlaceholder(canvas, size, position);
                    } else {
                        String username = participant.getUsername();

                        String participantUri = ChatUtils.getInternationalUsername(participant);
                        Contact contact = ContactUtils.getCachedContact(participantUri);

                        if (contact != null) {
                            Bitmap presenceBitmap;
                            if (isServerPreferred && (presenceBitmap = getPresenceBitmapForContact(contact, participant)) != null) {
                                drawSquareBitmap(canvas, size, position, presenceBitmap);
                            } else {
                                //Get contact avatar after (and if) presence efforts fail
                                ContactPhotoBitmap avatar = ContactManager.getInstance().getContactPhoto(contact.getId(), true, null);
                                if (avatar != null && avatar.getAvatarType() == ContactPhotoBitmap.AVATAR_TYPE.PHOTO) {
                                    drawSquareBitmap(canvas, size, position, avatar.getAvatar());
                                } else {
                                    drawPlaceholder(canvas, username, contact.getDisplayName(), size, position);
                                }
                            }
                        } else {
                            if (isServerPreferred) {
                                Bitmap presenceBitmap = PresenceManager.getInstance().getBitmapForURI(participant);
                                if (presenceBitmap != null) {
                                    drawSquareBitmap(canvas, size, position, presenceBitmap);
                                } else {
                                    drawSinglePlaceholder(canvas, size, position);
                                }
                            } else {
                                drawSinglePlaceholder(canvas, size, position);
                            }
                        }
                    }
                } else {
                    drawSinglePlaceholder(canvas, size, position);
                }
            }
        }

        // Separators are drawn over the bays and before the circle clip, so their ends are cut off
        // along with the corners.
        drawAvatarSeparator(canvas, contactsCount);

        if (mParams.getShape() == Shape.ROUND) {
            drawClippedCircle(canvas);
        }

        // A grid is always reported as a generated placeholder, whatever photos its bays contain.
        onAvatarCreated(myBitmap, ContactPhotoBitmap.AVATAR_TYPE.GENERATED_PLACEHOLDER);
    }

    /**
     * Draws the divider lines that match the grid layouts for 2, 3 and 4 bays; any other count
     * gets no lines.
     */
    private void drawAvatarSeparator(Canvas canvas, int contactsCount) {
        // Draw separator
        synchronized (sSeparatorPaint) {
            if (sSeparatorPaint.getStrokeWidth() != 0) {
                switch (contactsCount) {
                    case 2:
                        // Draw vertical separator - LEFT|RIGHT
                        canvas.drawLine(mWidth / 2, 0, mWidth / 2, mHeight, sSeparatorPaint);
                        break;
                    case 3:
                        // Draw vertical separator - LEFT|RIGHT
                        canvas.drawLine(mWidth / 2, 0, mWidth / 2, mHeight, sSeparatorPaint);
                        // Draw horizontal separator - TOP_RIGHT / BOTTOM_RIGHT
                        canvas.drawLine(mWidth / 2, mHeight / 2, mWidth, mHeight / 2, sSeparatorPaint);
                        break;
                    case 4:
                        // Draw vertical separator - LEFT|RIGHT
                        canvas.drawLine(mWidth / 2, 0, mWidth / 2, mHeight, sSeparatorPaint);
                        // Draw horizontal separator - TOP / BOTTOM
                        canvas.drawLine(0, mHeight / 2, mWidth, mHeight / 2, sSeparatorPaint);
                        break;
                }
            }
        }
    }

    /**
     * LETTERS draws initials on the user's color and returns GENERATED_PLACEHOLDER, but falls back
     * to the plain placeholder and DEFAULT_PLACEHOLDER when no initials can be made, for example
     * when the name starts with a digit. IMAGE draws the themed image on the user's color, and
     * DEFAULT draws the plain placeholder.
     */
    private ContactPhotoBitmap.AVATAR_TYPE drawPlaceholder(Canvas canvas, String username, String contactName, Point size, Point position) {
        switch (mParams.getPlaceholderStyle()) {
            case LETTERS:
                String label = getInitials(contactName);
                if (!label.isEmpty()) {
                    // The username, not the display name, keys the color, so one number keeps the
                    // same color whatever its name is.
                    int backgroundColor = getBackgroundColor(username);
                    drawText(canvas, size, position, label, backgroundColor);
                    return ContactPhotoBitmap.AVATAR_TYPE.GENERATED_PLACEHOLDER;
                } else {
                    drawSinglePlaceholder(canvas, size, position);
                }

                return ContactPhotoBitmap.AVATAR_TYPE.DEFAULT_PLACEHOLDER;
            case IMAGE:
                int backgroundColor = getBackgroundColor(username);
                drawImagePlaceholder(canvas, size, position, backgroundColor);
                return ContactPhotoBitmap.AVATAR_TYPE.GENERATED_PLACEHOLDER;
            default:
                drawSinglePlaceholder(canvas, size, position);
                return ContactPhotoBitmap.AVATAR_TYPE.DEFAULT_PLACEHOLDER;
        }
    }

    /**
     * Fills the bay with the background color and centres the text in it. Example: a 100 by 100
     * bay at (0,0) gives a text size of 50 and x = 50 (centre-aligned paint); if the measured
     * glyph height is 36, the baseline is y = 50 + 18 = 68, which centres the glyphs vertically.
     */
    private void drawText(Canvas canvas, Point size, Point position, String text, int backgroundColor) {
        // Bg rect
        Rect r = new Rect(position.x, position.y, position.x + size.x, position.y + size.y);

        // The lock is held across setting the color and drawing, so another thread cannot change
        // the color in between.
        synchronized (sTextBackgroundPaint) {
            sTextBackgroundPaint.setColor(backgroundColor);
            canvas.drawRect(r, sTextBackgroundPaint);
        }

        // Text
        synchronized (sTextPaint) {
            // Text size is half of the smaller side of the bay
            float textSize = Math.min(size.x, size.y) * 0.5f;
            sTextPaint.setTextSize(textSize);

            Rect bounds = new Rect();
            char[] chars = text.toString().toCharArray();
            // Only the glyph bounds' height is used, to lower the baseline by half the text
            // height.
            sTextPaint.getTextBounds(chars, 0, text.length(), bounds);

            int x = position.x + size.x / 2;
            int y = position.y + size.y / 2 + (bounds.bottom - bounds.top) / 2;
            canvas.drawText(text, 0, text.length(), x, y, sTextPaint);
        }
    }

    /**
     * Decodes the themed placeholder image on every call and draws it, centre-cropped, over the
     * bay filled with the user's color.
     */
    private void drawImagePlaceholder(Canvas canvas, Point size, Point position, int backgroundColor) {
        Resources resources = WmcApplication.getContext().getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(resources, BaseActivity.getAttributeId(R.attr.avatarDefaultImagePlaceholder));
        Rect sourceRect = getSourceRect(bitmap, size);

        Rect r = new Rect(position.x, position.y, position.x + size.x, position.y + size.y);

        synchronized (sImageBackgroundPaint) {
            sImageBackgroundPaint.setColor(backgroundColor);
            canvas.drawRect(r, sImageBackgroundPaint);
        }

        canvas.drawBitmap(bitmap, sourceRect, r, null);
    }

    /**
     * The single-participant placeholder resource wins when it is non-zero; otherwise the default
     * placeholder from Params is used.
     */
    private void drawSinglePlaceholder(Canvas canvas, Point size, Point position) {
        Resources resources = WmcApplication.getContext().getResources();
        Bitmap bitmap;
        if (mParams.getSinglePlaceholder() != 0) {
            bitmap = BitmapFactory.decodeResource(resources, mParams.getSinglePlaceholder());
        } else {
            bitmap = BitmapFactory.decodeResource(resources, mParams.getDefaultPlaceholder());
        }
        Rect sourceRect = getSourceRect(bitmap, size);
        Rect r = new Rect(position.x, position.y, position.x + size.x, position.y + size.y);

        // A null paint draws the bitmap with default settings, scaled from the crop rectangle into
        // the bay.
        canvas.drawBitmap(bitmap, sourceRect, r, null);
    }

    /**
     * Centre-crops the bitmap to the bay's aspect ratio and scales it to fill the bay.
     */
    private void drawBitmap(Canvas canvas, Point size, Point position, Bitmap bitmap) {
        Rect sourceRect = getSourceRect(bitmap, size);
        Rect r = new Rect(position.x, position.y, position.x + size.x, position.y + size.y);

        canvas.drawBitmap(bitmap, sourceRect, r, null);
    }

    /**
     * When the theme avatar style is round, the source is shrunk to the square that fits inside a
     * circle of the source width. Example: width 100 gives bounds √(10000 / 2) ≈ 70.71 and an
     * offset of 14.64; the int compound assignments make left 14 and right 85. The check reads the
     * theme attribute, not the Params shape.
     */
    private void drawSquareBitmap(Canvas canvas, Point size, Point position, Bitmap bitmap) {
        Rect sourceRect = getSourceRect(bitmap, size);

        // Crop images in case the view will have a circular style
        if (Shape.fromConfig(R.attr.contact_avatar_style) == Shape.ROUND) {
            int circleSize = sourceRect.width();
            double bounds = Math.sqrt(Math.pow(circleSize, 2.0) / (double) 2);
            double offset = (circleSize - bounds) / 2;
            sourceRect.left += offset;
            sourceRect.top += offset;
            sourceRect.right -= offset;
            sourceRect.bottom -= offset;
        }

        Rect r = new Rect(position.x, position.y, position.x + size.x, position.y + size.y);

        canvas.drawBitmap(bitmap, sourceRect, r, null);
    }

    /**
     * First erases everything outside a circle with radius mWidth / 2 (integer division), then
     * optionally draws a stroke ring just inside the edge.
     */
    private void drawClippedCircle(Canvas canvas) {

        synchronized (sCirclePath) {
            sCirclePath.reset();
            sCirclePath.addCircle(mWidth / 2, mHeight / 2, mWidth / 2, Path.Direction.CW);
            canvas.drawPath(sCirclePath, sCircleEraserPaint);
        }

        synchronized (sCircleStrokePaint) {
            int circleStrokeWidth;

            try {
                // A width of zero or more from Params wins; the default of -1 means the theme
                // dimension is used.
                if (mParams.getCircleStrokeWidth() >= 0) {
                    circleStrokeWidth = mParams.getCircleStrokeWidth();
                } else {
                    circleStrokeWidth = WmcApplication.getContext().getResources()
                            .getDimensionPixelSize(BaseActivity.getAttributeId(R.attr.avatarCircleStrokeWidth));
                }
                sCircleStrokePaint.setStrokeWidth(circleStrokeWidth);
            } catch (Exception e) {
                ReportManagerAPI.error(TAG, "Couldn't locate resource ID.");
                // If the theme dimension cannot be resolved, the circle is already erased but no
                // ring is drawn.
                return;
            }

            if (circleStrokeWidth > 0) {

                int circleStrokeColor = mParams.getCircleStrokeColor();
                // A zero color means use the theme color; if the theme defines none, no ring is
                // drawn.
                if (circleStrokeColor == 0) {
                    int circleStrokeColorRes = BaseActivity.getAttributeId(R.attr.avatarCircleStrokeColor);
                    if (circleStrokeColorRes == 0) {
                        return;
                    } else {
                        circleStrokeColor = CompatibilityUtils.getColor(circleStrokeColorRes);
                    }
                }

                sCircleStrokePaint.setColor(circleStrokeColor);

                float strokeOffset = (float) circleStrokeWidth / 2.0f;
                // The radius is reduced by half the stroke so the ring stays inside the bitmap;
                // for example 100 pixels wide with a stroke of 4 draws radius 48 around the centre
                // (50, 50).
                canvas.drawCircle(mWidth / 2.0f, mHeight / 2.0f, mWidth / 2.0f - strokeOffset, sCircleStrokePaint);
            }
        }
    }

    /**
     * Layouts: 1 fills the square; 2 gives two half-width columns; 3 gives a full-height left half
     * and two right quarters; 4 gives four quarters. Any other count gives a zero-size bay.
     */
    private Point getBaySize(int baynumber, int participants) {
        Point size;
        switch (participants) {
            case 1:
                size = new Point(mWidth, mHeight);
                break;
            case 2:
                size = new Point(mWidth / 2, mHeight);
                break;
            case 3:
                if (baynumber == 0) {
                    size = new Point(mWidth / 2, mHeight);
                } else {
                    size = new Point(mWidth / 2, mHeight / 2);
                }
                break;
            case 4:
                size = new Point(mWidth / 2, mHeight / 2);
                break;
            default:
                size = new Point(0, 0);
                break;
        }

        return size;
    }

    /**
     * For 4 bays the order runs column by column: 0 top-left, 1 bottom-left, 2 top-right, 3
     * bottom-right. For 3 bays it is 0 left, 1 top-right, 2 bottom-right.
     */
    private Point getBayPosition(int baynumber, int participants) {
        Point position;

        switch (participants) {
            case 1:
                position = new Point(0, 0);
                break;
            case 2:
                switch (baynumber) {
                    case 1:
                        position = new Point(mWidth / 2, 0);
                        break;
                    case 0:
                    default:
                        position = new Point(0, 0);
                        break;
                }
                break;
            case 3:
                switch (baynumber) {
                    case 0:
                        position = new Point(0, 0);
                        break;
                    case 1:
                        position = new Point(mWidth / 2, 0);
                        break;
                    case 2:
                        position = new Point(mWidth / 2, mHeight / 2);
                        break;
                    default:
                        position = new Point(0, 0);
                        break;
                }
                break;
            case 4:
                switch (baynumber) {
                    case 1:
                        position = new Point(0, mHeight / 2);
                        break;
                    case 2:
                        position = new Point(mWidth / 2, 0);
                        break;
                    case 3:
                        position = new Point(mWidth / 2, mHeight / 2);
                        break;
                    case 0:
                    default:
                        position = new Point(0, 0);
                        break;
                }
                break;
            default:
                position = new Point(0, 0);
                break;
        }

        return position;
    }

    /**
     * Returns the centred part of the bitmap whose aspect ratio matches the output. Example: a 200
     * by 200 bitmap for a 50 wide, 100 tall bay gives prop 0.5, newWidth 100 and offset 50, so the
     * rectangle (50, 0, 150, 200); a wide bay crops the height the same way.
     */
    private Rect getSourceRect(Bitmap bitmap, Point outputSize) {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        if (outputSize.y == outputSize.x) {
            return new Rect(0, 0, width, height);
        } else if (outputSize.y > outputSize.x) {
            float prop = outputSize.x / (float) outputSize.y;
            int newWidth = (int) (width * prop);
            int offset = (width - newWidth) / 2;
            return new Rect(offset, 0, width - offset, height);
        } else {
            float prop = outputSize.y / (float) outputSize.x;
            int newHeight = (int) (height * prop);
            int offset = (height - newHeight) / 2;
            return new Rect(0, offset, width, height - offset);
        }
    }

    /**
     * Collapses runs of whitespace, trims, and takes the first and last words; each contributes
     * its uppercased first character only if it is a letter, and the last word counts only when
     * the first did. Examples: "  mary   ann smith" gives "MS", a single word gives one letter,
     * and "42 Street" or an empty name gives "".
     */
    private String getInitials(String text) {
        text = text.replaceAll("\\s+", " ");
        text = text.trim();
        String[] names = text.split(" ");
        String firstName = names.length > 0 ? names[0] : null;
        String lastName = names.length > 1 ? names[names.length - 1] : null;

        StringBuilder initials = new StringBuilder();

        if (!TextUtils.isEmpty(firstName) && Character.isLetter(firstName.charAt(0))) {
            // Add first character
            initials.append(Character.toUpperCase(firstName.charAt(0)));

            if (!TextUtils.isEmpty(lastName) && Character.isLetter(lastName.charAt(0))) {
                // Add last character
                initials.append(Character.toUpperCase(lastName.charAt(0)));
            }
        }

        return initials.toString();
    }

    /**
     * Colors are allocated once per builder for the whole participant list, so each bay of a grid
     * gets a color distinct from the others. A group-chat virtual self, an empty list or an
     * unknown username all fall back to the same fixed color resource.
     */
    private int getBackgroundColor(String username) {
        if (ChatUtils.isGroupChatVirtualSelf(username)) {
            return CompatibilityUtils.getColor(2131558684);
        }

        // Create colors
        if (mAvatarColors == null) {
            List<String> usernames = getUsernames();
            if (usernames.isEmpty()) {
                return CompatibilityUtils.getColor(2131558684);
            }
            // Only the first maximum-count usernames get colors, matching the bays that are drawn.
            if (mParams.getMaxParticipants() < usernames.size()) {
                usernames = usernames.subList(0, mParams.getMaxParticipants());
            }
            String[] usernamesArray = usernames.toArray(new String[usernames.size()]);
            mAvatarColors = ChatUtils.allocateColors(usernamesArray);
        }

        // Get color from cache
        if (!mAvatarColors.containsKey(username)) {
            ReportManagerAPI.error(TAG, "getBackgroundColor. Couldn't locate key: " + username + ". mAvatarColors=" + mAvatarColors.keySet());
            return CompatibilityUtils.getColor(2131558684);
        } else {
            return mAvatarColors.get(username);
        }
    }

    /**
     * Peers contribute their URI usernames; contacts contribute their first number's international
     * value, and contact IDs not found in the cache are left out, so the list can be shorter than
     * the contact count.
     */
    private List<String> getUsernames() {
        List<String> usernames = new ArrayList<>();
        if (mParams.getPeersCount() > 0) {
            for (URI peer : mParams.getPeers()) {
                usernames.add(peer.getUsername());
            }
        } else if (mParams.getContactsCount() > 0) {
            for (Long id : mParams.getContacts()) {
                Contact contact = ContactManager.getInstance().getCachedContactById(id);
                if (contact != null) {
                    PhoneNumber num = contact.getNumbers().get(0);
                    usernames.add(num.getInternationalValue());
                }
            }
        }

        return usernames;
    }

    /**
     * Runs on the pool thread that drew the bitmap. The callback is cleared after one call so it
     * fires at most once per builder; for a view, the tag is checked now and again on the main
     * thread before the image is set.
     */
    private void onAvatarCreated(final Bitmap bitmap, final ContactPhotoBitmap.AVATAR_TYPE avatar_type) {

        if (mCallback != null) {
            mCallback.onAvatarCreated(bitmap, avatar_type);
            mCallback = null;
        }

        // Callback builders always have a null view, so for them this branch only logs.
        if (mView == null || (int) mView.getTag(R.id.view_contact_avatar_hash) != mParams.hashCode()) {
            ReportManagerAPI.debug(TAG, "invalid view state. discarding callback");
            mView = null;
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mView != null && ((int) mView.getTag(R.id.view_contact_avatar_hash)) == mParams.hashCode()) {
                        // The last argument is true for photos and generated placeholders and
                        // false only for the default placeholder.
                        mView.setImageBitmap(bitmap, mParams, avatar_type != ContactPhotoBitmap.AVATAR_TYPE.DEFAULT_PLACEHOLDER);
                        mView = null;
                    }
                }
            });
        }
    }

    /**
     * Each style holds one bit. fromConfig reads an integer theme attribute and returns the first
     * style, in declaration order, whose bit is set, or DEFAULT when none is; for example a value
     * with both the LETTERS and IMAGE bits set yields LETTERS.
     */
    public enum PlaceholderStyle {
        DEFAULT(1 << 2),
        LETTERS(1 << 3),
        IMAGE(1 << 4);

        private int mValue;

        PlaceholderStyle(int p) {
            mValue = p;
        }

        private int value() {
            return mValue;
        }

        public static PlaceholderStyle fromConfig(int configKey) {
            int conf = BaseActivity.getAttributeData(configKey);

            for (PlaceholderStyle s : PlaceholderStyle.values()) {
                if ((s.value() & conf) > 0) {
                    return s;
                }
            }

            return DEFAULT;
        }
    }

    /**
     * Uses the same bit scheme as PlaceholderStyle: ROUND is checked before SQUARE, and a value
     * with neither bit set yields SQUARE.
     */
    public enum Shape {
        ROUND(1 << 0),
        SQUARE(1 << 1);

        private int mValue;

        Shape(int p) {
            mValue = p;
        }

        private int value() {
            return mValue;
        }

        public static Shape fromConfig(int configKey) {
            int conf = BaseActivity.getAttributeData(configKey);

            for (Shape s : Shape.values()) {
                if ((s.value() & conf) > 0) {
                    return s;
                }
            }

            return SQUARE;
        }
    }

    /**
     * Chainable request description. A request holds either peers or contact IDs, never both:
     * adding one kind after the other throws IllegalArgumentException. The participant maximum is
     * fixed at 4 and has no setter.
     */
    public static class Params {

        private Shape mShape = Shape.SQUARE;
        private PlaceholderStyle mPlaceholderStyle = PlaceholderStyle.DEFAULT;
        private List<URI> mPeers = new ArrayList<>();
        private List<Long> mContactIds = new ArrayList<>();
        private int mDefaultPlaceholder = BaseActivity.getAttributeId(R.attr.applicationNotificationDefaultAvatarIcon);
        private int mSinglePlaceholder = 0;
        /**
         * A negative width means use the theme dimension; only this default lets setCachedImage
         * reuse a cached photo.
         */
        private int mCircleStrokeWidth = -1;
        /**
         * Zero means use the theme stroke color, and any other value also disables the cache
         * shortcut.
         */
        private int mCircleStrokeColor = 0;
        private int mMaxParticipants = 4;

        public Params setShape(Shape shape) {
            mShape = shape;
            return this;
        }

        public Params setPlaceholderStyle(PlaceholderStyle placeholderStyle) {
            mPlaceholderStyle = placeholderStyle;
            return this;
        }

        /**
         * A null peer is ignored without an error.
         */
        public Params addPeer(URI peer) {
            if (!mContactIds.isEmpty()) {
                throw new IllegalArgumentException("Peers and contacts cannot be used at the same time");
            }
            if (peer != null) {
                mPeers.add(peer);
            }
            return this;
        }

        public Params addPeers(Collection<URI> peers) {
            if (!mContactIds.isEmpty()) {
                throw new IllegalArgumentException("Peers and contacts cannot be used at the same time");
            }
            if (peers != null) {
                mPeers.addAll(peers);
            }

            return this;
        }

        public Params addContact(long contactId) {
            if (!mPeers.isEmpty()) {
                throw new IllegalArgumentException("Peers and contacts cannot be used at the same time");
            }
            if (mContactIds != null) {
                mContactIds.add(contactId);
            }
            return this;
        }

        public Params setDefaultPlaceholder(int placeholderRes) {
            mDefaultPlaceholder = placeholderRes;
            return this;
        }

        public Params setSinglePlaceholder(int placeholderRes) {
            mSinglePlaceholder = placeholderRes;
            return this;
        }

        public Params setCircleStrokeWidth(int circleStrokeWidth) {
            mCircleStrokeWidth = circleStrokeWidth;
            return this;
        }

        public Params setCircleStrokeColor(int circleStrokeColor) {
            mCircleStrokeColor = circleStrokeColor;
            return this;
        }

        public Shape getShape() {
            return mShape;
        }

        public PlaceholderStyle getPlaceholderStyle() {
            return mPlaceholderStyle;
        }

        public List<URI> getPeers() {
            return mPeers;
        }

        public int getPeersCount() {
            return mPeers != null ? mPeers.size() : 0;
        }

        public int getContactsCount() {
            return mContactIds != null ? mContactIds.size() : 0;
        }

        public List<Long> getContacts() {
            return mContactIds;
        }

        public int getDefaultPlaceholder() {
            return mDefaultPlaceholder;
        }

        public int getSinglePlaceholder() {
            return mSinglePlaceholder;
        }

        public int getCircleStrokeWidth() {
            return mCircleStrokeWidth;
        }

        public int getCircleStrokeColor() {
            return mCircleStrokeColor;
        }

        public int getMaxParticipants() {
            return mMaxParticipants;
        }

        /**
         * Only peers and contact IDs are compared; shape, style, placeholders and stroke settings
         * do not affect equality.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Params params = (Params) o;

            return !(mPeers != null ? !mPeers.equals(params.mPeers) : params.mPeers != null) && !(mContactIds != null ? !mContactIds.equals(params.mContactIds) : params.mContactIds != null);

        }

        @Override
        public int hashCode() {
            // Combines the two lists with the usual multiplier of 31. Because this value tags the
            // view, two requests with the same participants but different display settings count
            // as the same request.
            int result = mPeers != null ? mPeers.hashCode() : 0;
            result = 31 * result + (mContactIds != null ? mContactIds.hashCode() : 0);
            return result;
        }
    }

    /**
     * Called on a pool thread, never on the main thread, so implementations must move any view
     * work to the main thread themselves.
     */
    public interface AvatarBuilderCallback {
        void onAvatarCreated(Bitmap bitmap, ContactPhotoBitmap.AVATAR_TYPE type);
    }
}
