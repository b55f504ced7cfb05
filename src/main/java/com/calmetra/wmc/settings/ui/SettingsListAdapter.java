/*
 * Binds a list of setting entities to the rows of a settings screen that belongs to a Fragment.
 * getView picks a layout from each setting's type, reuses a recycled row only when its tag matches
 * that type, then fills titles, icons and controls from the setting's action object. Click, check
 * box and seek bar listeners pass user input back to that action along with the fragment and this
 * adapter. While the supplementary services manager reports that settings are loading, rows are
 * disabled and right icons show a spinning progress image. List and text settings open dialogs
 * built with DialogParams and shown through DialogManager.
 */
package com.calmetra.wmc.settings.ui;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.calls.cb.ISupplementaryServicesManager;
import com.calmetra.wmc.calls.supplementary.SupplementaryServicesManager;
import com.calmetra.wmc.components.CustomSeekBar;
import com.calmetra.wmc.components.ProgressWheel;
import com.calmetra.wmc.dialogs.CustomButtonDialog;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.settings.entities.BaseSetting;
import com.calmetra.wmc.settings.entities.CollectionSetting;
import com.calmetra.wmc.settings.entities.CustomLayoutSetting;
import com.calmetra.wmc.settings.entities.CustomSetting;
import com.calmetra.wmc.settings.entities.GroupSetting;
import com.calmetra.wmc.settings.entities.HeaderSetting;
import com.calmetra.wmc.settings.entities.ListSetting;
import com.calmetra.wmc.settings.entities.ProgressSetting;
import com.calmetra.wmc.settings.entities.SeekBarSetting;
import com.calmetra.wmc.settings.entities.TextSetting;
import com.calmetra.wmc.settings.entities.ToggleSetting;
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SettingsListAdapter extends BaseAdapter {

    /**
     * Held by reference and replaced wholesale by setData; getCount and getItem read it directly,
     * so it must not be null once the list asks for rows.
     */
    private List<BaseSetting> mSettings;

    private LayoutInflater mInflater;
    private Fragment mFragment;

    /**
     * Null keeps the PRIORITY_LOW set in the builder; only showListDialog applies this override,
     * and showTextDialog always uses PRIORITY_LOW.
     */
    private DialogParams.PriorityLevel mDialogPriorityLevel = null;

    /**
     * The fragment must already be attached, because its activity supplies the Context for the
     * inflater and for the loading animation. Starting with an empty list lets getCount return 0
     * before any data arrives.
     */
    public SettingsListAdapter(Fragment fragment) {
        mFragment = fragment;
        mInflater = LayoutInflater.from(mFragment.getActivity());
        setData(new ArrayList<BaseSetting>());
    }

    /**
     * Runs the single-argument constructor first, so its empty list is built and then immediately
     * replaced by the given one.
     */
    public SettingsListAdapter(Fragment fragment, List<BaseSetting> settings) {
        this(fragment);
        setData(settings);
    }

    /**
     * Only swaps the reference and does not call notifyDataSetChanged, so the caller must notify
     * the list for new rows to appear.
     */
    public void setData(List<BaseSetting> settings) {
        mSettings = settings;
    }

    public void setDefaultDialogPriorityLevel(DialogParams.PriorityLevel priorityLevel) {
        mDialogPriorityLevel = priorityLevel;
    }

    @Override
    public int getCount() {
        return mSettings.size();
    }

    @Override
    public BaseSetting getItem(int position) {
        return mSettings.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when settings are inserted or
        // removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The ordinal always lies in [0, getViewTypeCount()), as BaseAdapter requires. For
        // example, the third SettingType constant maps to view type 2, and the list only recycles
        // rows of that type into it.
        return getItem(position).getType().ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return BaseSetting.SettingType.values().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        BaseSetting setting = getItem(position);

        // HEADER, TOGGLE, SEEKBAR and PROGRESS have their own layouts, while COLLECTION, LIST,
        // TEXT and CUSTOM share settings_base_row yet remain distinct view types. The default case
        // returns convertView untouched, which may be null.
        switch (setting.getType()) {

            case HEADER:

                convertView = initConvertView(setting, convertView, parent, R.layout.settings_header_row);
                setHeaderView((HeaderSetting) setting, convertView);
                break;

            case COLLECTION:

                convertView = initConvertView(setting, convertView, parent, R.layout.settings_base_row);
                setCollectionView((CollectionSetting) setting, convertView);
                break;

            case TOGGLE:

                convertView = initConvertView(setting, convertView, parent, R.layout.settings_toggle_row);
                setToggleView((ToggleSetting) setting, convertView);
                break;

            case LIST:

                convertView = initConvertView(setting, convertView, parent, R.layout.settings_base_row);
                setListView((ListSetting) setting, convertView);
                break;

            case TEXT:

                convertView = initConvertView(setting, convertView, parent, R.layout.settings_base_row);
                setTextView((TextSetting) setting, convertView);
                break;

            case SEEKBAR:

                convertView = initConvertView(setting, convertView, parent, R.layout.settings_seekbar_row);
                setSeekBarView((SeekBarSetting) setting, convertView);
                break;

            case CUSTOM:

                convertView = initConvertView(setting, convertView, parent, R.layout.settings_base_row);
                setCustomView((CustomSetting) setting, convertView);
                break;

            case PROGRESS:

                convertView = initConvertView(setting, convertView, parent, R.layout.settings_progress_row);
                setProgressView((ProgressSetting) setting, convertView);
                break;

            // Skips initConvertView, so the returned row gets no view_type_key tag, and the custom
            // layout class is responsible for building or reusing it.
            case CUSTOM_LAYOUT:
                convertView = getCustomLayoutView(convertView, (CustomLayoutSetting) setting, parent);
                break;

            default:
                break;
        }

        return convertView;
    }

    // Instantiates the setting's layout class by name and asks it for the row view
    private View getCustomLayoutView(View convertView, CustomLayoutSetting setting, ViewGroup parent) {
        // The setting's class must declare a constructor taking exactly a Fragment and a public
        // getView(ViewGroup, CustomLayoutSetting). If any of the caught reflection errors occurs,
        // it is reported and the recycled convertView is returned as it was, which may be null.
        // Runtime exceptions such as a failed cast are not caught.
        Class<?>[] args = new Class[1];
        args[0] = Fragment.class;

        Class<?> cls;
        try {
            cls = Class.forName(setting.getClassPath());
            // A new instance is created on every bind, so the custom class keeps no state between
            // calls to getView.
            Object classInstance = cls.getDeclaredConstructor(args).newInstance(mFragment);
            Method getViewMethod = cls.getMethod("getView", ViewGroup.class, CustomLayoutSetting.class);
            convertView = (View) getViewMethod.invoke(classInstance, parent, setting);
        } catch (ClassNotFoundException e) {
            ReportManagerAPI.error("SettingsListAdapter", "Class not found exception", e);
        } catch (InstantiationException e) {
            ReportManagerAPI.error("SettingsListAdapter", "InstantiationException", e);
        } catch (IllegalAccessException e) {
            ReportManagerAPI.error("SettingsListAdapter", "Illegal Access", e);
        } catch (NoSuchMethodException e) {
            ReportManagerAPI.error("SettingsListAdapter", "NoSuchMethodException", e);
        } catch (InvocationTargetException e) {
            ReportManagerAPI.error("SettingsListAdapter", "InvocationTargetException", e);
        }
        return convertView;
    }

    /**
     * A recycled row is kept only if its tag equals this setting's type ordinal. For example, a
     * row tagged with TOGGLE's ordinal that is offered to a LIST setting fails the comparison, and
     * settings_base_row is inflated fresh. Untagged rows, such as those from custom layouts, are
     * always replaced. The tag is stored as an autoboxed Integer, and the cast unboxes it for the
     * comparison.
     */
    private View initConvertView(BaseSetting setting, View convertView, ViewGroup parent, int layout) {
        if (convertView == null || convertView.getTag(R.id.view_type_key) == null ||
                ((Integer) convertView.getTag(R.id.view_type_key)) != setting.getType().ordinal()) {
            convertView = mInflater.inflate(layout, parent, false);
            convertView.setTag(R.id.view_type_key, setting.getType().ordinal());
        }

        return convertView;
    }

    private void setHeaderView(HeaderSetting setting, View convertView) {
        // Headers skip setBaseView, so they get only the upper-cased title. getRowClickListener
        // returns null for HEADER, which clears any listener a recycled row still carries.
        TextView tvTitle = (TextView) ViewHolder.get(convertView, R.id.tv_settings_row_title);
        tvTitle.setText(setting.getAction().getTitle(setting).toUpperCase());
        setClickListener(convertView, getRowClickListener(setting));
    }

    private void setCollectionView(CollectionSetting setting, View convertView) {
        setBaseView(setting, convertView);
        // The row is enabled when at least one nested setting counts as active, with groups
        // counted recursively.
        setEnabled(convertView, getActiveSettingsCount(setting.getSettings()) > 0);
    }

    private void setToggleView(ToggleSetting toggleSetting, View convertView) {
        setBaseView(toggleSetting, convertView);

        CheckBox cbCheck = (CheckBox) ViewHolder.get(convertView, R.id.cb_settings_row_mark);
        // The listener goes on the check box, not the row. setBaseView already gave the row the
        // null TOGGLE listener from getRowClickListener, so only the box reacts to taps.
        // setChecked does not fire an OnClickListener, so binding never triggers the action.
        cbCheck.setChecked(toggleSetting.getAction().getState());
        setClickListener(cbCheck, getCheckboxClickListener(toggleSetting));
        // While settings load, the box is hidden and the row's right icon shows the spinner
        // instead.
        cbCheck.setVisibility(areSettingsLoading() ? View.GONE : View.VISIBLE);
        setEnabled(convertView, toggleSetting.getAction().isActive());
    }

    private void setListView(ListSetting listSetting, View convertView) {
        setBaseView(listSetting, convertView);
        setEnabled(convertView, listSetting.getAction().isActive());
    }

    private void setTextView(TextSetting textSetting, View convertView) {
        setBaseView(textSetting, convertView);
        setEnabled(convertView, textSetting.getAction().isActive());
    }

    private void setSeekBarView(SeekBarSetting seekBarSetting, View convertView) {
        setBaseView(seekBarSetting, convertView);

        TextView tvAmount = (TextView) ViewHolder.get(convertView, R.id.tv_settings_row_amount);
        // The label is filled from the stored value at bind time. Afterwards onProgressChanged
        // keeps it in step with dragging.
        int value = seekBarSetting.getAction().getValue();
        String amountText = seekBarSetting.getAction().getValueText(mFragment, value);
        tvAmount.setText(amountText);

        CustomSeekBar sbAmount = (CustomSeekBar) ViewHolder.get(convertView, R.id.sb_settings_row_amount);
        // Range is applied before progress so the new value is placed within this setting's min
        // and max rather than the range left over from a recycled row.
        sbAmount.setMin(seekBarSetting.getMin());
        sbAmount.setMax(seekBarSetting.getMax());
        sbAmount.setProgress(seekBarSetting.getAction().getValue());
        // Replaced on every bind so that a recycled bar reports to the current setting and writes
        // to the current row's label.
        sbAmount.setOnSeekBarChangeListener(getSeekBarListener(seekBarSetting, tvAmount));
        setEnabled(convertView, seekBarSetting.getAction().isActive());
    }

    private void setCustomView(CustomSetting customSetting, View convertView) {
        setBaseView(customSetting, convertView);
        setEnabled(convertView, customSetting.getAction().isActive());
    }

    /**
     * This runs after setBaseView, so the idle branch overwrites the action's title with the
     * setting's own title, and the running branch keeps it unless a progress label is set.
     */
    private void setProgressView(ProgressSetting progressSetting, View convertView) {
        setBaseView(progressSetting, convertView);
        setEnabled(convertView, progressSetting.getAction().isActive());

        TextView tvTitle = (TextView) ViewHolder.get(convertView, R.id.tv_settings_row_title);
        ImageView ivIcon = (ImageView) ViewHolder.get(convertView, R.id.iv_settings_row_amount);
        ProgressWheel pwProgress = (ProgressWheel) ViewHolder.get(convertView, R.id.pw_settings_progress);

        // Idle rows show the setting's right icon and hide the wheel. Running rows hide that icon
        // and show the wheel only if showAccessory allows it.
        if (!progressSetting.getAction().isRunning()) {
            ivIcon.setVisibility(View.VISIBLE);
            pwProgress.setVisibility(View.GONE);
            tvTitle.setText(progressSetting.getTitle());
            int resourceId = progressSetting.getRightIcon();
            ivIcon.setImageResource(resourceId);
        } else {
            ivIcon.setVisibility(View.GONE);

            int progressLabel = progressSetting.getProgressLabel();
            // A label of 0 means none, so the title bound by setBaseView stays.
            if (progressLabel != 0) {
                tvTitle.setText(progressLabel);
            }

            if (progressSetting.showAccessory()) {
                pwProgress.setVisibility(View.VISIBLE);
                long total = progressSetting.getAction().getTotal();
                long remaining = progressSetting.getAction().getRemaining();
                // Determinate progress needs both a positive total and a positive remainder,
                // otherwise the wheel spins indeterminately with empty text. For example, total
                // 200 and remaining 50 give (150 * 100) / 200 = 75 percent. The multiplication is
                // done in long before dividing.
                if (total > 0 && remaining > 0) {
                    int percent = total > 0 ? (int) (((total - remaining) * 100) / total) : 0;
                    int value = progressSetting.getAction().getValue(mFragment, this);
                    pwProgress.setIndeterminate(false);
                    pwProgress.setProgress(percent, 100, value);
                } else {
                    pwProgress.setIndeterminate(true);
                    pwProgress.setText("");
                }
            } else {
                pwProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shared by every type except HEADER and CUSTOM_LAYOUT. A text colour of 0 means the layout's
     * colour is kept. Subtitle and icon views are null-checked because not every layout contains
     * them.
     */
    private void setBaseView(BaseSetting setting, View convertView) {
        TextView tvTitle = (TextView) ViewHolder.get(convertView, R.id.tv_settings_row_title);
        tvTitle.setText(setting.getAction().getTitle(setting));
        if (setting.getTextColor() != 0) {
            tvTitle.setTextColor(setting.getTextColor());
        }

        TextView tvSubtitle = (TextView) ViewHolder.get(convertView, R.id.tv_settings_row_subtitle);
        if (tvSubtitle != null) {
            // An empty or null subtitle hides the view, so the title gets the row's full height.
            if (!TextUtils.isEmpty(setting.getAction().getSubTitle(setting))) {
                tvSubtitle.setVisibility(View.VISIBLE);
                tvSubtitle.setText(setting.getAction().getSubTitle(setting));
                if (setting.getTextColor() != 0) {
                    tvSubtitle.setTextColor(setting.getTextColor());
                }
            } else {
                tvSubtitle.setVisibility(View.GONE);
            }
        }

        ImageView ivIcon = (ImageView) ViewHolder.get(convertView, R.id.iv_settings_row_image);
        if (ivIcon != null) {
            // An icon id of 0 hides the left image instead of showing an empty slot.
            if (setting.getIcon() != 0) {
                ivIcon.setImageResource(setting.getIcon());
                ivIcon.setVisibility(View.VISIBLE);
            } else {
                ivIcon.setVisibility(View.GONE);
            }
        }

        ImageView rightIcon = (ImageView) ViewHolder.get(convertView, R.id.iv_settings_row_right_icon);
        if (rightIcon != null) {
            boolean areSettingsLoading = areSettingsLoading();
            int rightIconId = setting.getAction().getRightIcon(setting);
            // Loading takes precedence: while supplementary settings load, every row shows the
            // spinning progress icon instead of its own right icon. A hidden icon still spinning
            // would be drawn over the row's check box, so the spin stops first.
            rightIcon.clearAnimation();
            if (rightIconId != 0 && !areSettingsLoading) {
                rightIcon.setImageResource(rightIconId);
                rightIcon.setVisibility(View.VISIBLE);
            } else if (areSettingsLoading) {
                rightIcon.setVisibility(View.VISIBLE);
                rightIcon.setImageResource(BaseActivity.getAttributeId(R.attr.iconRightSettingsProgress));
                Animation loadingAnimation = AnimationUtils.loadAnimation(mFragment.getActivity(), R.anim.loading_drawable_rotation);
                rightIcon.startAnimation(loadingAnimation);
            } else {
                rightIcon.setVisibility(View.GONE);
            }
        }

        // The activated state follows isClickable, but the row click listener is still attached
        // either way.
        convertView.setActivated(setting.getAction().isClickable());
        setClickListener(convertView, getRowClickListener(setting));
    }

    private void setClickListener(View view, View.OnClickListener listener) {
        view.setOnClickListener(listener);
    }

    /**
     * Non-group settings count once if their action is active. A group counts once if anything
     * inside it is active, found by recursing through nested groups. For example, [active text,
     * group{inactive, active}, inactive] gives 2. An empty list gives 0.
     */
    private int getActiveSettingsCount(List<BaseSetting> settings) {
        int activeSettings = 0;
        for (BaseSetting setting : settings) {
            if (setting.getType().isGroup()) {
                GroupSetting group = (GroupSetting) setting;
                if (getActiveSettingsCount(group.getSettings()) > 0) {
                    activeSettings++;
                }
            } else {
                if (setting.getAction().isActive()) {
                    activeSettings++;
                }
            }
        }
        return activeSettings;
    }

    /**
     * Types without a case, such as HEADER, TOGGLE and SEEKBAR, get null, which removes any
     * listener left on a recycled row. Each listener captures this setting, so rows must be
     * rebound in order to act on a different one.
     */
    private View.OnClickListener getRowClickListener(final BaseSetting setting) {

        View.OnClickListener listener = null;

        switch (setting.getType()) {
            case COLLECTION:
                listener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Navigation passes this setting's id together with a provider that builds
                        // a SettingsListFragment for the same id.
                        SettingsFragment.setSettingsFragment(mFragment, setting.getId(), new IFragmentProvider() {
                            @Override
                            public Fragment obtainFragment() {
                                return SettingsListFragment.newInstance(setting.getId());
                            }
                        });
                    }
                };
                break;

            case LIST:
                listener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showListDialog((ListSetting) setting);
                    }
                };
                break;

            case TEXT:
                listener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showTextDialog((TextSetting) setting);
                    }
                };
                break;

            case CUSTOM:
                listener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ((CustomSetting) setting).getAction().executeOnPress(mFragment, SettingsListAdapter.this, (CustomSetting) setting);
                    }
                };
                break;

            case PROGRESS:
                listener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ((ProgressSetting) setting).getAction().executeOnPress(mFragment, SettingsListAdapter.this, (ProgressSetting) setting);
                    }
                };
                break;

            case HEADER:
            default:
                break;
        }

        return listener;
    }

    private View.OnClickListener getCheckboxClickListener(final ToggleSetting setting) {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // CheckBox toggles itself before its click listener runs, so isChecked is already
                // the new state that the user chose.
                boolean isChecked = ((CheckBox) v).isChecked();
                setting.getAction().executeOnStateChanged(mFragment, SettingsListAdapter.this, setting, isChecked);
            }
        };
    }

    private SeekBar.OnSeekBarChangeListener getSeekBarListener(final SeekBarSetting setting, final TextView tvAmount) {
        return new SeekBar.OnSeekBarChangeListener() {

            // The value is committed only when the touch ends, so one drag leads to a single
            // executeOnValueChanged call. onProgressChanged only updates the label.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int value = ((CustomSeekBar) seekBar).getProgress();
                ReportManagerAPI.debug("SettingsListAdapter", "TAG. Setting " + setting.getId() + ". value=" + value);
                setting.getAction().executeOnValueChanged(mFragment, SettingsListAdapter.this, setting, value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The value is read from the CustomSeekBar instead of using the raw progress
                // argument, matching what onStopTrackingTouch commits.
                int value = ((CustomSeekBar) seekBar).getProgress();
                String text = setting.getAction().getValueText(mFragment, value);
                tvAmount.setText(text);
            }
        };
    }

    /**
     * While loading, this forces false for the whole subtree. The already-combined value is passed
     * down, so every child follows its parent. For example, an active toggle row during loading
     * ends up disabled together with its check box.
     */
    private void setEnabled(View view, boolean enabled) {
        enabled = enabled && !areSettingsLoading();
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                setEnabled(group.getChildAt(i), enabled);
        }
    }

    /**
     * The action's state is the selected item's index. For example, with state 1 and items [A, B,
     * C], only B gets the radio-on icon.
     */
    private void showListDialog(final ListSetting setting) {
        DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST, DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId(setting.getId())
                .title(setting.getAction().getTitle(setting))
                .icon(setting.getIcon());

        int selectedIndex = setting.getAction().getState();

        int index = 0;
        for (String item : setting.getListItems()) {

            // A fresh final copy is made for each item, so each selection callback reports its own
            // index instead of the loop counter's final value.
            final int itemIndex = index++;
            int itemIcon = BaseActivity.getAttributeId(selectedIndex == itemIndex ? R.attr.radioButtonOn : R.attr.radioButtonOff);

            builder.addItem(item, itemIcon, new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment dialog) {
                    setting.getAction().executeOnStateChanged(mFragment, SettingsListAdapter.this, setting, itemIndex);
                }
            });
        }

        if (mDialogPriorityLevel != null) {
            builder.priorityLevel(mDialogPriorityLevel);
        }
        DialogManager.createDialog(builder.build(), mFragment.getActivity());
    }

    /**
     * Static so that code outside the adapter can open the same dialog. The action gets the
     * fragment and the adapter that were passed in, not fields of any instance.
     */
    public static void showTextDialog(final TextSetting setting, final Fragment fragment,
                                      final SettingsListAdapter listAdapter) {
        DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId(setting.getId())
                .title(fragment.getString(setting.getTitle()))
                .icon(setting.getIcon())
                .viewType(setting.isNumeric() ? DialogParams.ViewType.INPUT_NUMBER : DialogParams.ViewType.INPUT_TEXT)
                .componentMessage(setting.getAction().getState())
                .addButton(fragment.getString(R.string.dialog_save), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                        // Input is trimmed before it reaches the action, so "  42 " is saved as
                        // "42". Cancel only dismisses and leaves the setting unchanged.
                        String inputText = ((CustomButtonDialog) dialog).getEditTextValue().trim();
                        setting.getAction().executeOnTextChanged(fragment, listAdapter, setting, inputText);
                    }
                }).setCancelAction(new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                    }
                });
        // A negative max length or input type means unset, and the builder's defaults stay. The
        // hint is applied only when it is non-empty.
        if (setting.getMaxLenght() >= 0) {
            builder.setMaxLenght(setting.getMaxLenght());
        }
        if (setting.getInputTypes() >= 0) {
            builder.setInputTypes(setting.getInputTypes());
        }
        if (!TextUtils.isEmpty(setting.getCustomHint())) {
            builder.componentMessageHint(setting.getCustomHint());
        }
        DialogManager.createDialog(builder.build());
    }

    private void showTextDialog(final TextSetting setting) {
        showTextDialog(setting, mFragment, this);
    }

    /**
     * Asks the singleton on every call. It runs once per bound row and again for each view
     * setEnabled visits, so the answer can change between rows.
     */
    private boolean areSettingsLoading() {
        ISupplementaryServicesManager supplementaryServicesManager = SupplementaryServicesManager.getInstance();
        return supplementaryServicesManager.areSettingsLoading();
    }

    /**
     * Each setting's action receives the fragment and this adapter. No notify is issued here, so
     * any redraw depends on what onShow does with the adapter.
     */
    public void refreshSettingsValues() {
        for (BaseSetting setting : mSettings) {
            setting.getAction().onShow(mFragment, this);
        }
    }
}
