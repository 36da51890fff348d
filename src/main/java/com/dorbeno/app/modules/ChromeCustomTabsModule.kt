/*
 * Opens URLs in a Chrome Custom Tab for JS and emits a ChromeCustomTabsClosed device event once
 * the user is back in the app. Construction binds to the Chrome custom tabs service, and the
 * warmed-up client then supplies a session whose callback tracks whether the tab is shown. open()
 * records the launching activity and registers lifecycle callbacks. When that activity resumes, a
 * check runs 600 ms later and emits the event only if the tab has not reported itself shown in the
 * meantime.
 */
package com.dorbeno.app.modules

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

class ChromeCustomTabsModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    const val NAME = "ChromeCustomTabs"
    private const val EVENT_CLOSED = "ChromeCustomTabsClosed"
    /**
     * This grace period runs from the launcher's resume to the close check, which gives TAB_SHOWN
     * time to cancel it.
     */
    private const val CLOSE_CONFIRM_DELAY_MS = 600L
  }

  /**
   * This is non-null only while the service is connected. When it is null, open() builds the
   * intent without a session, so no TAB_SHOWN or TAB_HIDDEN events arrive and close detection
   * rests on the resume delay alone.
   */
  private var preConnectedClient: CustomTabsClient? = null
  private var serviceConnection: CustomTabsServiceConnection? = null
  private var launcherActivity: Activity? = null
  /**
   * Set by open() and cleared by cleanup(). While it is false, launcher resumes schedule nothing.
   */
  private var isBrowserOpen = false
  private var isCctVisible = false

  private val closeHandler = Handler(Looper.getMainLooper())
  /**
   * Runs on the main looper after the delay and emits only if the tab is not marked visible at
   * that moment.
   */
  private val delayedCloseCheck = Runnable {
    if (!isCctVisible) cleanupAndEmit()
  }

  /**
   * Binding at construction lets the client warm up before the first open().
   */
  init { bindChromeService() }

  private fun bindChromeService() {
    try {
      val connection = object : CustomTabsServiceConnection() {
        override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
          preConnectedClient = client
          // A warmup failure is ignored, because open() works without it.
          try { client.warmup(0L) } catch (_: Exception) {}
        }
        override fun onServiceDisconnected(name: ComponentName) {
          preConnectedClient = null
        }
      }
      serviceConnection = connection
      // Binds only to the package "com.android.chrome". The boolean result is not checked, and
      // preConnectedClient stays null unless the connected callback runs.
      CustomTabsClient.bindCustomTabsService(reactContext, "com.android.chrome", connection)
    } catch (e: Exception) {
      Log.w(NAME, "bindChromeService failed", e)
    }
  }

  override fun getName() = NAME

  /** The host drops this module (bridge reload, context recreation): its binding goes with it. */
  override fun invalidate() {
    // cleanup() runs first, so the pending check and the lifecycle callbacks are removed before
    // the binding is dropped. Clearing both references afterwards means a later open() gets no
    // session.
    cleanup()
    serviceConnection?.let { try { reactContext.unbindService(it) } catch (_: Exception) {} }
    serviceConnection = null
    preConnectedClient = null
  }

  private val tabCallback = object : CustomTabsCallback() {
    override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
      when (navigationEvent) {
        // A tab that reports itself shown cancels any pending close check, for example one
        // scheduled by a brief launcher resume while the tab was appearing.
        CustomTabsCallback.TAB_SHOWN -> {
          isCctVisible = true
          closeHandler.removeCallbacks(delayedCloseCheck)
        }
        CustomTabsCallback.TAB_HIDDEN -> {
          // Hiding only clears the flag. Whether the tab closed is decided by the next launcher
          // resume.
          isCctVisible = false
        }
      }
    }
  }

  private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
    override fun onActivityResumed(activity: Activity) {
      // Example: the tab opens at t=0 and the user closes it, so the launcher resumes at t=5000.
      // The check is scheduled for t=5600 and emits unless TAB_SHOWN arrives before then.
      if (!isBrowserOpen || activity != launcherActivity) return

      closeHandler.removeCallbacks(delayedCloseCheck)
      closeHandler.postDelayed(delayedCloseCheck, CLOSE_CONFIRM_DELAY_MS)
    }

    override fun onActivityPaused(activity: Activity) {
      // If the launcher pauses again before the delay ends, the resume is treated as transient and
      // the check is dropped.
      if (activity != launcherActivity) return
      closeHandler.removeCallbacks(delayedCloseCheck)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
  }

  /**
   * Resets all tracking without emitting anything. Repeated calls do nothing more, because the
   * unregister is skipped once launcherActivity is null.
   */
  private fun cleanup() {
    isBrowserOpen = false
    isCctVisible = false
    closeHandler.removeCallbacks(delayedCloseCheck)
    try { launcherActivity?.application?.unregisterActivityLifecycleCallbacks(lifecycleCallbacks) } catch (_: Exception) {}
    launcherActivity = null
  }

  /**
   * This is the only path that emits the close event, and it runs only from delayedCloseCheck.
   */
  private fun cleanupAndEmit() {
    cleanup()
    try {
      reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(EVENT_CLOSED, null)
    } catch (e: Exception) {
      Log.w(NAME, "cleanupAndEmit: emit failed", e)
    }
  }

  /**
   * These two methods serve the JS event-emitter API. They keep no listener count, and events are
   * emitted regardless.
   */
  @ReactMethod
  fun addListener(eventName: String) {}

  @ReactMethod
  fun removeListeners(count: Int) {}

  @ReactMethod
  fun open(url: String) {
    try {
      // Without a current activity, nothing is tracked and no event will follow.
      val activity = reactContext.currentActivity ?: return

      // Calling open() again while a tab is tracked resets the earlier tracking, so the earlier
      // tab never gets its own close event.
      if (isBrowserOpen) cleanup()
      launcherActivity = activity
      isBrowserOpen = true
      isCctVisible = false

      activity.application.registerActivityLifecycleCallbacks(lifecycleCallbacks)

      val session = preConnectedClient?.newSession(tabCallback)

      val intent = CustomTabsIntent.Builder(session)
        .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
        .build()

      // Any exception in these steps is logged and swallowed, and JS receives no error.
      intent.launchUrl(activity, Uri.parse(url))
    } catch (e: Exception) {
      Log.w(NAME, "open failed", e)
    }
  }

  @ReactMethod
  fun dismiss() {
    // No-op
  }
}
