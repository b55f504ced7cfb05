package com.calmetra.wmc.contacts.list.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.components.AvatarGridBuilder;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.list.entities.BaseContactListItem;
import com.calmetra.wmc.contacts.photos.ContactPhotoView;
import com.calmetra.wmc.modules.ModuleManager;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class that represents a base implementation of contacts list adapter.
 *
 */
public abstract class AbstractBaseContactsListAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

    /**
     * TAG for Log
     */
    protected String mTag = AbstractBaseContactsListAdapter.class.getSimpleName();

    /**
     * Contact list fragment instance
     */
    protected ContactsListFragment mContactListPage;

    /**
     * Activity context
     */
    protected Activity mActivity;

    /**
     * Layout inflater instance used to create views
     */
    protected LayoutInflater mInflater;

    /**
     * List items
     */
    protected List<BaseContactListItem> mItems;

    /**
     * Listview reference to register the listener.
     */
    protected AbsListView mListView;

    /**
     * Flag used to identify when the list is scrolling.
     */
    private boolean mIsScrolling = false;

    /**
     * Flag used to identify if there is a pending refresh.
     */
    private boolean mHasPendingRefresh = false;

    /**
     * True to display the list of contacts by Number/Email/Pin
     */
    protected boolean mShowListByContactPoint = false;

    /**
     * False in blocked-contacts mode or when the "Contacts" module flag "display_rcs_status_icon"
     * is off; the constructor sets it.
     */
    protected boolean mDisplayRcsStatus = true;

    /**
     * AbstractBaseContactsListAdapter Constructor
     *
     * @param contactListPage Contact list fragment instance
     */
    public AbstractBaseContactsListAdapter(ContactsListFragment contactListPage) {
        mContactListPage = contactListPage;
        mActivity = mContactListPage.getActivity();
        mInflater = LayoutInflater.from(mActivity);
        mListView = mContactListPage.getListView();
        // AbsListView holds a single scroll listener, so this replaces any listener set on the
        // list before. The deferred refresh depends on it.
        mListView.setOnScrollListener(this);
        mItems = new ArrayList<>();
        mDisplayRcsStatus = mContactListPage.getListData().getListMode() != ContactValues.ContactsListMode.MANAGE_BLOCKED_CONTACTS
                && ModuleManager.getInstance().isBoolArgumentEnabled("Contacts", "display_rcs_status_icon");
        // Computed once from the list mode at construction; later mode changes are not picked up.
        mShowListByContactPoint = showListByContactPoint();
    }

    /**
     * Checks if phone number is excluded.
     *
     * @param number The phone number.
     * @return True if the phone number is excluded, otherwise false.
     */
    protected boolean isExcluded(PhoneNumber number) {
        List<PhoneNumber> excludedNumbers = mContactListPage.getListData().getExcludedNumbers();

        return excludedNumbers.contains(number);
    }

    /**
     * Checks if contact is excluded.
     *
     * @param contact The contact.
     * @return True if the contact is excluded, otherwise false.
     */
    protected boolean isExcluded(Contact contact) {
        // A contact with no numbers counts as excluded, because the loop never runs and true is
        // returned.
        List<PhoneNumber> numbers = contact.getNumbers();
        List<PhoneNumber> excludedNumbers = mContactListPage.getListData().getExcludedNumbers();
        
        // One number outside the excluded list is enough to keep the contact.
        for (PhoneNumber number : numbers) {
            if (!excludedNumbers.contains(number)) {
                return false;
            }
        }
        
        return true;
    }

    /**
     * @return true if list is by Number/Email/Pin
     */
    private boolean showListByContactPoint() {
        boolean show;
        ContactValues.ContactsListMode mode = mContactListPage.getListData().getListMode();
        // Number, email and chat modes list one row per contact point; the other modes list one
        // row per contact. Unknown modes log a warning and fall back to per-contact rows.
        switch (mode) {
            case ADDRESS_BOOK:
            case PICK_CONTACT:
            case PICK_MULTI_CONTACT:
            case MANAGE_BLOCKED_CONTACTS:
                show = false;
                break;
            case PICK_PHONE_NUMBER:
            case PICK_MULTI_PHONE_NUMBER:
            case PICK_ALL_CHAT:
            case PICK_EMAIL:
            case PICK_MULTI_EMAIL:
                show = true;
                break;
            default:
                ReportManagerAPI.warn(mTag, "Unexpected mode: " + mode);
                show = false;
                break;
        }

        return show;
    }

    /**
     * Loads contact picture to view.
     *
     * @param ivContactImage The image view where the picture will be set.
     * @param contact The contact to get the picture.
     */
    protected void loadContactPhoto(ImageView ivContactImage,
                                    Contact contact) {
        boolean isScrolling = (mIsScrolling);

        // The photo load still starts while scrolling, but it queues a refresh that
        // onScrollStateChanged runs once the list goes idle.
        if (isScrolling) {
            mHasPendingRefresh = true;
        }

        AvatarGridBuilder.Params params = new AvatarGridBuilder.Params().addContact(contact.getId())
                .setShape(AvatarGridBuilder.Shape.fromConfig(R.attr.contact_avatar_style))
                .setPlaceholderStyle(AvatarGridBuilder.PlaceholderStyle.fromConfig(R.attr.contact_avatar_style));

        AvatarGridBuilder.start(params, (ContactPhotoView) ivContactImage);
    }
    
    @Override
    public void notifyDataSetChanged() {
        // Rows are not rebuilt while the list moves; the refresh is replayed when the scroll state
        // returns to idle.
        if (mIsScrolling) {
            mHasPendingRefresh = true;
        } else {
            super.notifyDataSetChanged();
        }
    }
    
    @Override
    public void onScroll(AbsListView view,
                         int firstVisibleItem,
                         int visibleItemCount,
                         int totalItemCount) {
        // not implemented
    }

    @Override
    public void onScrollStateChanged(AbsListView view,
                                     int scrollState) {
        // Any non-idle state, touch scrolling or flinging, counts as scrolling.
        mIsScrolling = (scrollState != SCROLL_STATE_IDLE);

        if (!mIsScrolling && mHasPendingRefresh) {
            // mIsScrolling is already false here, so this call reaches super instead of
            // re-queuing. The flag is cleared afterwards.
            notifyDataSetChanged();
            mHasPendingRefresh = false;
        }
    }
}
