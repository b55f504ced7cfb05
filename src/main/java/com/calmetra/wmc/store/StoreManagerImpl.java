/*
 * Keeps the store's in-memory catalogue and per-package state, sends every load, install, update,
 * uninstall and restore to a single StoreTaskExecutor, and turns the task callbacks back into
 * state changes and listener events. A catalogue load (LoadCatalogTask) reaches
 * onDownloadFinished, which queues one LoadPackageTask per remote package; their results arrive in
 * onLoadFinished, onLoadFailed and onNewUpdateAvailable, which may start installs or updates in
 * turn. Paid packages go through buyPackage, an inventory query, the billing purchase flow,
 * onIabPurchaseFinished and handlePurchase, which queues an InstallPackageTask. Callers' operation
 * callbacks are kept by task id until that task reports finished, failed or canceled. Installed
 * package versions are persisted in Preferences, and mPackageState overrides them in memory.
 */
package com.calmetra.wmc.store;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.dortatra.wcl.Configuration;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.stickers.entities.SelfieSticker;
import com.calmetra.wmc.stickers.entities.Sticker;
import com.calmetra.wmc.store.cb.IExecutorStateListener;
import com.calmetra.wmc.store.cb.IPackageInstallProgressListener;
import com.calmetra.wmc.store.cb.IPackageListListener;
import com.calmetra.wmc.store.cb.IPackageOperationCallback;
import com.calmetra.wmc.store.cb.IPackageStateListener;
import com.calmetra.wmc.store.cb.IPackageUpdateListener;
import com.calmetra.wmc.store.cb.IRestorePurchasesStateListener;
import com.calmetra.wmc.store.entities.BasePackage;
import com.calmetra.wmc.store.entities.SelfieStickersPackage;
import com.calmetra.wmc.store.entities.StickerPackage;
import com.calmetra.wmc.store.tasks.BasePackageTask;
import com.calmetra.wmc.store.tasks.ITaskListener;
import com.calmetra.wmc.store.tasks.InstallPackageTask;
import com.calmetra.wmc.store.tasks.LoadCatalogTask;
import com.calmetra.wmc.store.tasks.LoadPackageTask;
import com.calmetra.wmc.store.tasks.LoadPurchasesTask;
import com.calmetra.wmc.store.tasks.RestorePackageTask;
import com.calmetra.wmc.store.tasks.StoreTaskExecutor;
import com.calmetra.wmc.store.tasks.UninstallPackageTask;
import com.calmetra.wmc.store.tasks.UpdatePackageTask;
import com.calmetra.wmc.store.ui.PackageAlphaComparator;
import com.calmetra.wmc.store.vending.utils.IabHelper;
import com.calmetra.wmc.store.vending.utils.IabResult;
import com.calmetra.wmc.store.vending.utils.Inventory;
import com.calmetra.wmc.store.vending.utils.Purchase;
import com.calmetra.wmc.store.vending.utils.StoreIabHelper;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Internal implementation of the Store Manager.
 * <p/>
 * This class holds all available packages, and dispatches all operations to the necessary tasks.
 */
public class StoreManagerImpl implements ConfigurationCache.IConfigurationSubscriber, IStoreManager, IPackageInstallProgressListener, ITaskListener, InstallPackageTask.IInstallPackageTaskCallback, LoadCatalogTask.ILoadCatalogTaskCallback, LoadPackageTask.ILoadPackageTaskCallback, LoadPurchasesTask.ILoadPurchasesTaskCallback, UninstallPackageTask.IUninstallPackageTaskCallback, UpdatePackageTask.IUpdatePackageTaskCallback, IabHelper.OnIabPurchaseFinishedListener {

	/**
	 * Every catalogue, package, install, update, uninstall and restore task runs here; the
	 * constructor subscribes this manager to its start and finish events.
	 */
	private StoreTaskExecutor mExecutor = new StoreTaskExecutor();
	/**
	 * Stays null until the constructor reads it from ConfigurationCache; after that only
	 * setCatalogUrl changes it.
	 */
	private String mCatalogUrl = null;
	/**
	 * Being copy-on-write, this list can be iterated by getPackages and lookups while task
	 * callbacks add or replace entries; lookups by package use BasePackage.equals through indexOf,
	 * contains and remove.
	 */
	private List<BasePackage> mPackagesList = new CopyOnWriteArrayList<>();
	/**
	 * Maps a package id to its newer package. onNewUpdateAvailable fills it for optional updates,
	 * and it is emptied for that id when the update finishes or the package is uninstalled.
	 */
	private Map<String, BasePackage> mUpdatesAvailable = new ConcurrentHashMap<>();
	/**
	 * Holds at most 10 stickers, with the most recent at index 0.
	 */
	private RecentStickersList mRecentStickers = new RecentStickersList(10);

	/**
	 * In-memory states by package id; for an id with no entry, getPackageState falls back to the
	 * persisted installed map.
	 */
	private Map<String, BasePackage.State> mPackageState = new HashMap<>();
	/**
	 * Progress from 0 to 99 for packages being installed or updated; a missing entry is reported
	 * as 100.
	 */
	private Map<String, Integer> mPackageInstallProgress = new HashMap<>();

	private Set<IPackageListListener> mPackageListListeners = new HashSet<>();
	private Set<IPackageUpdateListener> mPackageUpdateListeners = new HashSet<>();
	private Set<IRestorePurchasesStateListener> mRestoreStateListeners = new HashSet<>();
	private Set<IPackageStateListener> mPackageStateListeners = new HashSet<>();
	private Set<IPackageInstallProgressListener> mPackageProgressListeners = new HashSet<>();
	private Set<IExecutorStateListener> mExecutorStateListeners = new HashSet<>();
	/**
	 * Operation callbacks keyed by task id; each entry is removed once its task reports finished,
	 * failed or canceled.
	 */
	private Map<Integer, IPackageOperationCallback> mPackageOperationCallbacks = new HashMap<>();
	/**
	 * Only one buy callback is held, so a second buyPackage call replaces it; handlePurchase
	 * registers it under the install task id so the install outcome reaches it.
	 */
	private IPackageOperationCallback mBuyOperationCallback = null;

	/**
	 * Replaced with a new Timer on each reschedule, because a cancelled java.util.Timer cannot
	 * schedule further tasks.
	 */
	private Timer mTimer = new Timer();
	/**
	 * Computed on first use by getDeviceId and reused afterwards.
	 */
	private String mCachedDeviceId = null;
	/**
	 * Set by onTaskStarted when the first restore task starts, and cleared by onTaskFinished once
	 * no LoadPurchasesTask or RestorePackageTask remains in the executor.
	 */
	private boolean mIsRestoring = false;
	/**
	 * True only for the first catalogue download: onDownloadFinished passes it to each
	 * LoadPackageTask and then clears it, so later package loads are not offline.
	 */
	private boolean mLoadPackagesOffline = true;

