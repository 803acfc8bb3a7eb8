/*
 * Shows one ad inside a LinearLayout as either a native view or an MRAID web view, and reports how
 * long it was on screen. configure stores the ad and its manager, then an AsyncTask reads the ad's
 * native config off the main thread. If that config parses and validates, a NativeView is added.
 * Otherwise a web view wrapper is added, the MRAID file is copied in the background, the page is
 * loaded, and MRAID is injected if the page lacks it. didAppear and didDisappear (or detaching)
 * bracket each visible period and post an impression. Most asynchronous callbacks re-check
 * mDisposed so late work is dropped after dispose.
 */
package fi.selbenix.ads;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Process;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.LinearLayout;

import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ad view that can be added to a view hierarchy.
 * <p/>
 * Be sure to first call configure after attaching the ad view. The ad view can only be configured once. When the view is visible, be sure to call didAppear. When the
 * view is about to become invisible, be sure to call didDisappear. To prevent leaks, dispose API can be called when an ad view is no longer needed. Failing to do so
 * will result in an exception when the instance is finalized. Finally, ad views should not be reused.
 */
public class AdView extends LinearLayout {
  /**
   * Ad configuration feature level that this library can support.
   */
  private static final int AD_CONFIG_FEATURE_LEVEL = 1;

  /**
   * File name of the native ad configuration file.
   */
  private static final String AD_CONFIG_FILE_NAME = "richiead-index.json";

  /**
   * Set only by dispose; from then on public entry points log and return, and asynchronous
   * callbacks use it to skip work that finishes late.
   */
  private boolean mDisposed;
  /**
   * Becomes true when a native view is created or the web view reports loaded; it keeps onAdLoaded
   * to one call and must be true before an impression is posted.
   */
  private boolean mAdViewLoaded;
  /**
   * Set when the web view fails to load; postImpression then sends an ad_load_failed error event
   * instead of an impression.
   */
  private boolean mAdViewLoadFailed;
  /**
   * True between didAppear and didDisappear or detach; onWebViewLoaded reads it to replay a
   * didAppear that came before loading finished.
   */
  private boolean mAdViewVisible;
  /**
   * Set by the first didAppear and never cleared, so dispose runs the did-not-display callback
   * only for an ad that was never shown.
   */
  private boolean mAdViewShown;
  /**
   * Both callbacks come from a SlotAdFlight and stay null when configured with a plain Ad.
   */
  private Runnable mViewDidDisplayCallback;
  private Runnable mViewDidNotDisplayCallback;

  private boolean mUseCrosswalk;
  private boolean mClearCache;
  private MraidWebViewWrapper mMraidWebViewWrapper;
  private NativeView mNativeView;
  /**
   * Holds whichever child was created, native view or web view, so onPostExecute can size it.
   */
  private View mContentView;
  private RichieMraidEventProcessor mEventProcessor;
  private ActivityLifecycleNotifier mActivityLifecycleNotifier;
  private AdManager mAdManager;
  private Ad mAd;
  private Listener mListener;
  private InternalListener mInternalListener;
  /**
   * Reset on every didAppear, so an impression's duration covers only the latest visible period.
   */
  private Date mAdImpressionStart;

  public AdView(Context context) {
    super(context);
  }

  public AdView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void finalize() throws Throwable {
    try {
      if (!mDisposed) {
        throw new IllegalStateException("Ad view has not been disposed properly!");
      }
    } finally {
      super.finalize(); // must be called
    }
  }

  /**
   * Configure the ad view.
   *
   * @param ad       ad that will be displayed
   * @param listener listener that will receive ad related events
   */
  public void configure(Ad ad, Listener listener) {
    // Public callers get no internal listener, Crosswalk enabled and the cache kept.
    configure(ad, listener, null, true, false);
  }

  /**
   * Marks the flight as used and keeps its display callbacks, which didAppear and dispose run,
   * before configuring with the flight's ad.
   */
  public void configure(SlotAdFlight slotAdFlight, Listener listener) {
    slotAdFlight.setUsedInAdView();
    mViewDidDisplayCallback = slotAdFlight.getViewDidDisplayCallback();
    mViewDidNotDisplayCallback = slotAdFlight.getViewDidNotDisplayCallback();
    configure(slotAdFlight.getAd(), listener);
  }

