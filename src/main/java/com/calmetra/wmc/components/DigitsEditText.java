package com.calmetra.wmc.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.utils.CompatibilityUtils;

import it.fastweb.tryllo.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Dial pad field that switches between digit mode, with phone-number formatting and the soft
 * keyboard kept hidden, and text mode. Text changes reach the subscriber after a 300 ms pause.
 */
public class DigitsEditText extends FontEditText
{
    /** Delay before notifying the listener of text changes */
    private static final int MSG_REFRESH_LIST_DELAY_MS = 300;

    /**
     * Null until a mode is first applied, so the first setIsDigit or setTextDialing call always
     * takes effect.
     */
    private Boolean mIsDigit = null;

    private PhoneNumberFormattingTextWatcher mDigitFormatter;

    private SearchDelayTimerHandler mHandler;

    private String mInputText;

    private WeakReference<ISimpleTextWatcher> mListener;

    private boolean mIsTextEditor = true;

    private Method mShowSoftInputOnFocus = null;

    public DigitsEditText(Context context)
    {
        super(context);
        initValues(context, null);
    }

    public DigitsEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initValues(context, attrs);
    }

    public DigitsEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initValues(context, attrs);
    }

    private void initValues(Context context, AttributeSet attrs)
    {
        // Only instances built with attributes are set up. Without them no key listener, text
        // watcher or handler is created, and mIsDigit stays null.
        if (attrs != null)
        {
            // On failure the method stays null and toggling show-soft-input-on-focus becomes a
            // no-op.
            if (CompatibilityUtils.hasMinimumSdk(Build.VERSION_CODES.JELLY_BEAN))
            {
                try
                {
                    // Try to retrieve methods
                    mShowSoftInputOnFocus = DigitsEditText.safelyGetSuperclassMethod(
                            getClass(), "setShowSoftInputOnFocus", boolean.class);
                }
                catch (RuntimeException e)
                {
                    // Report
                    ReportManagerAPI.error("DigitsEditText", "Cannot find show soft input on focus method: "+e.getLocalizedMessage());
                }
            }

            // Digit mode is set before setupView adds the text watcher, which unboxes mIsDigit.
            setIsDigit(true, false);
            setupView(context, attrs);
        }
    }

    private void setupView(Context context, AttributeSet attrs)
    {
        mDigitFormatter = new PhoneNumberFormattingTextWatcher();

        mHandler = new SearchDelayTimerHandler(this);
        // Restricts key input to dial characters.
        setKeyListener(DialerKeyListener.getInstance());
        addTextChangedListener(getTextWatcher());
        // The cursor stays hidden until the field is clicked while it holds text.
        setCursorVisible(false);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DigitsEditText);
        // Attributes are read by index, so 0 and 1 must match the order declared in the
        // DigitsEditText styleable. Both default to true.
        boolean actionModeEnabled = typedArray.getBoolean(0, true);
        if (!actionModeEnabled)
        {
            disableActionMode();
        }
        boolean cursorEnabled = typedArray.getBoolean(1, true);
        typedArray.recycle();
        if (cursorEnabled)
        {
            setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (length() != 0)
                    {
                        setCursorVisible(true);
                    }
                }
            });
        }
        else
        {
            // Without a cursor the field cannot take focus.
            setFocusable(false);
        }
    }

    private TextWatcher getTextWatcher()
    {
        return new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Emptying the field in digit mode hides the cursor again. The same check runs in
                // both callbacks.
                if (length() == 0 && mIsDigit)
                {
                    setCursorVisible(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (length() == 0 && mIsDigit)
                {
                    setCursorVisible(false);
                }

                // Kept untrimmed, unlike DelayedTextWatcher.
                mInputText = s.toString();
                scheduleUpdate();
            }
        };
    }

    private void scheduleUpdate()
    {
        // Restarts the delay on every change. Typing "123" quickly sends one message, 300 ms after
        // the "3", carrying "123".
        mHandler.removeMessages(0);
        mHandler.sendEmptyMessageDelayed(0, MSG_REFRESH_LIST_DELAY_MS);
    }

    /**
     * Re-applies the current digit or text mode, forcing a refresh
     */
    public void init()
    {
        // Passing !mIsDigit keeps the current mode, and digit mode is applied when no mode is set
        // yet. In digit mode this also clears the text.
        setTextDialing(Boolean.FALSE.equals(mIsDigit), true);
    }

    /**
     * Method that specifies if this number field should be a text field or a
     * digit field
     *
     * @param val
     *      True if this is to become a text field
     * @param force
     *      Force the refresh to occur
     */
    private void setTextDialing(boolean val, boolean force)
    {
        // Refresh when forced or when the mode changed. If the new mode is digit then reset the field.
        if (force || mIsDigit == null || mIsDigit != !val)
        {
            // mIsDigit is updated here, so setIsDigit below sees no change and only shows or hides
            // the keyboard. Input type and the soft-input flag are not reapplied.
            mIsDigit = !val;

            if (mIsDigit)
            {
                // Text is cleared before the formatter is attached.
                getText().clear();

                removeTextChangedListener(mDigitFormatter);
                if (mDigitFormatter != null)
                {
                    addTextChangedListener(mDigitFormatter);
                }
            }
            else
            {
                removeTextChangedListener(mDigitFormatter);
            }

            setCursorVisible(!mIsDigit);
            setIsDigit(mIsDigit, true);
            // Text mode hides the field entirely.
            setVisibility(mIsDigit ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Resets the dialpad keys setting it to digits,
     * or plain alphabetic keys
     *
     * @param isDigit if true the key pad is set to be a digit pad
     * @param autofocus if true the soft keyboard is shown in text mode
     */
    private synchronized void setIsDigit(boolean isDigit, boolean autofocus)
    {
        // Input type and the soft-input flag change only when the mode actually changes.
        if (mIsDigit == null || mIsDigit != isDigit)
        {
            mIsDigit = isDigit;

            // The soft keyboard may open on focus only in text mode.
            reflexSetShowSoftInputOnFocus(!isDigit);

            if (isDigit)
            {
                // setRawInputType leaves the DialerKeyListener in place. setInputType below also
                // installs a key listener matching the text type.
                setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }
            else
            {
                setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }
        }

        // Runs on every call, even when the mode did not change.
        applyKeyboardShowHide(autofocus);
    }

    /**
     * Tell this edit text that a key was pressed on the dialpad
     * This function will append the character to the field, or remove it
     * depending of the keyCode
     *
     * @param keyCode the key code for the character that was pressed
     * @return true if the key was handled
     */
    public boolean digitPressed(final int keyCode)
    {
        // Only a key-down event is synthesized, and no matching key-up is sent.
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        return onKeyDown(keyCode, event);
    }

    /**
     * Handles focus lost on this edit text
     *
     * @param hasFocus
     *      Indicates if this field has focus
     * @param direction Direction focus changed
     */
    @Override
    protected void onFocusChanged(boolean hasFocus, int direction, Rect previouslyFocusedRect)
    {
        super.onFocusChanged(hasFocus, direction, previouslyFocusedRect);

        // If focus was lost hide the soft keyboard
        if (hasFocus)
        {
            // Gaining focus never opens the keyboard, and in digit mode it is hidden.
            applyKeyboardShowHide(false);
        }
        else
        {
            // Get hide keyboard
            InputMethodManager imm = (InputMethodManager)
                    getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null)
            {
                ReportManagerAPI.debug("DigitsEditText", "start to hide digits keyboard from focus changed");
                imm.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
            }
            else
            {
                ReportManagerAPI.warn("DigitsEditText", "null inputmethodmanager, impossible to hide keyboard");
            }
        }
    }

    /**
     * Process a touch event
     *
     * @param event
     *      Event data
     * @return True if the event was handled
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // After resume(), the first touch requests focus and restores the text-editor flag that
        // onCheckIsTextEditor reports.
        if (!mIsTextEditor)
        {
            requestFocus();
            mIsTextEditor = true;
        }

        boolean ret = super.onTouchEvent(event);

        // Runs after the superclass handled the touch, which may have opened the keyboard, so
        // digit mode hides it again.
        applyKeyboardShowHide(false);
        return ret;
    }

    /**
     * Check current mode and show or hide keyboard
     *
     * @param showSoftKeyboard apply show soft keyboard
     */
    private void applyKeyboardShowHide(boolean showSoftKeyboard)
    {
        // Get hide keyboard
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            // Digit mode always hides. Text mode only shows when asked and never hides here.
            if (Boolean.TRUE.equals(mIsDigit))
            {
                ReportManagerAPI.debug("DigitsEditText", "start to hide digits keyboard");
                imm.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
            }
            else if (showSoftKeyboard)
            {
                ReportManagerAPI.debug("DigitsEditText", "show soft input");
                imm.showSoftInput(this, 0);
            }
        }
    }

    /**
     * Reduces text change accessibility events to a single added or removed
     * character and drops focus events.
     *
     * @param event
     *      The accessibility event to send
     */
    @Override
    public void sendAccessibilityEventUnchecked(AccessibilityEvent event)
    {
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED)
        {
            int added = event.getAddedCount();
            int removed = event.getRemovedCount();
            // Example: "34" becoming "3412" has before length 2, added 2 and removed 0, and is
            // reported as one character added at index 2. "345" losing one character is reported
            // as removed at index 2. The index always refers to the end of the old text. Equal
            // counts, such as replacing one character with another, send nothing.
            int beforeLength = event.getBeforeText().length();

            if (added > removed)
            {
                event.setRemovedCount(0);
                event.setAddedCount(1);
                event.setFromIndex(beforeLength);
            }
            else if (removed > added)
            {
                event.setRemovedCount(1);
                event.setAddedCount(0);
                event.setFromIndex(beforeLength - 1);
            }
            else
            {
                // ignore this event
                return;
            }
        }
        else if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_FOCUSED)
        {
            // ignore focus events
            return;
        }

        super.sendAccessibilityEventUnchecked(event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // Every layout pass also re-hides the keyboard in digit mode.
        applyKeyboardShowHide(false);
    }

    /**
     * Safely invokes the show soft input on focus method, if available
     *
     * @param visible flag to apply value in invoked method
     */
    private void reflexSetShowSoftInputOnFocus(boolean visible)
    {
        // If method is available
        if (mShowSoftInputOnFocus != null)
        {
            // Try safely invoke method
            safelyInvokeMethod(mShowSoftInputOnFocus, this, visible);
        }
    }

    /**
     * Safely execute method, catching exceptions
     *
     * @param method Method to invoke
     * @param receiver the receiver to invoke the method
     * @param args args to pass to the invoked method
     * @return object returned by invoked method
     */
    private Object safelyInvokeMethod(Method method, Object receiver, Object... args)
    {
        // Try to invoke method
        try
        {
            // Only the three reflection exceptions below are reported and turned into a null
            // result.
            return method.invoke(receiver, args);
        }
        catch (IllegalArgumentException e)
        {
            // Report
            ReportManagerAPI.error("DigitsEditText", "safelyInvokeMethod. "+
                    "Safe invoke fail: Invalid args: "+ e.getLocalizedMessage());
        }
        catch (IllegalAccessException e)
        {
            // Report
            ReportManagerAPI.error("DigitsEditText", "safelyInvokeMethod. "+
                    "Safe invoke fail: Invalid access: "+ e.getLocalizedMessage());
        }
        catch (InvocationTargetException e)
        {
            // Report
            ReportManagerAPI.error("DigitsEditText", "safelyInvokeMethod. "+
                    "Safe invoke fail: Invalid target: "+ e.getLocalizedMessage());
        }

        return null;
    }

    /**
     * Retrieves a certain specific api method
     *
     * @param classType class where to get the original method
     * @param methodName name of the method to retrieve
     * @param parametersType parameters types of the method to retrieve
     * @return Method
     */
    public static Method safelyGetSuperclassMethod(Class<?> classType, String methodName, Class<?>... parametersType)
    {
        // The search starts at the superclass, so a method declared on classType itself is never
        // found. getDeclaredMethod also finds non-public methods.
        Class<?> superClass = classType.getSuperclass();

        while (superClass != Object.class)
        {
            try
            {
                return superClass.getDeclaredMethod(methodName, parametersType);
            }
            catch (NoSuchMethodException e)
            {
                // this method does not exist. search in superclass
                superClass = superClass.getSuperclass();
            }
        }

        // Reached once the walk arrives at Object, so callers must catch this.
        throw new RuntimeException("Method not found " + methodName);
    }

    /**
     * Disables copy/paste
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void disableActionMode()
    {
        // on long click listener
        setOnLongClickListener(new OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // Consuming the long click blocks the long-press selection.
                return true;
            }
        });

        setCustomSelectionActionModeCallback(new ActionMode.Callback()
        {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu)
            {
                // Returning false cancels the selection action mode, so no copy or paste menu
                // appears.
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu)
            {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item)
            {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode)
            {
            }
        });
    }

    @Override
    public boolean onCheckIsTextEditor()
    {
        // False only between resume() and the next touch.
        return mIsTextEditor;
    }

    /**
     * Resume method to be called on view resume
     * This is necessary to show digit pad properly
     */
    public void resume()
    {
        mIsTextEditor = false;
    }

    public void subscribeTextChanges(ISimpleTextWatcher listener)
    {
        // Held weakly, so the caller must keep its own reference or notifications stop silently.
        mListener = new WeakReference<ISimpleTextWatcher>(listener);
    }

    public void unsubscribeTextChanges()
    {
        mListener = null;
    }

    /**
     * Remove the number format and listener
     */
    public void disableNumberFormat()
    {
        unsubscribeTextChanges();
        removeTextChangedListener(mDigitFormatter);
        mDigitFormatter = null;
    }

    //
    // Classes
    //

    /**
     * Handles search callback
     */
    private static class SearchDelayTimerHandler extends Handler
    {
        /**
         * Weak reference so pending delayed messages do not keep the view alive.
         */
        private WeakReference<DigitsEditText> mDigitsEditTextWeakReference;

        public SearchDelayTimerHandler(final DigitsEditText digitsEditText)
        {
            mDigitsEditTextWeakReference = new WeakReference<DigitsEditText>(digitsEditText);
        }

        @Override
        public void handleMessage(Message msg)
        {
            final DigitsEditText editText = mDigitsEditTextWeakReference.get();
            // A cleared, unsubscribed or collected listener skips the notification.
            if (editText != null && editText.mListener != null && editText.mListener.get() != null)
            {
                // Notify the listener with the current input
                editText.mListener.get().afterTextChanged(editText.mInputText);
            }
        }
    }
}