	/**
	 * Constructor.
	 */
	public StoreManagerImpl() {
		// Billing setup starts first, then the configuration subscription; setCatalogUrl then
		// forces the first catalogue load before the executor status subscription is made.
		ReportManagerAPI.debug("StoreManager", "onIabSetupFinished. Initializing");
		StoreIabHelper.init(new IabHelper.OnIabSetupFinishedListener() {

			@Override
			public void onIabSetupFinished(IabResult aResult) {
				// The catalogue is requested whatever the billing setup result was, past the minimum
				// interval: a first load that ended before the setup loaded its packages offline only.
				loadProducts(true);
			}
		});
		// Subscribing lets onConfigurationUpdated reload the catalogue when its URL changes.
		ConfigurationCache.INSTANCE.subscribeConfiguration(this);
		String catalogUrl = ConfigurationCache.INSTANCE.getStoreCatalogueUrl();
		// This call both stores the URL and forces the first catalogue load.
		setCatalogUrl(catalogUrl);
		mExecutor.subscribeStatusEvents(this);
	}

	/**
	 * Schedules a periodic catalogue request
	 */
	private void schedulePeriodicRefresh() {
		ReportManagerAPI.debug("StoreManager", "schedulePeriodicRefresh");
		// Cancelling the old timer drops its schedule, so every started load restarts the refresh
		// period instead of stacking timers.
		mTimer.cancel();
		TimerTask timerTask = new TimerTask() {

			@Override
			public void run() {
				ReportManagerAPI.debug("StoreManager", "Running the periodic request");
				// The periodic run uses the non-forced path, so it still respects
				// catalogue_fetch_min_interval.
				loadProducts();
			}
		};
		// The same value is the first delay and the period, in milliseconds as Timer.schedule
		// takes them.
		int interval = ModuleManager.getInstance().getIntArgument("Store", "refresh_interval");
		mTimer = new Timer();
		// For example, an interval of 3600000 runs the first refresh one hour from now and then
		// once every hour.
		mTimer.schedule(timerTask, interval, interval);
	}

	/**
	 * Sets the URL from where content is fetched
	 */
	private void setCatalogUrl(String aCatalogUrl) {
		ReportManagerAPI.debug("StoreManager", "setCatalogUrl. catalogUrl=" + aCatalogUrl);
		// The new URL is stored before loading so the LoadCatalogTask created in loadProducts uses
		// it.
		mCatalogUrl = aCatalogUrl;
		// A URL change always reloads, skipping the minimum interval check.
		loadProducts(true);
	}

	@Override
	public boolean loadProducts() {
		// The public entry point always honours the minimum fetch interval.
		return loadProducts(false);
	}

	/**
	 * Loads products from the catalogue
	 *
	 * @param aForceLoad skip the minimum fetch interval check
	 * @return true if the catalogue request was started
	 */
	private boolean loadProducts(boolean aForceLoad) {
		ReportManagerAPI.debug("StoreManager", "loadProducts");
		if (!aForceLoad) { // Check minimum threshold
			// For example, with a minimum of 60000 and a last update 30000 ms ago, 30000 < 60000
			// and the method returns false without requesting or rescheduling.
			int interval = ModuleManager.getInstance().getIntArgument("Store", "catalogue_fetch_min_interval");
			if ((System.currentTimeMillis() - Preferences.getStoreLastUpdate()) < interval) {
				return false;
			}
		}
		// Rescheduling before the request means each load that starts pushes the next periodic
		// refresh a full interval away.
		schedulePeriodicRefresh();
		// The downloaded catalogue comes back through onDownloadFinished.
		mExecutor.execute(new LoadCatalogTask(mCatalogUrl, this));
		return true;
	}

	@Override
	public void addRecentSticker(Sticker aSticker) {
		// A null sticker is only logged; the list and the persisted copy stay unchanged.
		if (aSticker == null) {
			ReportManagerAPI.warn("StoreManager", "addRecentSticker. invalid sticker. sticker=" + aSticker);
		} else {
			// Locking the list keeps the change and its persistence together against concurrent
			// removals and reloads.
			synchronized (mRecentStickers) {
				// RecentStickersList.add moves an existing sticker to the front, and at capacity
				// it drops the oldest one first.
				mRecentStickers.add(aSticker);
				persistRecentStickers();
			}
		}
	}

	/**
	 * Helper method that removes all stickers in a given package from the list
	 * of recently used stickers.
	 */
	private void removeFromRecents(BasePackage aPackage) {
		// Only STICKERS and SELFIE_STICKERS packages contain stickers; every other type leaves the
		// recents untouched.
		switch (aPackage.getType()) {
			case STICKERS:
				List<Sticker> stickers = ((StickerPackage) aPackage).getStickers();
				removeRecentStickersList(stickers);
				break;
			case SELFIE_STICKERS:
				List<SelfieSticker> selfieStickers = ((SelfieStickersPackage) aPackage).getSelfieStickers();
				removeRecentStickersList(selfieStickers);
				break;
		}
	}

	/**
	 * Remove a list of recent stickers
	 *
	 * @param aStickers recent stickers to be removed
	 */
	private void removeRecentStickersList(List<? extends Sticker> aStickers) {
		// A null or empty list is logged and nothing is written to storage.
		if (aStickers == null || aStickers.isEmpty()) {
			ReportManagerAPI.warn("StoreManager", "removeRecentSticker. invalid stickers list.");
		} else {
			synchronized (mRecentStickers) {
				for (Sticker sticker : aStickers) {
					if (sticker != null) {
						// Null entries in the list are skipped.
						mRecentStickers.remove(sticker);
					}
				}
				// The list is persisted once, after all removals.
				persistRecentStickers();
			}
		}
	}

	/**
	 * Persists the list of recently used stickers
	 */
	private void persistRecentStickers() {
		// Callers hold the mRecentStickers lock while this runs, so the snapshot below is
		// consistent with their change.
		ReportManagerAPI.debug("StoreManager", "persistRecentStickers. Recent stickers: " + mRecentStickers.size());
		// Reversing writes the stickers oldest first; loadRecentStickers adds each entry to the
		// front, so the newest ends up at index 0 again.
		List<Sticker> reverseList = new LinkedList<>(mRecentStickers);
		Collections.reverse(reverseList);
		StringBuilder recentStickersString = new StringBuilder();
		for (Sticker sticker : reverseList) {
			// Each entry is written as TYPE;path| where selfie stickers keep their own path and
			// other stickers use the local file path of their preview.
			if (sticker instanceof SelfieSticker) {
				String path = ((SelfieSticker) sticker).getPath();
				recentStickersString.append(BasePackage.Type.SELFIE_STICKERS.name() + ";" + path + "|");
			} else {
				// Stickers from packages are stored by the local file path of their preview, which
				// getStickerByPreviewPath can match again on load.
				FileStorePath previewPath = StoreUtils.getFilePathForUrl(sticker.getPackageId(), sticker.getPreviewUrl(), false);
				recentStickersString.append(BasePackage.Type.STICKERS.name() + ";" + previewPath.getPath() + "|");
			}
		}
		// The whole list is replaced in Preferences each time; an empty list writes an empty
		// string.
		Preferences.setRecentStickers(recentStickersString.toString());
	}