  void configure(Ad ad, Listener listener, InternalListener internalListener, boolean useCrosswalk, boolean clearCache) {
    if (mDisposed) {
      Log.error("Ad view has been disposed.");
      return;
    }
    // A non-null mAd is what every other method treats as "configured", so a second configure is
    // refused rather than replacing the ad.
    if (mAd != null) {
      Log.error("An ad view is currently not reusable, please create a new one.");
      return;
    }

    // Only an Activity context yields a notifier; in any other context the view is not disposed
    // automatically when its owner goes away.
    mActivityLifecycleNotifier = createActivityLifecycleNotifier(getContext());

    mAdManager = ad.getAdManager();
    mAd = ad;
    mListener = listener;
    mInternalListener = internalListener;
    mEventProcessor = mAdManager.getEventProcessor();
    mUseCrosswalk = useCrosswalk;
    mClearCache = clearCache;

    // Loading runs asynchronously, so mNativeView or mMraidWebViewWrapper stays null until
    // onPostExecute; a didAppear() before then is replayed to the web view once it has loaded.
    loadAdView(mAdManager, mAd, mEventProcessor);
  }

  /**
   * Call this when the ad view is about to become visible.
   */
  public void didAppear() {
    Log.debug("");
    if (mDisposed) {
      Log.error("Ad view has been disposed.");
      return;
    }
    if (mAdViewVisible) {
      Log.debug("Ad view has already been marked visible.");
      return; // don't do anything if the ad view is already visible
    }
    if (mAd == null) {
      Log.error("AdView has not been configured.");
      return;
    }

    // The wrapper is still null while loading, and the native view has no visibility hook; the web
    // view's own didAppear is replayed in onWebViewLoaded.
    if (mMraidWebViewWrapper != null) {
      mMraidWebViewWrapper.didAppear();
    }
    mAdImpressionStart = new Date();
    mAdViewVisible = true;
    mAdViewShown = true;
    // Runs on each transition to visible, not only the first one.
    if (mViewDidDisplayCallback != null) {
      mViewDidDisplayCallback.run();
    }
  }

  /**
   * Call this when the ad view is about to be hidden.
   */
  public void didDisappear() {
    Log.debug("");
    if (mDisposed) {
      Log.error("Ad view has been disposed.");
      return;
    }
    if (!mAdViewVisible) {
      Log.debug("Ad view is not visible.");
      return; // also don't do anything if we hadn't been visible anyway
    }
    if (mAd == null) {
      Log.error("AdView has not been configured.");
      return;
    }

    if (mMraidWebViewWrapper != null) {
      mMraidWebViewWrapper.didDisappear();
    }
    // Posts the impression for the period that started at the last didAppear; the start time is
    // kept, and the next didAppear overwrites it.
    postImpression(mAd.getIdentifier());
    mAdViewVisible = false;
  }

  /**
   * Dispose ad view. This should be always called when the ad view is no longer going to be needed.
   */
  public void dispose() {
    Log.debug("");
    if (mDisposed) {
      Log.error("Ad view has been disposed.");
      return;
    }
    // Any of the ad, web view wrapper or native view being set counts as configured.
    if (mAd == null && mMraidWebViewWrapper == null && mNativeView == null) {
      Log.error("AdView has not been configured.");
      return;
    }

    if (!mAdViewShown && mViewDidNotDisplayCallback != null) {
      mViewDidNotDisplayCallback.run();
    }

    if (mMraidWebViewWrapper != null) {
      mMraidWebViewWrapper.dispose();
      mMraidWebViewWrapper = null;
    }

    if (mNativeView != null) {
      mNativeView.dispose();
      mNativeView = null;
    }

    // Dropping these references releases the manager, listener and ad even if the view object
    // itself is still referenced.
    mEventProcessor = null;
    mAdManager = null;
    mListener = null;
    mAd = null;
    mViewDidDisplayCallback = null;
    mViewDidNotDisplayCallback =  null;
    mActivityLifecycleNotifier = null;
    mDisposed = true;
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    // Detaching while visible counts as disappearing: the impression is posted and the flag
    // cleared, so a later didDisappear returns early.
    if (mDisposed) {
      return;
    }

    if (mAd == null) {
      Log.error("AdView has not been configured.");
      return;
    }

    if (mAdViewVisible) {
      postImpression(mAd.getIdentifier());
      mAdViewVisible = false;
    }
  }

