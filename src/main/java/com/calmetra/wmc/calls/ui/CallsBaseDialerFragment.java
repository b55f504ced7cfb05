package com.calmetra.wmc.calls.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.DigitsEditText;

import it.fastweb.tryllo.R;

/**
 * Base call dialer fragment to handle behaviours of main and ongoing dialer
 */
public abstract class CallsBaseDialerFragment extends BaseFragment implements View.OnKeyListener {

    /**
     * Null until setUIDialer runs. getCurrentNumber and disableNumberFormat check for that, but
     * addNumber and onKey do not.
     */
    protected DigitsEditText mPhoneNumber;

    public CallsBaseDialerFragment() {
        TAG = "CallsBaseDialerFragment";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Entered onActivityCreated");

        // Also called again from onConfigurationChanged to rebuild the keypad.
        setUIComponents();
    }

    /**
     * Disables phone number format
     */
    protected void disableNumberFormat() {
        if (mPhoneNumber != null) {
            mPhoneNumber.disableNumberFormat();
        }
    }

    /**
     * Sets the UI action for the dialer keypad
     *
     * @param view        dialer keypad view
     * @param isLandscape true if it is landscape orientation, false otherwise
     */
    protected void setUIDialer(View view, boolean isLandscape) {
        // Each call looks up and re-initialises the field, so text typed earlier is not kept here.
        // onConfigurationChanged restores it.
        mPhoneNumber = (DigitsEditText) (view.findViewById(R.id.calls_phone_number));
        mPhoneNumber.init();

        // The string resource id identifies each key. The same id drives the shown digit, the
        // alpha label and the key code sent.
        setKeyView(view.findViewById(R.id.calls_key_one_view), isLandscape, R.string.call_key_one);
        setKeyView(view.findViewById(R.id.calls_key_two_view), isLandscape, R.string.call_key_two);
        setKeyView(view.findViewById(R.id.calls_key_three_view), isLandscape, R.string.call_key_three);
        setKeyView(view.findViewById(R.id.calls_key_four_view), isLandscape, R.string.call_key_four);
        setKeyView(view.findViewById(R.id.calls_key_five_view), isLandscape, R.string.call_key_five);
        setKeyView(view.findViewById(R.id.calls_key_six_view), isLandscape, R.string.call_key_six);
        setKeyView(view.findViewById(R.id.calls_key_seven_view), isLandscape, R.string.call_key_seven);
        setKeyView(view.findViewById(R.id.calls_key_eight_view), isLandscape, R.string.call_key_eight);
        setKeyView(view.findViewById(R.id.calls_key_nine_view), isLandscape, R.string.call_key_nine);
        setKeyView(view.findViewById(R.id.calls_key_zero_view), isLandscape, R.string.call_key_zero);
        setKeyView(view.findViewById(R.id.calls_key_star_view), isLandscape, R.string.call_key_star);
        setKeyView(view.findViewById(R.id.calls_key_hash_view), isLandscape, R.string.call_key_hash);
    }

