/*
 * Shared helpers for the Robolectric tests: a launcher that takes MainActivity through setup() to
 * the resumed, visible state, and a shortcut to the activity's React context.
 */
package com.dorbeno.app

import androidx.browser.customtabs.CustomTabsService
import com.facebook.react.bridge.ReactApplicationContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity as the app does, with Chrome's Custom Tabs service absent unless [chromeAbsent] is false. */
fun startApp(chromeAbsent: Boolean = true): ActivityController<MainActivity> {
  // Declaring the connection action unbindable makes the Custom Tabs bind fail, so tabs open
  // without a session. Pass false when a test registers its own fake service.
  if (chromeAbsent) {
    shadowOf(RuntimeEnvironment.getApplication())
      .declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
  }
  return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** The host's one ReactApplicationContext, holding every module of the app's packages. */
val MainActivity.reactContext: ReactApplicationContext
  get() = reactActivityDelegate.reactInstanceManager.currentReactContext
