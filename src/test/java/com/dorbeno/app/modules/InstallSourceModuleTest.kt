/*
 * Checks that the install-source module gives the same answer through its constant and its
 * promise. The store installer package maps to google_play, and anything else, including no
 * recorded installer, maps to apk.
 */
package com.dorbeno.app.modules

import com.dorbeno.app.reactContext
import com.dorbeno.app.startApp
import com.facebook.react.bridge.Promise
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstallSourceModuleTest {
  private val app = RuntimeEnvironment.getApplication()

  private fun answers(): List<Any?> {
    val module = startApp().get().reactContext.getNativeModule(InstallSourceModule::class.java)!!
    var resolved: Any? = null
    module.getInstallSource(object : Promise {
      override fun resolve(value: Any?) { resolved = value }
    })
    // Both answers are read after each change to the package manager, so a stale constant and a
    // fresh promise would show as a mismatch.
    return listOf(module.constants["installSource"], resolved)
  }

  @Test
  fun installerMapsToGooglePlayOrApk() {
    assertEquals(listOf("apk", "apk"), answers())
    // Only this installer package yields google_play; the next case sets a different installer and
    // drops back to apk.
    shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
    assertEquals(listOf("google_play", "google_play"), answers())
    shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.amazon.venezia", "com.amazon.venezia")
    assertEquals(listOf("apk", "apk"), answers())
  }
}
