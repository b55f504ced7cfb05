/*
 * Hosts the blocked-services screen: on first creation it reads the phone numbers from the
 * launching intent, logs them, and places a BlockedServicesFragment built from them as the whole
 * content of the activity.
 */
package com.calmetra.wmc.blacklist.ui;

import android.os.Bundle;
import android.os.Parcelable;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.contacts.entities.PhoneNumber;

import java.util.ArrayList;

/**
 * Blocked services activity.
 */
public class BlockedServicesActivity extends BaseActivity {
    public BlockedServicesActivity() {
        TAG = "BlockedServicesActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs only on a fresh start, because after recreation the fragment manager restores
        // the earlier fragment, so the numbers are not read and the transaction is not repeated.
        if (savedInstanceState == null) {
            Parcelable[] numbers = getIntent().getParcelableArrayExtra(
                    "it.fastweb.tryllo.intent.extra.PHONE_NUMBERS");
            ArrayList<PhoneNumber> phoneNumbers = new ArrayList<>();
            // The intent must carry the phone-numbers extra, and each element is cast to
            // PhoneNumber, so any other Parcelable type fails at this cast.
            for (Parcelable number : numbers) {
                phoneNumbers.add((PhoneNumber) number);
            }

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Managing services for numbers: " + phoneNumbers);
            setBlockedServicesFragment(phoneNumbers);
        }
    }

    /**
     * Shows the blocked services fragment for the given numbers
     */
    private void setBlockedServicesFragment(ArrayList<PhoneNumber> phoneNumbers) {
        // Replace swaps whatever sits in android.R.id.content, the activity's root content view,
        // for the new fragment.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, BlockedServicesFragment.newInstance(phoneNumbers))
                .commit();
    }
}
