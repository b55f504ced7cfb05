package com.calmetra.wmc.settings;

import android.content.ContentResolver;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.ServiceManagerAPI;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.appguide.AppGuideUtils;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.capabilities.cb.ICapabilitiesPollingProgressListener;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.debugtools.LogSenderTask;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.login.ui.LoginActivity;
import com.calmetra.wmc.media.ringtones.CustomRingtonesManager;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.settings.entities.BaseSetting;
import com.calmetra.wmc.settings.entities.CustomLayoutSetting;
import com.calmetra.wmc.settings.entities.CustomSetting;
import com.calmetra.wmc.settings.entities.ProgressSetting;
import com.calmetra.wmc.settings.entities.SettingListener;
import com.calmetra.wmc.settings.entities.ToggleSetting;
import com.calmetra.wmc.settings.ui.IFragmentProvider;
import com.calmetra.wmc.settings.ui.SettingsFragment;
import com.calmetra.wmc.social.SocialUtils;
import com.calmetra.wmc.store.ui.StoreFragment;
import com.calmetra.wmc.survey.SurveyActivity;
import com.calmetra.wmc.utils.ConfigUtils;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.PermissionUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.ProgressStatus;
import com.calmetra.wmc.vowifi.ui.VoWifiMainSettingsFragment;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// Static helpers that register individual settings entries, with their criteria
// and actions, on the settings manager.
abstract class SettingsInitializer {
	// ============================================================================================
	// Setting notifications
	// ============================================================================================
	private static void setSettingInChatPlaySoundNotifications() {
		SettingsManager.getInstance().updateSetting("setting_notification_in_chat_play_sound", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				// The availability criteria are plain booleans, evaluated when getSetting builds
				// the setting, not each time it is shown.
				return new ToggleSetting()
						.setId("setting_notification_in_chat_play_sound")
						.setAvailableCriteria(SelfCapabilities.isChatAvailable() ||
											  SelfCapabilities.isSMSAvailable() ||
											  ConfigurationCache.INSTANCE.isSmsOverIPEnabled())
						.setAction(new ToggleSetting.ToggleSettingAction() {

							@Override
							public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean state) {
								Preferences.setInChatNotificationPlaySound(state);
							}

							@Override
							public boolean getState() {
								return Preferences.getInChatNotificationPlaySound();
							}

							@Override
							public boolean isActive() {
								// The in-chat sound is only active while foreground notifications
								// are enabled.
								return Preferences.hasNotificationInForeground();
							}
						});
			}
		});
	}

	private static void setSettingCallsRingtone() {
		SettingsManager.getInstance().updateSetting("setting_notification_ringtone_calls", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				return new CustomSetting()
						.setId("setting_notification_ringtone_calls")
						.setAvailableCriteria(SelfCapabilities.isVOIPAvailable() ||
											  SelfCapabilities.isVOIPBreakoutToNonRCSAvailable() ||
											  SelfCapabilities.isVOIPBreakoutToOfflineAvailable())
						.setAction(new CustomSetting.CustomSettingAction() {

							@Override
							public void onPress(Fragment fragment,
												BaseAdapter adapter,
												CustomSetting setting) {
								// Choosing a ringtone needs permission to write system settings.
								// Without it, only the permission request opens, and the user has
								// to press again after granting it.
								if (PermissionUtils.canSystemWrite(fragment.getContext())) {
									pickRingtoneFile(fragment, setting, RingtoneManager.TYPE_RINGTONE);
								} else {
									PermissionUtils.requestSettingsPermission(fragment.getContext());
								}
							}

							@Override
							public String getSubTitle(BaseSetting setting) {
								Uri ringURI = CustomRingtonesManager.getInstance().getRingtoneCalls();
								return RingtoneManager.getRingtone(COMLib.getContext(), ringURI).getTitle(COMLib.getContext());
							}
						});
			}
		});
	}

	private static void setSettingSoundsDialtones() {
		SettingsManager.getInstance().updateSetting("setting_notification_dialtones", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				return new ToggleSetting()
						.setId("setting_notification_dialtones")
						.setAction(new ToggleSetting.ToggleSettingAction() {

							@Override
							public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean state) {
								final ContentResolver resolver = WmcApplication.getContext().getContentResolver();
								// Without write permission the new state is dropped silently.
								// getState reads the system value again, so the toggle shows what
								// is really stored.
								if (PermissionUtils.canSystemWrite(fragment.getContext())) {
									android.provider.Settings.System.putInt(resolver, android.provider.Settings.System.DTMF_TONE_WHEN_DIALING, state ? 1 : 0);
								}
							}

							@Override
							public boolean getState() {
								final ContentResolver resolver = WmcApplication.getContext().getContentResolver();
								// When the system value is unset, it counts as 1, so the toggle
								// shows on.
								return android.provider.Settings.System.getInt(resolver, android.provider.Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
							}
						});
			}
		});
	}

	private static void setSettingNotificationsVibrate() {
		SettingsManager.getInstance().updateSetting("setting_notification_vibrate", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				return new ToggleSetting()
						.setId("setting_notification_vibrate")
						.setAvailableCriteria(SelfCapabilities.isChatAvailable() ||
											  SelfCapabilities.isSMSAvailable() ||
											  ConfigurationCache.INSTANCE.isSmsOverIPEnabled())
						.setAction(new ToggleSetting.ToggleSettingAction() {

							@Override
							public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean state) {
								Preferences.setNotificationVibrate(state);
							}

							@Override
							public boolean getState() {
								return Preferences.getNotificationVibrate();
							}

							@Override
							public boolean isActive() {
								// Vibrate can only be changed while background or foreground
								// notifications are enabled.
								return Preferences.hasNotificationInBackground() || Preferences.hasNotificationInForeground();
							}
						});
			}
		});
		// Changing the background or foreground notification toggles refreshes the list, so the
		// vibrate entry's isActive is checked again.
		SettingsManager.getInstance().setListener("setting_notification_background",
												  new SettingListener("setting_notification_vibrate") {
													  @Override
													  public void onStateChanged(BaseAdapter adapter) {
														  adapter.notifyDataSetChanged();
													  }
												  });
		SettingsManager.getInstance().setListener("setting_notification_foreground", new SettingListener("setting_notification_vibrate") {
			@Override
			public void onStateChanged(BaseAdapter adapter) {
				adapter.notifyDataSetChanged();
			}
		});
	}

	private static void pickRingtoneFile(Fragment fragment, BaseSetting setting, int type) {
		// The setting's sequence id becomes the request code, so the picker result can be matched
		// to the setting that opened it.
		int id = SettingsManager.getInstance().getSettingSequenceId(setting.getId());
		// Ringtone and notification picks preselect the current custom sound. Any other type opens
		// the picker with nothing preselected.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				fragment.startActivityForResult(IntentCreator.Multimedia.startRingtonePick(type, CustomRingtonesManager.getInstance().getRingtoneCalls()), id);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				fragment.startActivityForResult(IntentCreator.Multimedia.startRingtonePick(type, CustomRingtonesManager.getInstance().getGeneralNotificationsSound()), id);
				break;
			default:
				fragment.startActivityForResult(IntentCreator.Multimedia.startRingtonePick(type, null), id);
				break;
		}
	}

	// ============================================================================================
	// Setting share
	// ============================================================================================
	private static void setSettingShareOnFacebook() {
		SettingsManager.getInstance().updateSetting("share_on_facebook", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				return new CustomSetting()
						.setId("share_on_facebook")
						.setAvailableCriteria(SelfCapabilities.isFileTransferAvailable())
						.setAction(new CustomSetting.CustomSettingAction() {
							@Override
							public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
								SocialUtils.postFacebookOnWall(fragment);
							}
						});
			}
		});
	}

	// ============================================================================================
	// Setting feedback
	// ============================================================================================
	private static void setSettingSurvey() {
		SettingsManager.getInstance().updateSetting("feedback_survey", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				return new CustomSetting().setId("feedback_survey").setAction(new CustomSetting.CustomSettingAction() {
					@Override
					public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
						fragment.startActivity(new Intent(fragment.getActivity(), SurveyActivity.class));
					}
				});
			}
		});
	}

	private static void setSettingMyProfile() {
		SettingsManager.getInstance().updateSetting("my_profile", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				return new CustomSetting().setId("my_profile").setAction(new CustomSetting.CustomSettingAction() {
					@Override
					public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
						fragment.startActivity(IntentCreator.Contacts.myProfileSettings(fragment.getActivity()));
					}
				});
			}
		});
	}

	private static void setSettingInAppStore() {
		SettingsManager.getInstance().updateSetting("setting_inapp_store", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				return new CustomSetting()
						.setId("setting_inapp_store")
						.setAvailableCriteria(!TextUtils.isEmpty(ConfigurationCache.INSTANCE.getStoreCatalogueUrl()))
						.setAction(new CustomSetting.CustomSettingAction() {
											   @Override
											   public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
												   final Intent intent = IntentCreator.Store.openStore(fragment.getActivity());
												   // Phones open the store as its own activity. Tablets
												   // show StoreFragment inside the settings pane and
												   // pass it the same intent.
												   if (!DeviceUtils.isTablet()) {
													   fragment.startActivity(intent);
												   } else {
													   SettingsFragment.setSettingsFragment(fragment,
																							StoreFragment.class.getSimpleName(),
																							new IFragmentProvider() {
																								@Override
																								public Fragment obtainFragment() {
																									return StoreFragment.newInstance(intent);
																								}
																							});
												   }
											   }
										   }
						);
			}
		});
	}

	private static void setSettingVoWifi() {
		SettingsManager.getInstance().updateSetting("setting_vowifi", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				return new CustomSetting()
						.setId("setting_vowifi")
						.setAvailableCriteria(SelfCapabilities.isVoWifiAvailable())
						.setAction(new CustomSetting.CustomSettingAction() {

							@Override
							protected void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
								// VoWifi settings always open inside the settings pane, on phones
								// as well as tablets.
								SettingsFragment.setSettingsFragment(fragment,
																	 VoWifiMainSettingsFragment.class.getSimpleName(),
																	 new IFragmentProvider() {
																		 @Override
																		 public Fragment obtainFragment() {
																			 return VoWifiMainSettingsFragment.newInstance();
																		 }
																	 });
							}
						});
			}
		});
	}

	private static void setSettingAbout() {
		SettingsManager.getInstance().updateSetting("about", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				return new CustomSetting().setId("about").setAction(new CustomSetting.CustomSettingAction() {
					@Override
					public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
						fragment.startActivity(IntentCreator.Settings.openAbout(fragment.getActivity()));
					}
				});
			}
		});
	}

	private static void setSettingLogin() {
		// Check if login method is enabled
		final LoginActivity.LoginMode loginMode = LoginActivity.LoginMode.fromString(ModuleManager.getInstance().getStringArgument("Login",
																									   "login_mode"));
		// Only SERVER and TEMPLATE login modes show this entry. The mode is read once when
		// setSettingLogin runs, and every setting built afterwards reuses that result.
		final boolean isEnabled = loginMode == LoginActivity.LoginMode.SERVER || loginMode == LoginActivity.LoginMode.TEMPLATE;

		SettingsManager.getInstance().updateSetting("setting_login", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				return new CustomSetting()
						.setId("setting_login")
						.setAvailableCriteria(isEnabled)
						.setAction(new CustomSetting.CustomSettingAction() {
							@Override
							public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
								// Logout order: unregister the session, delete the stored config,
								// shut down the service manager, then open the login screen and
								// close this activity. This leaves the user on the login screen
								// with no old session or config left.
								SessionAPI.unregisterSession();
								ConfigUtils.removeConfigFile(WmcApplication.getContext());
								ServiceManagerAPI.deinit(true);
								fragment.startActivity(IntentCreator.Login.openLoginScreenFromLogout(fragment.getActivity()));
								fragment.getActivity().finish();
							}
						});
			}
		});
	}

	private static void setSettingServiceStatus() {
		SettingsManager.getInstance().updateSetting("setting_service_status", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				// Keeps the registration callback that was subscribed, so releaseSubscribers
				// passes the same instance to unsubscribe. If nothing was subscribed yet, the
				// lookup yields null.
				final Map<Class<?>, Object> listeners = new HashMap<>();
				return new CustomLayoutSetting()
						.setId("setting_service_status")
						.setAction(new CustomLayoutSetting.CustomSettingWithViewAction() {
							@Override
							public void setSubscribers(final Fragment fragment, final BaseAdapter adapter) {
								final SessionAPI.EventRegistrationCallback registrationCallback = new SessionAPI.EventRegistrationCallback() {
									@Override
									public void onEventRegistration(Session.SessionState state,
																	Session.SessionRegistrationError error,
																	int retryTime) {
										// Any registration state change redraws the list, so the
										// service status row shows the current session state.
										settingNotifyDatasetChanged(fragment, adapter);
									}
								};
								listeners.put(SessionAPI.EventRegistrationCallback.class, registrationCallback);
								SessionAPI.subscribeRegistrationEvent(registrationCallback);
							}

							@Override
							public void releaseSubscribers() {
								final SessionAPI.EventRegistrationCallback registrationCallback = (SessionAPI.EventRegistrationCallback) listeners
										.get(SessionAPI.EventRegistrationCallback.class);
								SessionAPI.unsubscribeRegistrationEvent(registrationCallback);
							}
						});
			}
		});
	}

	// ============================================================================================
	// Setting Information
	// ============================================================================================
	private static void setSettingFaqs() {
		SettingsManager.getInstance().updateSetting("setting_faqs", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				return new CustomSetting().setId("setting_faqs").setAction(new CustomSetting.CustomSettingAction() {
					@Override
					public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
						fragment.startActivity(IntentCreator.Settings.openFaqs(fragment.getActivity()));
					}
				});
			}
		});
	}

	// ============================================================================================
	// Setting help
	// ============================================================================================
	private static void setSettingShowWelcomeWizard() {
		SettingsManager.getInstance().updateSetting("setting_show_welcome_wizard", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				return new CustomSetting()
						.setId("setting_show_welcome_wizard")
						.setAvailableCriteria(ConfigurationCache.INSTANCE.hasConfig())
						.setAction(new CustomSetting.CustomSettingAction() {
						@Override
						public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
							fragment.startActivity(IntentCreator.Base.openOobeWizard(fragment.getActivity()));
						}
					});
			}
		});
	}

	private static void setSettingRestartAppGuide() {
		SettingsManager.getInstance().updateSetting("setting_app_guide", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				return new CustomSetting().setId("setting_app_guide").setAction(new CustomSetting.CustomSettingAction() {
					@Override
					public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
						DialogParams.Builder params = AppGuideUtils.createRestartAppGuideDialog();
						// Pressing only shows the restart-guide dialog. Restarting the guide is
						// left to the dialog.
						DialogManager.createDialog(params.build());
					}
				});
			}
		});
	}

	// ============================================================================================
	// Start scan contacts
	// ============================================================================================
	private static void setSettingStartScanAddressBook() {
		SettingsManager.getInstance().updateSetting("setting_scan_address_book", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				// Holds the polling listener that was subscribed, so releaseSubscribers can
				// unsubscribe that same instance. Each built setting gets its own map. If release
				// runs before setSubscribers, the lookup yields null.
				final Map<Class<?>, Object> listeners = new HashMap<>();
				return new ProgressSetting()
						.setId("setting_scan_address_book")
						.setAction(new ProgressSetting.ProgressSettingAction() {
							// Last computed number of contacts with RCSe, read by getValue on the
							// caller's thread and written by the executor thread.
							private int mValue = 0;
							// One worker thread with an unbounded queue. Recounts run one at a
							// time and never overlap while writing mValue.
							private ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(1,
																						  1,
																						  0L,
																						  TimeUnit.MILLISECONDS,
																						  new LinkedBlockingQueue<Runnable>());
							@Override
							public void onPress() {
								// Starts capability polling only. Progress arrives through the
								// listener registered in setSubscribers.
								CapabilitiesManager.getInstance().startPolling();
							}

							@Override
							public boolean isRunning() {
								// The scan counts as running while contacts remain to be polled. A
								// remaining count of 0 means idle.
								return CapabilitiesManager.getInstance().getPollingProgress().getRemaining() > 0;
							}

							@Override
							public void setSubscribers(final Fragment fragment, final BaseAdapter adapter) {
								final ICapabilitiesPollingProgressListener pollingListener =
										new ICapabilitiesPollingProgressListener() {
											@Override
											public void onPollingProgressUpdate(ProgressStatus progressStatus) {
												settingNotifyDatasetChanged(fragment, adapter);
											}
										};
								listeners.put(ICapabilitiesPollingProgressListener.class, pollingListener);
								CapabilitiesManager.getInstance().subscribePollingProgressEvent(pollingListener);
							}

							@Override
							public void releaseSubscribers() {
								final ICapabilitiesPollingProgressListener pollingListener =
										(ICapabilitiesPollingProgressListener) listeners.get(ICapabilitiesPollingProgressListener.class);
								CapabilitiesManager.getInstance().unsubscribePollingProgressEvent(pollingListener);
								// Drops recounts that have not started yet. A recount that is
								// already running can still finish and notify, so
								// settingNotifyDatasetChanged checks whether the fragment is gone.
								mExecutor.getQueue().drainTo(new ArrayList<Runnable>());
							}

							@Override
							public int getValue(final Fragment fragment, final BaseAdapter adapter) {
								// Returns the count from the previous run straight away and
								// schedules a fresh count in the background. Pending recounts are
								// dropped first, so the queue never holds more than one job behind
								// the one that is running. The first call returns 0.
								mExecutor.getQueue().drainTo(new ArrayList<Runnable>());
								mExecutor.execute(new Runnable() {
									@Override
									public void run() {
										// Retrieve contacts cache
										final Set<Contact> cachedContacts = ContactManager.getInstance().getCachedContacts();
										// Iterate all available contacts and check if they have RCSE available
										int numberOfRCsContactsFound = 0;
										for (Contact contact : cachedContacts) {
											for (PhoneNumber phoneNumber : contact.getNumbers()) {
												// Each stored number is turned into a URI and looked
												// up. A number with no capabilities known (null) is
												// skipped.
												final URI uri = new URI(phoneNumber.getValue());
												final Capabilities capabilities = CapabilitiesManager.getInstance()
																									 .retrieveCapabilities(uri,
																														   false,
																														   null);
												if (capabilities != null && capabilities.isRCSe()) {
													numberOfRCsContactsFound++;
													// Stop at the first RCSe number, so a contact with
													// several RCSe numbers is still counted once. For
													// example, two contacts with 3 and 1 RCSe numbers
													// give a count of 2.
													break;
												}
											}

										}
										// Only a changed count refreshes the list. The refresh
										// redraws the row, which calls getValue again and queues
										// another recount. Notifying every time would start an
										// endless loop of recounts.
										if (mValue != numberOfRCsContactsFound) {
											mValue = numberOfRCsContactsFound;
											settingNotifyDatasetChanged(fragment, adapter);
										}
									}
								});
								return mValue;
							}

							@Override
							public long getTotal() {
								// Total and remaining both come from the polling progress, so the
								// bar reflects polling rather than the RCSe count from getValue.
								return CapabilitiesManager.getInstance().getPollingProgress().getTotal();
							}

							@Override
							public long getRemaining() {
								return CapabilitiesManager.getInstance().getPollingProgress().getRemaining();
							}
						});
			}
		});
	}

	// ============================================================================================
	// Setting debug
	// ============================================================================================
	private static void setSettingSendReport() {
		SettingsManager.getInstance().updateSetting("setting_send_report", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				return new CustomSetting().setId("setting_send_report").setAction(new CustomSetting.CustomSettingAction() {
					@Override
					public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
						fragment.startActivity(IntentCreator.Report.openSendFeedback(fragment.getActivity()));
					}
				});
			}
		});
	}

	private static void setSettingReportIssue() {
		SettingsManager.getInstance().updateSetting("setting_report_issue", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				return new CustomSetting().setId("setting_report_issue").setAction(new CustomSetting.CustomSettingAction() {
					@Override
					public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
						fragment.startActivity(IntentCreator.Report.openReportIssue(fragment.getActivity()));
					}
				});
			}
		});
	}

	private static void setSettingEmailSendLogs() {
		SettingsManager.getInstance().updateSetting("setting_email_logs", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				return new CustomSetting().setId("setting_email_logs").setAction(new CustomSetting.CustomSettingAction() {
					@Override
					public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
						LogSenderTask sender = new LogSenderTask(fragment.getActivity());
						// Builds a report that includes app info and attached logs, then runs the
						// task.
						sender.includeAppInfo(true).attachLogs(true).execute();
					}

				});
			}
		});
	}

	private static void setSettingReports() {
		SettingsManager.getInstance().updateSetting("setting_usage_report", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				return new ToggleSetting()
						.setId("setting_usage_report")
						.setAction(new ToggleSetting.ToggleSettingAction() {
							@Override
							public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean state) {
								// Change the reporting state
								Preferences.setReportingEnable(state);
							}

							@Override
							public boolean getState() {
								return Preferences.isReportingEnabled();
							}
						});
			}
		});
	}

	/**
	 * Callbacks from the worker thread, and possibly from the service, land here off the UI
	 * thread. The adapter must be notified on the UI thread. Nothing is posted once the fragment
	 * is detached, its activity is finishing, or there is no adapter.
	 */
	private static void settingNotifyDatasetChanged(final Fragment fragment, final BaseAdapter adapter) {
		if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing() &&
			adapter != null) {
			fragment.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	}
}