	@Override
	public Sticker getStickerByPreviewPath(BasePackage.Type aType, String aPreviewPath) {
		ReportManagerAPI.debug("StoreManager", "getStickerByPreviewPath. previewPath=" + aPreviewPath);
		// Selfie stickers need no lookup: any path is wrapped in a new SelfieSticker, so that type
		// never gives null.
		if (BasePackage.Type.SELFIE_STICKERS != aType) {
			for (BasePackage packageStore : mPackagesList) {
				// Only installed packages of the requested type are searched, and only STICKERS
				// packages are actually looked into.
				if (packageStore.getType() == aType && getPackageState(packageStore.getId()) == BasePackage.State.INSTALLED) {
					if (packageStore.getType() == BasePackage.Type.STICKERS) {
						StickerPackage stickerPackage = (StickerPackage) packageStore;
						List<Sticker> stickers = stickerPackage.getStickers();
						for (Sticker sticker : stickers) {
							// check paths in store and final
							String stickerPreviewUrlPath = sticker.getPreviewUrl().getPath();
							if (stickerPreviewUrlPath.equals(aPreviewPath)) {
								return sticker;
							}
							FileStorePath stickerPreviewPath = StoreUtils.getFilePathForUrl(sticker.getPackageId(), sticker.getPreviewUrl(), false);
							if (TextUtils.equals(stickerPreviewPath.getPath(), aPreviewPath)) {
								return sticker;
							}
						}
					}
				}
			}
		} else {
			Sticker sticker = new SelfieSticker();
			((SelfieSticker) sticker).setPath(aPreviewPath);
			return sticker;
		}
		// Null is returned for an unmatched path, a package that is not installed, or a type other
		// than STICKERS and SELFIE_STICKERS.
		return null;
	}

	@Override
	public List<Sticker> getRecentStickers() {
		// The list is reloaded from Preferences on every call, and the live internal list is
		// returned rather than a copy.
		loadRecentStickers();
		return mRecentStickers;
	}

