package com.calmetra.wmc.chats.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.Emoticon;
import com.calmetra.wmc.components.EmoticonGrid;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.components.IEmoticonSelectedListener;
import com.calmetra.wmc.components.IInputMessageDeleteListener;
import com.calmetra.wmc.components.SoftKeyboardHelper;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.EmoticonManager;
import com.calmetra.wmc.utils.EmoticonUtils;
import com.calmetra.wmc.utils.MutableInteger;

import it.fastweb.tryllo.R;

/**
 * Fragment to be used only as chat topic form
 */
public class TopicInputFormFragment extends BaseFragment implements SoftKeyboardHelper.ISoftKeyboardListener {

    /**
     * Flag that identifies it has emoticons
     */
    private boolean mHasEmoticons;
    /**
     * Flag that identifies it can show emoticons grid
     */
    private boolean mHasEmoticonsGrid;
    /**
     * Flag that identifies it has the topic counter
     */
    private boolean mHasChatCounter;
    /**
     * Flag that identifies if the fragemnt should show the topic input form
     */
    private boolean mShowTopicInputForm;
    /**
     * The topic limit
     */
    private int mTopicLimit;
    /**
     * The topic
     */
    private String mTopic;
    /**
     * The topic hint
     */
    private String mTopicHint;
    /**
     * Flag to identify if emoticons grid is being show
     */
    private boolean mShowEmoticonsGrid;
    /**
     * Flag to identify if keyboard is being show
     */
    private boolean mIsKeyboardVisible;
    /**
     * Keyboard height on portrait mode
     */
    private int mKeyboardHeightPortrait;
    /**
     * Keyboard height on landscape mode
     */
    private int mKeyboardHeightLandscape;
    /**
     * Soft keyboard helper to detect when the soft keyboard is shown or hidden
     */
    private SoftKeyboardHelper mSoftKeyboardHelper = new SoftKeyboardHelper();

    public TopicInputFormFragment() {
        TAG = "TopicInputFormFragment";
    }

    /**
     * Observer called whenever the text of the topic is changed. It keeps the
     * counter updated, fixes partially deleted emoticons and replaces the
     * typed emoticons with images.
     */
    private static class TopicTextChangeObserver implements TextWatcher {

        /**
         * The input text
         */
        private EditText mEditText;

        private String mPreviousTopicText;
        private String mCurrentTopicText;
        private int mCursorIndexTopic;
        private int emoStartCursorIndexTopic;
        private int emoEndCursorIndexTopic;

        /**
         * Context object
         */
        private Context mContext;

        /**
         * Counter view of the topic
         */
        private TextView mCounter;

        /**
         * The topic limit count
         */
        private int mTopicLimit;

