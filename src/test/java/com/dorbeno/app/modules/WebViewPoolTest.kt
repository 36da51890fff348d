/*
 * Tests the process-wide WebView pool through its React module and the STPreloadedWebView manager.
 * Messages the page posts collect in WebViewPool.pendingMessages until setupMessageBridge, and
 * after that they are emitted to JS. types() joins both lists so a test sees every message in
 * order. Because the pool outlives each test, setUp destroys the active view, pre-warms anew and
 * clears the buffer before every test.
 */
package com.dorbeno.app.modules

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.dorbeno.app.MainActivity
import com.dorbeno.app.R
import com.dorbeno.app.reactContext
import com.dorbeno.app.startApp
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WebViewPoolTest {
  private lateinit var activity: MainActivity
  private lateinit var module: WebViewPoolModule
  private lateinit var manager: PreloadedWebViewManager
  private lateinit var origin: String

  @Before
  fun setUp() {
    activity = startApp().get()
    module = activity.reactContext.getNativeModule(WebViewPoolModule::class.java)!!
    manager = activity.reactActivityDelegate.reactInstanceManager.viewManagers
      .first { it.name == "STPreloadedWebView" } as PreloadedWebViewManager
    origin = activity.getString(R.string.server_origin)
    // The pool outlives a test: a fresh pre-warm with no listener and an empty buffer.
    WebViewPool.destroyActive()
    // Idling before the clear means the load-start message of this pre-warm is discarded too, so
    // each test starts with an empty buffer.
    module.repreload()
    ShadowLooper.idleMainLooper()
    WebViewPool.clearPendingMessages()
  }

  private fun idle() = ShadowLooper.idleMainLooper()

  private fun webView() = WebViewPool.currentWebView()!!

  private fun client() = shadowOf(webView()).webViewClient

  private fun chrome() = shadowOf(webView()).webChromeClient

  private fun postMessage(message: String) {
    // Calls postMessage on the JavaScript interface registered as ReactNativeWebView, as page
    // script would. Reflection with setAccessible reaches the method even on a non-public class.
    // The looper is then drained so main-thread handling has run.
    val bridge = shadowOf(webView()).getJavascriptInterface("ReactNativeWebView")
    bridge.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }.invoke(bridge, message)
    idle()
  }

  /** What JS received as WebViewPoolMessage events. */
  private fun emitted(): List<String> = activity.reactContext.jsCalls
    .filter { it.method == "emit" && it.args[0] == WebViewPoolModule.EVENT_MESSAGE }
    .map { (it.args[1] as WritableMap).toHashMap()["data"] as String }

  /**
   * Buffered messages come before emitted ones; each is reduced to its JSON type field.
   */
  private fun types() = (WebViewPool.pendingMessages + emitted()).map { JSONObject(it).optString("type") }

  /**
   * Builds a minimal GET request for the main frame by default, carrying any headers a test needs,
   * such as a prefetch hint.
   */
  private fun request(url: String, mainFrame: Boolean = true, headers: Map<String, String> = emptyMap()) =
    object : WebResourceRequest {
      override fun getUrl(): Uri = Uri.parse(url)
      override fun isForMainFrame() = mainFrame
      override fun isRedirect() = false
      override fun hasGesture() = false
      override fun getMethod() = "GET"
      override fun getRequestHeaders() = headers
    }

  private fun error(description: String) = object : WebResourceError() {
    override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
    override fun getDescription(): CharSequence = description
  }

  /**
   * Each call makes a new host view with tag 1 and attaches it at 100 px square to the activity's
   * content; afterwards the host holds the pool's WebView.
   */
  private fun show(): FrameLayout {
    val host = manager.createView(1, ThemedReactContext(activity.reactContext, activity))
    activity.addContentView(host, ViewGroup.LayoutParams(100, 100))
    return host
  }

  @Test
  fun preWarmSetsUpTheEngineAndLoadsTheProjectPage() {
    // Dark is stored before repreload, so the new view's theme cookie reads app-theme=dark.
    activity.getSharedPreferences("appearance", Context.MODE_PRIVATE).edit()
      .putString("appearance_preference", "Dark").commit()
    module.repreload()
    idle()
    val wv = webView()
    assertTrue(wv.settings.javaScriptEnabled && wv.settings.domStorageEnabled)
    // The app marker and version are appended to the engine's own user agent.
    assertTrue(wv.settings.userAgentString.endsWith(" DorbeNoApp/1.0.0"))
    assertTrue(CookieManager.getInstance().getCookie(origin).contains("app-theme=dark"))
    assertEquals("$origin/webview/project", shadowOf(wv).lastLoadedUrl)
    // The pre-warm load carries the X-App-Preload header. Its load-start message records the same
    // time as webviewLoadStartTime.
    assertEquals(mapOf("X-App-Preload" to "1"), shadowOf(wv).lastAdditionalHttpHeaders)
    assertEquals(listOf("__WEBVIEW_LOAD_START__"), types())
    assertEquals(WebViewPool.webviewLoadStartTime, JSONObject(WebViewPool.pendingMessages[0]).getLong("timestamp"))
  }

  @Test
  fun messagesAreBufferedUntilTheBridgeIsSetUp() {
    // Before the bridge exists, plain strings are buffered but NEED_AUTH and SIGN_OUT messages are
    // not, so only a and b remain, in order.
    postMessage("a")
    postMessage("""{"type":"NEED_AUTH"}""")
    postMessage("""{"type":"SIGN_OUT"}""")
    postMessage("b")
    assertEquals(listOf("a", "b"), WebViewPool.pendingMessages)

    // Setting up the bridge flushes the buffer to JS in order and sends later messages straight
    // through, leaving the buffer empty.
    module.setupMessageBridge()
    postMessage("c")
    assertEquals(listOf("a", "b", "c"), emitted())
    assertTrue(WebViewPool.pendingMessages.isEmpty())

    // The module's clearPendingMessages empties whatever the buffer holds after the active view
    // was destroyed.
    WebViewPool.destroyActive()
    postMessage("d")
    module.clearPendingMessages()
    assertTrue(WebViewPool.pendingMessages.isEmpty())
  }

  @Test
  fun navigationStaysOnTheOriginAndSendsTheRestOut() {
    module.setupMessageBridge()
    val c = client()
    // Same-origin pages load in place, except /login, which is intercepted. about:blank and
    // subframe loads are not overridden.
    assertFalse(c.shouldOverrideUrlLoading(webView(), request("$origin/chat")))
    assertTrue(c.shouldOverrideUrlLoading(webView(), request("$origin/login")))
    assertFalse(c.shouldOverrideUrlLoading(webView(), request("about:blank")))
    assertFalse(c.shouldOverrideUrlLoading(webView(), request("https://example.com/", mainFrame = false)))
    // Nothing has been sent yet: an intercepted /login while no host shows the view reports
    // nothing.
    assertTrue(types().isEmpty())

    // An outside main-frame URL is kept out of the WebView and sent to JS as OPEN_URL, with the
    // url in its payload.
    assertTrue(c.shouldOverrideUrlLoading(webView(), request("https://example.com/x")))
    show()
    // Once a host shows the view, the intercepted /login is reported as NEED_AUTH.
    assertTrue(c.shouldOverrideUrlLoading(webView(), request("$origin/login")))
    val sent = emitted().map { JSONObject(it) }
    assertEquals(listOf("OPEN_URL", "NEED_AUTH"), sent.map { it.getString("type") })
    assertEquals("https://example.com/x", sent[0].getJSONObject("payload").getString("url"))
  }

  @Test
  fun loadEventsAndErrors() {
    val wv = webView()
    // Finishing the project page sends the load-end message, while the /chat finish adds nothing.
    client().onPageFinished(wv, "$origin/webview/project")
    client().onPageFinished(wv, "$origin/chat")
    // Progress 45 is sent as the fraction 0.45.
    chrome().onProgressChanged(wv, 45)
    // Of these errors, only the main-frame name-resolution failure is reported, as kind network.
    // Aborted loads, prefetches marked by Sec-Purpose and subframe failures are dropped, and the
    // main-frame 502 becomes an http_error.
    client().onReceivedError(wv, request("$origin/a"), error("net::ERR_NAME_NOT_RESOLVED"))
    client().onReceivedError(wv, request("$origin/b"), error("net::ERR_ABORTED"))
    client().onReceivedError(wv, request("$origin/c", headers = mapOf("Sec-Purpose" to "prefetch")), error("net::ERR_FAILED"))
    client().onReceivedError(wv, request("$origin/d", mainFrame = false), error("net::ERR_FAILED"))
    client().onReceivedHttpError(wv, request("$origin/e"), WebResourceResponse("text/html", "utf-8", 502, "Bad", null, null))

    val sent = WebViewPool.pendingMessages.map { JSONObject(it) }
    assertEquals(listOf("__WEBVIEW_LOAD_END__", "__WEBVIEW_PROGRESS__", "__WEBVIEW_ERROR__", "__WEBVIEW_ERROR__"), sent.map { it.getString("type") })
    assertEquals(WebViewPool.webviewLoadEndTime, sent[0].getLong("timestamp"))
    assertEquals(0.45, sent[1].getDouble("progress"), 1e-9)
    assertEquals("network" to "$origin/a", sent[2].getString("kind") to sent[2].getString("url"))
    assertEquals("http_error" to 502, sent[3].getString("kind") to sent[3].getInt("httpStatus"))
    // Timestamps come back as doubles and must equal the times the pool recorded.
    val stamps = module.getPreloadTimestamps().toHashMap()
    assertEquals(WebViewPool.webviewLoadStartTime.toDouble(), stamps["loadStart"])
    assertEquals(WebViewPool.webviewLoadEndTime.toDouble(), stamps["loadEnd"])
    assertEquals(WebViewPool.appStartTime.toDouble(), module.getAppStartTime(), 0.0)
  }

  @Test
  fun nextStaticFilesComeFromTheBundledAssets() {
    // Requests under /_next/static/ are answered from bundled assets with a MIME type matching the
    // extension. A file not in the assets returns null, so the WebView loads it normally.
    val js = client().shouldInterceptRequest(webView(), request("$origin/_next/static/chunks/app.js"))!!
    assertEquals("application/javascript", js.mimeType)
    assertEquals("window.__bundled = true;\n", js.data.reader().readText())
    assertEquals("text/css", client().shouldInterceptRequest(webView(), request("$origin/_next/static/app.css"))!!.mimeType)
    assertNull(client().shouldInterceptRequest(webView(), request("$origin/_next/static/chunks/missing.js")))
  }

  @Test
  fun rendererLossRecreatesTheEngineAtMostFiveTimes() {
    val host = show()
    val gone = object : RenderProcessGoneDetail() {
      override fun didCrash() = true
      override fun rendererPriorityAtExit() = 0
    }
    val dead = webView()
    // Returning true keeps the app process alive. The dead view is detached from its host at once,
    // and a render_gone error records that the chat was visible.
    assertTrue(client().onRenderProcessGone(dead, gone))
    assertNull(dead.parent)
    val sent = JSONObject(WebViewPool.pendingMessages.single())
    assertEquals("render_gone" to true, sent.getString("kind") to sent.getBoolean("chatVisible"))
    // After the looper runs, a new WebView takes the dead one's place in the same host.
    idle()
    assertSame(host, webView().parent)
    assertNotSame(dead, webView())

    // Four more losses still recreate the view, but the sixth loss overall leaves no view, so
    // recreation stops after five.
    repeat(4) {
      client().onRenderProcessGone(webView(), gone)
      idle()
    }
    client().onRenderProcessGone(webView(), gone)
    idle()
    assertNull(WebViewPool.currentWebView())
  }

  @Test
  fun hostTakesThePreWarmedViewAndDropsOnlyItsOwn() {
    val prewarmed = webView()
    // isAvailable is true only while the pre-warmed view has not yet been taken by a host.
    assertTrue(module.isAvailable())
    val first = show()
    assertSame(prewarmed, first.getChildAt(0))
    assertFalse(module.isAvailable())

    // A second host takes the same view from the first. Dropping the first host leaves the view
    // with the second, and only dropping its holder detaches it.
    val second = show()
    assertSame(prewarmed, second.getChildAt(0))
    manager.onDropViewInstance(first)
    assertSame(second, prewarmed.parent)
    manager.onDropViewInstance(second)
    assertNull(prewarmed.parent)

    // With the active view destroyed, the next host gets a freshly created active view instead of
    // the old one.
    WebViewPool.destroyActive()
    val third = show()
    assertSame(WebViewPool.activeWebView, third.getChildAt(0))
    assertNotSame(prewarmed, WebViewPool.activeWebView)
  }

  @Test
  fun parkToWindowKeepsTheViewOnTheWindowForTheNextHost() {
    module.setupMessageBridge()
    val wv = webView()
    val host = show()
    // Parking moves the view from the host onto the window's decor view at zero width, keeping it
    // attached, and the next host takes it back.
    module.parkToWindow()
    idle()
    assertSame(activity.window.decorView, wv.parent)
    assertEquals(0, wv.layoutParams.width)
    assertEquals(0, host.childCount)
    assertSame(wv, show().getChildAt(0))
  }

  @Test
  fun loadReloadInjectAndRepreloadActOnTheCurrentView() {
    val wv = webView()
    // loadUrl, reload and injectJavaScript all act on the current view once the looper runs.
    module.loadUrl("$origin/chat")
    module.reload()
    module.injectJavaScript("go()")
    idle()
    assertEquals("$origin/chat", shadowOf(wv).lastLoadedUrl)
    assertEquals(1, shadowOf(wv).reloadInvocations)
    assertEquals("go()", shadowOf(wv).lastEvaluatedJavascript)

    // With a host showing the view, repreload destroys it and clears activeWebView, and
    // currentWebView then returns a new view at the project page.
    show()
    module.repreload()
    idle()
    assertTrue(shadowOf(wv).wasDestroyCalled())
    assertNull(WebViewPool.activeWebView)
    assertEquals("$origin/webview/project", shadowOf(webView()).lastLoadedUrl)

    // After consume and destroyActive there is no view: injected script is dropped and
    // currentWebView stays null, but loadUrl creates a view and loads the URL.
    WebViewPool.consume()
    WebViewPool.destroyActive()
    module.injectJavaScript("dropped()")
    idle()
    assertNull(WebViewPool.currentWebView())
    module.loadUrl("$origin/chat")
    idle()
    assertEquals("$origin/chat", shadowOf(webView()).lastLoadedUrl)
    WebViewPool.consume()
    WebViewPool.destroyActive()
    // A loadUrl to the project page on an empty pool sends the same X-App-Preload header as a
    // pre-warm.
    module.loadUrl("$origin/webview/project")
    idle()
    assertEquals(mapOf("X-App-Preload" to "1"), shadowOf(webView()).lastAdditionalHttpHeaders)
  }

  /**
   * File-chooser parameters with chosen accept types and capture flag; createIntent gives a plain
   * GET_CONTENT intent.
   */
  private class Params(private val accept: Array<String>, private val capture: Boolean) : WebChromeClient.FileChooserParams() {
    override fun getMode() = MODE_OPEN
    override fun getAcceptTypes() = accept
    override fun isCaptureEnabled() = capture
    override fun getTitle(): CharSequence? = null
    override fun getFilenameHint(): String? = null
    override fun createIntent(): Intent = Intent(Intent.ACTION_GET_CONTENT)
  }

  /** Stands in for the WebView engine's result parsing, which Robolectric's WebView lacks: the picked uri, if any. */
  @Implements(WebChromeClient.FileChooserParams::class)
  class ShadowFileChooserParams {
    companion object {
      @JvmStatic
      @Implementation
      fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
        data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
  }

  @Test
  @Config(shadows = [ShadowFileChooserParams::class])
  fun fileChooserOpensCameraOrChooserAndAnswersThePage() {
    module.setupMessageBridge()
    val answers = mutableListOf<List<Uri>?>()
    val callback = ValueCallback<Array<Uri>> { answers += it?.toList() }

    // An image type with capture opens the camera directly, writing to a content uri from the
    // app's file provider given as EXTRA_OUTPUT. A RESULT_OK with no data answers the page with
    // that uri.
    assertTrue(chrome().onShowFileChooser(webView(), callback, Params(arrayOf("image/*"), true)))
    val camera = shadowOf(activity).nextStartedActivityForResult.intent
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
    @Suppress("DEPRECATION")
    val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
    assertEquals("com.dorbeno.app.fileprovider", photo.authority)
    shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)
    assertEquals(listOf(listOf(photo)), answers)

    // Without capture, a chooser wraps a GET_CONTENT intent typed by the first accept type, lists
    // all types as EXTRA_MIME_TYPES and offers photo and video capture as initial intents.
    chrome().onShowFileChooser(webView(), callback, Params(arrayOf("image/*", "video/*"), false))
    val chooser = shadowOf(activity).nextStartedActivityForResult.intent
    @Suppress("DEPRECATION")
    val content = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    assertEquals(Intent.ACTION_CHOOSER to "image/*", chooser.action to content.type)
    assertArrayEquals(arrayOf("image/*", "video/*"), content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
    @Suppress("DEPRECATION")
    val extras = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { (it as Intent).action }
    assertEquals(listOf(MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE), extras)
    val picked = Uri.parse("content://media/1")
    shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
    assertEquals(listOf(picked), answers.last())

    // Several picked files come as clip data, with no single data uri.
    chrome().onShowFileChooser(webView(), callback, Params(arrayOf("image/*"), false))
    val second = Uri.parse("content://media/2")
    val several = Intent().apply { clipData = ClipData.newRawUri("", picked).apply { addItem(ClipData.Item(second)) } }
    shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, several)
    assertEquals(listOf(picked, second), answers.last())

    // Opening a second chooser while one is pending answers the first with null, and cancelling
    // the second also answers null.
    chrome().onShowFileChooser(webView(), callback, Params(arrayOf("application/pdf"), false))
    chrome().onShowFileChooser(webView(), callback, Params(arrayOf("application/pdf"), false))
    assertEquals(4, answers.size)
    shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
    assertEquals(listOf(null, null), answers.drop(3))
  }

  private class Request(private val asked: Array<String>) : PermissionRequest() {
    var answer: List<String>? = null
    override fun getOrigin(): Uri = Uri.parse("http://localhost")
    override fun getResources() = asked
    override fun grant(resources: Array<String>) { answer = resources.toList() }
    override fun deny() { answer = emptyList() }
  }

  @Test
  fun audioCaptureIsGrantedOnlyWithRecordAudio() {
    module.setupMessageBridge()
    val both = arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE)
    // Audio plus video is denied outright without RECORD_AUDIO and granted in full with it; a
    // video-only request is denied even then.
    val denied = Request(both).also { chrome().onPermissionRequest(it); idle() }
    shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    val granted = Request(both).also { chrome().onPermissionRequest(it); idle() }
    val video = Request(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)).also { chrome().onPermissionRequest(it); idle() }
    assertEquals(listOf(emptyList(), both.toList(), emptyList()), listOf(denied.answer, granted.answer, video.answer))
  }

  @Test
  fun cookiesAndAppearance() {
    var resolved = false
    // setSessionCookie resolves with null after setting the token under both the secure-prefixed
    // and the plain cookie name for that URL.
    module.setSessionCookie("tok", "https://app.test", object : Promise {
      override fun resolve(value: Any?) { resolved = value == null }
    })
    assertTrue(resolved)
    val cookies = CookieManager.getInstance().getCookie("https://app.test")
    assertTrue(cookies.contains("__Secure-better-auth.session_token=tok") && cookies.contains("better-auth.session_token=tok;"))
    // clearCookies removes them, so no cookie string is left for the URL.
    module.clearCookies()
    assertNull(CookieManager.getInstance().getCookie("https://app.test"))

    val wv = webView()
    // Dark is stored in the appearance preferences, written as the theme cookie, painted as the
    // view's background and pushed to the page by script.
    module.setAppearance("Dark")
    idle()
    assertEquals("Dark", activity.getSharedPreferences("appearance", Context.MODE_PRIVATE).getString("appearance_preference", null))
    assertTrue(CookieManager.getInstance().getCookie(origin).contains("app-theme=dark"))
    assertEquals(Color.parseColor("#121212"), shadowOf(wv).backgroundColor)
    assertEquals("window.dorbenoAppBridge?.setTheme?.('dark'); true;", shadowOf(wv).lastEvaluatedJavascript)

    module.setAppearance("Light")
    idle()
    assertEquals(Color.WHITE, shadowOf(wv).backgroundColor)
    // With System the theme follows the configuration's night mode, so +night yields dark.
    RuntimeEnvironment.setQualifiers("+night")
    module.setAppearance("System")
    idle()
    assertTrue(CookieManager.getInstance().getCookie(origin).contains("app-theme=dark"))
  }

  @Test
  fun restartAppRelaunchesAndEndsTheProcess() {
    // This security manager records the exit status and throws, so the test survives the call that
    // would end the process.
    val exits = mutableListOf<Int>()
    @Suppress("DEPRECATION")
    val stopExit = object : SecurityManager() {
      override fun checkPermission(perm: java.security.Permission) {}
      override fun checkExit(status: Int) { exits += status; throw SecurityException("exit stopped") }
    }
    @Suppress("DEPRECATION")
    System.setSecurityManager(stopExit)
    try {
      // restartApp starts MainActivity in a new, cleared task, finishes this activity and exits
      // with status 0.
      module.restartApp()
      idle()
    } finally {
      @Suppress("DEPRECATION")
      System.setSecurityManager(null)
    }
    val launch = shadowOf(activity).nextStartedActivity
    assertEquals(MainActivity::class.java.name, launch.component!!.className)
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, launch.flags)
    assertTrue(activity.isFinishing)
    assertEquals(listOf(0), exits)
  }
}