  private ActivityLifecycleNotifier createActivityLifecycleNotifier(Context context) {
    ActivityLifecycleNotifier activityLifecycleNotifier = null;
    if (context != null && context instanceof Activity) {
      // When the owning activity is destroyed, an undisposed view disposes itself, which also runs
      // the did-not-display callback if the ad was never shown.
      activityLifecycleNotifier = new ActivityLifecycleNotifier((Activity) context) {
        @Override
        void onActivityDestroyed() {
          if (!AdView.this.mDisposed) {
            Log.error("Owning activity destroyed, but AdView has not been disposed. Disposing.");
            AdView.this.dispose();
          }
        }
      };
    }
    return activityLifecycleNotifier;
  }

  private void loadAdView(final AdManager adManager, final Ad ad, final RichieMraidEventProcessor eventProcessor) {
    // Both steps run on the ad manager's executor; onPostExecute runs on the main thread, where
    // views may be added.
    new AsyncTask<Void, Void, JSONObject>() {
      @Override
      protected JSONObject doInBackground(Void... params) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        if (mDisposed) {
          return null;
        }

        Log.verbose("Loading native ad config from disk.");
        return loadNativeAdConfig(ad);
      }

      @Override
      protected void onPostExecute(JSONObject nativeAdConfig) {
        if (mDisposed) {
          return;
        }

        int nativeAdViewType;
        // A missing file, bad JSON or a failed validation gives type 2, the MRAID web view; for
        // example featureLevel 2 is rejected, so that ad is shown in the web view.
        if (nativeAdConfig != null && validateNativeAdConfig(nativeAdConfig)) {
          nativeAdViewType = 1;
        } else {
          nativeAdViewType = 2;
        }

        switch (nativeAdViewType) {
          default:
          case 1:
            createNativeView(nativeAdConfig, adManager, ad);
            break;
          case 2:
            createMraidWebView(ad, eventProcessor, adManager);
            break;
        }

        // Sizes the new child to the ad view's current bounds at once rather than waiting for the
        // next layout pass.
        if (mContentView != null) {
          // Measure and lay out the content view to fill the ad view.
          mContentView.measure(
              MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
          mContentView.layout(0, 0, getWidth(), getHeight());
        }
      }
    }.executeOnExecutor(adManager.getExecutor());
  }

  /**
   * A native view is ready as soon as it is created, so onAdLoaded is called here rather than from
   * a load callback.
   */
  private void createNativeView(JSONObject nativeAdConfig, final AdManager adManager, final Ad ad) {
    NativeView.Listener nativeViewListener = new NativeView.Listener() {
      @Override
      public void onLinkClicked(String url) {
        onNativeViewLinkClicked(url);
      }
    };
    mNativeView = new NativeView(getContext(), ad, nativeAdConfig, nativeViewListener, adManager);
    mNativeView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    addView(mNativeView);
    mContentView = mNativeView;

    if (!mAdViewLoaded && mListener != null) {
      mListener.onAdLoaded(mAd);
    }
    mAdViewLoaded = true;
  }

  private void onNativeViewLinkClicked(String url) {
    // Both fields are null after dispose, so clicks that arrive later are ignored.
    if (mEventProcessor != null && mAd != null) {
      mEventProcessor.postMraidOpenUrl(url, mAd.getIdentifier(), getContext());
    }
  }

  /**
   * Returns null when the file is missing, cannot be read or is not valid JSON; the parse error is
   * swallowed so the caller falls back to MRAID.
   */
  private static JSONObject loadNativeAdConfig(Ad ad) {
    JSONObject result = null;
    File configFilePath = new File(ad.getDir(), AD_CONFIG_FILE_NAME);
    if (configFilePath.exists()) {
      String configFileContents = Helpers.loadStringFromDisk(configFilePath);
      if (configFileContents != null) {
        try {
          result = new JSONObject(configFileContents);
        } catch (JSONException ignored) {
        }
      }
    }
    return result;
  }