        /**
         * Creates a new instance of {@code TopicTextChangeObserver}
         * 
         * @param context the context
         * @param topicEditText the topic
         * @param counter the topic limit counter view
         * @param topicLimit the topic limit
         */
        public TopicTextChangeObserver(Context context, EditText topicEditText, TextView counter, int topicLimit) {
            mContext = context;
            mEditText = topicEditText;
            mCounter = counter;
            mTopicLimit = topicLimit;

            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(topicLimit);

            // This replaces any filters already on the field. Input beyond topicLimit characters,
            // typed or set, is cut off, so the counter does not drop below zero.
            mEditText.setFilters(filterArray);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            mPreviousTopicText = (s != null ? s.toString() : null);

            // This must run before the edit lands, because span positions are read from the text
            // as it still is. The stored bounds are used only by the single-character deletion
            // branch in onTextChanged.
            getLastEmoticonIndexesBeforeSelectionStart();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String textToValidate;

            mCurrentTopicText = s.toString();

            if (!mPreviousTopicText.equals(mCurrentTopicText)) {
                // When the text really changed, the cursor goes to the end of the inserted range.
                // For example, inserting 3 characters at index 5 puts it at 8.
                mCursorIndexTopic = start + count;
            }

            if (before > count) {
                textToValidate = mEditText.getText().toString();

                // Only a single-character deletion with no selection goes through the emoticon
                // fix. It uses the span bounds captured in beforeTextChanged and may move the
                // cursor through newIndex.
                if (mEditText.getSelectionStart() == mEditText.getSelectionEnd() && before - count == 1) {
                    if (textToValidate.length() > 0) {
                        MutableInteger newIndex = new MutableInteger(mEditText.getSelectionStart());
                        textToValidate = EmoticonUtils.fixEmoticonString(mEditText,
                                                                         mPreviousTopicText,
                                                                         textToValidate,
                                                                         emoStartCursorIndexTopic,
                                                                         emoEndCursorIndexTopic,
                                                                         newIndex);
                        mCurrentTopicText = textToValidate;
                        mCursorIndexTopic = newIndex.value;
                    }
                } else {
                    // Any other net deletion (more than one character, or with a selection) resets
                    // the current text to the previous one. afterTextChanged then sees no
                    // difference and skips the emoticon replacement and cursor move, while the
                    // counter below is still refreshed.
                    mCurrentTopicText = mPreviousTopicText;
                }

            }

            updateCounter();
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Local copies keep this pass's values, because setText below runs this same watcher
            // again and overwrites the fields.
            String previousTopicText = mPreviousTopicText;
            String currentTopicText = mCurrentTopicText;
            int cursorIndexTopic = mCursorIndexTopic;

            if (currentTopicText == null || previousTopicText == null) {
                // This pre-condition is to avoid null pointer execption
                return;
            }

            if (!previousTopicText.equals(currentTopicText)) {

                // The cursor is clamped to the text length, because setSelection throws when the
                // index is past the end. Fixing or filtering can leave the text shorter than the
                // computed index.
                if (cursorIndexTopic > currentTopicText.length()) {
                    cursorIndexTopic = currentTopicText.length();
                }

                boolean isSpanMissingTopic = false;

                int totalSpans = mEditText.getText().getSpans(0, mEditText.getText().toString().length(), ImageSpan.class).length;

                // The span check runs only when the character just before the cursor is a space.
                // totalSpans - 1 is the index of the last image span, or -1 when there is none.
                if (currentTopicText.length() > 0 && cursorIndexTopic > 0 && currentTopicText.charAt(cursorIndexTopic - 1) == ' ') {
                    isSpanMissingTopic = EmoticonManager.getInstance().isEmoticonSpanMissing(totalSpans - 1, currentTopicText);
                }

                SpannableString ss = EmoticonManager.getInstance()
                                                    .replaceEmoticonsWithImagesOnText(mContext,
                                                                                      mPreviousTopicText,
                                                                                      mCurrentTopicText,
                                                                                      2131231157,
                                                                                      isSpanMissingTopic,
                                                                                      true);

                // A null result leaves the text unchanged. The composing region is cleared first
                // so the keyboard does not keep editing a range that setText replaces.
                if (ss != null) { // Don't change the text if it is equal to
                    // null

                    mEditText.clearComposingText();
                    mEditText.setText(ss);
                }

                // This runs even when no replacement happened, so the cursor still lands at the
                // computed index.
                mEditText.setSelection(cursorIndexTopic);

                updateCounter();
            }
        }

        /**
         * Helper function to store the start and end indexes of the last emoticon span found
         * shortly before the selection start
         */
        private void getLastEmoticonIndexesBeforeSelectionStart() {
            // Both bounds stay -1 when no image span is found in that window.
            int startIndex = -1;
            int endIndex = -1;

            int index = mEditText.getSelectionStart();
            // The search looks back at most 8 characters, clamped at 0. A cursor at 5 searches
            // 0..5, and a cursor at 20 searches 12..20. Only the last span returned is kept.
            int startSpan = index - 8 > 0 ? index - 8 : 0;
            ImageSpan[] spans = mEditText.getText().getSpans(startSpan, index, ImageSpan.class);

            int len = spans.length;
            if (len > 0) {
                startIndex = mEditText.getText().getSpanStart(spans[len - 1]);
                endIndex = mEditText.getText().getSpanEnd(spans[len - 1]);
            }

            emoStartCursorIndexTopic = startIndex;
            emoEndCursorIndexTopic = endIndex;
        }

        /**
         * Helper function to update the chat counter
         */
        private void updateCounter() {
            // The counter shows the characters left. With a limit of 50 and 12 characters typed it
            // shows 38. It is written even when the counter view is not made visible.
            mCounter.setText(String.valueOf(mTopicLimit - mEditText.length()));
        }
    }

