/*
 * Runs the app's start-up under Robolectric and prints what came up instead of asserting. It shows
 * the main component, the registered native modules and view managers, what the pre-warmed WebView
 * last loaded and whether it hangs in the activity's window.
 */
package com.dorbeno.app

import com.dorbeno.app.modules.WebViewPool
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric (README: the start command). Robolectric creates
 * MainApplication and MainActivity through their life cycle; this prints what came up.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
  @Test
  fun start() {
    // No Chrome on this machine: startApp declares its Custom Tabs service absent.
    val activity = startApp().get()
    val manager = activity.reactActivityDelegate.reactInstanceManager
    // The !! makes the run fail with an exception if the pool holds no view after start-up.
    val webView = WebViewPool.currentWebView()!!
    val shadow = shadowOf(webView)
    println("main component: ${activity.reactActivityDelegate.mainComponentName}")
    println("native modules: ${manager.currentReactContext.nativeModules.joinToString { it.name }}")
    println("view managers: ${manager.viewManagers.joinToString { it.name }}")
    println("pre-warmed WebView loaded: ${shadow.lastLoadedUrl} ${shadow.lastAdditionalHttpHeaders}")
    // This is an identity check against decorView, true only when the WebView sits somewhere under
    // this activity's window root.
    println("attached to the activity's window: ${webView.rootView === activity.window.decorView}")
  }
}
