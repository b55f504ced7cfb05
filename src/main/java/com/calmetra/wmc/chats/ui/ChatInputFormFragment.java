/*
 * Builds the chat composer: a text field with an optional emoticon grid, send button, character
 * counter, share button and three quick-share boxes (audio, photo, video), each feature switched
 * by an argument Bundle made by the nested builder. onActivityCreated reads the arguments and then
 * wires the views, and onResume subscribes to SoftKeyboardHelper, whose callbacks swap between
 * soft keyboard and emoticon grid and size the grid. The owning chat screen drives the form
 * through onTechnologyChanged, which enables or disables input, and updateShareActions, which
 * decides from peer capabilities which share actions appear. Text changes then switch between
 * quick-share boxes and the send button. mChatIsEnabled, mTemporaryText and mIsQuickShareAvailable
 * carry state between these paths, and most view-touching methods do nothing once getView() is
 * null.
 */
package com.calmetra.wmc.chats.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.UiThread;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.capabilities.FeaturesAvailability;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.chats.ChatValues;
import com.calmetra.wmc.chats.EmoticonsTextChangeObserver;
import com.calmetra.wmc.chats.controllers.TechSwitchControllerCallback;
import com.calmetra.wmc.components.Emoticon;
import com.calmetra.wmc.components.EmoticonGrid;
import com.calmetra.wmc.components.IEmoticonSelectedListener;
import com.calmetra.wmc.components.IInputMessageDeleteListener;
import com.calmetra.wmc.components.ILengthFilterCallback;
import com.calmetra.wmc.components.InteractiveLengthFilter;
import com.calmetra.wmc.components.SoftKeyboardHelper;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.BitFieldUtils;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.EmoticonManager;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.util.List;

/**
 * Chat messaging input form
 */

public class ChatInputFormFragment extends BaseFragment implements TechSwitchControllerCallback, SoftKeyboardHelper.ISoftKeyboardListener {

	/**
	 * Argument keys written by ChatInputFormParamsBuilder.build; most are copied into fields by
	 * parseArguments, while the focus, max-length and disabled-hint keys are read from
	 * getArguments() at the point of use, so arguments must be set for those paths.
	 */
	private final static String EXTRA_HAS_EMOTICONS = ".intent.extra.EXTRA_HAS_EMOTICONS";
	private final static String EXTRA_HAS_CHAR_COUNTER = ".intent.extra.EXTRA_HAS_CHAR_COUNTER";
	private final static String EXTRA_SEND_BUTTON = ".intent.extra.EXTRA_SEND_BUTTON";
	private final static String EXTRA_MAX_INPUT_CHARACTERS = ".intent.extra.EXTRA_MAX_INPUT_CHARACTERS";
	private final static String EXTRA_INPUT_HINT_FOR_CHAT_DISABLED = ".intent.extra.EXTRA_INPUT_HINT_FOR_CHAT_DISABLED";
	private final static String EXTRA_HAS_QUICK_SHARE = ".intent.extra.EXTRA_HAS_QUICK_SHARE";
	private final static String EXTRA_HAS_SHARE_BUTTON = ".intent.extra.EXTRA_HAS_SHARE_BUTTON";
	private final static String EXTRA_FOCUS_INPUT_FIELD = ".intent.extra.EXTRA_FOCUS_INPUT_FIELD";
	private final static String EXTRA_TEXT_HINT = ".intent.extra.EXTRA_TEXT_HINT";

	/**
	 * Bundle key under which onSaveInstanceState keeps the pending text; parseArguments reads it
	 * back into mTemporaryText, but only when the fragment also has arguments.
	 */
	private final static String INPUT_SAVED_TEXT_KEY = "input_text";

	/**
	 * Field the emoticon grid inserts into and deletes from, chosen by setEmoticonsInputField; it
	 * can be a field other than mInputEditText, and the emoticon button re-targets the grid to
	 * mInputEditText when this is null or the grid is being opened.
	 */
	private EditText mCurrentFocusedEmoticonEditText;
	private LinearLayout mInputContainer;
	private EditText mInputEditText;
	/**
	 * Besides emoticon conversion it feeds the character counter and, through the onTextChanged
	 * override in setInputField, toggles the send button and quick-share boxes.
	 */
	private EmoticonsTextChangeObserver mTextChangeObserver;
	private SoftKeyboardHelper mSoftKeyboardHelper;
	/**
	 * Listeners below are plain references set by the owner at any time; every use checks for null
	 * first.
	 */
	private IKeyboardVisibilityListener mKeyboardVisibilityListener;
	private IEmoticonGridVisibilityListener mEmoticonGridVisibilityListener;
	private IShareButtonButtonListener mShareButtonListener;
	private IQuickShareListener mQuickShareListener;
	private View.OnTouchListener mInputTouchListener;

	private boolean mHasEmoticons;
	private boolean mHasCharCounter;
	private boolean mHasSendButton;
	private boolean mHasQuickShare;
	private boolean mHasShareButton;
	/**
	 * Updated only by the SoftKeyboardHelper callbacks; showKeyboard compares against it to skip a
	 * show or hide that would not change anything.
	 */
	private boolean mIsKeyboardVisible = false;
	/**
	 * Starts true; setDisableChatUI and setEnableChatUI flip it, so the save-and-clear and restore
	 * steps each run only once per transition.
	 */
	private boolean mChatIsEnabled = true;
	/**
	 * Last quick-share availability worked out by updateShareActions; when the field becomes blank
	 * the text observer shows the boxes again only if this is still true.
	 */
	private boolean mIsQuickShareAvailable = true;

	/**
	 * Text held aside while chat is disabled, or recovered from saved state; setInputField and
	 * setEnableChatUI put it back, and setText with clearSemaph true empties it once applied.
	 */
	private String mTemporaryText;
	/**
	 * Custom hint from the arguments; when non-empty it wins over the tech-based hints in
	 * setInputFieldHint.
	 */
	private String mHint;

	/**
	 * Create and return a ChatInputFormFragment instance
	 *
	 * @return ChatInputFormFragment instance
	 */
	public static ChatInputFormFragment newInstance(ChatInputFormParamsBuilder params) {
		// The builder's Bundle becomes the fragment arguments, which the framework keeps across
		// re-creation.
		ChatInputFormFragment fragment = new ChatInputFormFragment();
		fragment.setArguments(params.build());
		return fragment;
	}