    /**
     * Sets the UI for each key in the dialer keypad
     *
     * @param view        key view
     * @param isLandscape true if it is landscape orientation, false otherwise
     * @param number      key number
     */
    private void setKeyView(View view, boolean isLandscape, final int number) {
        // Hide the key layout of the other orientation and show the one in use
        final View hiddenKeyLayout = view.findViewById(isLandscape ? R.id.calls_key_small : R.id.calls_key_big);
        // Landscape shows calls_key_big and portrait shows calls_key_small. The hidden one gets no
        // listeners.
        hiddenKeyLayout.setVisibility(View.GONE);
        View keyLayout = view.findViewById(isLandscape ? R.id.calls_key_big : R.id.calls_key_small);
        keyLayout.setVisibility(View.VISIBLE);

        // The digit string is passed to playSound on a click.
        final String keyValue = getString(number);
        final String keyText = getString(getDialerKeyText(number));

        final TextView tvKeyText = (TextView) keyLayout.findViewById(R.id.calls_digit);
        // This is the resource-id overload, so it shows the key's string, not the integer.
        tvKeyText.setText(number);
        final TextView tvKeyAlpha = (TextView) keyLayout.findViewById(R.id.calls_alpha);
        tvKeyAlpha.setText(keyText);
        keyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNumber(number, keyValue);
            }
        });
        // Only zero has a long press. It sends call_key_zero_text, which maps to KEYCODE_PLUS, and
        // plays zero's alpha label. Returning true stops the normal click from also adding a zero.
        if (number == R.string.call_key_zero) {
            keyLayout.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    addNumber(R.string.call_key_zero_text, keyText);
                    return true;
                }
            });
        }
    }

    /**
     * Get alpha character from dialer keypad key
     *
     * @param number key number
     * @return alpha character
     */
    private int getDialerKeyText(int number) {
        // Unknown ids map to empty_string, so the alpha label is blank.
        int res;
        switch (number) {
            case R.string.call_key_one:
                res = R.string.call_key_one_text;
                break;
            case R.string.call_key_two:
                res = R.string.call_key_two_text;
                break;
            case R.string.call_key_three:
                res = R.string.call_key_three_text;
                break;
            case R.string.call_key_four:
                res = R.string.call_key_four_text;
                break;
            case R.string.call_key_five:
                res = R.string.call_key_five_text;
                break;
            case R.string.call_key_six:
                res = R.string.call_key_six_text;
                break;
            case R.string.call_key_seven:
                res = R.string.call_key_seven_text;
                break;
            case R.string.call_key_eight:
                res = R.string.call_key_eight_text;
                break;
            case R.string.call_key_nine:
                res = R.string.call_key_nine_text;
                break;
            case R.string.call_key_zero:
                res = R.string.call_key_zero_text;
                break;
            case R.string.call_key_star:
                res = R.string.call_key_star_text;
                break;
            case R.string.call_key_hash:
                res = R.string.call_key_hash_text;
                break;
            default:
                res = R.string.empty_string;
        }
        return res;
    }

    /**
     * Get dialer key event represented for each key.
     *
     * @param number key number
     * @return dialer key event
     */
    private int getDialerKeyEvent(int number) {
        // call_key_zero has no case of its own: it falls to the default and yields KEYCODE_0. Any
        // unknown id does the same.
        int res;
        switch (number) {
            case R.string.call_key_one:
                res = KeyEvent.KEYCODE_1;
                break;
            case R.string.call_key_two:
                res = KeyEvent.KEYCODE_2;
                break;
            case R.string.call_key_three:
                res = KeyEvent.KEYCODE_3;
                break;
            case R.string.call_key_four:
                res = KeyEvent.KEYCODE_4;
                break;
            case R.string.call_key_five:
                res = KeyEvent.KEYCODE_5;
                break;
            case R.string.call_key_six:
                res = KeyEvent.KEYCODE_6;
                break;
            case R.string.call_key_seven:
                res = KeyEvent.KEYCODE_7;
                break;
            case R.string.call_key_eight:
                res = KeyEvent.KEYCODE_8;
                break;
            case R.string.call_key_nine:
                res = KeyEvent.KEYCODE_9;
                break;
            // This is the id sent by zero's long press, not a key's own id.
            case R.string.call_key_zero_text:
                res = KeyEvent.KEYCODE_PLUS;
                break;
            case R.string.call_key_star:
                res = KeyEvent.KEYCODE_STAR;
                break;
            case R.string.call_key_hash:
                res = KeyEvent.KEYCODE_POUND;
                break;
            default:
                res = KeyEvent.KEYCODE_0;
                break;
        }
        return res;
    }

    /**
     * Add a new number to actual phone number
     *
     * @param number key number
     * @param keyText key text
     */
    private void addNumber(int number, String keyText) {
        // The key code is sent before the sound plays. This requires setUIDialer to have run.
        mPhoneNumber.digitPressed(getDialerKeyEvent(number));
        playSound(keyText);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // The hardware key code is forwarded unchanged, and digitPressed's result decides whether
        // the event is consumed.
        return mPhoneNumber.digitPressed(keyCode);
    }

    /**
     * Get the actual inserted phone
     *
     * @return the inserted phone number. If there is not any inserted phone
     * number, the retrieved value will be empty.
     */
    protected String getCurrentNumber() {
        // Empty before the keypad is built.
        return mPhoneNumber != null ? mPhoneNumber.getText().toString() : "";
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Read before setUIComponents replaces the field, otherwise the typed number would be
        // lost.
        String currentNumber = getCurrentNumber();
        super.onConfigurationChanged(newConfig);
        setUIComponents();
        mPhoneNumber.setText(currentNumber);
        // Puts the cursor at the end, for example at position 3 for "123".
        mPhoneNumber.setSelection(mPhoneNumber.getText().length());
    }

    /**
     * Plays the sound of the keypad key
     *
     * @param keyText key text
     */
    protected abstract void playSound(String keyText);

    /**
     * Set dialer UI components. Each implementation will differ depending on
     * the dialer type.
     */
    protected abstract void setUIComponents();
}
