/*
 * IntentService that handles each contact notification on its worker thread, one intent at a time.
 * It resolves the intent's data URI to a contact through ContactManager. It then asks
 * CapabilitiesManager to fetch capabilities for every phone number that has a non-null URI.
 * Unresolved contacts, contacts without numbers and numbers without a URI are skipped silently.
 */
package com.calmetra.wmc.contacts.sync;

import android.app.IntentService;
import android.content.Intent;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;

import java.util.List;

public class NotifierService extends IntentService {

	public NotifierService() {
		// The name is passed to IntentService, which uses it for its worker thread.
		super("NotifierService");
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "NotifierService",
				"Contact notification received: " + intent);
		Contact contact = ContactManager.getInstance().getContactFromRawContactUri(intent.getData());
		if (contact != null) {
			List<PhoneNumber> numbers = contact.getNumbers();
			if (numbers != null && !numbers.isEmpty()) {
				for (PhoneNumber number : numbers) {
					URI uri = number.getUri();
					if (uri != null) {
						CapabilitiesManager.getInstance().fetchCapabilities(uri);
					}
				}
			}
		}
	}

}
