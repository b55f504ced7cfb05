/*
 * Builds the body of a button-style dialog on top of the shared layout that CustomDialogFragment
 * inflates. It shows the message, fills the middle section according to the view type in
 * DialogParams, appends key/value info rows, and connects up to three text buttons to their
 * actions. Each middle-section builder stores the view it adds in sView, and the button wiring and
 * both getters read that view later, so sView only has a meaningful value after onCreateView has
 * run. A button flagged as state-enabled watches sView as an EditText and stays disabled while the
 * trimmed input is empty.
 */
package com.calmetra.wmc.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calmetra.wmc.themes.ThemesManager;

import it.fastweb.tryllo.R;

public class CustomButtonDialog extends CustomDialogFragment {

    /**
     * The component placed in the middle section, chosen by view type: the checkbox layout, the
     * middle section itself for PROGRESS, the register layout, the external view, or the input
     * EditText. It stays null for NONE, for a missing external view, and for types that
     * setGenericLayout skips.
     */
    private View sView;

    /**
     * Leaves mDialogParams null, so onCreateView below returns the base layout without adding
     * anything.
     */
    public CustomButtonDialog() {
        TAG = "CustomButtonDialog";
    }

    public CustomButtonDialog(DialogParams dialogParams) {
        super(dialogParams);
        TAG = "CustomButtonDialog";
        // The frameless style with the application theme is applied only when the params ask for
        // it. setStyle has to run before the dialog is created, which is why it happens in the
        // constructor.
        if (mDialogParams.hasStyleFrame()) {
            setStyle(DialogFragment.STYLE_NO_FRAME, ThemesManager.getInstance().getApplicationThemeId());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the shared layout and applies the window settings, title and
        // background; everything below only fills in that layout.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (mDialogParams != null) {

            if (!TextUtils.isEmpty(mDialogParams.getMessage())) {
                TextView tvMessage = (TextView) view.findViewById(R.id.tv_custom_dialog_message);
                tvMessage.setVisibility(View.VISIBLE);
                tvMessage.setText(mDialogParams.getMessage());

                // The message gets a top margin only when there is neither a title nor an icon,
                // which is the same condition under which setDialogTitle returns early. Otherwise
                // the margin is reset to 0, overriding whatever the layout declared.
                int topMargin = 0;
                if (TextUtils.isEmpty(mDialogParams.getTitle()) && mDialogParams.getIcon() <= 0) {
                    topMargin = (int) getResources().getDimension(R.dimen.custom_dialog_row_horizontal_margin);
                }
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) tvMessage.getLayoutParams();
                layoutParams.topMargin = topMargin;
                tvMessage.setLayoutParams(layoutParams);
            }

            View viewLine = view.findViewById(R.id.view_custom_dialog_line);
            viewLine.setVisibility(View.VISIBLE);

            // Each builder adds its component to the middle section and records it in sView, while
            // NONE adds nothing. INPUT_NUMBER and INPUT_TEXT share one builder, which picks the
            // layout itself.
            switch (mDialogParams.getViewType()) {
                case NONE:
                    break;
                case CHECKBOX:
                    setCheckboxLayout(inflater, container, view);
                    break;
                case PROGRESS:
                    setProgressLayout(inflater, view);
                    break;
                case PROGRESS_MESSAGE:
                    setProgressMessage(inflater, container, view);
                    break;
                case INPUT_NUMBER:
                case INPUT_TEXT:
                    setInputTextLayout(inflater, container, view);
                    break;
                case CUSTOM:
                    setCustomLayout(view);
                    break;
                default:
                    setGenericLayout(inflater, container, view);
                    break;
            }

            // When there is no message, the message scroll view is hidden so that the info rows
            // take its place.
            if (!mDialogParams.getInfoRows().isEmpty()) {
                if (TextUtils.isEmpty(mDialogParams.getMessage())) {
                    ScrollView svMessage = (ScrollView) view.findViewById(R.id.sv_custom_dialog_message);
                    svMessage.setVisibility(View.GONE);
                }
                LinearLayout infoContainer = (LinearLayout) view.findViewById(R.id.ll_custom_dialog_info_rows);
                view.findViewById(R.id.fl_custom_dialog_info_rows).setVisibility(View.VISIBLE);
                for (Pair<String, String> infoRow : mDialogParams.getInfoRows()) {
                    // Inflating with a null root drops the row root's layout attributes, so
                    // addView gives each row default LinearLayout params. Rows are appended in the
                    // order getInfoRows returns them.
                    LinearLayout llInfoRow = (LinearLayout) inflater.inflate(R.layout.custom_dialog_info_row, null);
                    TextView tvKey = (TextView) llInfoRow.findViewById(R.id.custom_dialog_key_tv);
                    TextView tvValue = (TextView) llInfoRow.findViewById(R.id.custom_dialog_value_tv);
                    tvKey.setText(infoRow.first);
                    tvValue.setText(infoRow.second);
                    infoContainer.addView(llInfoRow);
                }
            }

            // Each button type maps to one fixed TextView in the base layout. If two buttons share
            // a type, they share that view, and the later button's text and listener replace the
            // earlier ones.
            if (mDialogParams.getButtons() != null) {
                for (final CustomDialogMenuButton button : mDialogParams.getButtons()) {
                    TextView textButton = null;
                    ImageView divider = null;
                    switch (button.getButtonType()) {
                        case BUTTON_POSITIVE:
                            textButton = (TextView) view.findViewById(R.id.tv_positive_button);
                            break;
                        case BUTTON_NEUTRAL:
                            textButton = (TextView) view.findViewById(R.id.tv_neutral_button);
                            divider = (ImageView) view.findViewById(R.id.iv_neutral_button_divider);
                            break;
                        case BUTTON_NEGATIVE:
                            textButton = (TextView) view.findViewById(R.id.tv_negative_button);
                            divider = (ImageView) view.findViewById(R.id.iv_negative_button_divider);
                            break;
                    }

                    textButton.setVisibility(View.VISIBLE);
                    textButton.setText(button.getText());
                    // The button starts enabled only if the prefilled component message is
                    // non-empty; that check is not trimmed, so "  " starts it enabled. After that,
                    // afterTextChanged enables it only when the trimmed text has at least one
                    // character, so typing "  " disables it.
                    if (button.getIsStateEnabled()) {
                        final TextView finalTextButton = textButton;
                        finalTextButton.setEnabled(!TextUtils.isEmpty(mDialogParams.getComponentMessage()));
                        ((EditText) sView).addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                String value = s.toString().trim();
                                finalTextButton.setEnabled(value.length() > 0);
                            }
                        });
                    }
                    // The action receives this dialog, so it can call getSelectedValue or
                    // getEditTextValue.
                    textButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            button.getAction().onSelection(CustomButtonDialog.this);
                        }
                    });
                    // Dividers appear only when there is more than one button. The positive button
                    // has no divider view, so divider stays null for it.
                    if (mDialogParams.getButtons().size() > 1) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }

        return view;
    }

    /**
     * Get checkbox state
     *
     * @return true if checkbox is checked, false otherwise
     */
    public boolean getSelectedValue() {
        // Returns false for every view type except CHECKBOX. For CHECKBOX, sView is the inflated
        // checkbox layout, so the CheckBox is looked up inside it.
        return ((mDialogParams.getViewType() == DialogParams.ViewType.CHECKBOX) ?
                ((CheckBox) sView.findViewById(R.id.cb_custom_dialog)).isChecked() : false);
    }

    /**
     * Get text from edit text
     *
     * @return text inserted
     */
    public String getEditTextValue() {
        // Casts sView directly to EditText, so this reads the built input field or the external
        // view supplied for the input types.
        return ((EditText) sView).getText().toString();
    }

    private void setCheckboxLayout(LayoutInflater inflater, ViewGroup container, View view) {
        LinearLayout layoutView = (LinearLayout) view.findViewById(R.id.ll_custom_dialog_middle_section);
        // Inflated with the container so it gets layout params, but not attached; it is added to
        // the middle section explicitly below.
        sView = inflater.inflate(R.layout.custom_dialog_checkbox, container, false);
        if (!TextUtils.isEmpty(mDialogParams.getComponentMessage())) {
            ((CheckBox) sView.findViewById(R.id.cb_custom_dialog)).setText(mDialogParams.getComponentMessage());
        }
        layoutView.addView(sView);
        layoutView.setVisibility(View.VISIBLE);
    }

    /**
     * With attachToRoot set to true, inflate returns the middle-section layout itself rather than
     * the progress view, so sView ends up pointing at layoutView.
     */
    private void setProgressLayout(LayoutInflater inflater, View view) {
        LinearLayout layoutView = (LinearLayout) view.findViewById(R.id.ll_custom_dialog_middle_section);
        sView = inflater.inflate(R.layout.custom_dialog_progress, layoutView, true);
        layoutView.setVisibility(View.VISIBLE);
    }

    private void setProgressMessage(LayoutInflater inflater, ViewGroup container, View view) {
        // Hides the two views looked up by fixed numeric id (the same pair setDialogTitle hides),
        // the separator line that onCreateView has just made visible, and the info-row frame. If
        // there are info rows, onCreateView adds them after this switch and makes their frame
        // visible again.
        view.findViewById(2131624506).setVisibility(View.GONE);
        view.findViewById(2131624509).setVisibility(View.GONE);
        view.findViewById(R.id.view_custom_dialog_line).setVisibility(View.GONE);
        view.findViewById(R.id.fl_custom_dialog_info_rows).setVisibility(View.GONE);

        LinearLayout layoutView = (LinearLayout) view.findViewById(R.id.ll_custom_dialog_middle_section);
        sView = inflater.inflate(R.layout.custom_dialog_register, container, false);
        if (!TextUtils.isEmpty(mDialogParams.getComponentMessage())) {
            ((TextView) sView.findViewById(R.id.loginRegisterMessage)).setText(mDialogParams.getComponentMessage());
        }
        layoutView.addView(sView);
        layoutView.setVisibility(View.VISIBLE);
    }

    /**
     * A View can have only one parent and addView throws if it already has one, so the external
     * view is detached first. If no external view is given, the middle section stays hidden and
     * sView stays null.
     */
    private void setCustomLayout(View view) {
        sView = mDialogParams.getExternalView();
        if (sView != null) {
            ViewParent parent = sView.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ViewGroup parentGroup = (ViewGroup) parent;
                parentGroup.removeView(sView);
            }
            LinearLayout layoutView = (LinearLayout) view.findViewById(R.id.ll_custom_dialog_middle_section);
            layoutView.addView(sView);
            layoutView.setVisibility(View.VISIBLE);
        }
    }

    private void setInputTextLayout(LayoutInflater inflater, ViewGroup container, View view) {
        // Asks for the soft keyboard to be shown when the dialog window gains focus.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        LinearLayout layoutView = (LinearLayout) view.findViewById(R.id.ll_custom_dialog_middle_section);

        // An external view, if supplied, replaces the built input field and is still treated as an
        // EditText below. The filter, hint and input-type settings apply only to the built field.
        sView = mDialogParams.getExternalView();
        if (sView == null) {
            EditText editText;
            if (mDialogParams.getViewType() == DialogParams.ViewType.INPUT_NUMBER) {
                editText = (EditText) inflater.inflate(R.layout.custom_dialog_input, container, false);
            } else {
                editText = (EditText) inflater.inflate(R.layout.custom_dialog_input_text, container, false);
            }
            // A max length of 0 or less means no limit. A value of 10 installs a LengthFilter that
            // rejects characters beyond the tenth; setFilters replaces any filters the layout
            // declared.
            if (mDialogParams.getMaxLength() > 0) {
                int maxLength = mDialogParams.getMaxLength();
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            }
            if (!TextUtils.isEmpty(mDialogParams.getComponentMessageHint())) {
                editText.setHint(mDialogParams.getComponentMessageHint());
            }
            // A negative value keeps the layout's own input type; 0 and above are applied as
            // given.
            if (mDialogParams.getInputTypes() >= 0) {
                editText.setInputType(mDialogParams.getInputTypes());
            }
            sView = editText;
        }

        sView.requestFocus();
        // The prefilled text is fully selected so that typing replaces it; for example, "abc"
        // selects the range 0 to 3.
        if (!TextUtils.isEmpty(mDialogParams.getComponentMessage())) {
            ((EditText) sView).setText(mDialogParams.getComponentMessage());
            ((EditText) sView).setSelection(0, ((EditText) sView).getText().length());
        }
        // These padding values are raw pixels, not density-independent units.
        layoutView.setPadding(25, 30, 30, 20);
        layoutView.addView(sView);
        layoutView.setVisibility(View.VISIBLE);
    }

    /**
     * Adds an input field only for INPUT_NUMBER and INPUT_TEXT and returns for every other type.
     * Unlike setInputTextLayout, it prefills the field with the dialog message rather than the
     * component message.
     */
    private void setGenericLayout(LayoutInflater inflater, ViewGroup container, View view) {
        LinearLayout layoutView = (LinearLayout) view.findViewById(R.id.ll_custom_dialog_middle_section);
        if (mDialogParams.getViewType() == DialogParams.ViewType.INPUT_NUMBER) {
            sView = inflater.inflate(R.layout.custom_dialog_input, container, false);
        } else if (mDialogParams.getViewType() == DialogParams.ViewType.INPUT_TEXT) {
            sView = inflater.inflate(R.layout.custom_dialog_input_text, container, false);
        } else {
            return;
        }

        if (sView != null) {
            sView.requestFocus();
            // A null message leaves the field empty; an empty message selects the range 0 to 0.
            String text = mDialogParams.getMessage();
            if (text != null) {
                ((EditText) sView).setText(text);
                ((EditText) sView).setSelection(0, text.length());
            }
            layoutView.addView(sView);
            layoutView.setVisibility(View.VISIBLE);
        }
    }

}
