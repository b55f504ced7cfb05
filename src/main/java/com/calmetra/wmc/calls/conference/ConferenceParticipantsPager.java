package com.calmetra.wmc.calls.conference;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.calls.ConferenceManager;
import com.calmetra.wmc.calls.entities.WmcConference;
import com.calmetra.wmc.calls.entities.WmcConferenceParticipant;

import it.fastweb.tryllo.R;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Fragment that contains the pager for the participants grid.
 */
public class ConferenceParticipantsPager extends BaseFragment {

    private ViewPager mViewPager;

    private ConferenceParticipantsPagerAdapter mViewPagerAdapter;

    private List<WmcConferenceParticipant> mParticipants = new LinkedList<>();

    /**
     * Handed to the pager adapter. After changing it, notifyDataSetChanged must be called so the
     * pager picks up the new page count.
     */
    private List<Fragment> mFragments = new LinkedList<>();

    public ConferenceParticipantsPager() {
        TAG = "ConferenceParticipantsPager";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.conference_participant_page, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Needs the inflated view, so it cannot run before onCreateView has returned.
        super.onActivityCreated(savedInstanceState);

        // Update the UI
        setUIComponents();
    }

    /**
     * Update the UI.
     */
    private void setUIComponents() {

        // Add the participants grid fragments to the list of fragments
        mFragments.add(new ConferenceParticipantsGridFragment());

        // Creates the fragment pager adapter
        mViewPagerAdapter = new ConferenceParticipantsPagerAdapter(getChildFragmentManager(), mFragments);

        // Initialise the view pager
        mViewPager = (ViewPager) getView().findViewById(R.id.viewPager);

        // Set the adapter to view pager
        mViewPager.setAdapter(mViewPagerAdapter);

        // Init the view pager starting at the first screen
        mViewPager.setCurrentItem(0);

        // Set page switch listener to have the correct pagination active
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                drawPageIndicators(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Add a on touch listener to know when user starts touching the view pager in order
        // to ask the parent not to intercept the touch events.
        mViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Asks the parent not to intercept, so horizontal swipes reach the pager.
                // Returning false lets the pager still handle the event itself.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // Add a page change listener to keep the parent from intercepting touch events while scrolling
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Re-asserted on every scroll step, because the parent clears this request at the
                // end of each gesture.
                mViewPager.getParent().requestDisallowInterceptTouchEvent(true);
            }
        });

        // Update UI components
        updateUIComponents();
    }

    /**
     * Update the UI.
     */
    public void updateUIComponents() {

        // Clear the pager
        clearViewPager();

        // Update the participants
        updateParticipants();

        // In case have no participants
        if (mParticipants.size() == 0) {
            // clearViewPager always leaves one fragment, so index 0 exists here.
            ConferenceParticipantsGridFragment fragment = (ConferenceParticipantsGridFragment) mFragments.get(0);
            // A page that is not attached or not shown is skipped. It draws itself from the
            // current conference in its onActivityCreated.
            if (fragment.isVisible()) {
                // An empty range, so the page draws no participants.
                fragment.updateUIComponents(mParticipants.subList(0, 0));
            }

        } else {
            // Each participant index maps to page i / 4, whose range starts at (i / 4) * 4. The
            // visible page is redrawn once per participant with a growing range. For six
            // participants, page 0 gets [0,1) through [0,4). At i = 4 a second fragment is added
            // because only one exists, and it gets [4,5), then [4,6) at i = 5.
            for (int i = 0; i < mParticipants.size(); i++) {
                // Get the index of the first participant to be shown in order to know the range of
                // participants to show in the next page
                int startPositionIndex = (i / 4) * 4;

                // Get the last index to be shown in the grid
                int lastPositionIndex = i + 1;

                // Check if the participants grid fragment already exist in fragments list
                if (mFragments.size() <= (i / 4)) {
                    // Add the new fragment to the list of fragments
                    mFragments.add(new ConferenceParticipantsGridFragment());

                    // Notify the adapter that data has changed
                    mViewPagerAdapter.notifyDataSetChanged();
                }

                // Get the participants fragment
                ConferenceParticipantsGridFragment fragment = (ConferenceParticipantsGridFragment) mFragments.get(i / 4);

                // Update the UI. A page not created yet keeps the range and draws it when its view
                // is created. Passes a view into mParticipants, not a copy, and the grid keeps it
                // as its own list.
                fragment.updateUIComponents(mParticipants.subList(startPositionIndex, lastPositionIndex));
            }

            // Check if have more than one page in order to draw the pager
            if (mFragments.size() > 1) {
                drawPageIndicators(mViewPager.getCurrentItem());
            }
        }
    }

    /**
     * Draws one marker per page, the given page's marker active.
     */
    private void drawPageIndicators(int position) {
        // Clean the pager for drawing
        LinearLayout container = (LinearLayout) getView().findViewById(R.id.not_active_images_layout);
        container.removeAllViews();

        // Check if have more than one page
        if (mViewPagerAdapter.getCount() > 1) {
            // Add the not active items
            for (int i = 0; i < position; i++) {
                ImageView image = new ImageView(getActivity());
                image.setImageResource(R.drawable.joyn_wit_white_ic_pagination_normal);
                container.addView(image);
            }

            // Draw the active item
            ImageView active = new ImageView(getActivity());
            active.setImageResource(R.drawable.joyn_wit_white_ic_pagination_active);
            container.addView(active);

            // Add the remaining pages that are not active
            for (int j = position + 1; j < mViewPagerAdapter.getCount(); j++) {
                ImageView image = new ImageView(getActivity());
                image.setImageResource(R.drawable.joyn_wit_white_ic_pagination_normal);
                container.addView(image);
            }
        }
    }

    /**
     * Clear the participants from the ViewPager and notify the adapter.
     */
    private void clearViewPager() {
        // Clear the list of fragments
        mFragments.clear();

        // Add the participants grid fragments to the list of fragments
        mFragments.add(new ConferenceParticipantsGridFragment());

        // Notify the adapter
        mViewPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Get current conference participants.
     */
    private void updateParticipants() {
        // Get the current conference list
        WmcConference conference = ConferenceManager.getInstance().getCurrentConference();
        // With no current conference the previous participant list is kept.
        if (conference != null) {
            // Clear the list
            mParticipants.clear();

            // Fill the list with current conference participants
            mParticipants.addAll(conference.getParticipantsList());

            // Sort the list of participants
            Collections.sort(mParticipants);
        }
    }

}