	public ChatInputFormFragment() {
		// TAG is the log tag passed to ReportManagerAPI in this class.
		TAG = ChatInputFormFragment.class.getSimpleName();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.chat_input_form, container, false);
	}

	/**
	 * parseArguments must run before setUIComponents, because the feature flags it sets decide
	 * which views get hidden or wired; the helper is created here so onResume can subscribe to it.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mSoftKeyboardHelper = new SoftKeyboardHelper();
		parseArguments(savedInstanceState);
		setUIComponents();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Orientation and the multiline preference are read again on every resume, so the field
		// picks up changes made while paused.
		applyMultilineSetting();

		// With the emoticon grid already open, focus is taken off the field so the returning
		// screen shows the grid rather than a focused text field.
		if (mHasEmoticons && getView() != null) {
			EmoticonGrid emoticonGrid = (EmoticonGrid) getView().findViewById(R.id.kpd_chat_input_keyboard);
			if (emoticonGrid.getVisibility() == View.VISIBLE && mInputEditText.hasFocus())
				mInputEditText.clearFocus();
		}

		// Keyboard callbacks arrive only between this call and the unsubscribe in onPause.
		mSoftKeyboardHelper.subscribeKeyboardEvents(getView(), this);
	}

	@Override
	public void onPause() {
		super.onPause();
		mSoftKeyboardHelper.unsubscribeKeyboardEvents();

		if (mHasEmoticons) {
			// The recently used emoticons are persisted only when the grid feature is on, since
			// only then can they change.
			EmoticonManager.getInstance().saveRecentEmoticons();
		}
	}

	@Override
	public void onDestroyView() {
		// Clears every listener and filter set on the views, so the views no longer hold callbacks
		// that reach back into this fragment.
		super.onDestroyView();

		View btEmoticons = getView().findViewById(R.id.chat_input_emoticon_button);
		btEmoticons.setOnClickListener(null);

		EmoticonGrid emoticonGrid = (EmoticonGrid) getView().findViewById(R.id.kpd_chat_input_keyboard);
		emoticonGrid.setOnEmoticonSelectedListener(null);
		emoticonGrid.setOnEmoticonGridDeleteListener(null);

		mInputEditText.setOnEditorActionListener(null);
		mInputEditText.setOnTouchListener(null);
		// An empty filter array also drops the anonymous filter that reads mQuickShareListener.
		mInputEditText.setFilters(new InputFilter[0]);
		mInputEditText.removeTextChangedListener(mTextChangeObserver);

		View btSend = getView().findViewById(R.id.btn_chat_input_send);
		btSend.setOnClickListener(null);

		mCurrentFocusedEmoticonEditText = null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rewires the quick-share boxes, reapplies multiline (landscape phones become
		// single-line), closes the grid and resets its height; passing -1 stores no keyboard
		// height and only reapplies the landscape dimension or the stored portrait value.
		setQuickShare();
		applyMultilineSetting();
		showEmoticonsGrid(false);
		updateEmoticonGridHeight(-1);
		mSoftKeyboardHelper.orientationChanged();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// While chat is disabled the field is empty and the real text sits in mTemporaryText, so
		// that copy is saved; e.g. with "hi" set aside, "hi" is stored rather than "". Otherwise
		// the live field text is saved.
		bundle.putString(INPUT_SAVED_TEXT_KEY, TextUtils.isEmpty(mTemporaryText) && getView() != null ? getText() : mTemporaryText);
		super.onSaveInstanceState(bundle);
	}

	/**
	 * Parse the fragment arguments
	 */
	private void parseArguments(Bundle savedInstanceState) {
		// Without arguments every feature flag stays false and any saved text is not restored.
		if (getArguments() != null) {
			mHasQuickShare = getArguments().getBoolean(EXTRA_HAS_QUICK_SHARE);
			mHasShareButton = getArguments().getBoolean(EXTRA_HAS_SHARE_BUTTON);
			mHasEmoticons = getArguments().getBoolean(EXTRA_HAS_EMOTICONS);
			mHasCharCounter = getArguments().getBoolean(EXTRA_HAS_CHAR_COUNTER);
			mHasSendButton = getArguments().getBoolean(EXTRA_SEND_BUTTON);
			mHint = getArguments().getString(EXTRA_TEXT_HINT);

			if (savedInstanceState != null) {
				mTemporaryText = savedInstanceState.getString(INPUT_SAVED_TEXT_KEY);
			}
		}
	}

	/**
	 * Set the UI components
	 */
	private void setUIComponents() {
		// The input field is set up first because setEmoticonsGrid and later calls use
		// mInputEditText.
		setInputField();
		setEmoticonsButton();
		setShareButton();
		setQuickShare();
		setEmoticonsGrid();
	}

	/**
	 * Set the Emoticons button, if present
	 */
	private void setEmoticonsButton() {
		if (getView() != null) {
			View btEmoticons = getView().findViewById(R.id.chat_input_emoticon_button);

			// Without the emoticon feature the button is removed from layout;
			// setEmoticonsButtonAvailable can still change its visibility later.
			if (!mHasEmoticons) {
				btEmoticons.setVisibility(View.GONE);
			} else {
				btEmoticons.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						EmoticonGrid emoticonGrid = (EmoticonGrid) getView().findViewById(R.id.kpd_chat_input_keyboard);
						// The tap toggles: a hidden grid is opened (which hides the keyboard), and
						// a visible grid gives way to the keyboard.
						boolean showGrid = emoticonGrid.getVisibility() != View.VISIBLE;

						if (showGrid)
							showEmoticonsGrid(true);
						else
							showKeyboard(true);

						// Opening the grid resets its target to the main field; closing it keeps a
						// target the owner chose, unless none has been set.
						if (mCurrentFocusedEmoticonEditText == null || showGrid) {
							setEmoticonsInputField(mInputEditText);
							mInputEditText.requestFocus();
						}
					}
				});
			}
		}
	}

	/**
	 * Set the Emoticons keyboard grid, if present
	 */
	private void setEmoticonsGrid() {
		// Gives the grid its starting height before any keyboard has been measured.
		updateEmoticonGridHeight(-1);
		if (getView() != null) {
			setEmoticonsInputField(mInputEditText);
		}
	}

	/**
	 * Set the input field where the emoticon will be appended
	 *
	 * @param etInput EditText where the emoticon will be appended
	 */
	public void setEmoticonsInputField(final EditText etInput) {
		// Nothing is wired when the emoticon feature is off, so the grid stays without listeners.
		if (mHasEmoticons && getView() != null) {
			mCurrentFocusedEmoticonEditText = etInput;
			EmoticonGrid emoticonGrid = (EmoticonGrid) getView().findViewById(R.id.kpd_chat_input_keyboard);
			emoticonGrid.setOnEmoticonSelectedListener(new IEmoticonSelectedListener() {
				@Override
				public void onSelectEmo(Emoticon emoticon) {
					Editable oldText = etInput.getText();

					// Only the first expression of the emoticon is inserted.
					String text = emoticon.getExpressions()[0];
					// Text emoticons are padded so they stand apart from the words: e.g. "ok" with
					// the cursor at 2 and expression ":)" gives ":) " then " :) ", producing "ok
					// :) ". Emoji are inserted with no padding.
					if (!emoticon.isEmoji()) {
						text += " ";
						if (etInput.getSelectionStart() != 0 &&
								etInput.getText().toString().charAt(etInput.getSelectionStart() - 1) != ' ')
							text = " " + text;
					}

					// Insertion is at the selection start, so any selected text stays in place
					// rather than being replaced.
					oldText.insert(etInput.getSelectionStart(), text);
				}
			});
			emoticonGrid.setOnEmoticonGridDeleteListener(new IInputMessageDeleteListener() {
				@Override
				public void onDelete() {
					// A synthetic DEL key-down is sent so the field's own key handling does the
					// delete, with the same effect as the soft keyboard's backspace at the cursor
					// or on a selection.
					KeyEvent event = new KeyEvent(
							0L,
							0L,
							KeyEvent.ACTION_DOWN,
							KeyEvent.KEYCODE_DEL,
							0,
							0,
							0,
							0,
							KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE
					);
					etInput.dispatchKeyEvent(event);
				}

				@Override
				public void onDeleteAll() {
					// Delete-all wipes the field, which also fires the text observer and so
					// updates the send button state.
					etInput.setText("");
				}
			});

			// This runs on each call, including every time the emoticon button opens the grid, so
			// with the flag set each such call also asks for focus.
			if (getArguments().getBoolean(EXTRA_FOCUS_INPUT_FIELD)) {
				etInput.setFocusableInTouchMode(true);
				etInput.requestFocus();
			}
		}
	}

	/**
	 * Update the Emoticon Grid height according to keyboard height
	 */
	private void updateEmoticonGridHeight(int keyboardHeight) {
		// A portrait phone records a positive keyboard height as the shared portrait height, so
		// the grid matches the keyboard it replaces; landscape uses a fixed dimension instead.
		if (getView() != null) {
			View emoticonGrid = getView().findViewById(R.id.kpd_chat_input_keyboard);

			// Work is skipped when the grid already has that height; e.g. a grid of 600 px and a
			// keyboard of 800 px on a portrait phone stores 800 and sets the grid's layout height
			// to 800.
			if (emoticonGrid.getHeight() != keyboardHeight) {
				if (!DeviceUtils.isTablet() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					if (keyboardHeight > 0)
						Utils.setKeyboardHeightPortrait(keyboardHeight);
				}

				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					emoticonGrid.getLayoutParams().height = (int) getResources().getDimension(R.dimen.chat_keyboard_tray_height_landscape);
				} else {
					emoticonGrid.getLayoutParams().height = Utils.getKeyboardHeightPortrait();
				}
			}
		}
	}

	/**
	 * Set the Share conversation button, if present
	 */
	private void setShareButton() {
		if (getView() != null) {
			// A listener is installed only when the share button is enabled; taps go to
			// mShareButtonListener if one is set.
			ImageView shareButton = (ImageView) getView().findViewById(R.id.chat_input_share_button);

			if (!mHasShareButton) {
				shareButton.setVisibility(View.GONE);
			} else {
				shareButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (mShareButtonListener != null)
							mShareButtonListener.shareButtonClickListener();
					}
				});
			}
		}
	}

	/**
	 * Set the QuickShare boxes, if present
	 */
	private void setQuickShare() {
		// Wires tap and long press on all three quick-share boxes to mQuickShareListener. Every
		// long-press handler returns false, so Android also runs the click handler when the finger
		// lifts, and a listener gets both the pressed and the single-tap call.
		View quickShareRecordAudio = getView().findViewById(R.id.chat_input_quickshare_recordaudio);
		quickShareRecordAudio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The pressed highlight is cleared before calling out, so the box does not stay
				// highlighted while the listener works.
				view.setPressed(false);
				if (mQuickShareListener != null)
					mQuickShareListener.onRecordAudioSingleTap(view);
			}
		});
		quickShareRecordAudio.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if (mQuickShareListener != null) {
					mQuickShareListener.onRecordAudioPressed(view);
				} else {
					// With no listener the long press is ignored and the highlight cleared, so the
					// box does not look stuck.
					view.setPressed(false);
				}
				return false;
			}
		});

		View quickShareTakePhoto = getView().findViewById(R.id.chat_input_quickshare_takePhoto);
		quickShareTakePhoto.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if (mQuickShareListener != null) {
					mQuickShareListener.onTakePhotoPressed(view);
				} else {
					view.setPressed(false);
				}
				return false;
			}
		});
		quickShareTakePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				view.setPressed(false);
				if (mQuickShareListener != null)
					mQuickShareListener.onTakePhotoSingleTap(view);
			}
		});

		View quickShareRecordVideo = getView().findViewById(R.id.chat_input_quickshare_recordvideo);
		quickShareRecordVideo.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if (mQuickShareListener != null) {
					mQuickShareListener.onRecordVideoPressed(view);
				} else {
					view.setPressed(false);
				}

				return false;
			}
		});
		quickShareRecordVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				view.setPressed(false);
				if (mQuickShareListener != null)
					mQuickShareListener.onRecordVideoSingleTap(view);
			}
		});
	}

	/**
	 * Set the EditText component
	 */
	private void setInputField() {
		if (getView() != null) {
			mInputContainer = (LinearLayout) getView().findViewById(R.id.chat_input_container);
			mInputEditText = (EditText) getView().findViewById(R.id.chat_input_edittext);

			// Two filters: a length limit that shows a toast when exceeded, and a filter that
			// blocks typed text while the quick-share listener reports it is busy.
			InputFilter[] filters = new InputFilter[2];
			if (!TextUtils.isEmpty(mHint))
				mInputEditText.setHint(mHint);

			// Missing argument gives 0; the builder's default is 200.
			int inputMaxLength = getArguments().getInt(EXTRA_MAX_INPUT_CHARACTERS, 0);
			filters[0] = new InteractiveLengthFilter(inputMaxLength, new ILengthFilterCallback() {
				@Override
				public void onLengthExceeded() {
					ReportManagerAPI.info(TAG, "Input field exceeded its maximum length");
					Toast.makeText(getActivity(), R.string.chat_max_msg_length_reached, Toast.LENGTH_SHORT).show();
				}
			});
			filters[1] = new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
					// InputFilter semantics: returning "" drops the inserted text, returning null
					// accepts it unchanged.
					return mQuickShareListener != null && mQuickShareListener.isOnQuickShare() ? "" : null;
				}
			};

			mInputEditText.setFilters(filters);

			// setText posts its work, so the restored text appears after this method returns, and
			// mTemporaryText is then cleared.
			if (!TextUtils.isEmpty(mTemporaryText))
				setText(mTemporaryText);

			applyMultilineSetting();

			TextView tvCharCounter = (TextView) getView().findViewById(R.id.com_facebook_picker_done_button);

			// Typing notifications go to the parent only when it is a BaseChatFragment; otherwise
			// the observer gets null.
			final EmoticonsTextChangeObserver.IIsTypingListener isTypingListener = getParentFragment() instanceof BaseChatFragment ? ((EmoticonsTextChangeObserver.IIsTypingListener) getParentFragment()) : null;

			// The observer starts with TECH_NONE; onTechnologyChanged later sets the real tech and
			// counter layout.
			mTextChangeObserver = new EmoticonsTextChangeObserver(getActivity(), mInputEditText,
					tvCharCounter, ChatMessage.Tech.TECH_NONE, isTypingListener) {
				@Override
				public void onTextChanged(String previousUnchanged, String currentText) {
					// With quick share, non-blank text hides its boxes and shows the send button;
					// blank text (whitespace only too) disables send, and an empty field brings the
					// boxes back to the last availability recorded by updateShareActions.
					if (mHasQuickShare) {
						// Whitespace counts as blank. Going from "" to "a" hides the boxes and
						// enables send; "a" to "ab" changes nothing because the previous text was
						// already non-blank.
						if(currentText != null && !TextUtils.isEmpty(currentText.trim())){
                            if (TextUtils.isEmpty(previousUnchanged.trim())) {
                                setQuickShareAvailable(false, true);
                                setSendButtonEnable(true);
                            }
                        } else {
                            setQuickShareAvailable(mIsQuickShareAvailable, true);
                            setSendButtonEnable(false);
                        }
					} else {
                        // Without quick share only the send button's enabled state follows the
                        // text, e.g. "   " disables it.
                        if(currentText != null && !TextUtils.isEmpty(currentText.trim())){
                            if (TextUtils.isEmpty(previousUnchanged.trim())) {
                                setSendButtonEnable(true);
                            }
                        }else
                            setSendButtonEnable(false);
                    }

				}
			};
			mInputEditText.addTextChangedListener(mTextChangeObserver);

			// Touches go to the owner's listener, which may be set later; returning false lets the
			// field still handle the touch for focus and cursor placement.
			mInputEditText.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					if (mInputTouchListener != null)
						mInputTouchListener.onTouch(view, motionEvent);

					return false;
				}
			});
		}
	}

	/**
	 * Apply setting of multiline or not multiline to the input field
	 */
	private void applyMultilineSetting() {
		// Multiline needs the preference plus either a tablet or portrait; e.g. a phone in
		// landscape is single-line with the IME send action.
		boolean isMultiline = (DeviceUtils.isTablet() || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
							  && Preferences.isChatMultilineInputEnabled();

		// Changing the input type can move the caret, so its position is saved here and restored
		// at the end.
		int position = mInputEditText.getSelectionStart();
		mInputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		if (isMultiline) {
			mInputEditText.setSingleLine(false);
			// Multiline grows to at most five lines before scrolling.
			mInputEditText.setMaxLines(5);
		} else {
			// The single-line field gets a send key, which the editor action listener from
			// setSendButtonListener turns into a send.
			mInputEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
			mInputEditText.setSingleLine(true);
		}
		mInputEditText.setSelection(position);
	}

	/**
	 * If no HINT is defined, apply a default one according to the tech
	 *
	 * @param tech current tech
	 */
	private void setInputFieldHint(ChatMessage.Tech tech) {
		// A custom hint from the arguments wins; TECH_NONE and other techs leave the current hint
		// unchanged.
		if (!TextUtils.isEmpty(mHint)) {
			setHint(mHint);
		} else {
			switch (tech) {
				case TECH_IM:
					setHint(R.string.chat_send_message_hint);
					break;
				case TECH_XMS:
				case TECH_XMSoIP:
					setHint(R.string.sms_message_textfield_placeholder);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Enable or disable the Emoticons button
	 *
	 * @param available true to enable, false otherwise
	 */
	public void setEmoticonsButtonAvailable(boolean available) {
		if (getView() != null) {
			View shareButton = getView().findViewById(R.id.chat_input_emoticon_button);
			shareButton.setVisibility(available ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * @return true if the emoticons grid is visible, false otherwise
	 */
	@Override
	public boolean isEmoticonGridVisible() {
		// Reads the grid's current visibility; false when the view is gone.
		return getView() != null && getView().findViewById(R.id.kpd_chat_input_keyboard).getVisibility() == View.VISIBLE;
	}

	/**
	 * {@link SoftKeyboardHelper} callback
	 */
	@Override
	public void onSkipNextFrame(boolean skipNextDrawPhase) {
		// While the helper asks to skip the next draw phase, the grid ignores touches; the isAdded
		// check avoids looking up views of a fragment no longer attached.
		if (isAdded() && !isDetached()) {
			EmoticonGrid emoticonGrid = (EmoticonGrid) getView().findViewById(R.id.kpd_chat_input_keyboard);
			if (emoticonGrid != null)
				emoticonGrid.setTouchEnable(!skipNextDrawPhase);
		}
	}

	/**
	 * Show/Hide the Emoticons grid
	 *
	 * @param show true to show the Emoticons grid, false otherwise
	 */
	public void showEmoticonsGrid(boolean show) {
		// Asking for the state the grid is already in does nothing, so listeners are not told
		// twice.
		if (mHasEmoticons && getView() != null && show != isEmoticonGridVisible()) {
			// The keyboard is hidden before the grid is shown, so the two do not appear at once.
			if (show)
				showKeyboard(false);

			View emoticonGrid = getView().findViewById(R.id.kpd_chat_input_keyboard);
			emoticonGrid.setVisibility(show ? View.VISIBLE : View.GONE);
			// When the grid is showing, the button shows the keyboard icon, meaning the next tap
			// brings the keyboard back.
			int iconRes = BaseActivity.getAttributeId(show ? R.attr.drawableChatKeyboard : R.attr.drawableChatEmoticonKeyboard);
			((ImageView) getView().findViewById(R.id.chat_input_emoticon_button)).setImageResource(iconRes);

			if (mEmoticonGridVisibilityListener != null) {

				// Notify the listener after the visibility change has been applied, unless the
				// chat was left in between
				emoticonGrid.post(new Runnable() {
					@Override
					public void run() {
						if (isAdded())
							mEmoticonGridVisibilityListener.onEmoticonGridVisibilityChanged(isEmoticonGridVisible());
					}
				});
			}
		}
	}

	/**
	 * Show/Hide the keyboard
	 *
	 * @param show true to show the keyboard, false otherwise
	 */
	public void showKeyboard(boolean show) {
		// Relies on mIsKeyboardVisible as reported by the helper, so a request matching that state
		// is dropped.
		if (mIsKeyboardVisible == show || getView() == null)
			return;

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (show) {
			// The field is focused first because the IME shows input only for the focused view.
			requestInputFieldFocus();
			imm.showSoftInput(mInputEditText, 0);
		} else {
			imm.hideSoftInputFromWindow(mInputEditText.getWindowToken(), 0);
		}
	}

	/**
	 * Set the share conversation action
	 *
	 * @param available true to enable, false otherwise
	 */
	public void setShareActionAvailable(boolean available) {
		if (getView() != null) {
			View shareButton = getView().findViewById(R.id.chat_input_share_button);
			// Visible only when the caller allows it and the share button was enabled at
			// construction.
			shareButton.setVisibility(available && mHasShareButton ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Enable/Disable the Share conversation button
	 *
	 * @param enable true to enable, false otherwise
	 */
	public void setShareActionEnable(boolean enable) {
		if (getView() != null) {
			View shareButton = getView().findViewById(R.id.chat_input_share_button);
			shareButton.setEnabled(enable);
		}
	}

	/**
	 * @return the share button view from media bar
	 */
	public View getShareView() {
		return getView() == null ? null : getView().findViewById(R.id.chat_input_share_button);
	}

	/**
	 * Show or hide the QuickShare boxes
	 *
	 * @param available true to enable, false otherwise
	 */
	public void setQuickShareAvailable(boolean available, boolean updateSendButton) {
		if (getView() != null) {
			boolean isCurrentTextEmpty = TextUtils.isEmpty(mInputEditText.getText());
			// The boxes show only when allowed by the caller, enabled by flag and the field is
			// empty; e.g. available with "hi" typed hides them.
			boolean showQuickShare = available && mHasQuickShare && isCurrentTextEmpty;

			View quickShareRecordActionsWrapper = getView().findViewById(R.id.chat_input_quickshare_actions_wrapper);
			quickShareRecordActionsWrapper.setVisibility(showQuickShare ? View.VISIBLE : View.GONE);

			// The send button takes the opposite state, e.g. hidden boxes show it, but only when
			// the send button feature is enabled.
			if (updateSendButton)
				setSendButtonAvailable(!showQuickShare && mHasSendButton);
		}
	}

	/**
	 * Enable/Disable the quick share video action
	 *
	 * @param enable true to enable, false otherwise
	 */
	public void setVideoQuickShareEnable(boolean enable) {
		if (getView() != null) {
			ImageView quickShareRecordVideo = (ImageView) getView().findViewById(R.id.chat_input_quickshare_recordvideo);
			quickShareRecordVideo.setEnabled(enable);
		}
	}

	/**
	 * Enable/Disable the quick share photo action
	 *
	 * @param enable true to enable, false otherwise
	 */
	public void setPhotoQuickShareEnable(boolean enable) {
		if (getView() != null) {
			ImageView quickShareTakePhoto = (ImageView) getView().findViewById(R.id.chat_input_quickshare_takePhoto);
			quickShareTakePhoto.setEnabled(enable);
		}
	}

	/**
	 * Enable/Disable the quick share audio action
	 *
	 * @param enable true to enable, false otherwise
	 */
	public void setAudioQuickShareEnable(boolean enable) {
		if (getView() != null) {
			ImageView quickShareRecordAudio = (ImageView) getView().findViewById(R.id.chat_input_quickshare_recordaudio);
			quickShareRecordAudio.setEnabled(enable);
		}
	}

	/**
	 * @return the quick share Views
	 */
	public View getQuickShareView() {
		return getView() == null ? null : getView().findViewById(R.id.chat_input_quickshare_actions_wrapper);
	}

	/**
	 * Set a text on the input field
	 *
	 * @param text text to display
	 */
	public void setText(final String text) {
		setText(text, true);
	}

	/**
	 * Set a text on the input field
	 *
	 * @param text        text to display
	 * @param clearSemaph when true clears the temporary text
	 */
	@UiThread
	public void setText(final String text, final boolean clearSemaph) {
		// Work is posted to the field's queue, so getText right after this call still returns the
		// old text.
		mInputEditText.post(new Runnable() {
			@Override
			public void run() {
				String tempText = text;
				if (!TextUtils.isEmpty(tempText)) {
					// When the emoticon manager places the last emoticon at the very end, a space
					// is appended, e.g. "hello :)" becomes "hello :) ".
					if (EmoticonManager.getInstance().getLastEmoticonPosition(tempText) == tempText.length()) {
						tempText += " ";
					}
					// Clears the composing text and spans
					mInputEditText.clearComposingText();
				}
				// Emoticon expressions are swapped for images before the text replaces the field
				// content.
				mInputEditText.setText(EmoticonManager.getInstance().replaceEmoticonsWithImagesOnText(getActivity(), tempText, tempText,
						2131231152, true, true));
				// setDisableChatUI passes false so the text it just set aside survives the
				// clearing of the field.
				if (clearSemaph)
					mTemporaryText = "";
				// The caret goes to the end so typing continues after the set text.
				mInputEditText.setSelection(mInputEditText.getText().length());
			}
		});
	}

	/**
	 * Get the input field current text
	 */
	public String getText() {
		// Null once the view is gone, which onSaveInstanceState guards against.
		return getView() == null ? null : mInputEditText.getText().toString();
	}

	/**
	 * Set a hint on the input field
	 *
	 * @param hint hint to display
	 */
	private void setHint(int hint) {
		if (getView() != null) {
			mInputEditText.setHint(hint);
		}
	}

	/**
	 * Set a hint on the input field
	 *
	 * @param hint hint to display
	 */
	private void setHint(String hint) {
		if (getView() != null) {
			mInputEditText.setHint(hint);
		}
	}

	/**
	 * Enable/Disable the input field
	 *
	 * @param enabled value to set
	 */
	public void setTextEnabled(boolean enabled) {
		if (getView() != null) {
			mInputEditText.setEnabled(enabled);
		}
	}

	/**
	 * Set {@link android.view.View.OnFocusChangeListener} listener for the input field
	 */
	public void setInputFocusChangeListener(View.OnFocusChangeListener listener) {
		if (getView() != null) {
			mInputEditText.setOnFocusChangeListener(listener);
		}
	}

	/**
	 * Set {@link android.view.View.OnTouchListener} listener for the input field
	 */
	public void setInputTouchListener(View.OnTouchListener listener) {
		// Stored only; the touch listener from setInputField reads it on each touch, so it can be
		// set before or after the views exist.
		mInputTouchListener = listener;
	}

	/**
	 * Set {@link IKeyboardVisibilityListener} listener for the keyboard
	 */
	public void setKeyboardVisibilityListener(IKeyboardVisibilityListener listener) {
		mKeyboardVisibilityListener = listener;
	}

	/**
	 * Set {@link IEmoticonGridVisibilityListener} listener for the emoticon grid
	 */
	public void setEmoticonGridVisibilityListener(IEmoticonGridVisibilityListener listener) {
		mEmoticonGridVisibilityListener = listener;
	}

	/**
	 * Request input field focus
	 */
	public void requestInputFieldFocus() {
		if (getView() != null && isAdded()) {
			mInputEditText.requestFocus();
		}
	}

	/**
	 * Make input container available (visible) or not (invisible)
	 *
	 * @param available true to set container as visible, false otherwise
	 */
	public void setInputContainerAvailable(boolean available) {
		if (mInputContainer != null) {
			// INVISIBLE hides the container but keeps its space in the layout.
			mInputContainer.setVisibility(available ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Enable or disable the Character Counter
	 *
	 * @param available true to enable, false otherwise
	 */
	public void setCharCounterAvailable(boolean available) {
		// Has no effect unless the counter was enabled at construction.
		if (getView() != null && mHasCharCounter) {
			getView().findViewById(R.id.com_facebook_picker_done_button).setVisibility(available ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Enable or disable the send button
	 *
	 * @param available true to enable, false otherwise
	 */
	private void setSendButtonAvailable(boolean available) {
		// Controls visibility; setSendButtonEnable controls the enabled state of the same button.
		if (getView() != null && mHasSendButton) {
			getView().findViewById(R.id.btn_chat_input_send).setVisibility(available ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Enable or disable the send button
	 *
	 * @param enable true to enable, false otherwise
	 */
	public void setSendButtonEnable(boolean enable) {
		if (getView() != null && mHasSendButton) {
			getView().findViewById(R.id.btn_chat_input_send).setEnabled(enable);
		}
	}

	/**
	 * Set send button listener
	 *
	 * @param listener listener to handle the send message call
	 */
	public void setSendButtonListener(final ISendButtonListener listener) {
		// Only works once the view exists and the send button feature is on; both the button and
		// the IME send key route to processSendMessage.
		if (getView() != null && mHasSendButton) {
			View sendButton = getView().findViewById(R.id.btn_chat_input_send);
			sendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					processSendMessage(listener, mInputEditText);
				}
			});
			mInputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Only the send action is consumed, so other IME actions keep their default
					// handling.
					boolean action = actionId == EditorInfo.IME_ACTION_SEND;
					if (action)
						processSendMessage(listener, mInputEditText);

					return action;
				}
			});
		}
	}

	/**
	 * Set Share Button listener
	 *
	 * @param listener to handle the share button click
	 */
	public void setShareButtonListener(IShareButtonButtonListener listener) {
		mShareButtonListener = listener;
	}

	/**
	 * Set QuickShare button listener
	 *
	 * @param listener to handle with the quick share boxes click
	 */
	public void setQuickShareActionListener(IQuickShareListener listener) {
		mQuickShareListener = listener;
	}

	/**
	 * Process the send message action, according to the input field text
	 *
	 * @param listener {@link ISendButtonListener} to handle the sent message
	 * @param etInput  {@link EditText} instance to read the message
	 */
	private void processSendMessage(ISendButtonListener listener, EditText etInput) {
		// Text is trimmed before sending, e.g. "  hi  " is sent as "hi", and whitespace-only input
		// is dropped.
		String text = etInput.getText().toString().trim();

		ReportManagerAPI.debug(TAG, "processSendMessage. text=" + text);
		if (TextUtils.isEmpty(text)) {
			ReportManagerAPI.debug(TAG, "processSendMessage. Empty message. Discarding.");
			return;
		}

		// The field is cleared only when the listener reports success, so a failed send keeps the
		// typed text.
		if (listener.sendMessage(text))
			etInput.setText("");
	}

	@Override
	public boolean isTechnologyChangeAllowed(ChatMessage.Tech tech, int reason) {
		// Refuses every tech change request from the controller.
		return false;
	}

	@Override
	public void allowTechSwitch(boolean allow) {
		// Not needed
	}

	@Override
	public void onTechnologyChanged(ChatMessage.Tech tech, int reason) {
		// IM and XMS enable the input and set the observer's tech; IM marks the send button
		// selected and hides the counter, while XMS unselects it, refreshes the count and switches
		// to the XMS count layout. Any other tech disables the input, with the reason flags
		// choosing the hint.
		if (getView() != null) {
			switch (tech) {
				case TECH_IM:
					setEnableChatUI(tech);

					if (mHasSendButton) {
						((ImageView) getView().findViewById(R.id.btn_chat_input_send)).setSelected(true);
					}

					if (mHasCharCounter) {
						setCharCounterAvailable(false);
					}

					mTextChangeObserver.setTech(tech);
					break;

				case TECH_XMS:
				case TECH_XMSoIP:
					setEnableChatUI(tech);

					if (mHasSendButton) {
						ImageView sendButton = (ImageView) getView().findViewById(R.id.btn_chat_input_send);
						sendButton.setSelected(false);
					}

					if (mHasCharCounter) {
						mTextChangeObserver.updateCharCounter(getText());
					}

					mTextChangeObserver.setTech(tech);
					mTextChangeObserver.setCountLayoutXms();
					break;

				case TECH_NONE:
				default:
					setDisableChatUI(reason);
					break;
			}
		}
	}

	/**
	 * Set the UI if chat is enabled
	 *
	 * @param tech tech to use in order to emit messages
	 */
	private void setEnableChatUI(ChatMessage.Tech tech) {
		ReportManagerAPI.debug(TAG, "setEnableChatUI. isChatEnable=" + mChatIsEnabled + " tech=" + tech);
		// The hint is refreshed on every call, but the remaining steps run only when coming back
		// from the disabled state.
		setInputFieldHint(tech);

		if (!mChatIsEnabled) {
			mChatIsEnabled = true;
			setTextEnabled(true);
			// Restores the text set aside by setDisableChatUI; setText then clears mTemporaryText.
			if (!TextUtils.isEmpty(mTemporaryText))  // Restore the text typed before the chat was disabled
				setText(mTemporaryText);
			// The counter is hidden here; for XMS the caller then refreshes it through the
			// observer.
			setCharCounterAvailable(false);
			setEmoticonsButtonAvailable(true);
		}
	}

	/**
	 * Set the UI if chat is disabled
	 *
	 * @param flags info related to group chat
	 */
	private void setDisableChatUI(int flags) {
		ReportManagerAPI.debug(TAG, "setDisableChatUI. isChatEnable=" + mChatIsEnabled + " flags=" + flags);

		int hint;
		// Bits are tested in order and the first set one wins: flags 12 (4 and 8) give the
		// select-a-contact hint, 2 gives the group-closed hint, and 0 falls back to the argument
		// hint or the empty string resource.
		if (BitFieldUtils.isEnabled(flags, 4L)) {
			hint = R.string.chat_new_message_composer_select_a_contact;
		} else if (BitFieldUtils.isEnabled(flags, 8L)) {
			hint = R.string.dialog_invalid_recipient_group;
		} else if (BitFieldUtils.isEnabled(flags, 2L)) {
			hint = R.string.group_chat_group_closed;
		} else {
			hint = getArguments().getInt(EXTRA_INPUT_HINT_FOR_CHAT_DISABLED, R.string.empty_string);
		}
		setHint(hint);

		// The first disable stores the typed text, clears the field without losing that copy,
		// disables input, hides counter, emoticon button, keyboard, grid and send button. The send
		// button returns only through setQuickShareAvailable with updateSendButton true.
		if (mChatIsEnabled) {
			mChatIsEnabled = false;
			mTemporaryText = getText();
			setText("", false);
			setTextEnabled(false);
			applyMultilineSetting();
			setCharCounterAvailable(false);
			setEmoticonsButtonAvailable(false);
			if (mInputEditText != null && mInputEditText.hasFocus())
				showKeyboard(false);
			showEmoticonsGrid(false);
			setSendButtonAvailable(false);
		}
	}

	/**
	 * Update the share and quick share actions
	 *
	 * @param tech        tech to use in order to emit messages
	 * @param peersURIs   peers URIs to chat
	 * @param shareFilter available services filter
	 * @param gcInfo      info related to group chat
	 */
	public void updateShareActions(ChatMessage.Tech tech, List<URI> peersURIs, ChatValues.ShareFilter shareFilter,
								   GroupChatInfo gcInfo) {
		// Sets share button and quick-share boxes per tech. A null peer list from
		// FeaturesAvailability hides an action, while an empty list shows it disabled. Each box is
		// enabled only when its list is non-empty and at least one share service is enabled for
		// the filter. peersURIs must be non-null since its size is logged.
		List<URI> peersWithShare = null;
		List<URI> peersWithVideoQuickShare = null;
		List<URI> peersWithPhotoQuickShare = null;
		List<URI> peersWithAudioQuickShare = null;

		// Only the two group filters select the group variants of the capability lookups.
		boolean isGroupChat = shareFilter == ChatValues.ShareFilter.GROUP_SMS
							  || shareFilter == ChatValues.ShareFilter.GROUP_CHAT;
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "updateShareActions: Tech=" + tech
																	  + " Peers=" + peersURIs.size() + " ShareFilter=" + shareFilter + " isGroupChar=" + isGroupChat);

		switch (tech) {
			case TECH_IM:
				// A closed group chat turns off both share actions and shows the send button in
				// place of the boxes.
				boolean isClosed = gcInfo != null && gcInfo.getState() == GroupChatInfo.GroupChatState.GC_STATE_CLOSED;
				if (isClosed) {
					mIsQuickShareAvailable = false;
					setShareActionAvailable(false);
					setQuickShareAvailable(false, true);
					break;
				}

				boolean isServiceAvailable = isServiceAvailable(shareFilter);
				if (isGroupChat)
					peersWithShare = FeaturesAvailability.getPeersWithGroupShare(peersURIs, gcInfo);
				else
					peersWithShare = FeaturesAvailability.getPeersWithShare(peersURIs);

				// e.g. a non-null empty list shows the share button but disabled; a null list
				// removes it.
				if (peersWithShare == null) {
					setShareActionAvailable(false);

				} else {
					setShareActionAvailable(true);
					setShareActionEnable(!peersWithShare.isEmpty() && isServiceAvailable);
				}

				/*
				 * QuickShare
				 *
				 * We will consider QuickShare available if the contact has any of the services available.
				 * Each button is enabled or disabled separately according to the contact supported features.
				 */
				if (isGroupChat) {
					peersWithVideoQuickShare = FeaturesAvailability.getPeersWithGroupVideoQuickShare(peersURIs, gcInfo);
					peersWithPhotoQuickShare = FeaturesAvailability.getPeersWithGroupPhotoQuickShare(peersURIs, gcInfo);
					peersWithAudioQuickShare = FeaturesAvailability.getPeersWithGroupAudioQuickShare(peersURIs, gcInfo);
				} else {
					peersWithVideoQuickShare = FeaturesAvailability.getPeersWithVideoQuickShare(peersURIs);
					peersWithPhotoQuickShare = FeaturesAvailability.getPeersWithPhotoQuickShare(peersURIs);
					peersWithAudioQuickShare = FeaturesAvailability.getPeersWithAudioQuickShare(peersURIs);
				}

				// There is no any service available to send QuickShare
				if (peersWithVideoQuickShare == null && peersWithPhotoQuickShare == null && peersWithAudioQuickShare == null) {
					mIsQuickShareAvailable = false;
					setQuickShareAvailable(false, true);

				} else {
					mIsQuickShareAvailable = true;
					setQuickShareAvailable(true, true);
					setVideoQuickShareEnable(peersWithVideoQuickShare != null && !peersWithVideoQuickShare.isEmpty() && isServiceAvailable);
					setPhotoQuickShareEnable(peersWithPhotoQuickShare != null && !peersWithPhotoQuickShare.isEmpty() && isServiceAvailable);
					setAudioQuickShareEnable(peersWithAudioQuickShare != null && !peersWithAudioQuickShare.isEmpty() && isServiceAvailable);
				}
				break;

			case TECH_XMS:
			case TECH_XMSoIP:
				// Without the own capability for file transfer to offline peers, XMS chats offer
				// no sharing at all.
				boolean mmsSupported = SelfCapabilities.isFileTransferToOfflineAvailable();
				if (!mmsSupported) {
					mIsQuickShareAvailable = false;
					setShareActionAvailable(false);
					setQuickShareAvailable(false, true);
					break;
				}

				boolean isServiceAvailableForSms = isServiceAvailable(shareFilter);
				setShareActionAvailable(true);
				setShareActionEnable(isServiceAvailableForSms);

				// Set true before the peer lists are known; the check below may turn it back off.
				mIsQuickShareAvailable = true;
				setQuickShareAvailable(true, true);

				if (isGroupChat) {
					// The extra true argument selects the XMS variant of each capability lookup.
					peersWithVideoQuickShare = FeaturesAvailability.getPeersWithGroupVideoQuickShare(peersURIs, gcInfo, true);
					peersWithPhotoQuickShare = FeaturesAvailability.getPeersWithGroupPhotoQuickShare(peersURIs, gcInfo, true);
					peersWithAudioQuickShare = FeaturesAvailability.getPeersWithGroupAudioQuickShare(peersURIs, gcInfo, true);
				} else {
					peersWithVideoQuickShare = FeaturesAvailability.getPeersWithVideoQuickShare(peersURIs, true);
					peersWithPhotoQuickShare = FeaturesAvailability.getPeersWithPhotoQuickShare(peersURIs, true);
					peersWithAudioQuickShare = FeaturesAvailability.getPeersWithAudioQuickShare(peersURIs, true);
				}

				if (peersWithVideoQuickShare == null && peersWithPhotoQuickShare == null && peersWithAudioQuickShare == null) {
					mIsQuickShareAvailable = false;
					setQuickShareAvailable(false, true);
				} else {
					mIsQuickShareAvailable = true;
					setQuickShareAvailable(true, true);
					setVideoQuickShareEnable(peersWithVideoQuickShare != null && !peersWithVideoQuickShare.isEmpty()
											 && isServiceAvailableForSms);
					setPhotoQuickShareEnable(peersWithPhotoQuickShare != null && !peersWithPhotoQuickShare.isEmpty()
											 && isServiceAvailableForSms);
					setAudioQuickShareEnable(peersWithAudioQuickShare != null && !peersWithAudioQuickShare.isEmpty()
											 && isServiceAvailableForSms);
				}
				break;

			default:
				// Unknown tech hides share and quick share, and passes false so the send button
				// visibility is left as it was.
				mIsQuickShareAvailable = false;
				setShareActionAvailable(false);
				setQuickShareAvailable(false, false);
				break;
		}
	}

	private boolean isServiceAvailable(ChatValues.ShareFilter shareFilter) {
		// True when any one of these ten share services is enabled for this filter.
		return isServiceEnabled("share_audio_file", shareFilter) || isServiceEnabled("share_photo", shareFilter)
			   || isServiceEnabled("share_video", shareFilter) || isServiceEnabled("share_from_gallery", shareFilter)
			   || isServiceEnabled("share_image_file", shareFilter) || isServiceEnabled("share_video_file", shareFilter)
			   || isServiceEnabled("share_file", shareFilter) || isServiceEnabled("share_vcard", shareFilter)
			   || isServiceEnabled("share_location", shareFilter) || isServiceEnabled("share_current_location", shareFilter);
	}

	/**
	 * Verify if an argument is enabled
	 *
	 * @param argument which value to check
	 * @return true if the argument is enabled, false otherwise
	 */
	private boolean isServiceEnabled(String argument, ChatValues.ShareFilter shareFilter) {
		// Looks the service up as a string argument of the "Recent" module, keyed by the filter's
		// enum name.
		return ModuleManager.getInstance().isStringArgumentEnabled("Recent", argument, shareFilter.name());
	}

	/**
	 * {@link SoftKeyboardHelper} callback
	 */
	@Override
	public void onSoftKeyboardShown(int keyboardHeight) {
		// Opening the keyboard records its height for the grid and closes the grid, keeping the
		// two mutually exclusive before the owner is told.
		mIsKeyboardVisible = true;
		updateEmoticonGridHeight(keyboardHeight);
		showEmoticonsGrid(false);

		if (mKeyboardVisibilityListener != null)
			mKeyboardVisibilityListener.onKeyboardVisibilityChanged(true);
	}

	/**
	 * {@link SoftKeyboardHelper} callback
	 */
	@Override
	public void onSoftKeyboardHide() {
		mIsKeyboardVisible = false;

		// Only reported when the grid is visible, i.e. the keyboard went down because the grid
		// took its place; the listener then receives true.
		if (isEmoticonGridVisible() && mEmoticonGridVisibilityListener != null)
			mEmoticonGridVisibilityListener.onEmoticonGridVisibilityChanged(isEmoticonGridVisible());
	}

	/**
	 * Listener interface to watch for the Keyboard visibility layout state
	 */
	public interface IKeyboardVisibilityListener {
		/**
		 * Receives the visibility reported by SoftKeyboardHelper through onSoftKeyboardShown.
		 */
		void onKeyboardVisibilityChanged(boolean isKeyboardVisible);
	}

	/**
	 * Listener interface to watch for the Emoticon Grid visibility layout state
	 */
	public interface IEmoticonGridVisibilityListener {
		/**
		 * Called after showEmoticonsGrid applies a change, and from onSoftKeyboardHide while the
		 * grid is open.
		 */
		void onEmoticonGridVisibilityChanged(boolean isEmoticonGridVisible);
	}

	/**
	 * Listener to handle with the sent message action
	 */
	public interface ISendButtonListener {
		/**
		 * Return true to have the form clear its field; false keeps the text.
		 */
		boolean sendMessage(String message);
	}

	/**
	 * Listener to handle with the share conversation click action
	 */
	public interface IShareButtonButtonListener {
		void shareButtonClickListener();
	}

	/**
	 * Listener to handle with the quick share boxes click action
	 */
	public interface IQuickShareListener {
		void onRecordAudioPressed(View v);

		void onTakePhotoPressed(View v);

		void onRecordVideoPressed(View v);

		void onRecordAudioSingleTap(View v);

		void onRecordVideoSingleTap(View v);

		void onTakePhotoSingleTap(View v);

		/**
		 * While this returns true, the input filter drops every typed character.
		 */
		boolean isOnQuickShare();
	}

	/**
	 * {@link ChatInputFormFragment} arguments builder
	 */
	public static class ChatInputFormParamsBuilder {

		private boolean mHasEmoticons;
		private boolean mHasCharCounter;
		private boolean mHasSendButton;
		private boolean mFocusInputField;
		private boolean mHasQuickShare;
		private boolean mHasShareButton;
		private int mInputMaxLength;
		private int mInputHintForChatDisabled;
		private String mHint;

		/**
		 * Defaults turn on every feature, focus the field, cap input at 200 characters and use the
		 * chat-unavailable hint while disabled.
		 */
		public ChatInputFormParamsBuilder() {
			mHasEmoticons = true;
			mHasCharCounter = true;
			mHasSendButton = true;
			mFocusInputField = true;
			mHasQuickShare = true;
			mHasShareButton = true;
			mInputMaxLength = 200;
			mInputHintForChatDisabled = R.string.chat_send_message_unavailable;
			mHint = "";
		}

		public ChatInputFormParamsBuilder hasEmoticons(boolean hasEmoticons) {
			mHasEmoticons = hasEmoticons;
			return this;
		}

		public ChatInputFormParamsBuilder hasCharCounter(boolean hasCharCounter) {
			mHasCharCounter = hasCharCounter;
			return this;
		}

		public ChatInputFormParamsBuilder hasSendButton(boolean hasSendButton) {
			mHasSendButton = hasSendButton;
			return this;
		}

		public ChatInputFormParamsBuilder focusInputField(boolean focusInputField) {
			mFocusInputField = focusInputField;
			return this;
		}

		public ChatInputFormParamsBuilder inputMaxLength(int inputMaxLength) {
			mInputMaxLength = inputMaxLength;
			return this;
		}

		public ChatInputFormParamsBuilder inputHintForChatDisabled(int inputHintForChatDisabled) {
			mInputHintForChatDisabled = inputHintForChatDisabled;
			return this;
		}

		public ChatInputFormParamsBuilder hasQuickShare(boolean hasQuickShare) {
			mHasQuickShare = hasQuickShare;
			return this;
		}

		public ChatInputFormParamsBuilder hasShareButton(boolean hasShareButton) {
			mHasShareButton = hasShareButton;
			return this;
		}

		public Bundle build() {
			Bundle bundle = new Bundle();
			bundle.putBoolean(EXTRA_HAS_EMOTICONS, mHasEmoticons);
			// The counter flag is stored only when the send button is also on, e.g.
			// hasCharCounter(true) with hasSendButton(false) stores false.
			bundle.putBoolean(EXTRA_HAS_CHAR_COUNTER, mHasSendButton && mHasCharCounter);
			bundle.putBoolean(EXTRA_SEND_BUTTON, mHasSendButton);
			bundle.putBoolean(EXTRA_HAS_QUICK_SHARE, mHasQuickShare);
			bundle.putBoolean(EXTRA_HAS_SHARE_BUTTON, mHasShareButton);
			bundle.putBoolean(EXTRA_FOCUS_INPUT_FIELD, mFocusInputField);
			bundle.putInt(EXTRA_MAX_INPUT_CHARACTERS, mInputMaxLength);
			bundle.putInt(EXTRA_INPUT_HINT_FOR_CHAT_DISABLED, mInputHintForChatDisabled);
			bundle.putString(EXTRA_TEXT_HINT, mHint);
			return bundle;
		}

	}

}
