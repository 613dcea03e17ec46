/*
 * Runs a dynamic ad placement icon on top of the banner controller. A load can carry a nested
 * interstitial or rewarded full-screen ad, which is precached. The icon is presented only when the
 * load state is AD_READY and either the ad is a plain Dap creative or its full-screen ad reports
 * itself available. After presentation, dismissal options parsed from the ad decide whether a
 * handler-posted runnable later auto-closes the icon or reveals a close button; this timer pauses
 * while the container is hidden and resumes with the remaining time. Delegate callbacks for the
 * full-screen ad are filtered by shouldNotify.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

public class DAPController extends BaseBannerController
		implements DAPDelegateListener, DAPFullScreenAdDelegate {
	private static final String DAP = "DAP";
	private static final String LOG_TAG = "DAPController";
	private DAPDelegate mDAPDelegate;
	/**
	 * endAdVisibleTime drops appearance durations shorter than this, so an icon shown for under
	 * one second produces no appeared-ad report.
	 */
	private static final long MINIMUM_APPEARED_AD_THRESHOLD_MS = 1000;
	/**
	 * Long.MAX_VALUE means no appearance is being timed: an end call without a begin gives a
	 * negative duration, which is below the threshold and goes unreported.
	 */
	private long mAppearedStartTime = Long.MAX_VALUE;
	private String title;
	private String subTitle;
	/**
	 * Cleared by hideCloseButton and set by showCloseButton; isCloseAllowed reports it.
	 */
	private boolean mCloseAllowed = true;
	/**
	 * One fixed Runnable instance, so removeCallbacks in stopDismissal can find and cancel exactly
	 * what scheduleDismissal or resumeDismissal posted.
	 */
	private final Runnable mDismissDelayRunnable = this::triggerDismissalEvent;
	/**
	 * Absolute wall-clock deadline of the pending dismissal; zero or less means none is scheduled,
	 * which resumeDismissal checks.
	 */
	private long mNextScheduledDismissalTimeInMs;
	/**
	 * Replaced on every presentDAPIcon from the presented ad's DISMISSAL_OPTIONS content.
	 */
	private DismissalOptions mDismissalOptions;

	private String mSurfaceName;
	/**
	 * Set only just before a full-screen ad is created, then passed to the delegate's
	 * onLoadedFullScreenAd.
	 */
	private Boolean isRewardedAd;
	/**
	 * Non-null only from its creation in loadFullScreenAdIfExists until
	 * destroyFullScreenAdIfExists clears it; many checks below treat null as "no full-screen ad".
	 */
	private BaseDAPFullScreenAd baseFullScreenAd;

	/**
	 * The timestamp of when the current ad was surfaced (in ms)
	 */
	private long mDisplayStartTime;

	public DAPController(final Activity activity, final BannerControllerParameters dependencies) {
		super(activity, dependencies);
		AdLog.m(LOG_TAG, "constructor called " + getAdSlotName() + " ", getActivityContext());

		// Options built from a null config, so visibility and dismissal code can query
		// mDismissalOptions before any ad has been presented.
		mDismissalOptions = new DismissalOptions(null);
		mDisplayStartTime = 0L;
		mNextScheduledDismissalTimeInMs = 0L;
	}

	/**
	 * @return The surface name associated with the {@link DAPController}.
	 */
	public String getSurfaceName() {
		return mSurfaceName;
	}

	@Override
	protected void reportImpression() {
		super.reportImpression();
		// The surfaced impression needs a surface name; without one only the base impression is
		// reported and a warning is logged.
		if (!TextUtils.isEmpty(mSurfaceName)) {
			// Placeholder sent when there is no creative adapter to ask for its network type.
			String networkType = "networkType_missing";
			if (mCreativeAdapter != null) {
				networkType = mCreativeAdapter.getNetworkType();
			}
			getReportService().reportImpressionSurfaced(mAdResult.ad, networkType, mSurfaceName, 0);
		} else {
			AdLog.w(LOG_TAG, "Empty surfaceName passed. You should be passing a non-empty surfaceName.");
		}
	}

	/**
	 * Called from presentDAPIcon before the base presentation, so it reads the queued result and
	 * adapter; the duration is the time since mLoadStartTime. With no queued adapter the string
	 * fields stay empty.
	 */
	protected void reportAttemptDAP() {
		long duration = System.currentTimeMillis() - mLoadStartTime;
		if (mQueuedAdResult != null) {
			String creativeLineItemType = "";
			String creativeId = "";
			String networkType = "";
			String creativeLineItemName = "";
			if (mQueuedCreativeAdapter != null) {
				networkType = mQueuedCreativeAdapter.getNetworkType();
				creativeId = mQueuedCreativeAdapter.getNetworkLineItemId();
				creativeLineItemName = mQueuedCreativeAdapter.getNetworkLineItemName();
				creativeLineItemType = mQueuedCreativeAdapter.getCreativeId();
			}
			getReportService().reportAttemptDAP(mQueuedAdResult.ad, mSurfaceName, creativeId,
					creativeLineItemName, networkType, creativeLineItemType, duration);
		}
	}

	@Override
	protected void reportFailedAd(AdEvent.FailedAdCause cause, String errorMessage) {
		reportFailedAd(cause, errorMessage, mSurfaceName);
	}

	/**
	 * Sets the DAPDelegate object that can be used as callback interface when certain methods are called.
	 */
	@Override
	public void setDelegate(final DAPDelegate DAPDelegate) {
		mDAPDelegate = DAPDelegate;
	}

	@Override
	public float getVolumeForExpandedBannerAd() {
		if (mDAPDelegate != null) {
			return mDAPDelegate.getVolumeForExpandedDAPAd(this);
		}
		// Full volume is the default when no delegate is set.
		return 1.0f;
	}

	@Override
	protected void notifyDelegateClickedAd() {
		if (mDAPDelegate != null) {
			mDAPDelegate.onClickedDAPIcon(this);
		}
	}

	@Override
	protected void notifyDelegateFailedAd() {
		if (mDAPDelegate != null) {
			mDAPDelegate.onFailedDAPIcon(this);
		}
	}

	@Override
	protected void notifyDelegateFailedMemoryThreshold(String error) {
		if (mDAPDelegate != null) {
			mDAPDelegate.onFailedMemoryThreshold(error, getAdSlotName());
		}
	}

	@Override
	protected void notifyDelegateDisplayedAd() {
		if (mDAPDelegate != null) {
			mDAPDelegate.onDisplayedDAPIcon(this);
		}
	}

	@Override
	protected void notifyDelegateLoadedAd() {
		if (mDAPDelegate != null) {
			mDAPDelegate.onLoadedDAPIcon(this);
		}
	}

	@Override
	protected ImageCreativeAdapter.PlacementType getPlacementType() {
		return ImageCreativeAdapter.PlacementType.DynamicAdPlacement;
	}

	@Override
	public int getDefaultRotationInterval() {
		return getConfiguration().getDefaultDapRotationInterval();
	}

	@Override
	protected LineItem.AdCreativeType getAdCreativeType(LineItem lineItem) {
		return lineItem != null ? lineItem.getSubTypeAdCreativeType() : null;
	}

	/**
	 * Unlike Banners there is only one method controlling the visibility of the Icon.
	 */
	@Override
	protected void presentAd() {
		// Title and subtitle come from the queued adapter's content, so getTitle and getSubTitle
		// reflect the ad about to show.
		if (mQueuedCreativeAdapter != null && mQueuedCreativeAdapter.getAdContent() != null) {
			AdContent adContents = mQueuedCreativeAdapter.getAdContent();
			updateWithAdContent(adContents);
		}
		loadFullScreenAdIfExists();

		// With a full-screen ad still precaching, isReadyToShowIcon is false, and the icon is
		// presented later from onLoadedFullScreenAd or onAdContainerVisible.
		if (isReadyToShowIcon() && mDisplayState == BaseBannerController.Banner.DisplayState.READY_TO_ROTATE) {
			//only set up when display lifecycle state is in READY_TO_ROTATE
			presentDAPIcon();
		} else {
			// Not presenting yet, but the queued result becomes current so reporting and dismissal
			// lookups refer to the new ad.
			mAdResult = mQueuedAdResult;
		}
	}

	@Override
	protected void loadAd() {
		// Destroy existing CreativeAdapters possibly because rotation was fired
		destroyCreativeAdapter();
		// A rotation starts a new load, so the previous ad's full-screen ad is destroyed along
		// with its creative adapter.
		destroyFullScreenAdIfExists();

		if (!TextUtils.isEmpty(mSurfaceName)) {
			addTargetingParameter("user.surface_name", new AdTargetingValue(mSurfaceName));
		}

		super.loadAd();
	}

	protected void notifyDelegateDismissAd() {
		if (mDAPDelegate != null) {
			mDAPDelegate.onDismissedDAPIcon(this);
		}
	}

	private boolean isDapWithoutFullScreenAd() {
		// True if either the queued or the current ad is a plain Dap creative and no full-screen
		// ad object exists.
		boolean isDap = (mQueuedAdResult != null && mQueuedAdResult.ad != null && LineItem.AdCreativeType.Dap == mQueuedAdResult.ad.getAdCreativeType())
				|| (mAdResult != null && mAdResult.ad != null && LineItem.AdCreativeType.Dap == mAdResult.ad.getAdCreativeType());
		return baseFullScreenAd == null && isDap;
	}

	private boolean isDapWithFullScreenAdAvailable() {
		return baseFullScreenAd != null && baseFullScreenAd.isAvailable();
	}

	private boolean isReadyToShowIcon() {
		// Example: a DapWithFullscreenAd whose precache has not finished has baseFullScreenAd
		// non-null but unavailable, so this is false even in AD_READY.
		return this.mLoadState == BaseBannerController.Banner.LoadState.AD_READY
				&& (isDapWithoutFullScreenAd() || isDapWithFullScreenAdAvailable());
	}

	/**
	 * Tries to load the interstitial Ad and populates appropriate
	 * delegate callbacks.
	 * Called from {@link #presentAd()}
	 */
	private void loadFullScreenAdIfExists() {

		// Destroying first keeps at most one full-screen ad alive per controller.
		destroyFullScreenAdIfExists();
		if (mQueuedAdResult != null && mQueuedAdResult.ad != null
				&& mQueuedAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.DapWithFullscreenAd) {
			AdContent adContent = getFullScreenAdContents(mQueuedAdResult.ad);

			if (adContent == null) {
				return;
			}

			// A sub type that maps to no slot type, or to one other than Interstitial or Rewarded,
			// leaves baseFullScreenAd null.
			LineItem.AdSlotType adSlotType = LineItem.AdSlotType.getByKey(adContent.getSubType());
			if(adSlotType == null) {
				return;
			}

			switch (adSlotType) {
				case Interstitial:
					isRewardedAd = false;
					// The controller is passed as the full-screen delegate, so the ad's load,
					// display and dismiss events come back to the callbacks below; precache starts
					// loading right away.
					baseFullScreenAd = new DAPInterstitialAd((Activity) getActivityContext(), adContent.getPayload(), this);
					baseFullScreenAd.precache();
					break;
				case Rewarded:
					isRewardedAd = true;
					baseFullScreenAd = new DAPRewardedAd((Activity) getActivityContext(), adContent.getPayload(), this);
					baseFullScreenAd.precache();
					break;
				default:
					break;
			}
		}
	}

	private void updateWithAdContent(AdContent adContents) {
		//update title and subtitle
		title = adContents.getOfferText();
		subTitle = adContents.getOfferSubText();
	}

	public String getTitle() {
		return title;
	}

	public String getSubTitle() {
		return subTitle;
	}

	/**
	 * This method returns the full Screen AdContent
	 */
	private AdContent getFullScreenAdContents(LineItem ad) {
		// Returns the first DAP_ASSET content in list order, or null if there is none.
		for (AdContent adContent : ad.getAdContents()) {
			//Retrieve Ad Content which corresponds to full Screen Ad creative.
			if (adContent.getContentClass() == AdContent.ContentClass.DAP_ASSET) {
				return adContent;
			}
		}

		return null;
	}

	private AdContent getDismissalOptionsContents(LineItem ad) {
		for (AdContent adContent : ad.getAdContents()) {
			if (adContent.getContentClass() == AdContent.ContentClass.DISMISSAL_OPTIONS) {
				return adContent;
			}
		}

		return null;
	}

	private DismissalOptions getDismissalOptions(final AdSlotResult adSlotResult) {
		if(adSlotResult != null && adSlotResult.ad != null) {
			final AdContent dismissalOptionsContents = getDismissalOptionsContents(adSlotResult.ad);
			// A missing options content or payload gives an empty config string; null is used only
			// when there is no ad at all.
			final String optionsConfig = dismissalOptionsContents != null && dismissalOptionsContents.getPayload() != null ?
					dismissalOptionsContents.getPayload() : "";

			return new DismissalOptions(optionsConfig);
		}
		else {
			return new DismissalOptions(null);
		}
	}

	@Override
	public void onFailedMemoryThresholdFullScreenAd(String error, String adSlotName) {
		// Each full-screen callback is forwarded only if a delegate exists and shouldNotify
		// accepts the event.
		if(mDAPDelegate != null && shouldNotify()) {
			mDAPDelegate.onFailedMemoryThreshold(error, adSlotName);
		}
	}

	@Override
	public void onDisplayedFullScreenAd() {
		if (mDAPDelegate != null && shouldNotify()) {
			mDAPDelegate.onDisplayedFullScreenAd(this);
		}
	}

	@Override
	public void onClickedFullScreenAd() {
		if (mDAPDelegate != null && shouldNotify()) {
			mDAPDelegate.onClickedFullScreenAd(this);
		}
	}

	@Override
	public void onFailedToDisplayFullScreenAd() {
		// The adapter is torn down before notifying, but the full-screen ad is destroyed only
		// afterwards, because shouldNotify still reads its delegate flag and surface name.
		destroyCreativeAdapter();
		if (mDAPDelegate != null && shouldNotify()) {
			mDAPDelegate.onFailedToDisplayFullScreenAd(this);
		}
		destroyFullScreenAdIfExists();
	}

	@Override
	public void onFailedToLoadFullScreenAd() {
		if (mDAPDelegate != null && shouldNotify()) {
			mDAPDelegate.onFailedToLoadFullScreenAd(this);
		}
		destroyCreativeAdapter();
		destroyFullScreenAdIfExists();
		// Dropping to IDLE stops a pending presentAd from showing an icon that has no full-screen
		// ad, then rotation fetches a replacement.
		updateLoadStateToIdleToPreventPresentAd();

		startRotation();
	}

	@Override
	public void onLoadedFullScreenAd() {
		// This is the deferred presentation: if the controller was waiting in READY_TO_ROTATE with
		// an AD_READY load, the icon is shown as soon as its full-screen ad is loaded.
		if (mDisplayState == BaseBannerController.Banner.DisplayState.READY_TO_ROTATE && mLoadState == BaseBannerController.Banner.LoadState.AD_READY) {
			presentDAPIcon();
		}
		if (mDAPDelegate != null && shouldNotify()) {
			mDAPDelegate.onLoadedFullScreenAd(this, isRewardedAd);
		}
	}

	@Override
	public void onDismissedFullScreenAd(boolean isReward) {
		destroyCreativeAdapter();
		if (mDAPDelegate != null && shouldNotify()) {
			mDAPDelegate.onDismissedFullScreenAd(this, isReward);
		}
		destroyFullScreenAdIfExists();
		/*Rotate only if no ad is currently loading*/
		if (mLoadState != BaseBannerController.Banner.LoadState.LOADING_AD) {
			stopRotation();
			updateLoadStateToIdleToPreventPresentAd();
			rotate();
		}
	}

	@Override
	public float getVolumeForExpandedDAPAd() {
		if (mDAPDelegate != null) {
			return mDAPDelegate.getVolumeForExpandedDAPAd(this);
		}
		return 1.0f;
	}

	@Override
	public void destroy() {
		// The full-screen ad is released before the base controller tears down the rest.
		destroyFullScreenAdIfExists();
		super.destroy();
	}

	private void destroyFullScreenAdIfExists() {
		if (baseFullScreenAd != null) {
			baseFullScreenAd.destroy();
			baseFullScreenAd = null;
		}
	}

	@Override
	public void onDestroyFullScreenAd() {
		destroyAndRotate();
	}

	public IncentivizedReward reward() {
		// Returns null when there is no full-screen ad.
		if (baseFullScreenAd != null) {
			return baseFullScreenAd.reward();
		} else {
			return null;
		}
	}

	@Override
	public boolean openFullscreenAd() {
		if (baseFullScreenAd != null) {
			// true only means show was requested on an existing full-screen ad, not that it was
			// available.
			baseFullScreenAd.show((Activity) getActivityContext(), mSurfaceName);
			return true;
		}
		return false;
	}


	public BaseDAPFullScreenAd getBaseFullScreenAd() {
		return baseFullScreenAd;
	}

	public void precache() {
		// Starts a rotation to load an ad unless mIsPrecache is already set.
		if (!mIsPrecache) {
			rotate();
		}
	}

	@Override
	public void onAdContainerVisible(AdContainer adContainer) {
		// An icon already displayed is left alone, so repeated visibility events do not restart
		// timing or dismissal.
		if (mDisplayState == BaseBannerController.Banner.DisplayState.DISPLAYED_AD) {
			return;
		}

		// A null creative adapter while ready means the icon was torn down, for example after a
		// full-screen ad finished, so it is presented again instead of resuming the old one.
		if (isReadyToShowIcon() && isFirstShowAfterFullscreenAdLoaded()) {
			/*
			 * In cases when we hide the icon in {#onAdContainerHidden} we need a way to
			 * know we need to presentAd again when we show the icon here. In other cases
			 * this callback won't be triggered after fullscreen ad has loaded or fullscreen
			 * ad has been dismissed.
			 */
			updateDisplayStateToReadyToRotateToPresentIcon();
			presentDAPIcon();
			return;
		}

		super.onAdContainerVisible(adContainer);

		// Appearance timing and the paused dismissal timer restart only for an ad whose icon can
		// actually show.
		if (isDapWithoutFullScreenAd() || isDapWithFullScreenAdAvailable()) {
			beginAdVisibleTime();
			mDisplayState = BaseBannerController.Banner.DisplayState.DISPLAYED_AD;
			if (mDismissalOptions.shouldScheduleDismissal()) {
				resumeDismissal();
			}
		}
	}

	@Override
	public void onAdContainerHidden(AdContainer adContainer) {
		// stopDismissal keeps mNextScheduledDismissalTimeInMs, so resumeDismissal can continue
		// with the remaining time when the container becomes visible again.
		if (mDisplayState == BaseBannerController.Banner.DisplayState.DISPLAYED_AD) {
			stopDismissal();
		}

		super.onAdContainerHidden(adContainer);

	}

	public LoadedAdDetails getFullScreenLoadedAdDetails() {
		if (baseFullScreenAd != null) {
			return baseFullScreenAd.getLoadedAdDetails();
		}

		return null;
	}

	/*
	 *  This helps us differentiate whether we are showing the dap icon
	 * for the first time or not.
	 */
	private boolean isFirstShowAfterFullscreenAdLoaded() {
		// The adapter is null after destroyCreativeAdapter, which runs when a full-screen ad is
		// dismissed or fails.
		return mCreativeAdapter == null;
	}

	/*
	 * Here we update the variable to allow the call to {@link BaseBanner#presentAd}
	 * to actually trigger the show of DAP icon.
	 */
	private void updateDisplayStateToReadyToRotateToPresentIcon() {
		// presentAd only presents the icon in READY_TO_ROTATE, so this state is forced before
		// presenting from a visibility event.
		mDisplayState = BaseBannerController.Banner.DisplayState.READY_TO_ROTATE;
	}

	public void setSurfaceName(String surfaceName) {
		this.mSurfaceName = surfaceName;
	}

	private void destroyAndRotate() {
		// Used when the full-screen ad reports its own destruction: everything is cleared and a
		// new ad is requested immediately.
		destroyCreativeAdapter();
		destroyFullScreenAdIfExists();
		stopRotation();
		updateLoadStateToIdleToPreventPresentAd();
		rotate();
	}

	private boolean shouldNotify() {
		// Without a full-screen ad every event is forwarded. Otherwise the ad must have no non-DAP
		// delegate and a matching surface name. Example: a full-screen ad shown on surface "home"
		// while this controller's surface is "shop" gives false.
		return baseFullScreenAd == null || (!baseFullScreenAd.hasNonDapDelegate() && surfaceNameMatches());
	}

	private boolean surfaceNameMatches() {
		// A full-screen ad with an empty surface name matches any controller surface.
		if(baseFullScreenAd != null && !TextUtils.isEmpty(baseFullScreenAd.getSurfaceName())) {
			return baseFullScreenAd.getSurfaceName().equals(mSurfaceName);
		}

		return true;
	}

	private void updateLoadStateToIdleToPreventPresentAd() {
		mLoadState = BaseBannerController.Banner.LoadState.IDLE;
	}

	@Override
	protected void destroyCreativeAdapter() {
		// endAdVisibleTime returns early when mCreativeAdapter is null, so the timer and the
		// appearance report are handled before the base teardown.
		cancelDismissal();
		endAdVisibleTime();
		super.destroyCreativeAdapter();
	}

	@Override
	protected void beginAdVisibleTime() {
		if (mCreativeAdapter == null) {
			return;
		}

		//If rotation time is still not up, we need to start showing the Ad.
		// Otherwise, controller will rotate on the change of visibility and we don't
		// need to update impression again.
		if (mNextScheduledRotationTimeInMs != 0
				&& mNextScheduledRotationTimeInMs < System.currentTimeMillis()
				&& mDisplayState == BaseBannerController.Banner.DisplayState.READY_TO_ROTATE) {
			return;
		}
		mAppearedStartTime = System.currentTimeMillis();
	}

	@Override
	protected void endAdVisibleTime() {
		if (mCreativeAdapter == null) {
			return;
		}

		// Example: begun at 10,000 ms and ended at 10,750 ms gives 750 ms, which is under the
		// threshold and not reported; the start time then resets to the sentinel.
		long appearedDuration = System.currentTimeMillis() - mAppearedStartTime;
		if (mAdResult != null && mAdResult.ad != null) {
			if (appearedDuration >= MINIMUM_APPEARED_AD_THRESHOLD_MS) {
				getReportService().reportAppearedAd(mAdResult.ad, appearedDuration);
			}
		}
		mAppearedStartTime = Long.MAX_VALUE;
	}


	private void scheduleDismissal() {
		int delayInSecond = mDismissalOptions.getTimeDelayInSeconds();
		cancelDismissal();
		// Multiplying by a long keeps large second counts from overflowing int; for example, 5 s
		// gives 5000 ms and a deadline of now + 5000.
		long toDelay = delayInSecond * 1000L;
		mNextScheduledDismissalTimeInMs = System.currentTimeMillis() + toDelay;

		AdLog.i(LOG_TAG, String.format("Scheduling %s dismissal in %ds", mDismissalOptions.getDismissalType(), delayInSecond));

		getHandler().postDelayed(mDismissDelayRunnable, toDelay);
	}

	private void stopDismissal() {
		// Any pause or cancel also hides the close button, so it reappears only when
		// triggerDismissalEvent runs again.
		hideCloseButton();
		getHandler().removeCallbacks(mDismissDelayRunnable);
	}

	private void cancelDismissal() {
		stopDismissal();
		// Cancelling, unlike stopping, clears the deadline, so resumeDismissal will not reschedule
		// it.
		mNextScheduledDismissalTimeInMs = 0;
	}

	public void dismissDAPIcon() {
		AdLog.i(LOG_TAG, "Dismiss DAP Icon");
		if (mAdResult != null && mAdResult.ad != null) {
			// The reported duration runs from presentDAPIcon to this dismissal.
			getReportService().reportDismissedAd(mAdResult.ad,
					System.currentTimeMillis() - mDisplayStartTime, mDismissalOptions.getDismissalType());
		} else {
			AdLog.i(LOG_TAG, "Failed to reportDismissedAd: mAdResult or mAdResult.ad is null");
		}
		if (mCreativeAdapter != null) {
			mCreativeAdapter.onAdHidden();
		}
		destroyCreativeAdapter();
		// The container is closed after the adapter is destroyed, and the delegate hears of it
		// last.
		mAdContainer.closeAd();
		notifyDelegateDismissAd();
	}

	private void resumeDismissal() {
		if (mNextScheduledDismissalTimeInMs <= 0) {
			// no dismissal scheduled
			return;
		}

		stopDismissal();

		// Example: deadline 20,000 ms and now 23,000 ms gives max(0, -3000) = 0, so the runnable
		// is posted to run immediately and nothing is logged.
		long nextScheduledDelay = Math.max(0, mNextScheduledDismissalTimeInMs - System.currentTimeMillis());

		if (nextScheduledDelay > 0) {
			AdLog.i(LOG_TAG,
					String.format("Resume %s dismissal for %dms", mDismissalOptions.getDismissalType(), nextScheduledDelay));
		}

		getHandler().postDelayed(mDismissDelayRunnable, nextScheduledDelay);
	}


	@Override
	public void setCloseAllowed(DismissalOptions.CloseButtonPosition position) {
		if (mCreativeAdapter != null) {
			mCreativeAdapter.onCloseAllowedChanged(position);
		}
	}

	@Override
	public boolean isCloseAllowed() {
		return mCloseAllowed;
	}

	private void hideCloseButton() {
		mCloseAllowed = false;
		setCloseAllowed(DismissalOptions.CloseButtonPosition.NONE);
	}

	private void showCloseButton(DismissalOptions.CloseButtonPosition position) {
		mCloseAllowed = true;
		setCloseAllowed(position);
	}

	private void triggerDismissalEvent() {
		// mDismissalOption type may have changed after the scheduled dismissal was set, handle both
		switch (mDismissalOptions.getDismissalType()) {
			case AUTO_CLOSE:
				dismissDAPIcon();
				break;
			case USER_INITIATED:
				showCloseButton(mDismissalOptions.getCloseButtonPosition());
				break;
			default:
				break;
		}
	}

	private void presentDAPIcon() {
		// The attempt report reads the queued ad before the base presentation; the dismissal
		// options are read from mAdResult afterwards, so they come from the ad just shown.
		reportAttemptDAP();
		super.presentAd();
		mDisplayStartTime = System.currentTimeMillis();
		mDismissalOptions = getDismissalOptions(mAdResult);
		if (mDismissalOptions.shouldScheduleDismissal()) {
			scheduleDismissal();
		}
	}

	@Override
	public String determineAdUnitFormat(CreativeAdapter creativeAdapter) {
		return DAP;
	}

	@Override
	protected float getOpacityForAd(LineItem lineItem) {
		// DAP ads always get zero opacity, whatever the line item says.
		return 0;
	}

	@Override
	public boolean isAdaptiveRotateEnabled() {
		return false;
	}

	@Override
	public boolean isBannerHiddenLoadEnabled() {
		return true;
	}

	@Override
	public boolean isBannerSideLoadEnabled() {
		return false;
	}
}