	/**
	 * Loads the list of recently used stickers from persisted storage
	 */
	private void loadRecentStickers() {
		synchronized (mRecentStickers) {
			// Clearing first makes the reload replace the list instead of appending to it.
			mRecentStickers.clear();
			String recentStickersString = Preferences.getRecentStickers();
			if (!TextUtils.isEmpty(recentStickersString)) {
				// The pipe is escaped because split takes a regular expression, where a bare |
				// would mean alternation.
				String[] stickersSplit = recentStickersString.split("\\|");
				for (String stickerRawData : stickersSplit) {
					if (!TextUtils.isEmpty(stickerRawData)) {
						String[] stickersData = stickerRawData.split(";");
						// Entries without a ";" separator are skipped.
						if (stickersData.length >= 2) {
							String stickerType = stickersData[0];
							// The whole second field is taken as the path.
							String stickerPathStr = stickersData[1].substring(0, stickersData[1].length());
							if (!TextUtils.isEmpty(stickerType) && !TextUtils.isEmpty(stickerPathStr)) {
								FileStorePath stickerPath = new FileStorePath(stickerPathStr, FileStorePath.View.ORIGINAL);
								// Entries whose file no longer exists, for example after an
								// uninstall, are dropped without a warning.
								if (FileStore.exists(stickerPath)) {
									String path = stickerPath.getPath();
									// convert the type of sticker from String to Enum
									BasePackage.Type type = Utils.stringToEnum(BasePackage.Type.class, stickerType, BasePackage.Type.UNKNOWN);
									Sticker sticker = getStickerByPreviewPath(type, path);
									if (sticker != null) {
										// Each entry goes to the front, so the newest persisted
										// entry ends up first; add does not persist, so loading
										// does not rewrite Preferences.
										mRecentStickers.add(sticker);
									} else {
										ReportManagerAPI.warn("StoreManager", "loadRecentStickers. Invalid path. path=" + path);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public List<BasePackage> getPackages(PackageFilter aFilter) {
		ReportManagerAPI.debug("StoreManager", "getPackages. filter=" + aFilter);
		// A null filter behaves like a default PackageFilter.
		if (aFilter == null) {
			aFilter = new PackageFilter();
		}
		List<BasePackage> packageList = new ArrayList<BasePackage>();
		// For example, states [INSTALLED] is the package picker, [INSTALLED, IDLE] counts as my
		// purchases, and an empty list is neither.
		boolean isPackagePicker = aFilter.getStates().size() == 1 && aFilter.getStates().get(0) == BasePackage.State.INSTALLED;
		boolean isMyPurchases = !isPackagePicker && aFilter.getStates().contains(BasePackage.State.INSTALLED);
		for (BasePackage packageStore : mPackagesList) {
			// Local packages only show on package picker and my purchases page
			if (packageStore.isLocalOnly() && !isPackagePicker && !isMyPurchases) {
				continue;
			}
			// Blocked packages are hidden on the package picker, and elsewhere unless an update is available
			if (packageStore.getBlock() && (isPackagePicker || !isUpdateAvailable(packageStore.getId()))) {
				continue;
			}
			// Expired or unavailable packages only show on the package picker or when an update is available
			if (StoreUtils.isPackageExpired(packageStore) || !packageStore.getAvailability()) {
				if (!isPackagePicker && !isUpdateAvailable(packageStore.getId())) {
					continue;
				}
			}
			// Featured, preloaded and bundled are tri-state: 0 ignores the flag, 1 requires it
			// true, and any other value requires it false.
			if (aFilter.getFeatured() != 0) {
				boolean featured = aFilter.getFeatured() == 1;
				if (featured != packageStore.isFeatured()) {
					continue;
				}
			}
			if (aFilter.getPreloaded() != 0) {
				// == binds tighter than !=, so this reads (getPreloaded() == 1) != isPreloaded().
				if (aFilter.getPreloaded() == 1 != packageStore.isPreloaded()) {
					continue;
				}
			}
			// The same tri-state rule as featured and preloaded, combined into one condition.
			if (aFilter.includeBundled() != 0 && aFilter.includeBundled() == 1 != StoreUtils.isBundled(packageStore)) {
				continue;
			}
			if (!aFilter.getStates().isEmpty()) {
				// State comes from getPackageState, so packages that were persisted as installed
				// and have no in-memory state still match INSTALLED.
				if (!aFilter.getStates().contains(getPackageState(packageStore.getId()))) {
					continue;
				}
			}
			if (!aFilter.getTypes().isEmpty()) {
				if (!aFilter.getTypes().contains(packageStore.getType())) {
					continue;
				}
			}
			if (!aFilter.getIds().isEmpty()) {
				if (!aFilter.getIds().contains(packageStore.getId())) {
					continue;
				}
			}
			// A non-empty criteria keeps only packages that match as a case-insensitive substring.
			if (!TextUtils.isEmpty(aFilter.getCriteria())) {
				if (!matches(packageStore, aFilter.getCriteria())) {
					continue;
				}
			}
			packageList.add(packageStore);
		}

		// The result is sorted by PackageAlphaComparator, so catalogue order is not kept.
		Collections.sort(packageList, new PackageAlphaComparator());
		return packageList;
	}

	/**
	 * Checks if a package matches a given criteria
	 */
	private boolean matches(BasePackage aPackage, String aCriteria) {
		// Title, subcategory, vendor name, description and the localized type label are each
		// lower-cased and searched for the criteria; a null subcategory or vendor is skipped. For
		// example "ani" matches a title "Animals".
		String criteriaInLowerCase = aCriteria.toLowerCase();
		return (StoreUtils.getTitle(aPackage).toLowerCase().contains(criteriaInLowerCase) ||
				(aPackage.getSubcategory() != null && aPackage.getSubcategory().toLowerCase().contains(criteriaInLowerCase)) ||
				(aPackage.getVendorName() != null && aPackage.getVendorName().toLowerCase().contains(criteriaInLowerCase)) ||
				StoreUtils.getDescription(aPackage).toLowerCase().contains(criteriaInLowerCase) ||
				WmcApplication.getContext().getString(StoreUtils.getLabel(aPackage.getType())).toLowerCase().contains(criteriaInLowerCase));
	}

	@Override
	public BasePackage getPackageById(String aPackageId) {
		// A null or empty id returns null without scanning the list.
		if (!TextUtils.isEmpty(aPackageId)) {
			for (BasePackage packageStore : mPackagesList) {
				if (aPackageId.equals(packageStore.getId())) {
					return packageStore;
				}
			}
		}
		return null;
	}

	@Override
	public boolean isUpdateAvailable(String aPackageId) {
		// True only while an optional update is held for this id; mandatory updates are never put
		// in the map.
		return mUpdatesAvailable.containsKey(aPackageId);
	}

	@Override
	public BasePackage.State getPackageState(String aPackageId) {
		// An in-memory state wins; otherwise the persisted installed map decides between INSTALLED
		// and IDLE, so after a restart installed packages still report INSTALLED.
		if (mPackageState.containsKey(aPackageId)) {
			return mPackageState.get(aPackageId);
		} else {
			Map<String, Integer> installedPackages = Preferences.getInstalledPackages();
			return installedPackages.containsKey(aPackageId) ? BasePackage.State.INSTALLED : BasePackage.State.IDLE;
		}
	}

	@Override
	public int getPackageInstallProgress(String aPackageId) {
		// No entry means no install in progress, reported as 100.
		return mPackageInstallProgress.containsKey(aPackageId) ? mPackageInstallProgress.get(aPackageId) : 100;
	}

	@Override
	public void restorePurchases(IPackageOperationCallback aCallback) {
		ReportManagerAPI.debug("StoreManager", "restorePurchases. callback=" + aCallback);
		// When a restore is already running the request is only logged; the given callback is not
		// registered and is never called.
		if (isRestoring()) {
			ReportManagerAPI.warn("StoreManager", "restorePurchases. A single restore action is allowed at a time");
		} else {
			// The callback is keyed by this task's id so onLoadPurchasesFinished or
			// onLoadPurchasesFailed can find it.
			LoadPurchasesTask task = new LoadPurchasesTask(this);
			if (aCallback != null) {
				mPackageOperationCallbacks.put(task.getId(), aCallback);
			}
			mExecutor.execute(task);
		}
	}

	@Override
	public void uninstallPackage(String aPackageId) {
		ReportManagerAPI.debug("StoreManager", "uninstallPackage. id=" + aPackageId);
		BasePackage packageStore = getPackageById(aPackageId);
		if (packageStore == null) {
			ReportManagerAPI.error("StoreManager", "Package not found: " + aPackageId);
		} else {
			BasePackage.State state = getPackageState(aPackageId);
			// Only INSTALLED packages can be uninstalled.
			if (state != BasePackage.State.INSTALLED) {
				ReportManagerAPI.error("StoreManager", "Illegal state for package " + aPackageId + ": " + state);
			} else {
				// Moving to PENDING_UNINSTALL before queuing makes a second call fail the
				// INSTALLED check, and removes the package from the persisted installed map.
				setPackageState(packageStore, BasePackage.State.PENDING_UNINSTALL);
				mExecutor.execute(new UninstallPackageTask(packageStore, this));
			}
		}
	}

	public void installPackage(String aPackageId) {
		// Installs with no operation callback; onLoadFinished uses this for preloaded packages.
		installPackage(aPackageId, null);
	}

	@Override
	public void installPackage(String aPackageId, IPackageOperationCallback aCallback) {
		ReportManagerAPI.debug("StoreManager", "installPackage. id=" + aPackageId + "; callback=" + aCallback);
		BasePackage packageStore = getPackageById(aPackageId);
		if (packageStore == null) {
			ReportManagerAPI.error("StoreManager", "Package not found: " + aPackageId);
		} else if (!packageStore.isFree()) {
			ReportManagerAPI.error("StoreManager", "Non-free packages cannot be directly downloaded");
		} else {
			BasePackage.State state = getPackageState(aPackageId);
			// Only IDLE packages can start an install.
			if (state != BasePackage.State.IDLE) {
				ReportManagerAPI.error("StoreManager", "Illegal state for package " + aPackageId + ": " + state);
			} else {
				// PENDING_INSTALL is set before queuing so a repeated call fails the IDLE check.
				setPackageState(packageStore, BasePackage.State.PENDING_INSTALL);
				// These headers carry no purchase token, unlike the ones built in handlePurchase
				// and on restore.
				Map<String, String> headers = RequestHeaderProvider.getRequestHeaders();
				InstallPackageTask task = new InstallPackageTask(packageStore, headers, this, this);
				if (aCallback != null) {
					mPackageOperationCallbacks.put(task.getId(), aCallback);
				}
				mExecutor.execute(task);
			}
		}
	}

	@Override
	public void updatePackage(String aPackageId, IPackageOperationCallback aCallback) {
		ReportManagerAPI.debug("StoreManager", "updatePackage. id=" + aPackageId + "; callback=" + aCallback);
		BasePackage packageStore = getPackageById(aPackageId);
		if (packageStore == null) {
			ReportManagerAPI.error("StoreManager", "Package not found: " + aPackageId);
		} else {
			BasePackage.State state = getPackageState(aPackageId);
			if (state != BasePackage.State.INSTALLED) {
				ReportManagerAPI.error("StoreManager", "Illegal state for package " + aPackageId + ": " + state);
			} else {
				// An update needs both an INSTALLED package and a held offer in mUpdatesAvailable;
				// the newer package from that map is what gets installed.
				if (!mUpdatesAvailable.containsKey(aPackageId)) {
					ReportManagerAPI.error("StoreManager", "Update not found for package " + aPackageId);
				} else {
					BasePackage newPackage = mUpdatesAvailable.get(aPackageId);
					// Leaving INSTALLED removes the package from the persisted installed map until
					// onUpdateFinished or onUpdateFailed sets it back to INSTALLED.
					setPackageState(packageStore, BasePackage.State.PENDING_INSTALL);
					UpdatePackageTask task = new UpdatePackageTask(newPackage, this, this);
					if (aCallback != null) {
						mPackageOperationCallbacks.put(task.getId(), aCallback);
					}
					mExecutor.execute(task);
				}
			}
		}
	}

	@Override
	public void cancelPackageInstallation(String aPackageId) {
		ReportManagerAPI.debug("StoreManager", "cancelPackageInstallation. id=" + aPackageId);
		BasePackage packageStore = getPackageById(aPackageId);
		if (packageStore == null) {
			ReportManagerAPI.error("StoreManager", "Package not found: " + aPackageId);
		} else {
			BasePackage.State state = getPackageState(aPackageId);
			// Only queued or running installs and updates can be canceled.
			if (state != BasePackage.State.PENDING_INSTALL &&
					state != BasePackage.State.INSTALLING &&
					state != BasePackage.State.UPDATING) {
				ReportManagerAPI.error("StoreManager", "Illegal state for package " + aPackageId + ": " + state);
				return;
			}
			// A temporary InstallPackageTask for this package is handed to mExecutor.remove, which
			// returns the ids of the tasks it removed.
			BasePackageTask task = new InstallPackageTask(packageStore, null, this, this);
			List<Integer> tasksRemoved = mExecutor.remove(task);
			if (tasksRemoved.isEmpty()) {
				ReportManagerAPI.warn("StoreManager", "Failed cancelling a package's installation");
			}
			// Removing the package from the pending preloaded set stops onLoadFinished from
			// starting its install again.
			removeFromPendingPreloadedList(packageStore);
			// Each removed task's callback is told the operation was canceled, and its entry is
			// dropped.
			for (int taskId : tasksRemoved) {
				if (mPackageOperationCallbacks.containsKey(taskId)) {
					IPackageOperationCallback callback = mPackageOperationCallbacks.get(taskId);
					if (callback != null) {
						callback.onOperationCanceled();
					}
					mPackageOperationCallbacks.remove(taskId);
				}
			}
		}
	}

	@Override
	public void buyPackage(final Activity activity, final String aPackageId, IPackageOperationCallback aCallback) {
		ReportManagerAPI.debug("StoreManager", "buyPackage. id=" + aPackageId + "; callback=" + aCallback);
		// If billing is not ready the package is reset to IDLE and the callback is not called.
		if (!StoreIabHelper.isReady()) {
			ReportManagerAPI.warn("StoreManager", "buyPackage. In-app billing engine is not ready");
			setPackageState(aPackageId, BasePackage.State.IDLE);
		} else {
			BasePackage packageStore = getPackageById(aPackageId);
			if (packageStore == null) {
				ReportManagerAPI.error("StoreManager", "Package not found: " + aPackageId);
			} else if (packageStore.isFree()) {
				ReportManagerAPI.error("StoreManager", "Non-free packages cannot be bought");
			} else {
				// BUYING lets getCurrentPurchaseFlowPackageId find this package if the purchase
				// flow fails without naming it.
				setPackageState(aPackageId, BasePackage.State.BUYING);
				mBuyOperationCallback = aCallback;
				StoreIabHelper.getInstance().queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {

					@Override
					public void onQueryInventoryFinished(IabResult aResult, Inventory aInventoryInfo) {
						// The inventory is checked first so a product the user already owns goes
						// straight to installation instead of a second purchase.
						if (aResult.isSuccess()) {
							List<Purchase> purchases = aInventoryInfo.getAllPurchases();
							ReportManagerAPI.debug("StoreManager", "buyPackage. Number of purchases obtained: " + purchases.size());
							// Check if the product has already been purchased
							for (Purchase purchase : purchases) {
								if (aPackageId.equals(purchase.getSku())) {
									ReportManagerAPI.debug("StoreManager", "buyPackage. This product was already bought. Skipping the purchase flow.");
									// handlePurchase still checks the payload and the package id
									// before installing.
									handlePurchase(purchase);
									return;
								}
							}
							// The device id is sent as the developer payload; handlePurchase and
							// onLoadPurchasesFinished later accept only purchases whose payload
							// equals it.
							StoreIabHelper.getInstance().launchPurchaseFlow(activity, aPackageId, 40, StoreManagerImpl.this, getDeviceId());
						} else {
							ReportManagerAPI.error("StoreManager", "buyPackage. Failed obtaining the list of purchases");
							setPackageState(aPackageId, BasePackage.State.IDLE);
						}
					}
				});
			}
		}
	}

	@Override
	public void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
		ReportManagerAPI.debug("StoreManager", "processPurchaseFlowResult. requestCode=" + aRequestCode + "; resultCode=" + aResultCode + "; data=" + aData);
		// The billing helper needs this activity result to finish the purchase flow, which then
		// reports through onIabPurchaseFinished.
		StoreIabHelper.getInstance().handleActivityResult(aRequestCode, aResultCode, aData);
	}

	/**
	 * Obtains an ID that uniquely identifies this device
	 */
	private String getDeviceId() {
		if (mCachedDeviceId == null) {
			// Derived once from PlatformService.getIMEI through Utils.md5; purchase payloads are
			// compared with this value.
			mCachedDeviceId = Utils.md5(PlatformService.getIMEI());
		}
		return mCachedDeviceId;
	}

	@Override
	public boolean isLoading() {
		// True while any catalogue or package load task is in the executor.
		return mExecutor.contains(LoadCatalogTask.class) || mExecutor.contains(LoadPackageTask.class);
	}

	@Override
	public boolean isRestoring() {
		return mIsRestoring;
	}

	/**
	 * Helper method that sets the state of a given package.
	 *
	 * @param aPackageId package ID
	 * @param aState     new package state
	 */
	private void setPackageState(String aPackageId, BasePackage.State aState) {
		// Uses a version of -1 for the persisted entry, as the package object is not at hand.
		setPackageState(aPackageId, aState, -1);
	}

	/**
	 * Helper method that sets the state of a given package.
	 *
	 * @param aPackage package
	 * @param aState   new package state
	 */
	private void setPackageState(BasePackage aPackage, BasePackage.State aState) {
		// Uses the package's own version, which is what gets persisted when the state is
		// INSTALLED.
		setPackageState(aPackage.getId(), aState, aPackage.getVersion());
	}

	/**
	 * Helper method that sets the state of a given package.
	 *
	 * @param aPackageId      package ID
	 * @param aState          new package state
	 * @param aPackageVersion package version
	 */
	private void setPackageState(String aPackageId, BasePackage.State aState, int aPackageVersion) {
		// Setting the same state again does nothing: Preferences is not written and listeners are
		// not notified.
		if (mPackageState.get(aPackageId) != aState) {
			ReportManagerAPI.debug("StoreManager", "setPackageState. id=" + aPackageId + "; state=" + aState);
			mPackageState.put(aPackageId, aState);
			Map<String, Integer> installedPackages = Preferences.getInstalledPackages();
			// INSTALLED stores id to version; any other state removes the id, so the persisted map
			// only holds installed packages.
			if (aState == BasePackage.State.INSTALLED) {
				installedPackages.put(aPackageId, aPackageVersion);
				Preferences.setInstalledPackages(installedPackages);
			} else if (installedPackages.containsKey(aPackageId)) {
				installedPackages.remove(aPackageId);
				Preferences.setInstalledPackages(installedPackages);
			}
			// Listeners are notified after Preferences is updated, so a listener calling
			// getPackageState sees the new state.
			for (IPackageStateListener listener : mPackageStateListeners) {
				listener.onStateChanged(aPackageId, aState);
			}
		}
	}

	@Override
	public void onConfigurationUpdated(Configuration aConfig, boolean aIsLocalUpdate) {
		ReportManagerAPI.debug("StoreManager", "onConfigurationUpdated");
		String catalogUrl = ConfigurationCache.INSTANCE.getStoreCatalogueUrl();
		// Only a different URL triggers a reload; TextUtils.equals treats two nulls as equal.
		if (!TextUtils.equals(mCatalogUrl, catalogUrl)) {
			setCatalogUrl(catalogUrl);
		}
	}

	@Override
	public void onProgressUpdated(String aPackageId, int aProgressValue) {
		ReportManagerAPI.debug("StoreManager", "onProgressUpdated. id=" + aPackageId + "; progress=" + aProgressValue);
		// At 100 the entry is removed, which getPackageInstallProgress reports as 100 anyway.
		if (aProgressValue == 100) {
			mPackageInstallProgress.remove(aPackageId);
		} else {
			mPackageInstallProgress.put(aPackageId, aProgressValue);
		}
		// Every progress value, including 100, is forwarded to the progress listeners.
		for (IPackageInstallProgressListener listener : mPackageProgressListeners) {
			listener.onProgressUpdated(aPackageId, aProgressValue);
		}
	}

	@Override
	public void onIabPurchaseFinished(IabResult aResult, Purchase aInfo) {
		ReportManagerAPI.debug("StoreManager", "onIabPurchaseFinished. result=" + aResult + "; info=" + aInfo);
		if (!aResult.isSuccess()) {
			ReportManagerAPI.warn("StoreManager", "onIabPurchaseFinished. Purchase flow failed");
			// The failure result carries no package id, so the package is found by its BUYING
			// state.
			String packageId = getCurrentPurchaseFlowPackageId();
			if (packageId != null) {
				setPackageState(packageId, BasePackage.State.IDLE);
			}
			// The buy callback is told once and then cleared.
			if (mBuyOperationCallback != null) {
				mBuyOperationCallback.onOperationFailed();
				mBuyOperationCallback = null;
			}
		} else {
			// A successful purchase is checked and installed the same way as one that was already
			// owned.
			handlePurchase(aInfo);
		}
	}

	/**
	 * Validates a purchase and starts installing the purchased package
	 */
	private void handlePurchase(Purchase aInfo) {
		ReportManagerAPI.debug("StoreManager", "handlePurchase. info=" + aInfo);
		// A payload that differs from this device's id is rejected: the package goes back to IDLE
		// and the buy callback fails.
		if (!getDeviceId().equals(aInfo.getDeveloperPayload())) {
			ReportManagerAPI.warn("StoreManager", "onIabPurchaseFinished. Wrong developer playload");
			setPackageState(aInfo.getSku(), BasePackage.State.IDLE);
			if (mBuyOperationCallback != null) {
				mBuyOperationCallback.onOperationFailed();
				mBuyOperationCallback = null;
			}
		} else {
			BasePackage packageStore = getPackageById(aInfo.getSku());
			// A product id that is not in the catalogue is rejected in the same way.
			if (packageStore == null) {
				ReportManagerAPI.warn("StoreManager", "onIabPurchaseFinished. Unknown package ID: " + aInfo.getSku());
				setPackageState(aInfo.getSku(), BasePackage.State.IDLE);
				if (mBuyOperationCallback != null) {
					mBuyOperationCallback.onOperationFailed();
					mBuyOperationCallback = null;
				}
			} else {
				setPackageState(packageStore, BasePackage.State.PENDING_INSTALL);
				// The purchase token goes into the request headers for the download.
				Map<String, String> headers = RequestHeaderProvider.getRequestHeaders(packageStore.getId(), aInfo.getToken());
				InstallPackageTask task = new InstallPackageTask(packageStore, headers, this, this);
				if (mBuyOperationCallback != null) {
					// The buy callback is registered under the install task id so the install's
					// outcome reaches it.
					mPackageOperationCallbacks.put(task.getId(), mBuyOperationCallback);
				}
				mExecutor.execute(task);
			}
		}
	}

	/**
	 * Obtains the ID of the package that is currently undergoing a purchase flow.
	 *
	 * @return package ID
	 */
	private String getCurrentPurchaseFlowPackageId() {
		// The first BUYING entry found is returned; HashMap iteration order is unspecified, so
		// with several BUYING packages any one of them may be picked.
		for (Map.Entry<String, BasePackage.State> entry : mPackageState.entrySet()) {
			if (entry.getValue() == BasePackage.State.BUYING) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Removes the older version of this package (if it exists) and adds the updated version.
	 *
	 * @return true if the package has been added, false if it has been updated
	 */
	private boolean updatePackageAvailable(BasePackage aPackage) {
		// indexOf relies on BasePackage.equals; a replaced package is appended to the end rather
		// than kept at its old index.
		int index = mPackagesList.indexOf(aPackage);
		boolean newPackage = !(index >= 0);
		if (!newPackage) { // update
			mPackagesList.remove(index);
		}
		mPackagesList.add(aPackage);
		return newPackage;
	}

	////// Event subscriptions

	@Override
	public void subscribePackageListEvents(IPackageListListener aListener) {
		// Listener sets are HashSets, so adding the same listener twice registers it once; it
		// stays referenced until unsubscribed.
		mPackageListListeners.add(aListener);
	}

	@Override
	public void unsubscribePackageListEvents(IPackageListListener aListener) {
		mPackageListListeners.remove(aListener);
	}

	@Override
	public void subscribePackageUpdateEvents(IPackageUpdateListener aListener) {
		mPackageUpdateListeners.add(aListener);
	}

	@Override
	public void unsubscribePackageUpdateEvents(IPackageUpdateListener aListener) {
		mPackageUpdateListeners.remove(aListener);
	}

	@Override
	public void subscribeRestorePurchasesStateEvents(IRestorePurchasesStateListener aListener) {
		mRestoreStateListeners.add(aListener);
	}

	@Override
	public void unsubscribeRestorePurchasesStateEvents(IRestorePurchasesStateListener aListener) {
		mRestoreStateListeners.remove(aListener);
	}

	@Override
	public void subscribePackageStateEvents(IPackageStateListener aListener) {
		mPackageStateListeners.add(aListener);
	}

	@Override
	public void unsubscribePackageStateEvents(IPackageStateListener aListener) {
		mPackageStateListeners.remove(aListener);
	}

	@Override
	public void subscribePackageInstallProgressEvents(IPackageInstallProgressListener aListener) {
		mPackageProgressListeners.add(aListener);
	}

	@Override
	public void unsubscribePackageInstallProgressEvents(IPackageInstallProgressListener aListener) {
		mPackageProgressListeners.remove(aListener);
	}

	@Override
	public void subscribeExecutorStatusEvents(IExecutorStateListener aListener) {
		mExecutorStateListeners.add(aListener);
	}

	@Override
	public void unsubscribeExecutorStatusEvents(IExecutorStateListener aListener) {
		mExecutorStateListeners.remove(aListener);
	}

	@Override
	public void unsubscribePackageOperationCallbacks(IPackageOperationCallback aCallback) {
		// Every task entry whose callback is this exact instance is removed, together with a
		// matching pending buy callback; the tasks themselves keep running.
		Iterator<Map.Entry<Integer, IPackageOperationCallback>> it = mPackageOperationCallbacks.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, IPackageOperationCallback> entry = it.next();
			if (entry.getValue() == aCallback) {
				it.remove();
			}
		}
		if (mBuyOperationCallback == aCallback) {
			mBuyOperationCallback = null;
		}
	}

	/**
	 * ITaskListener
	 */

	@Override
	public void onTaskStarted(BasePackageTask aTask) {
		// Executor listeners hear about every task start and finish, whatever the task type.
		for (IExecutorStateListener listener : mExecutorStateListeners) {
			listener.onExecutorStateChanged();
		}
		// Only the first restore task flips the flag and notifies, so restore listeners get one
		// true per restore.
		if (!mIsRestoring && isRestoreTask(aTask)) {
			mIsRestoring = true;
			for (IRestorePurchasesStateListener listener : mRestoreStateListeners) {
				listener.onRestoreStateChanged(true);
			}
		}
	}

	@Override
	public void onTaskFinished(BasePackageTask aTask) {
		for (IExecutorStateListener listener : mExecutorStateListeners) {
			listener.onExecutorStateChanged();
		}
		if (isRestoreTask(aTask)) {
			// The flag stays set while any LoadPurchasesTask or RestorePackageTask remains in the
			// executor, so restore tasks queued by onLoadPurchasesFinished keep the restore
			// reported as running.
			if (!mExecutor.contains(LoadPurchasesTask.class) && !mExecutor.contains(RestorePackageTask.class)) {
				mIsRestoring = false;
				for (IRestorePurchasesStateListener listener : mRestoreStateListeners) {
					listener.onRestoreStateChanged(false);
				}
			}
		}
	}

	/**
	 * Checks if a given task is responsible for handling a restore purchase action
	 */
	private boolean isRestoreTask(BasePackageTask aTask) {
		// These two task types make up a restore; all other tasks leave mIsRestoring alone.
		return aTask instanceof LoadPurchasesTask || aTask instanceof RestorePackageTask;
	}

	/**
	 * ILoadCatalogTaskCallback
	 */

	@Override
	public void onDownloadFinished(Set<BasePackage> aPackages) {
		// Packages missing from the new catalogue are dropped unless installed, so installed
		// content stays listed.
		List<BasePackage> packagesToRemove = new ArrayList<>();
		// Remove from the list all packages which are not present in the new catalogue, unless installed
		for (BasePackage packageStore : mPackagesList) {
			if (!aPackages.contains(packageStore)) {
				if (getPackageState(packageStore.getId()) != BasePackage.State.INSTALLED) {
					packagesToRemove.add(packageStore);
				}
			}
		}
		// removeAll returns true when anything was removed, which starts the refresh flag.
		boolean refresh = mPackagesList.removeAll(packagesToRemove);
		Set<String> pendingPreloadedPackages = new HashSet<>();
		for (BasePackage packageStore : aPackages) {
			if (packageStore.isLocalOnly()) {
				// Local only packages are marked as installed right away
				onInstallationFinished(-1, packageStore);
				refresh = true;
			} else {
				// Each remote package is loaded on its own task, which reports to onLoadFinished,
				// onLoadFailed or onNewUpdateAvailable.
				mExecutor.execute(new LoadPackageTask(packageStore, mLoadPackagesOffline, this));
				// Preloaded packages that are not bundled become candidates for automatic
				// installation in onLoadFinished.
				if (packageStore.isPreloaded() && !StoreUtils.isBundled(packageStore)) {
					pendingPreloadedPackages.add(packageStore.getId());
				}
			}
		}
		// Cleared after dispatching, so only the first catalogue's package loads run offline.
		mLoadPackagesOffline = false;
		if (refresh) {
			for (IPackageListListener listener : mPackageListListeners) {
				listener.onPackageListChanged();
			}
		}
		// Persist packages which need to be installed
		if (!pendingPreloadedPackages.isEmpty()) {
			Set<String> currentPendingPreloadedPackages = Preferences.getPendingPreloadedPackages();
			if (currentPendingPreloadedPackages == null) {
				Preferences.setPendingPreloadedPackages(pendingPreloadedPackages);
			}
		}
	}

	/**
	 * ILoadPackageTaskCallback
	 */

	@Override
	public void onLoadFinished(BasePackage aPackage, boolean aIsBundled) {
		// Blocked packages stay in the list but lose their stickers from the recents.
		if (aPackage.getBlock()) {
			// Blocked packages are removed from the recent stickers
			removeFromRecents(aPackage);
		}
		// List listeners are notified only when the package was not in the list before, not when
		// an entry was replaced.
		boolean listChanged = updatePackageAvailable(aPackage);
		// Automatic actions only apply to packages that are IDLE.
		if (getPackageState(aPackage.getId()) == BasePackage.State.IDLE) {
			if (aIsBundled) {
				// Bundled packages are marked installed directly, with task id -1 and no callback.
				onInstallationFinished(-1, aPackage);
			} else if (aPackage.isPreloaded()) {
				Set<String> pendingPreloadedPackages = Preferences.getPendingPreloadedPackages();
				// A preloaded package is installed only if it is still in the pending set and no
				// install task for it is already in the executor; the task built here only serves
				// the contains check.
				if (pendingPreloadedPackages != null && pendingPreloadedPackages.contains(aPackage.getId()) &&
						!mExecutor.contains(new InstallPackageTask(aPackage, null, null, null))) {
					// installPackage rejects non-free packages, so only free preloaded packages
					// install this way.
					installPackage(aPackage.getId());
				}
			}
		}
		if (listChanged) {
			for (IPackageListListener listener : mPackageListListeners) {
				listener.onPackageListChanged();
			}
		}
	}

	@Override
	public void onLoadFailed(BasePackage aPackage) {
		// Removing the in-memory state first makes the next call see a change, so listeners are
		// told and any persisted installed entry for the package is dropped.
		mPackageState.remove(aPackage.getId());
		setPackageState(aPackage, BasePackage.State.IDLE);
		// Listeners hear about the list only when the package was actually in it.
		if (mPackagesList.remove(aPackage)) {
			for (IPackageListListener listener : mPackageListListeners) {
				listener.onPackageListChanged();
			}
		}
	}

	@Override
	public void onNewUpdateAvailable(BasePackage aPackage) {
		// Mandatory updates start at once, with no callback and no notice to update listeners;
		// optional ones are held and announced.
		if (aPackage.getMandatoryUpdate()) {
			setPackageState(aPackage, BasePackage.State.PENDING_INSTALL);
			mExecutor.execute(new UpdatePackageTask(aPackage, this, this));
		} else {
			mUpdatesAvailable.put(aPackage.getId(), aPackage);
			for (IPackageUpdateListener listener : mPackageUpdateListeners) {
				listener.onNewUpdate(aPackage.getId());
			}
		}
	}

	/**
	 * Install, update and uninstall task callbacks
	 */

	@Override
	public void onInstallationStarted(BasePackage aPackage) {
		// Progress starts at 0 so getPackageInstallProgress stops reporting 100 while the download
		// runs.
		mPackageInstallProgress.put(aPackage.getId(), 0);
		setPackageState(aPackage, BasePackage.State.INSTALLING);
	}

	@Override
	public void onInstallationFinished(int aTaskId, BasePackage aPackage) {
		mPackageInstallProgress.remove(aPackage.getId());
		// The installed package object replaces the catalogue entry, so the version persisted next
		// is the installed one.
		updatePackageAvailable(aPackage);
		setPackageState(aPackage, BasePackage.State.INSTALLED);
		// An installed preloaded package is no longer pending, so onLoadFinished will not try to
		// install it again.
		removeFromPendingPreloadedList(aPackage);
		// Task id -1, used for local and bundled packages, has no entry and needs no callback.
		if (mPackageOperationCallbacks.containsKey(aTaskId)) {
			IPackageOperationCallback callback = mPackageOperationCallbacks.get(aTaskId);
			if (callback != null) {
				callback.onOperationFinished();
			}
			mPackageOperationCallbacks.remove(aTaskId);
		}
	}

	@Override
	public void onInstallationFailed(int aTaskId, BasePackage aPackage) {
		mPackageInstallProgress.remove(aPackage.getId());
		// A failed install returns to IDLE, which also removes any persisted installed entry.
		setPackageState(aPackage, BasePackage.State.IDLE);
		if (mPackageOperationCallbacks.containsKey(aTaskId)) {
			IPackageOperationCallback callback = mPackageOperationCallbacks.get(aTaskId);
			if (callback != null) {
				callback.onOperationFailed();
			}
			mPackageOperationCallbacks.remove(aTaskId);
		}
	}

	/**
	 * Removes a given package from the pending preloaded list
	 */
	private void removeFromPendingPreloadedList(BasePackage aPackage) {
		// Only preloaded packages can be in the pending set.
		if (aPackage.isPreloaded()) {
			// A null set means none was ever stored, so there is nothing to remove.
			Set<String> pendingPreloadedPackages = Preferences.getPendingPreloadedPackages();
			if (pendingPreloadedPackages != null) {
				if (pendingPreloadedPackages.contains(aPackage.getId())) {
					pendingPreloadedPackages.remove(aPackage.getId());
					Preferences.setPendingPreloadedPackages(pendingPreloadedPackages);
				}
			}
		}
	}

	@Override
	public void onUpdateStarted(BasePackage aPackage) {
		// Progress is reset to 0 for the update in the same way as for an install.
		mPackageInstallProgress.put(aPackage.getId(), 0);
		setPackageState(aPackage, BasePackage.State.UPDATING);
	}

	@Override
	public void onUpdateFinished(int aTaskId, BasePackage aPackage) {
		// An update can make a package blocked, in which case its stickers are purged from the
		// recents.
		if (aPackage.getBlock()) {
			// Blocked packages are removed from the recent stickers
			removeFromRecents(aPackage);
		}
		// The held offer is used up, so isUpdateAvailable turns false.
		mUpdatesAvailable.remove(aPackage.getId());
		mPackageInstallProgress.remove(aPackage.getId());
		// The updated package object replaces the old entry in the list before its version is
		// persisted.
		updatePackageAvailable(aPackage);
		setPackageState(aPackage, BasePackage.State.INSTALLED);
		if (mPackageOperationCallbacks.containsKey(aTaskId)) {
			IPackageOperationCallback callback = mPackageOperationCallbacks.get(aTaskId);
			if (callback != null) {
				callback.onOperationFinished();
			}
			mPackageOperationCallbacks.remove(aTaskId);
		}
	}

	@Override
	public void onUpdateFailed(int aTaskId, BasePackage aPackage) {
		mPackageInstallProgress.remove(aPackage.getId());
		// A failed update puts the package back to INSTALLED, re-adding the persisted entry that
		// leaving INSTALLED removed; the offer in mUpdatesAvailable is kept, so updatePackage can
		// be retried.
		setPackageState(aPackage, BasePackage.State.INSTALLED);
		if (mPackageOperationCallbacks.containsKey(aTaskId)) {
			IPackageOperationCallback callback = mPackageOperationCallbacks.get(aTaskId);
			if (callback != null) {
				callback.onOperationFailed();
			}
			mPackageOperationCallbacks.remove(aTaskId);
		}
	}

	@Override
	public void onUninstallStarted(BasePackage aPackage) {
		// UNINSTALLING is not INSTALLED, so the persisted installed entry is removed here already.
		setPackageState(aPackage, BasePackage.State.UNINSTALLING);
	}

	@Override
	public void onUninstallFinished(BasePackage aPackage) {
		// The package stays in mPackagesList as IDLE; its held update is dropped and its stickers
		// leave the recents.
		mUpdatesAvailable.remove(aPackage.getId());
		setPackageState(aPackage, BasePackage.State.IDLE);
		removeFromRecents(aPackage);
	}

	/**
	 * ILoadPurchasesTaskCallback
	 */

	@Override
	public void onLoadPurchasesFinished(int aTaskId, List<Purchase> aPurchases) {
		// The callback is taken out at once and re-registered under each restore task id, so it
		// may get one result per restored package.
		IPackageOperationCallback callback = mPackageOperationCallbacks.remove(aTaskId);
		boolean restoreStarted = false;
		for (Purchase purchase : aPurchases) {
			BasePackage.State state = getPackageState(purchase.getSku());
			// Purchases already installed are skipped; purchases with a wrong payload or an
			// unknown product id are logged and skipped.
			if (state != BasePackage.State.INSTALLED) {
				if (!getDeviceId().equals(purchase.getDeveloperPayload())) {
					ReportManagerAPI.warn("StoreManager", "onRestorePurchasesFinished. Wrong developer playload");
				} else {
					BasePackage packageStore = getPackageById(purchase.getSku());
					if (packageStore == null) {
						ReportManagerAPI.warn("StoreManager", "onRestorePurchasesFinished. Unknown package ID: " + purchase.getSku());
					} else {
						setPackageState(packageStore, BasePackage.State.PENDING_INSTALL);
						Map<String, String> headers = RequestHeaderProvider.getRequestHeaders(packageStore.getId(), purchase.getToken());
						// Each restore runs as its own task, carrying the purchase token in its
						// headers like a normal purchase install.
						RestorePackageTask task = new RestorePackageTask(packageStore, headers, this, this);
						if (callback != null) {
							mPackageOperationCallbacks.put(task.getId(), callback);
						}
						mExecutor.execute(task);
						restoreStarted = true;
					}
				}
			}
		}
		// If nothing needed restoring the callback finishes at once, since no task will report for
		// it.
		if (!restoreStarted && callback != null) {
			callback.onOperationFinished();
		}
	}

	@Override
	public void onLoadPurchasesFailed(int aTaskId) {
		// A failed purchase query fails the callback, which is then dropped.
		if (mPackageOperationCallbacks.containsKey(aTaskId)) {
			IPackageOperationCallback callback = mPackageOperationCallbacks.get(aTaskId);
			if (callback != null) {
				callback.onOperationFailed();
			}
			mPackageOperationCallbacks.remove(aTaskId);
		}
	}

	/**
	 * Internal class to store a bounded list of recently used stickers.
	 * <p/>
	 * Stickers are returned in a last-in first-out manner, and duplicates are automatically removed.
	 */
	private static class RecentStickersList extends CopyOnWriteArrayList<Sticker> {

		/**
		 * The capacity, set once by the constructor.
		 */
		private int mSize = 0;

		public RecentStickersList(int aSize) {
			mSize = aSize;
		}

		/**
		 * Synchronized so the contains-and-modify steps of concurrent add calls cannot interleave;
		 * equality is Sticker.equals.
		 */
		@Override
		public synchronized boolean add(Sticker object) {
			if (contains(object)) {
				// A duplicate is removed and inserted again at the front, so the size stays the
				// same.
				remove(object);
				super.add(0, object);
			} else {
				// For example, with capacity 10 and 10 entries, index 9 (the oldest) is removed
				// before the new sticker goes to index 0.
				if (size() == mSize) {
					remove(mSize - 1);
				}
				super.add(0, object);
			}
			return true;
		}
	}
}