  /**
   * featureLevel 0 or any level above AD_CONFIG_FEATURE_LEVEL (1) is rejected, and a missing or
   * non-integer featureLevel throws and counts as bad; "layers" is only checked for presence.
   */
  private static boolean validateNativeAdConfig(JSONObject nativeAdConfig) {
    if (nativeAdConfig == null) {
      Log.error("Missing native ad config.");
      return false;
    }

    try {
      int featureLevel = nativeAdConfig.getInt("featureLevel");
      if (featureLevel == 0 || featureLevel > AD_CONFIG_FEATURE_LEVEL) {
        Log.error("Native ad feature level " + featureLevel + " not supported");
        return false;
      }

      if (!nativeAdConfig.has("layers")) {
        Log.error("Native ad layers config is missing.");
        return false;
      }
    } catch (JSONException e) {
      Log.error("Bad native ad config.");
      return false;
    }

    return true;
  }

  /**
   * The web view is added at once, but the page loads only after the MRAID copy in
   * copyMraidAndStartLoading completes.
   */
  private void createMraidWebView(Ad ad, RichieMraidEventProcessor eventProcessor, final AdManager adManager) {
    // create web view and add to layout
    mMraidWebViewWrapper = createMraidWebView(ad, eventProcessor, mUseCrosswalk, mClearCache, adManager);
    addView(mMraidWebViewWrapper.getWebView());
    mContentView = mMraidWebViewWrapper.getWebView();

    // copy MRAID file, then start loading ad
    copyMraidAndStartLoading(ad, adManager, mMraidWebViewWrapper);
  }

  private MraidWebViewWrapper createMraidWebView(Ad ad, RichieMraidEventProcessor eventProcessor, boolean useCrosswalk, boolean clearCache, final AdManager adManager) {
    // create web view wrapper

    MraidWebViewWrapper mraidWebViewWrapper = new MraidWebViewWrapper(getContext(),
        true, eventProcessor, ad, useCrosswalk, clearCache);
    // The URL is set here, but loading is started later by mraidWebViewWrapper.load().
    mraidWebViewWrapper.getWebView().setLayoutParams(
        new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // add listeners
    MraidWebViewWrapper.Listener wrapperListener = new MraidWebViewWrapper.Listener() {
      @Override
      public void onWebViewLoaded() {
        Log.debug("");

        if (mDisposed) {
          return;
        }

        // Replays a didAppear that arrived before the first load finished, when the wrapper did
        // not exist yet.
        if (mAdViewVisible && !mAdViewLoaded) {
          mraidWebViewWrapper.didAppear();
        }
        if (!mAdViewLoaded && mListener != null) {
          mListener.onAdLoaded(mAd);
        }
        mAdViewLoaded = true;

        // inject MRAID if needed
        injectMraidIfNeeded(mraidWebViewWrapper, adManager);
      }

      @Override
      public void onWebViewLoadFailed(int errorCode, String description, String failingUrl) {
        Log.debug("");
        mAdViewLoadFailed = true;
      }

      @Override
      public void onEventReceived(String urlWithoutQuery, String urlQuery) {
        Log.debug(urlWithoutQuery + ", " + urlQuery);
        if (mInternalListener != null) {
          mInternalListener.onEventReceived(urlWithoutQuery, urlQuery);
        }
      }

      @Override
      public void onLinkClicked(String url) {
        if (mInternalListener != null) {
          mInternalListener.onLinkClicked(url);
        }
      }

      @Override
      public void onConsoleMessage(String message) {
        if (mInternalListener != null) {
          mInternalListener.onConsoleMessage(message);
        }
      }
    };
    mraidWebViewWrapper.setListener(wrapperListener);
    mraidWebViewWrapper.setUrl(ad.getLocalIndexURL());

    return mraidWebViewWrapper;
  }

  private void injectMraidIfNeeded(final MraidWebViewWrapper mraidWebViewWrapper, final AdManager adManager) {
    Log.verbose("Checking if MRAID exists.");
    // The script yields a string; evaluateJavascript hands back its JSON encoding, so the
    // comparison below includes the quotes.
    String checkJavaScript = "window.mraid ? 'mraidExists' : 'mraid is not set';";
    mraidWebViewWrapper.evaluateJavascript(checkJavaScript, new ValueCallback<String>() {
      @Override
      public void onReceiveValue(String value) {
        if (mDisposed) {
          return;
        }
        // Any other result, null included, leads to injection.
        if (!"\"mraidExists\"".equals(value)) {
          Log.verbose("MRAID does not exist in ad, injecting.");
          injectMraid(mraidWebViewWrapper, adManager);
        } else {
          Log.verbose("MRAID exists in ad, not injecting.");
        }
      }
    });
  }

  /**
   * Reads the MRAID script in the background; a null result, from dispose or a failed read, skips
   * evaluation.
   */
  private void injectMraid(final MraidWebViewWrapper mraidWebViewWrapper, final AdManager adManager) {
    new AsyncTask<Void, Void, String>() {
      @Override
      protected String doInBackground(Void... params) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        if (mDisposed) {
          return null;
        }

        Log.verbose("Loading MRAID from disk.");
        return Helpers.loadStringFromDisk(adManager.getMraidFile());
      }

      @Override
      protected void onPostExecute(String result) {
        if (!mDisposed && result != null) {
          Log.verbose("Injecting MRAID.");
          mraidWebViewWrapper.evaluateJavascript(result);
        }
      }
    }.executeOnExecutor(adManager.getExecutor());
  }

