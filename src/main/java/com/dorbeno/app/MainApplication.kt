/*
 * Wires the app's native side into React Native and pre-loads the shared WebView at process start.
 * The host lists the four packages whose modules and view managers JS can reach. It is built once
 * per application instance and returned on every request, so all activities share one React
 * instance. Start-up pre-warms the pool before any activity exists.
 */
package com.dorbeno.app

import android.app.Application

import com.dorbeno.app.modules.ChromeCustomTabsPackage
import com.dorbeno.app.modules.InstallSourcePackage
import com.dorbeno.app.modules.STMentionInputPackage
import com.dorbeno.app.modules.WebViewPool
import com.dorbeno.app.modules.WebViewPoolPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

/**
 * Registers the app's packages with the React Native host and pre-warms the WebView pool.
 */
class MainApplication : Application(), ReactApplication {
  private val host = object : ReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> = listOf(
      InstallSourcePackage(),
      STMentionInputPackage(),
      WebViewPoolPackage(),
      ChromeCustomTabsPackage(),
    )
  }

  override fun getReactNativeHost(): ReactNativeHost = host

  override fun onCreate() {
    super.onCreate()
    // The origin is a string resource; the pool's "debug" server_origin preference still wins.
    val appVersion = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
    // A null versionName becomes an empty string, so preload always receives a non-null version.
    // Running after super.onCreate means the project page is already loading when the first
    // activity comes up.
    WebViewPool.preload(this, getString(R.string.server_origin), appVersion)
  }
}
