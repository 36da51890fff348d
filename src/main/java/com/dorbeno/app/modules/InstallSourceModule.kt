/*
 * Reports to JS whether an installer with the Google Play package name ("google_play") or anything
 * else ("apk") installed the app. The value is offered both as an exported constant and through a
 * promise method, and the installer is read afresh on each call.
 */
package com.dorbeno.app.modules

import android.os.Build

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class InstallSourceModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    const val NAME = "InstallSource"
  }

  override fun getName() = NAME

  private fun detectInstallSource(): String {
    return try {
      val pkg = reactApplicationContext.packageName
      // API 30 and above uses getInstallSourceInfo, and older releases use the deprecated call. A
      // null installer maps to "apk", and so does any exception.
      val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val info = reactApplicationContext.packageManager
          .getInstallSourceInfo(pkg)
        info.installingPackageName
      } else {
        @Suppress("DEPRECATION")
        reactApplicationContext.packageManager.getInstallerPackageName(pkg)
      }
      when (installer) {
        "com.android.vending" -> "google_play"
        else -> "apk"
      }
    } catch (_: Exception) {
      "apk"
    }
  }

  /**
   * This is evaluated when the bridge reads the module's constants.
   */
  override fun getConstants(): Map<String, Any> = mapOf(
    "installSource" to detectInstallSource()
  )

  @ReactMethod
  fun getInstallSource(promise: Promise) {
    promise.resolve(detectInstallSource())
  }
}
