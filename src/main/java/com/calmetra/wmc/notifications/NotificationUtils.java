/*
 * Supplies a lazily decoded default avatar bitmap and an asynchronous lookup that resolves a peer
 * URI to its cached contact plus a photo. loadContactData waits for the contact cache to load,
 * then reads a module flag to choose the order of photo sources. The server photo can come first
 * with the local contact photo as fallback, or the other way round. Every path the code takes ends
 * in exactly one onDataLoaded call carrying the contact or null and a bitmap or null.
 */
package com.calmetra.wmc.notifications;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.cb.IContactCacheLoadedCallback;
import com.calmetra.wmc.contacts.cb.IContactCleanPhotoLoadedCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.ContactPhotoBitmap;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.presence.PresenceManager;
import com.calmetra.wmc.presence.PresenceManagerImpl;
import com.calmetra.wmc.utils.ContactUtils;

import it.fastweb.tryllo.R;

public class NotificationUtils {

	/**
	 * Decoded on first use and then reused for later calls.
	 */
	static private Bitmap sPlaceholder = null;

	static public Bitmap getPlaceholder() {

		if (sPlaceholder == null) {
			Resources res = WmcApplication.getContext().getResources();
			// The theme attribute is resolved to a drawable resource id, so the icon follows the
			// current theme.
			int attrId = BaseActivity.getAttributeId(R.attr.applicationNotificationDefaultAvatarIcon);
			sPlaceholder = BitmapFactory.decodeResource(res, attrId);
		}

		return sPlaceholder;
	}

	static public void loadContactData(final URI peer, final IContactDataLoadedCallback callback) {

		// A null peer and an anonymous caller both answer immediately with (null, null), without
		// touching the cache or any photo source.
		if (peer == null) {
			callback.onDataLoaded(null, null);
		}
		else if (WmcCall.isCallerAnonymous(peer)) {
			// When anonymous, we shouldn't attempt to check for contact information nor photo
			callback.onDataLoaded(null, null);
		}
		else {

			ContactManager.getInstance().subscribeCacheLoaded(new IContactCacheLoadedCallback() {

				@Override
				public void onCacheLoaded() {

					// Unsubscribes itself first, so each lookup reacts to just one cache-loaded
					// event.
					ContactManager.getInstance().unsubscribeCacheLoaded(this);

					final Contact contact = ContactUtils.getCachedContact(peer);
					// True means the server photo is tried before the local contact photo.
					boolean preferServerPhotos = ModuleManager.getInstance().isBoolArgumentEnabled("Presence", "contact_photo_from_server_is_prioritary");
					if (preferServerPhotos) {
						// If server photos are prioritized, then first check for network
						PresenceManager.getInstance().getCleanPhoto(peer, new PresenceManagerImpl.IPhotoLoadedCallback() {
							@Override
							public void onPhotoLoaded(Bitmap bitmap) {
								if (bitmap != null) {
									callback.onDataLoaded(contact, bitmap);
								} else if (contact == null) {
									callback.onDataLoaded(null, null);
								} else {
									// If no server photo, then check for local data
									ContactManager.getInstance().getCleanContactPhoto(contact.getId(), true, new IContactCleanPhotoLoadedCallback() {
										@Override
										public void onPhotoLoaded(ContactPhotoBitmap contactPhoto, long contactId) {
											// A null photo object or a null avatar both become a
											// null bitmap.
											Bitmap bitmap = contactPhoto == null || contactPhoto.getAvatar() == null ? null : contactPhoto.getAvatar();
											callback.onDataLoaded(contact, bitmap);
										}
									});
								}
							}
						});
					}
					else {

						// If local contact exists
						if (contact != null) {
							// If local contact photo is prioritized, then check for local data first
							ContactManager.getInstance().getCleanContactPhoto(contact.getId(), true, new IContactCleanPhotoLoadedCallback() {
								@Override
								public void onPhotoLoaded(ContactPhotoBitmap contactPhoto, long contactId) {
									// A local avatar wins; otherwise the server photo is tried,
									// and the contact is still passed whichever way that lookup
									// ends.
									if (contactPhoto != null && contactPhoto.getAvatar() != null) {
										callback.onDataLoaded(contact, contactPhoto.getAvatar());
									}
									else {
										PresenceManager.getInstance().getCleanPhoto(peer, new PresenceManagerImpl.IPhotoLoadedCallback() {
											@Override
											public void onPhotoLoaded(Bitmap bitmap) {
												if (bitmap == null) {
													callback.onDataLoaded(contact, null);
												}
												else {
													callback.onDataLoaded(contact, bitmap);
												}									}
										});
									}
								}
							});
						}
						else {
							// If no local contact exists, then checks for photo in network
							PresenceManager.getInstance().getCleanPhoto(peer, new PresenceManagerImpl.IPhotoLoadedCallback() {
								@Override
								public void onPhotoLoaded(Bitmap bitmap) {
									// Without a local contact the result is (null, server bitmap),
									// where the bitmap may be null.
									if (bitmap != null) {
										callback.onDataLoaded(null, bitmap);
									}
									else {
										callback.onDataLoaded(null, null);
									}
								}
							});
						}
					}
				}
			});
		}
	}

	/**
	 * contact is null for a null, anonymous or uncached peer; bitmap is null when no source had a
	 * photo.
	 */
	static public interface IContactDataLoadedCallback {
		void onDataLoaded(Contact contact, Bitmap bitmap);
	}
}