    /**
     * Static method to create a new instance of the fragment
     * 
     * @param builder builder with the necessary information to create the fragment
     * @return a new instance of the fragment
     */
    public static TopicInputFormFragment newInstance(TopicInputFormParamsBuilder builder) {
        TopicInputFormFragment fragment = new TopicInputFormFragment();
        fragment.setArguments(builder.build());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.topic_input_form, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Arguments must be parsed before the UI setup, which reads every flag.
        parseArguments();
        setUIComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard listener is subscribed only when the grid is enabled. onPause unsubscribes
        // under the same condition.
        if (mHasEmoticonsGrid && getView() != null) {
            EmoticonGrid emoticonGrid = getEmoticonsGrid();
            EditText etInput = (EditText) getView().findViewById(R.id.input_field);
            // If the emoticon grid is visible and the etInput is still focused,
            // we clear its focus as the soft keyboard is not visible.
            // This is important while rotating the device, as the etInput will
            // still be focused and this is not what the user wants.
            if (emoticonGrid.getVisibility() == View.VISIBLE && etInput.hasFocus()) {
                etInput.clearFocus();
            }

            // Enable soft keyboard listener
            mSoftKeyboardHelper.subscribeKeyboardEvents(getView(), this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mHasEmoticonsGrid) {
            EmoticonManager.getInstance().saveRecentEmoticons();
            // Disable soft keyboard listener
            mSoftKeyboardHelper.unsubscribeKeyboardEvents();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        /** Avoid memory leaks */
        View btEmoticons = getView().findViewById(R.id.topic_input_bt_emoticons);
        btEmoticons.setOnClickListener(null);
        if (mHasEmoticonsGrid) {
            EmoticonGrid emoticonGrid = getEmoticonsGrid();
            emoticonGrid.setOnEmoticonSelectedListener(null);
            emoticonGrid.setOnEmoticonGridDeleteListener(null);
        }
        // After the view is destroyed, getTopic returns "" and any custom click listener is
        // dropped, so it must be set again before a new view is set up.
        mEditText = null;
        mEmoticonClickListener = null;
    }

    /** Edit text component */
    private EditText mEditText;
    /** Emoticon click listener */
    private View.OnClickListener mEmoticonClickListener;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Hide emoticon grid
        showEmoticonsGrid(false);
        // Update emoticon grid height
        updateEmoticonGridHeight(-1);
    }

    /**
     * Method to be called to parse the extra arguments defined in the builder
     */
    private void parseArguments() {
        // Without arguments all flags stay false and the limit stays 0, and a length filter of 0
        // blocks all input.
        if (getArguments() != null) {
            /** Check if it has emoticons */
            mHasEmoticons = getArguments().getBoolean(".intent.extra.EXTRA_HAS_EMOTICONS");
            /** Check if it has emoticons grid */
            mHasEmoticonsGrid = getArguments().getBoolean(".intent.extra.EXTRA_HAS_EMOTICONS_GRID");
            /** Check if it has topic counter */
            mHasChatCounter = getArguments().getBoolean(".intent.extra.EXTRA_HAS_TOPIC_COUNTER");
            /** Check if it should show the topic input form */
            mShowTopicInputForm = getArguments().getBoolean(".intent.extra.EXTRA_SHOW_TOPIC_INPUT_FORM");
            /** Get the topic limit */
            mTopicLimit = getArguments().getInt(".intent.extra.EXTRA_TOPIC_LIMIT");
            /** Get the topic */
            mTopic = getArguments().getString(".intent.extra.EXTRA_TOPIC");
            /** Get the topic hint */
            mTopicHint = getArguments().getString(".intent.extra.EXTRA_TOPIC_HINT");
        }
    }

    /**
     * Method responsible for setting up the UI components on the fragment
     */
    private void setUIComponents() {
        // Configure the input field
        setInputField();

        // Configure the input field button emoticons
        setEmoticonsButton();

        // Configure the emoticons grid
        setEmoticonsGrid();
    }

    /**
     * Method to set up the input field
     */
    private void setInputField() {
        // Get the edit text
        mEditText = (EditText) getView().findViewById(R.id.input_field);

        // Get the topic input form container and set its visibility according to its input form flag
        LinearLayout inputFormContainer = (LinearLayout) getView().findViewById(R.id.input_form_container);
        inputFormContainer.setVisibility(mShowTopicInputForm ? View.VISIBLE : View.GONE);

        // Get the topic text and update it
        FontTextView topicText = (FontTextView) getView().findViewById(R.id.topic_input_topic);
        topicText.setText(mTopic);

        // Get the topic counter and set its visibility according to its flag
        FontTextView topicCounter = (FontTextView) getView().findViewById(R.id.topic_input_topic_counter);

        if (mHasChatCounter) {
            topicCounter.setVisibility(View.VISIBLE);
            topicCounter.setText(String.valueOf(mTopicLimit));
        }

        // Set the topic text change observer
        TopicTextChangeObserver topicTextChangeObserver = new TopicTextChangeObserver(getActivity(),
                                                                                      mEditText,
                                                                                      topicCounter,
                                                                                      mTopicLimit);

        // Set a text change observer, used to validate the characters being inserted
        mEditText.addTextChangedListener(topicTextChangeObserver);

        // Set the default text to the input, if any
        if (!TextUtils.isEmpty(mTopicHint)) {
            // The hint is set as real text, not as a hint. Because the watcher is already
            // attached, the counter and emoticon images are updated for it.
            mEditText.setText(mTopicHint);
        }
    }

    /**
     * Method to handle the show/hide emoticons button
     */
    private void setEmoticonsButton() {
        if (mHasEmoticons && getView() != null) {
            View btEmoticons = getView().findViewById(R.id.topic_input_bt_emoticons);
            // Show the emoticons icon
            btEmoticons.setVisibility(View.VISIBLE);
            // A listener given through setEmoticonClickListener is applied only if it was set
            // before onActivityCreated. Setting it later only stores it.
            if (mEmoticonClickListener != null) {
                btEmoticons.setOnClickListener(mEmoticonClickListener);
            }
            else {
                btEmoticons.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Show or hide the emoticons grid
                        if (mHasEmoticonsGrid) {
                            // Get the emoticon grid
                            EmoticonGrid emoticonGrid = getEmoticonsGrid();
                            // Whether the grid should be shown
                            boolean isVisible = true;
                            // This toggles the grid: a visible grid is hidden and the keyboard
                            // shown, otherwise the grid is shown and the keyboard hidden.
                            if (emoticonGrid.getVisibility() == View.VISIBLE) {
                                isVisible = false;
                            }
                            // Show or hide the emoticon grid
                            showEmoticonsGrid(isVisible);
                            // Show or hide the keyboard
                            showKeyboard(isVisible ? false : true);
                            // Force the focus in the EditText to avoid emoticons being placed in others fields
                            mEditText.requestFocus();
                        }
                    }
                });
            }
        }
    }

    /**
     * Method to hide the keyboards (the normal one and the emoticon grid)
     */
    public void hideKeyboards() {
        // Hide emoticons grid
        showEmoticonsGrid(false);
        // Hide the keyboard
        showKeyboard(false);
    }

    /**
     * Method to show or hide the emoticons grid
     * 
     * @param show Flag to show or hide the emoticons grid
     * @return {@code true} if the emoticons grid visibility state changed, otherwise {@code false}
     */
    public boolean showEmoticonsGrid(boolean show) {
        if (mHasEmoticonsGrid && getView() != null) {
            // The requested state is kept even when the grid cannot appear yet. onSoftKeyboardHide
            // reads it to show the grid once the keyboard is gone.
            mShowEmoticonsGrid = show;

            if (show) {
                showKeyboard(false);
            }

            // Get the emoticon grid
            View emoticonGrid = getEmoticonsGrid();
            // This acts only on an actual change. If show is requested while the keyboard is still
            // up, the grid stays hidden here and appears in onSoftKeyboardHide, yet the button
            // icon is switched and true is returned.
            if (show != (emoticonGrid.getVisibility() == View.VISIBLE)) {
                // Toggle the emoticon grid visible state based on the given parameter if
                // if should show or keyboard is hidden
                if (!show) {
                    emoticonGrid.setVisibility(View.GONE);
                }
                else if (!mIsKeyboardVisible) {
                    emoticonGrid.setVisibility(View.VISIBLE);
                }

                updateEmoticonButton(show);
                return true;
            }
        }

        // False is returned when the grid is disabled, the view is gone, or the grid is already in
        // the requested state.
        return false;
    }

    /**
     * Method to show or hide the soft keyboard
     * 
     * @param show Flag to show or hide the soft keyboard
     */
    private void showKeyboard(boolean show) {
        // Only act if the soft keyboard is not already in the requested state
        if (mIsKeyboardVisible != show && getView() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (show) {
                mEditText.requestFocus();
                imm.showSoftInput(mEditText, 0);
            }
            else {
                imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
            }
        }
    }

    /**
     * Method to handle the emoticons grid
     */
    private void setEmoticonsGrid() {
        if (mHasEmoticonsGrid && getView() != null) {
            // Get the default keyboard height in portrait and landscape mode
            mKeyboardHeightPortrait = (int) getResources().getDimension(2131231155);
            mKeyboardHeightLandscape = (int) getResources().getDimension(2131230818);

            // Update emoticon grid height
            updateEmoticonGridHeight(-1);

            // Get the emoticon grid
            EmoticonGrid emoticonGrid = getEmoticonsGrid();
            // Set an emoticon selected listener
            emoticonGrid.setOnEmoticonSelectedListener(new IEmoticonSelectedListener() {

                @Override
                public void onSelectEmo(Emoticon emoticon) {
                    // Get the editable text of the topic and insert the emoticon text at the cursor
                    Editable oldText = mEditText.getText();
                    // Only the first expression of the emoticon is inserted.
                    String text = emoticon.getExpressions()[0];

                    // Non-emoji emoticons get a trailing space, plus a leading one unless the
                    // cursor is at the start or after a space. Inserting "E" into "abc" at 3 gives
                    // "abc E ". The trailing space puts a space before the cursor, which is what
                    // the watcher checks for.
                    if (!emoticon.isEmoji()) {
                        // Non-emoji emoticons are followed by a space
                        text = text + " ";
                        // Verify if space should be added before emoticon
                        if (mEditText.getSelectionStart() != 0) {
                            if (!(mEditText.getText().toString().charAt(mEditText.getSelectionStart() - 1) == ' ')) {
                                text = " " + text;
                            }
                        }
                    }

                    // Insert the string and update the string in the edit text
                    oldText.insert(mEditText.getSelectionStart(), text);
                }
            });
            emoticonGrid.setOnEmoticonGridDeleteListener(new IInputMessageDeleteListener() {

                @Override
                public void onDelete() {
                    // The synthetic delete key goes through the same path as the soft keyboard, so
                    // the watcher's single-character emoticon fix applies.
                    KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                            KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                    mEditText.dispatchKeyEvent(event);
                }

                @Override
                public void onDeleteAll() {
                    // Clearing everything is a multi-character deletion, so the watcher makes no
                    // emoticon replacement; only the counter is refreshed.
                    mEditText.setText("");
                }
            });

            // Give focus to the EditText
            mEditText.setFocusableInTouchMode(true);
            mEditText.requestFocus();
        }
    }

    /**
     * Method to update the emoticon grid height
     * 
     * @param keyboardHeight The current keyboard height
     */
    private void updateEmoticonGridHeight(int keyboardHeight) {
        if (getView() != null) {
            // Get the emoticon grid
            View emoticonGrid = getEmoticonsGrid();
            if (emoticonGrid.getHeight() != keyboardHeight) {
                // Only a measured height (> 0) is stored. Portrait always takes it, but landscape
                // takes it only on tablets. Other landscape devices keep the resource default.
                if (keyboardHeight > 0) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        mKeyboardHeightPortrait = keyboardHeight;
                    }
                    else if (DeviceUtils.isTablet()) {
                        mKeyboardHeightLandscape = keyboardHeight;
                    }
                }

                emoticonGrid.getLayoutParams().height = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? mKeyboardHeightLandscape
                        : mKeyboardHeightPortrait;
            }
        }
    }

    /**
     * Method to get the emoticon grid. This will inflate the grid view stub to show the grid
     * 
     * @return The emoticons grid
     */
    private EmoticonGrid getEmoticonsGrid() {
        // The stub exists only until its first inflate, after which this lookup returns null and
        // the inflated grid is found by its own id. Any call, even a visibility check, inflates
        // the grid.
        ViewStub titleStub = (ViewStub) getView().findViewById(R.id.conversation_emoticons_grid_stub);
        if (titleStub != null) {
            titleStub.inflate();
        }
        return (EmoticonGrid) getView().findViewById(R.id.conversation_emoticons_grid_default_keyboard_profile);
    }

    /**
     * Return the topic that should have been input by the user
     * 
     * @return The topic
     */
    public String getTopic() {
        // This returns an empty string before setup and after the view is destroyed.
        return mEditText != null ? mEditText.getText().toString() : "";
    }

    /**
     * Set the listener to be called by the emoticon button
     * 
     * @param clickListener The click listener
     */
    public void setEmoticonClickListener(View.OnClickListener clickListener) {
        mEmoticonClickListener = clickListener;
    }

    /**
     * Updates the emoticon button icon according to whether the emoticons
     * grid is being shown or not
     * 
     * @param isEmoticonGridVisible {@code true} if emoticons panel is currently
     *                                  being presented otherwise {@code false}
     */
    public void updateEmoticonButton(boolean isEmoticonGridVisible) {
        // When the grid is visible the icon offers the keyboard, otherwise it offers emoticons.
        int iconResId = BaseActivity.getAttributeId(isEmoticonGridVisible ? R.attr.drawableTopicKeyboard
                : R.attr.drawableTopicEmoticonKeyboard);
        ImageView iconView = (ImageView) getView().findViewById(R.id.topic_input_bt_emoticons);
        iconView.setImageResource(iconResId);
    }

    @Override
    public void onSoftKeyboardShown(int height) {
        mIsKeyboardVisible = true;

        // Updates emoticon panel's height and hide it if it's being shown
        updateEmoticonGridHeight(height);
        // Hiding also clears mShowEmoticonsGrid, so a later keyboard hide does not bring the grid
        // back.
        showEmoticonsGrid(false);
    }

    @Override
    public void onSkipNextFrame(boolean skipNextDrawPhase) {
        // Do nothing
    }

    @Override
    public void onSoftKeyboardHide() {
        mIsKeyboardVisible = false;

        // If emoticons panel has previously been shown then present it
        if (mShowEmoticonsGrid) {
            View emoticonGrid = getEmoticonsGrid();
            emoticonGrid.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean isEmoticonGridVisible() {
        View emoticonGrid = getEmoticonsGrid();
        return emoticonGrid != null && emoticonGrid.getVisibility() == View.VISIBLE;
    }

    /**
     * Helper class to build the Topic Input Form arguments
     */
    public static class TopicInputFormParamsBuilder {

        /**
         * Flag that identifies it has emoticons
         */
        private boolean mHasEmoticons = true;
        /**
         * Flag that identifies it can show emoticons grid
         */
        private boolean mHasEmoticonsGrid = true;
        /**
         * Flag that identifies it has the topic counter
         */
        private boolean mHasTopicCounter = true;
        /**
         * Flag that identifies if the fragemnt should show the topic input form
         */
        private boolean mShowTopicInputForm = true;
        /**
         * The topic limit. Default value is 50
         */
        private int mTopicLimit = 50;
        /**
         * The topic
         */
        private String mTopic;
        /**
         * The topic hint
         */
        private String mTopicHint;

        public TopicInputFormParamsBuilder hasEmoticons(boolean hasEmoticons) {
            this.mHasEmoticons = hasEmoticons;
            return this;
        }

        public TopicInputFormParamsBuilder hasEmoticonsGrid(boolean hasEmoticonsGrid) {
            this.mHasEmoticonsGrid = hasEmoticonsGrid;
            return this;
        }

        public TopicInputFormParamsBuilder hasTopicCounter(boolean hasTopicCounter) {
            this.mHasTopicCounter = hasTopicCounter;
            return this;
        }

        public TopicInputFormParamsBuilder showTopicInputForm(boolean showTopicInputForm) {
            this.mShowTopicInputForm = showTopicInputForm;
            return this;
        }

        /**
         * No range check is made, and a limit of 0 blocks all input.
         */
        public TopicInputFormParamsBuilder setTopicLimit(int topicLimit) {
            this.mTopicLimit = topicLimit;
            return this;
        }
        
        public TopicInputFormParamsBuilder setTopic(String topic) {
            this.mTopic = topic;
            return this;
        }
        
        public TopicInputFormParamsBuilder setTopicHint(String topicHint) {
            this.mTopicHint = topicHint;
            return this;
        }

        /**
         * Method to build the arguments for the Topic Input Form
         * 
         * @return The arguments for the Topic Input Form
         */
        public Bundle build() {
            // These keys must match the ones read in parseArguments.
            Bundle bundle = new Bundle();

            // Set its has emoticons
            bundle.putBoolean(".intent.extra.EXTRA_HAS_EMOTICONS", mHasEmoticons);

            // Set its has emoticons grid
            bundle.putBoolean(".intent.extra.EXTRA_HAS_EMOTICONS_GRID", mHasEmoticonsGrid);

            // Set its has topic counter
            bundle.putBoolean(".intent.extra.EXTRA_HAS_TOPIC_COUNTER", mHasTopicCounter);

            // Set its should show topic input form
            bundle.putBoolean(".intent.extra.EXTRA_SHOW_TOPIC_INPUT_FORM", mShowTopicInputForm);

            // Set the topic limit
            bundle.putInt(".intent.extra.EXTRA_TOPIC_LIMIT", mTopicLimit);

            // Set the topic
            bundle.putString(".intent.extra.EXTRA_TOPIC", mTopic);

            // Set the topic hint
            bundle.putString(".intent.extra.EXTRA_TOPIC_HINT", mTopicHint);

            return bundle;
        }
    }
}