  /**
   * The MRAID file must be copied into the ad's container directory before the page loads; only
   * onPostExecute checks for dispose.
   */
  private void copyMraidAndStartLoading(final Ad ad, final AdManager adManager, final MraidWebViewWrapper mraidWebViewWrapper) {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        // copy
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        adManager.copyMraid(ad.getIdentifier(), ad.getContainerDir());
        return null;
      }

      @Override
      protected void onPostExecute(Void aVoid) {
        if (mDisposed) {
          return;
        }

        // load
        Log.debug("URL: " + ad.getLocalIndexURL());
        mraidWebViewWrapper.load();
      }
    }.executeOnExecutor(adManager.getExecutor());
  }

  /**
   * Null for native ads, before the web view is created and after dispose.
   */
  WebViewWrapper getWebViewWrapper() {
    return mMraidWebViewWrapper != null ? mMraidWebViewWrapper.getWebViewWrapper() : null;
  }

  /**
   * Requires a didAppear, a loaded view and a live event processor, in that order. For example,
   * visible for 2500 ms gives the body {"notificationType":"impression","duration":2.5}.
   */
  private void postImpression(String adIdentifier) {
    Log.debug("");

    if (mAdImpressionStart == null) {
      Log.warn("didAppear hasn't been called!");
      return;
    }

    if (!mAdViewLoaded) {
      Log.debug("Ad hasn't been loaded yet. Has configure() been called?");
      return;
    }

    if (mAdViewLoadFailed) {
      Log.debug("Loading the ad view has failed, not posting impression.");
      postError();
      return;
    }

    if (mEventProcessor == null) {
      Log.error("AdView has not been configured.");
      return;
    }

    String duration = getImpressionDurationAsString();
    String body = "{\"notificationType\":\"impression\",\"duration\":" + duration + "}";
    mEventProcessor.handleEventMessage("richie.analyticsevent", body, null, adIdentifier, getContext());
  }

  /**
   * The error event carries the same duration as an impression would, plus the ad identifier.
   */
  private void postError() {
    if (mAdManager == null || mAd == null) {
      Log.error("AdView has not been configured.");
      return;
    }

    try {
      JSONArray name = new JSONArray().put("ad_load_failed");
      JSONObject parameters = new JSONObject();
      parameters.put("duration", getImpressionDurationAsString());
      parameters.put("adID", mAd.getIdentifier());

      mAdManager.addErrorAnalyticsEvent(name, parameters);
    } catch (JSONException e) {
      Log.error(e);
    }
  }

  /**
   * Milliseconds divided by 1000.0 give seconds as a decimal string, for example 1500 ms gives
   * "1.5"; with no start time it returns "0".
   */
  private String getImpressionDurationAsString() {
    String duration;
    if (mAdImpressionStart != null) {
      Date now = new Date();
      duration = String.valueOf((now.getTime() - mAdImpressionStart.getTime()) / 1000.0);
    } else {
      duration = "0";
    }
    return duration;
  }

  /**
   * For one view, onAdLoaded is called at most once.
   */
  public interface Listener {
    void onAdLoaded(Ad ad);
  }

  /**
   * Only the MRAID web view reports to this listener; native view clicks go to the event processor
   * instead.
   */
  public interface InternalListener {
    void onEventReceived(String urlWithoutQuery, String urlQuery);

    void onLinkClicked(String url);

    void onConsoleMessage(String message);
  }
}
