/*
 * Drives the Custom Tabs module from a Robolectric activity. It covers opening with no current
 * activity, with the service unbindable and with a fake service bound, and detecting a closed tab.
 * Close detection is steered by the launcher's pause and resume, by navigation events sent through
 * the fake service's stored callback, and by the main looper's virtual clock, which idleFor
 * advances.
 */
package com.dorbeno.app.modules

import android.content.ComponentName
import android.net.Uri
import android.os.Binder
import android.os.Looper
import android.support.customtabs.ICustomTabsCallback
import android.support.customtabs.ICustomTabsService
import androidx.browser.customtabs.CustomTabsIntent
import com.dorbeno.app.MainActivity
import com.dorbeno.app.reactContext
import com.dorbeno.app.startApp
import com.facebook.react.bridge.ReactApplicationContext
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ChromeCustomTabsModuleTest {
  /** Plays Chrome's Custom Tabs service: it accepts every session and keeps the session's callback. */
  private class FakeChrome : ICustomTabsService.Default() {
    var callback: ICustomTabsCallback? = null
    /**
     * Attaching the interface under its descriptor lets an in-process caller get this object
     * straight back from the binder instead of a proxy.
     */
    private val binder = Binder().also { it.attachInterface(this, ICustomTabsService.DESCRIPTOR) }
    override fun asBinder() = binder
    override fun warmup(flags: Long) = true
    /**
     * Keeps the latest session callback so the test can later play navigation events into the
     * module.
     */
    override fun newSession(cb: ICustomTabsCallback): Boolean {
      callback = cb
      return true
    }
  }

  private fun module(activity: MainActivity) = activity.reactContext.getNativeModule(ChromeCustomTabsModule::class.java)!!

  /**
   * Counts the emitted ChromeCustomTabsClosed events among the JS calls recorded for this
   * activity's context.
   */
  private fun closedEvents(activity: MainActivity) =
    activity.reactContext.jsCalls.count { it.method == "emit" && it.args[0] == "ChromeCustomTabsClosed" }

  /**
   * Advances the main looper's clock by ms and runs every task due in that window, so delays can
   * be checked to the millisecond.
   */
  private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /** The tab covers the launcher, then the user comes back to it. */
  private fun returnFromTab(controller: ActivityController<MainActivity>) {
    controller.pause()
    controller.resume()
  }

  @Test
  fun openLaunchesACustomTabWithOrWithoutASession() {
    val absent = startApp(chromeAbsent = true).get()
    // A context that no activity has resumed yet has no current activity.
    ChromeCustomTabsModule(ReactApplicationContext(absent.application)).open("https://example.com/none")
    // Nothing was started from the application either, so open on an activity-less context is a
    // no-op.
    assertNull(shadowOf(absent.application).nextStartedActivity)

    module(absent).open("https://example.com/a")
    // The intent is started from the activity with share state off. With no bound service it
    // carries no session binder.
    val plain = shadowOf(absent).nextStartedActivity
    assertEquals(Uri.parse("https://example.com/a"), plain.data)
    assertEquals(CustomTabsIntent.SHARE_STATE_OFF, plain.getIntExtra(CustomTabsIntent.EXTRA_SHARE_STATE, -1))
    assertNull(plain.extras!!.getBinder(CustomTabsIntent.EXTRA_SESSION))
  }

  @Test
  fun openUsesTheSessionOfAConnectedChrome() {
    val chrome = FakeChrome()
    // Any service bind on the application returns the fake's binder, so the module gets a session
    // and the fake keeps its callback.
    shadowOf(RuntimeEnvironment.getApplication())
      .setComponentNameAndServiceForBindService(ComponentName("com.android.chrome", "Tabs"), chrome.asBinder())
    val activity = startApp(chromeAbsent = false).get()
    module(activity).open("https://example.com/b")
    assertNotNull(shadowOf(activity).nextStartedActivity.extras!!.getBinder(CustomTabsIntent.EXTRA_SESSION))
    assertNotNull(chrome.callback)
  }

  @Test
  fun closeIsDetectedWhenNoShownEventFollowsTheLaunchersResume() {
    val chrome = FakeChrome()
    shadowOf(RuntimeEnvironment.getApplication())
      .setComponentNameAndServiceForBindService(ComponentName("com.android.chrome", "Tabs"), chrome.asBinder())
    // The tab is opened twice, yet the end of the test sees exactly one close event.
    val controller = startApp(chromeAbsent = false)
    val activity = controller.get()
    val module = module(activity)
    module.open("https://example.com/c")
    module.open("https://example.com/c")
    assertEquals(0, closedEvents(activity))

    // A shown event cancels the check; so does the launcher pausing again.
    returnFromTab(controller)
    // The navigation event that arrives after this resume cancels the pending check, so a full
    // second passes without an event.
    chrome.callback!!.onNavigationEvent(5, null)
    idleFor(1000)
    chrome.callback!!.onNavigationEvent(6, null)
    // This resume starts a new check, but 300 ms into the 600 ms wait the launcher pauses again
    // and cancels it.
    returnFromTab(controller)
    idleFor(300)
    controller.pause()
    idleFor(1000)
    // Another activity's resume is ignored.
    Robolectric.buildActivity(MainActivity::class.java).setup()
    // The second activity's resume started no check: a full second passes with nothing emitted.
    idleFor(1000)
    // dismiss emits nothing and leaves the tab tracked, since the next resume below still reports
    // a close.
    module.dismiss()
    assertEquals(0, closedEvents(activity))

    controller.resume()
    // The check fires exactly 600 ms after the resume: nothing at 599 ms, one event at 600 ms.
    idleFor(599)
    assertEquals(0, closedEvents(activity))
    idleFor(1)
    assertEquals(1, closedEvents(activity))
    // Once a close has been reported, later returns emit nothing, so two opens yield a single
    // event.
    returnFromTab(controller)
    idleFor(1000)
    assertEquals(1, closedEvents(activity))
  }
}
