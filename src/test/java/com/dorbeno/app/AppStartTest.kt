/*
 * Checks start-up end to end. Each test launches MainActivity through startApp, which first makes
 * the Custom Tabs service unbindable. It then inspects the React instance, the WebView pool or
 * back handling. The pool is a process-wide object, so the override test reads the current view
 * only after a repreload and a drained looper.
 */
package com.dorbeno.app

import com.dorbeno.app.modules.ChromeCustomTabsModule
import com.dorbeno.app.modules.InstallSourceModule
import com.dorbeno.app.modules.WebViewPool
import com.dorbeno.app.modules.WebViewPoolModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startShowsMainActivityWithThemeAndEveryPackage() {
    val activity = startApp().get()
    assertEquals(R.style.AppTheme, shadowOf(activity).callGetThemeResId())
    assertEquals("main", activity.reactActivityDelegate.mainComponentName)
    val manager = activity.reactActivityDelegate.reactInstanceManager
    val context = manager.currentReactContext
    assertTrue(context.getNativeModule(InstallSourceModule::class.java) != null)
    assertTrue(context.getNativeModule(WebViewPoolModule::class.java) != null)
    assertTrue(context.getNativeModule(ChromeCustomTabsModule::class.java) != null)
    // The order is fixed: STMentionInput comes first, then STPreloadedWebView. The Custom Tabs and
    // install-source packages add no view managers.
    assertEquals(listOf("STMentionInput", "STPreloadedWebView"), manager.viewManagers.map { it.name })
    // The context's current activity being this one shows that the React context saw the activity
    // resume.
    assertEquals(activity, context.currentActivity)
  }

  @Test
  fun poolIsPreWarmedAtTheConfiguredOriginAndTheOverrideWins() {
    val activity = startApp().get()
    val module = activity.reactContext.getNativeModule(WebViewPoolModule::class.java)!!
    assertTrue(module.isAvailable())
    val origin = activity.getString(R.string.server_origin)
    assertEquals("$origin/webview/project", shadowOf(WebViewPool.currentWebView()).lastLoadedUrl)

    // The override takes effect only on the next repreload. The looper is drained so any work
    // repreload posts to the main thread has run before the URL is read.
    module.setPreloadOrigin("http://localhost:4000")
    module.repreload()
    ShadowLooper.idleMainLooper()
    assertEquals("http://localhost:4000/webview/project", shadowOf(WebViewPool.currentWebView()).lastLoadedUrl)
  }

  @Test
  fun backMovesTheRootTaskToTheBackElseFinishes() {
    // A Robolectric activity counts as task root by default, so back moves the task to the back
    // and keeps the activity alive. Once the activity is marked non-root, the same press finishes
    // it.
    val root = startApp().get()
    root.onBackPressed()
    assertTrue(shadowOf(root).isTaskMovedToBack)
    assertFalse(root.isFinishing)

    val other = startApp().get()
    shadowOf(other).setIsTaskRoot(false)
    other.onBackPressed()
    assertFalse(shadowOf(other).isTaskMovedToBack)
    assertTrue(other.isFinishing)
  }
}
