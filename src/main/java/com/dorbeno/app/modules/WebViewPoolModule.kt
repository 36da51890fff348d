/*
 * A React Native native module that exposes the process-wide WebViewPool object to JavaScript.
 * Most methods delegate to it and move WebView work onto the main thread, either through post on
 * the current WebView or through a main-looper Handler when no WebView exists. Messages reach JS
 * as "WebViewPoolMessage" device events once setupMessageBridge installs a listener. Activity
 * results are forwarded through the ActivityEventListener registered at construction. Failures are
 * logged rather than thrown, and the one promise always resolves with null.
 */
package com.dorbeno.app.modules

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class WebViewPoolModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), ActivityEventListener {

    companion object {
        const val NAME = "WebViewPool"
        /**
         * This is the event name that setupMessageBridge emits each WebView message under.
         */
        const val EVENT_MESSAGE = "WebViewPoolMessage"
    }

    init {
        // Registering in the constructor means onActivityResult forwards results to WebViewPool
        // from module creation onward.
        reactContext.addActivityEventListener(this)
    }

    override fun getName(): String = NAME

    // Event emitter listener hooks; nothing to do natively.
    @ReactMethod
    fun addListener(eventName: String) {}

    @ReactMethod
    fun removeListeners(count: Int) {}

    /**
     * Blocking synchronous methods return their value directly to JS instead of through a promise.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun isAvailable(): Boolean {
        return WebViewPool.isAvailable()
    }

    @ReactMethod
    fun loadUrl(url: String) {
        // With no current WebView, the URL goes to recreateForLoad on the main thread. Otherwise
        // the existing view loads it through its own post.
        val view = WebViewPool.currentWebView()
        if (view == null) {
            Handler(Looper.getMainLooper()).post {
                WebViewPool.recreateForLoad(url)
            }
            return
        }
        view.post {
            try {
                view.loadUrl(url)
            } catch (e: Exception) {
                Log.w("WebViewPrewarm", "loadUrl failed", e)
            }
        }
    }

    @ReactMethod
    fun parkToWindow() {
        Handler(Looper.getMainLooper()).post { WebViewPool.parkToWindow() }
    }

    @ReactMethod
    fun reload() {
        val view = WebViewPool.currentWebView()
        if (view == null) {
            Handler(Looper.getMainLooper()).post {
                // A null argument here is the reload counterpart of loadUrl's missing-view path.
                WebViewPool.recreateForLoad(null)
            }
            return
        }
        view.post {
            try {
                view.reload()
            } catch (e: Exception) {
                Log.w("WebViewPrewarm", "reload failed", e)
            }
        }
    }

    @ReactMethod
    fun repreload() {
        // If the application context is not an Application, the call does nothing.
        val application = reactContext.applicationContext as? Application ?: return
        Handler(Looper.getMainLooper()).post {
            WebViewPool.repreload(application)
        }
    }

    @ReactMethod
    fun restartApp() {
        Handler(Looper.getMainLooper()).post {
            try {
                // Relaunch the app via its launch intent, then exit the old process.
                val context = reactContext.currentActivity ?: reactContext
                // NEW_TASK with CLEAR_TASK starts the launch activity in a fresh task and clears
                // the existing one. NEW_TASK is also required when the context is not an Activity.
                val intent = context.packageManager
                    .getLaunchIntentForPackage(context.packageName)
                    ?.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK) }
                context.startActivity(intent)

                // Finish the current activity, then exit the old process.
                reactContext.currentActivity?.finish()
                // Exiting the runtime ends the current process, so the relaunched activity runs in
                // a new one.
                Runtime.getRuntime().exit(0)
            } catch (e: Exception) {
                Log.w("WebViewPrewarm", "restartApp failed", e)
            }
        }
    }

    @ReactMethod
    fun setPreloadOrigin(origin: String) {
        try {
            val prefs = reactContext.getSharedPreferences("debug", Context.MODE_PRIVATE)
            // An empty origin removes the key rather than storing an empty string. commit writes
            // synchronously before the method returns.
            if (origin.isEmpty()) {
                prefs.edit().remove("server_origin").commit()
            } else {
                prefs.edit().putString("server_origin", origin).commit()
            }
        } catch (e: Exception) {
            Log.w("WebViewPrewarm", "setPreloadOrigin failed", e)
        }
    }

    @ReactMethod
    fun setAppearance(preference: String) {
        try {
            // Persist preference.
            reactContext.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                .edit().putString("appearance_preference", preference).apply()

            // "Dark" and "Light" force a theme, and any other string follows the system night
            // mode. For example, "System" with UI_MODE_NIGHT_YES gives dark.
            val isDark = when (preference) {
                "Dark" -> true
                "Light" -> false
                else -> {
                    val nightMode = reactContext.resources.configuration.uiMode and
                            Configuration.UI_MODE_NIGHT_MASK
                    nightMode == Configuration.UI_MODE_NIGHT_YES
                }
            }

            val theme = if (isDark) "dark" else "light"
            // The theme cookie is updated even when no WebView exists. Only the background and
            // page update below need a live view.
            WebViewPool.updateThemeCookie(theme)

            val wv = WebViewPool.currentWebView() ?: return
            wv.post {
                try {
                    wv.setBackgroundColor(if (isDark) Color.parseColor("#121212") else Color.WHITE)
                    // Optional chaining makes this a no-op on pages without the bridge. The
                    // trailing true gives the script a plain result value.
                    wv.evaluateJavascript(
                        "window.dorbenoAppBridge?.setTheme?.('$theme'); true;",
                        null
                    )
                } catch (e: Exception) {
                    Log.w("WebViewPrewarm", "setAppearance: failed", e)
                }
            }
        } catch (e: Exception) {
            Log.w("WebViewPrewarm", "setAppearance failed", e)
        }
    }

    @ReactMethod
    fun setSessionCookie(token: String, domain: String, promise: Promise) {
        try {
            WebViewPool.setSessionCookie(token, domain)
            promise.resolve(null)
        } catch (e: Exception) {
            Log.w("WebViewPrewarm", "setSessionCookie failed", e)
            // The promise resolves with null on failure too, so a JS await on it never rejects.
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun injectJavaScript(js: String) {
        // Script is dropped when there is no current WebView.
        val view = WebViewPool.currentWebView() ?: return
        view.post {
            try {
                view.evaluateJavascript(js, null)
            } catch (e: Exception) {
                Log.w("WebViewPrewarm", "injectJavaScript failed", e)
            }
        }
    }

    @ReactMethod
    fun setupMessageBridge() {
        try {
            // The activity current at setup time is handed to the pool. It is null if none is
            // attached yet.
            WebViewPool.setCurrentActivity(reactContext.currentActivity)
            Log.d("WebViewPrewarm", "setupMessageBridge: pending=${WebViewPool.pendingMessages.size}")
            WebViewPool.setMessageListener { message ->
                try {
                    // Each raw message string is wrapped as {data: message} before it is emitted.
                    val params = Arguments.createMap().apply {
                        putString("data", message)
                    }
                    reactContext.getJSModule(
                        DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
                    ).emit(EVENT_MESSAGE, params)
                } catch (e: Exception) {
                    // Emit failures are ignored.
                }
            }
        } catch (e: Exception) {
            Log.w("WebViewPrewarm", "setupMessageBridge failed", e)
        }
    }

    @ReactMethod
    fun clearPendingMessages() {
        WebViewPool.clearPendingMessages()
    }

    @ReactMethod
    fun clearCookies() {
        WebViewPool.clearCookies()
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun getAppStartTime(): Double {
        // Converted to Double because the bridge has no 64-bit integer type.
        return WebViewPool.appStartTime.toDouble()
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun getPreloadTimestamps(): WritableMap {
        return Arguments.createMap().apply {
            putDouble("loadStart", WebViewPool.webviewLoadStartTime.toDouble())
            putDouble("loadEnd", WebViewPool.webviewLoadEndTime.toDouble())
        }
    }

    // ActivityEventListener
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result is forwarded regardless of requestCode. WebViewPool decides what to do with
        // it.
        WebViewPool.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * New intents are ignored by this module.
     */
    override fun onNewIntent(intent: Intent) {}
}
