package com.dorbeno.app.modules

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import org.json.JSONObject

/**
 * WebViewPool — holds a single pre-warmed WebView instance.
 * preload() initializes the engine + clients + ReactNativeWebView interface and loads
 * the project page; consume() promotes the pre-warmed instance to activeWebView.
 * The listener receives all bridge messages from the WebView.
 */
object WebViewPool {
    /**
     * Together with RENDER_GONE_WINDOW_MS, this lets at most 5 automatic recreations happen within
     * any 10 minutes.
     */
    private val MAX_RECREATES_PER_WINDOW = 5
    /**
     * 10 × 60 × 1000 = 600000 ms, which is 10 minutes.
     */
    private val RENDER_GONE_WINDOW_MS = 10L * 60 * 1000
    private const val TAG = "WebViewPrewarm"
    internal var _preloadedWebView: WebView? = null
    private var _app: Application? = null
    private var _serverOrigin: String = ""
    private var _appVersion: String = ""
    private var isPreloadPhase = false

    // File chooser support (set by app Activity via setCurrentActivity + onActivityResult)
    const val FILE_CHOOSER_REQUEST_CODE = 51426
    private var _currentActivity: Activity? = null
    private var _capturePhotoUri: Uri? = null
    var filePathCallback: ValueCallback<Array<Uri>>? = null
        private set

    // Active WebView (prewarmed → active)
    var activeWebView: WebView? = null
        private set

    // WebView load timing (epoch ms)
    var webviewLoadStartTime: Long = 0L
        private set
    var webviewLoadEndTime: Long = 0L
        private set
    var appStartTime: Long = 0L
        private set

    // ── Message bridge ─────────────────────────────────────────────────

    // Eager-buffer message queue + listener. Always safe to call:
    // - With listener (chat visible): forward immediately.
    // - Without listener (chat not open): buffer in pendingMessages.
    // setMessageListener drains pendingMessages → listener.
    private var messageListener: ((String) -> Unit)? = null
    val pendingMessages: MutableList<String> = mutableListOf()
    private val renderGoneRecreateTimes = mutableListOf<Long>()

    // Message types that are dropped instead of buffered when no listener is set
    private val NON_BUFFERABLE_TYPES = setOf("NEED_AUTH", "SIGN_OUT")

    // ── File chooser (camera / gallery) ──────────────────────────────────

    private fun acceptsImages(types: Array<String>): Boolean {
        // An empty accept list, or an empty entry, means any type, so camera options are offered.
        if (types.isEmpty()) return true
        return types.any { it.isEmpty() || it.startsWith("image/") || it == "*/*" }
    }

    private fun acceptsVideo(types: Array<String>): Boolean {
        if (types.isEmpty()) return true
        return types.any { it.isEmpty() || it.startsWith("video/") || it == "*/*" }
    }

    private fun createCameraIntent(activity: Activity): Intent? {
        return try {
            val tempFile = java.io.File.createTempFile(
                "PHOTO_" + java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.US)
                    .format(java.util.Date()) + "_",
                ".jpg",
                activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            )
            // The authority must match a FileProvider declared as "<package>.fileprovider", or
            // getUriForFile throws and no camera option is offered.
            _capturePhotoUri = androidx.core.content.FileProvider.getUriForFile(
                activity, "${activity.packageName}.fileprovider", tempFile
            )
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, _capturePhotoUri)
            }
        } catch (e: Exception) {
            Log.w(TAG, "createCameraIntent failed", e)
            null
        }
    }

    private fun attachTo(host: WebViewHostLayout) {
        val wv = consume() ?: return
        // The WebView is first removed from any old parent, because addView throws when a view
        // already has one.
        try {
            // Fill the host: FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            (wv.parent as? ViewGroup)?.removeView(wv)
            try {
                host.addView(wv, lp)
            } catch (e: Exception) {
                Log.w(TAG, "recreateAfterRenderGone: addView failed, fallback attachChild", e)
                host.attachChild(wv, lp)
            }
            // Force measure + layout at the host's size
            host.post {
                // This runs after the host's layout pass. A host with no size yet is skipped, and
                // the WebView is then sized by normal layout.
                if (host.width > 0 && host.height > 0) {
                    wv.measure(
                        View.MeasureSpec.makeMeasureSpec(host.width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(host.height, View.MeasureSpec.EXACTLY)
                    )
                    wv.layout(0, 0, host.width, host.height)
                    Log.d(TAG, "recreateAfterRenderGone: manual layout ${host.width}x${host.height}")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "recreateAfterRenderGone: reattach failed", e)
        }
    }

    private fun attachToDecorView(app: Application, wv: WebView) {
        val existingActivity = _currentActivity
        if (existingActivity != null) {
            try {
                val decor = existingActivity.window.decorView
                if (decor is ViewGroup) {
                    // Zero size keeps the pre-warmed view attached to a window without taking
                    // visible space.
                    wv.layoutParams = FrameLayout.LayoutParams(0, 0)
                    // On success it returns. If the decor is not a ViewGroup or attaching throws,
                    // it waits for the next created Activity instead.
                    decor.addView(wv)
                    Log.d(TAG, "attachToDecorView: attached to existing ${existingActivity::class.java.simpleName}")
                    return
                }
            } catch (e: Exception) {
                Log.w(TAG, "attachToDecorView (existing activity) failed", e)
            }
        }
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, saved: Bundle?) {
                // Unregistering first means only the first Activity created ever receives the
                // view, even if attaching throws.
                app.unregisterActivityLifecycleCallbacks(this)
                try {
                    val decor = activity.window.decorView
                    if (decor is ViewGroup) {
                        wv.layoutParams = FrameLayout.LayoutParams(0, 0)
                        decor.addView(wv)
                        Log.d(TAG, "attachToDecorView: attached to ${activity::class.java.simpleName}")
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "attachToDecorView failed", e)
                }
            }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    // ── Engine creation ──────────────────────────────────────────────────

    @SuppressLint("SetJavaScriptEnabled")
    private fun createEngine(app: Application) {
        val tWebView = System.currentTimeMillis()
        // 开发包允许 WebView 进入 Chrome DevTools 的 inspect 列表 — 否则 chrome://inspect 抓不到 DorbeNo WebView。
        // 仅在 debuggable 时启用；release 包仍保持关闭。
        if ((app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        try {
            WebView(app).apply {
                Log.d(TAG, "engine init in ${System.currentTimeMillis() - tWebView}ms")
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.cacheMode = WebSettings.LOAD_DEFAULT
                // The app version is appended to the stock user agent. It is empty if preload was
                // given an empty version.
                settings.userAgentString = "${settings.userAgentString} DorbeNoApp/${_appVersion}"
                settings.mediaPlaybackRequiresUserGesture = false
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                settings.allowFileAccess = false
                addJavascriptInterface(PostMessageInterface(), "ReactNativeWebView")
                webViewClient = object : WebViewClient() {
                    private var firstLoad = true

                    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                        // Errors are reported only for the main frame; subresource failures are
                        // not.
                        if (request?.isForMainFrame == true) {
                            if (isSpeculativePrefetch(request)) {
                                Log.w(TAG, "ignore speculative prefetch error for ${request.url}")
                                return
                            }
                            val desc = error?.description?.toString() ?: ""
                            // Aborted loads, for example ones replaced by a new navigation, are
                            // not reported as errors.
                            if (desc.contains("ERR_ABORTED")) return
                            val url = request.url?.toString() ?: ""
                            Log.w(TAG, "onError: $desc for $url")
                            dispatchMessage(JSONObject()
                                .put("type", "__WEBVIEW_ERROR__")
                                .put("kind", "network")
                                .put("url", url)
                                .toString())
                        }
                    }

                    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                        if (request?.isForMainFrame == true && errorResponse != null) {
                            val status = errorResponse.statusCode
                            val url = request.url?.toString() ?: ""
                            if (isSpeculativePrefetch(request)) {
                                Log.w(TAG, "ignore speculative prefetch http error: $status for $url")
                                return
                            }
                            Log.w(TAG, "onHttpError: $status for $url, requestHeaders=${request.requestHeaders}")
                            dispatchMessage(JSONObject()
                                .put("type", "__WEBVIEW_ERROR__")
                                .put("kind", "http_error")
                                .put("httpStatus", status)
                                .put("url", url)
                                .toString())
                        }
                    }

                    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                        val didCrash = detail?.didCrash() ?: false
                        val priority = detail?.rendererPriorityAtExit() ?: -1
                        Log.w(TAG, "onRenderProcessGone: didCrash=$didCrash, priority=$priority")
                        // Both references are cleared before destroy(), so currentWebView() and
                        // consume() never hand out the dead instance.
                        val wasPreloaded = view == _preloadedWebView
                        if (wasPreloaded) _preloadedWebView = null
                        if (view == activeWebView) activeWebView = null
                        // Capture the parent BEFORE removal; null means host isn't mounted (chatVisible=false)
                        val hostForRecreate = view?.parent as? WebViewHostLayout
                        val chatVisible = hostForRecreate != null
                        // Detach and destroy the dead WebView
                        try {
                            (view?.parent as? ViewGroup)?.removeView(view)
                            view?.destroy()
                        } catch (e: Exception) {
                        }
                        // This goes through dispatchMessage, so it is buffered when no listener is
                        // set. chatVisible is true only when the dead view sat in a
                        // WebViewHostLayout.
                        dispatchMessage("""{"type":"__WEBVIEW_ERROR__","kind":"render_gone","didCrash":$didCrash,"priority":$priority,"chatVisible":$chatVisible}""")
                        // Recreation is posted rather than run inline, so it happens after this
                        // callback returns and the dead view has been detached and destroyed.
                        Handler(Looper.getMainLooper()).post {
                            recreateAfterRenderGone(hostForRecreate)
                        }
                        // Returning true tells WebView the app has handled the lost renderer.
                        // Returning false would let the system end the whole app process.
                        return true
                    }

                    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                        val requestPath = request?.url?.path
                        if (requestPath != null && requestPath.startsWith("/_next/static/")) {
                            // "/_next/static" is 13 characters, so the leading slash of the rest
                            // is kept. For example "/_next/static/chunks/a.js" becomes
                            // "/chunks/a.js" and is looked up as the asset
                            // "web_static/chunks/a.js".
                            val path = requestPath.substring(13) // strip "/_next/static"
                            val assetPath = "web_static$path"
                            return try {
                                val stream = view!!.context.assets.open(assetPath)
                                val mime = when {
                                    requestPath.endsWith(".css") -> "text/css"
                                    requestPath.endsWith(".woff2") -> "font/woff2"
                                    requestPath.endsWith(".woff") -> "font/woff"
                                    else -> "application/javascript"
                                }
                                Log.d("WebStaticAssets", "[HIT] $requestPath")
                                WebResourceResponse(mime, "utf-8", stream)
                            } catch (e: Exception) {
                                Log.d("WebStaticAssets", "[MISS] $requestPath")
                                // A file missing from the bundled assets falls back to the normal
                                // network load, so a partial asset bundle still works.
                                super.shouldInterceptRequest(view, request)
                            }
                        }
                        return super.shouldInterceptRequest(view, request)
                    }

                    override fun onPageFinished(view: WebView?, url: String?) {
                        Log.d(TAG, "onPageFinished url=$url, elapsed=${System.currentTimeMillis() - tWebView}ms")
                        if (firstLoad) {
                            firstLoad = false
                            // 把首载时机报给前端
                            webviewLoadEndTime = System.currentTimeMillis()
                            // firstLoad belongs to this client, so it is reported once per WebView
                            // instance. A recreated engine reports its first load again.
                            dispatchMessage("""{"type":"__WEBVIEW_LOAD_END__","timestamp":$webviewLoadEndTime}""")
                        }
                    }

                    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                        // Only main-frame navigations are routed; iframe navigations load
                        // normally.
                        if (request?.isForMainFrame != true) return false
                        return handleNavigation(view, request.url?.toString() ?: return false)
                    }
                }

                // WebChromeClient for camera/gallery file picker + permissions
                webChromeClient = object : WebChromeClient() {
                    override fun onPermissionRequest(request: PermissionRequest?) {
                        request ?: return
                        // Permission requests are granted only when they include audio capture and
                        // RECORD_AUDIO is already granted. All other requests are denied. If audio
                        // is granted, every resource in the request is granted with it.
                        Handler(Looper.getMainLooper()).post {
                            val resources = request.resources
                            Log.d(TAG, "onPermissionRequest: resources=${resources.joinToString()}")
                            if (resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                                val activity = _currentActivity
                                if (activity == null) {
                                    Log.w(TAG, "onPermissionRequest: _currentActivity is null, denying")
                                    request.deny()
                                    return@post
                                }
                                val recordAudioGranted = androidx.core.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED
                                Log.d(TAG, "onPermissionRequest: RECORD_AUDIO granted=$recordAudioGranted")
                                if (recordAudioGranted) {
                                    request.grant(resources)
                                } else {
                                    request.deny()
                                }
                            } else {
                                request.deny()
                            }
                        }
                    }

                    // Progress arrives as 0–100 and is sent as a fraction, so 45 is sent as 0.45.
                    override fun onProgressChanged(view: WebView?, newProgress: Int) {
                        // 把页面加载进度上报（0-1）
                        dispatchMessage("""{"type":"__WEBVIEW_PROGRESS__","progress":${newProgress / 100.0}}""")
                    }

                    override fun onShowFileChooser(
                        webView: WebView?,
                        callback: ValueCallback<Array<Uri>>?,
                        params: FileChooserParams?
                    ): Boolean {
                        // Every file-chooser callback must be answered exactly once. A
                        // still-pending one is resolved with null before it is replaced, so the
                        // page is not left waiting on it.
                        if (filePathCallback != null) filePathCallback?.onReceiveValue(null)
                        filePathCallback = callback
                        val activity = _currentActivity ?: run { filePathCallback = null; return false }
                        val acceptTypes = params?.acceptTypes ?: emptyArray()
                        val allowMultiple = params?.mode == FileChooserParams.MODE_OPEN_MULTIPLE
                        val isCaptureEnabled = params?.isCaptureEnabled ?: false
                        try {
                            if (isCaptureEnabled && acceptsImages(acceptTypes)) {
                                val captureIntent = createCameraIntent(activity)
                                if (captureIntent != null) {
                                    // With capture requested for images, the camera opens
                                    // directly. If the photo file or its URI cannot be made, the
                                    // general chooser below is used instead.
                                    activity.startActivityForResult(captureIntent, FILE_CHOOSER_REQUEST_CODE)
                                    return true
                                }
                            }
                            val fileIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                                addCategory(Intent.CATEGORY_OPENABLE)
                                type = if (acceptTypes.isNotEmpty() && !acceptTypes[0].isNullOrEmpty()) acceptTypes[0] else "*/*"
                                if (acceptTypes.size > 1) putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes)
                                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
                            }
                            val extraIntents = mutableListOf<Intent>()
                            if (acceptsImages(acceptTypes)) {
                                // Each createCameraIntent call overwrites _capturePhotoUri, so
                                // only the most recent photo target is used in onActivityResult.
                                createCameraIntent(activity)?.let { extraIntents.add(it) }
                            }
                            if (acceptsVideo(acceptTypes)) {
                                extraIntents.add(Intent(MediaStore.ACTION_VIDEO_CAPTURE))
                            }
                            val chooser = Intent.createChooser(fileIntent, "")
                            if (extraIntents.isNotEmpty()) {
                                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toTypedArray())
                            }
                            activity.startActivityForResult(chooser, FILE_CHOOSER_REQUEST_CODE)
                            return true
                        } catch (e: Exception) {
                            Log.w(TAG, "file chooser failed", e)
                            filePathCallback = null
                            return false
                        }
                    }
                }

                _preloadedWebView = this
                // This is set before loadUrl, so a /login redirect during the first load is
                // swallowed instead of sending NEED_AUTH. consume() clears it.
                isPreloadPhase = true
                // Attach off-screen to the decor view
                attachToDecorView(app, this)
                // Inject the app-theme cookie before the first load so the web side can read it on first render.
                try {
                    val prefs = app.getSharedPreferences("appearance", android.content.Context.MODE_PRIVATE)
                    val pref = prefs.getString("appearance_preference", "System")
                    // Only "Dark" and "Light" force a theme. "System", the default, and any other
                    // value follow the device night mode.
                    val isDark = when (pref) {
                        "Dark" -> true
                        "Light" -> false
                        else -> (app.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES
                    }
                    updateThemeCookie(if (isDark) "dark" else "light")
                } catch (e: Exception) {
                    Log.w(TAG, "preload: set app-theme cookie failed", e)
                }
                // 报 load start 时序
                val tLoadStart = System.currentTimeMillis()
                webviewLoadStartTime = tLoadStart
                dispatchMessage("""{"type":"__WEBVIEW_LOAD_START__","timestamp":$tLoadStart}""")
                // This header is sent only with the initial preload request, not with later
                // navigations.
                val extraHeaders = mapOf("X-App-Preload" to "1")
                val preloadUrl = "$_serverOrigin/webview/project"
                loadUrl(preloadUrl, extraHeaders)
                val tElapsed = tLoadStart - tWebView
                Log.d(TAG, "preload: url=$preloadUrl, engineInit=${tElapsed}ms, timestamp=$tLoadStart")
            }
        } catch (e: Exception) {
            Log.w(TAG, "preload failed", e)
        }
    }

    // ── Shared WebView message handler ──────────────────────────────────

    private class PostMessageInterface {
        @JavascriptInterface
        fun postMessage(message: String) {
            // JavascriptInterface methods run on a WebView background thread. Posting keeps
            // dispatchMessage and pendingMessages on the main thread.
            Handler(Looper.getMainLooper()).post {
                dispatchMessage(message)
            }
        }
    }

    /** Dispatch a parsed message — routes to listener if set, buffers otherwise. */
    private fun dispatchMessage(message: String) {
        // invoke returns Unit, which is non-null, so the run block executes only when there is no
        // listener.
        messageListener?.invoke(message) ?: run {
            if (NON_BUFFERABLE_TYPES.isNotEmpty()) {
                // Matching is by exact substring '"type":"NAME"' with no spaces, the compact form
                // JSONObject produces. The same type written with whitespace would still be
                // buffered.
                val msgType = NON_BUFFERABLE_TYPES.firstOrNull { t -> message.contains("\"type\":\"$t\"") }
                if (msgType != null) {
                    Log.d(TAG, "message skipped (non-bufferable): ${message.take(80)}")
                    return@run
                }
            }
            pendingMessages.add(message)
            Log.d(TAG, "message buffered (pending=${pendingMessages.size}): ${message.take(80)}")
        }
    }

    /**
     * Handle a main-frame navigation request. Returns true if consumed (should block loadUrl).
     * - Same-origin URLs → load in the WebView, except /login which is consumed
     * - External URLs → sent as OPEN_URL via bridge interface
     * - about: URLs → pass through
     */
    private fun handleNavigation(view: WebView?, url: String): Boolean {
        // about: URLs such as about:blank stay in the WebView.
        if (url.startsWith("about:")) return false
        try {
            val uri = Uri.parse(url)
            val serverUri = Uri.parse(_serverOrigin)
            val isSameOrigin = uri.host == serverUri.host && uri.port == serverUri.port && uri.scheme == serverUri.scheme

            if (isSameOrigin) {
                return when (uri.path) {
                    "/login" -> {
                        // 预加载阶段不处理登录请求 — 保留预加载阻止页面继续工作
                        if (isPreloadPhase && view == _preloadedWebView) return true
                        dispatchMessage(JSONObject().put("type", "NEED_AUTH").toString())
                        true
                    }
                    else -> false
                }
            }
        } catch (_: Exception) {
        }
        // Every non-same-origin URL, including other schemes, is blocked in the WebView and handed
        // to the bridge as OPEN_URL.
        dispatchMessage(JSONObject().put("type", "OPEN_URL")
            .put("payload", JSONObject().put("url", url)).toString())
        return true
    }

    /**
     * Returns true if this request is a browser speculative prefetch, not a real user navigation.
     * Only inspects Sec-Purpose / Purpose request headers.
     */
    private fun isSpeculativePrefetch(request: WebResourceRequest?): Boolean {
        val headers = request?.requestHeaders ?: return false
        return headers.entries.any { (key, value) ->
            (key.equals("Sec-Purpose", ignoreCase = true) || key.equals("Purpose", ignoreCase = true)) &&
                (value.contains("prefetch", ignoreCase = true) || value.contains("prerender", ignoreCase = true))
        }
    }

    // ── Public API ───────────────────────────────────────────────────────

    fun preload(app: Application, serverOrigin: String, appVersion: String) {
        // 监控启动时间起点：一旦进入 WebViewPool.preload 就认为"应用已开始加载"
        appStartTime = System.currentTimeMillis()
        _app = app
        // 优先读 debug prefs 中的 server_origin 覆盖
        val override = app.getSharedPreferences("debug", android.content.Context.MODE_PRIVATE)
            .getString("server_origin", null)
        // An empty debug override is ignored, the same as a missing one.
        _serverOrigin = override?.takeIf { it.isNotEmpty() } ?: serverOrigin
        _appVersion = appVersion

        // Log whether CookieManager holds a cookie for the origin at preload time.
        val cookieValue = android.webkit.CookieManager.getInstance().getCookie(_serverOrigin)
        Log.d(TAG, "preload: cookieManager cookie=${if (cookieValue != null) "present" else "null"}")

        // createEngine 内部已根据 _appVersion 拼 "DorbeNoApp/$version" 到 UA
        createEngine(app)
    }

    /** Set a callback to receive parsed message strings from the WebView bridge.
     *  Immediately drains any buffered messages if a listener is being set. */
    fun setMessageListener(listener: ((String) -> Unit)?) {
        messageListener = listener
        if (listener != null) {
            if (pendingMessages.isNotEmpty()) {
                // The buffer is copied and cleared before delivery, so a listener that touches
                // pendingMessages does not alter the list being iterated. Messages dispatched
                // meanwhile go straight to the listener.
                val copy = pendingMessages.toList()
                pendingMessages.clear()
                copy.forEach { listener.invoke(it) }
            }
        }
    }

    /**
     * Inject (or refresh) the BetterAuth session cookie into CookieManager.
     * Cookie is set for both the bare and `__Secure-` variants; only the
     * `__Secure-` variant carries the `Secure` attribute.
     *
     * @param token session token value
     * @param domain origin to scope the cookie
     */
    fun setSessionCookie(token: String, domain: String) {
        try {
            val cm = android.webkit.CookieManager.getInstance()
            cm.setAcceptCookie(true)
            // Max-Age 15552000 s is 180 days (15552000 / 86400).
            val sharedCookie = "better-auth.session_token=$token; Path=/; Max-Age=15552000"
            // A "__Secure-" cookie is only accepted with the Secure attribute, which is why only
            // this variant carries it.
            val secureCookie = "__Secure-better-auth.session_token=$token; Path=/; Secure; Max-Age=15552000"
            cm.setCookie(domain, sharedCookie)
            cm.setCookie(domain, secureCookie)
            // flush() writes the cookies to persistent storage now instead of later.
            cm.flush()
            Log.d(TAG, "setSessionCookie: domain=$domain")
        } catch (e: Exception) { Log.w(TAG, "setSessionCookie failed", e) }
    }

    /**
     * Update the app-theme cookie for the server origin. No-op before an origin is set.
     */
    fun updateThemeCookie(themeValue: String) {
        try {
            // Before preload sets an origin there is no URL to scope the cookie to.
            if (_serverOrigin.isEmpty()) return
            android.webkit.CookieManager.getInstance()
                .setCookie(_serverOrigin, "app-theme=$themeValue; Path=/")
            android.webkit.CookieManager.getInstance().flush()
            Log.d(TAG, "updateThemeCookie: $themeValue")
        } catch (e: Exception) { Log.w(TAG, "updateThemeCookie failed", e) }
    }

    /** Remove all cookies and flush CookieManager. */
    fun clearCookies() {
        try {
            android.webkit.CookieManager.getInstance().removeAllCookies(null)
            android.webkit.CookieManager.getInstance().flush()
            Log.d(TAG, "clearCookies")
        } catch (e: Exception) {
            Log.w(TAG, "clearCookies failed", e)
        }
    }

    /** Clear buffered messages. */
    fun clearPendingMessages() {
        pendingMessages.clear()
    }

    /** Set the current Activity for file chooser intents and permission checks. */
    fun setCurrentActivity(activity: Activity?) {
        _currentActivity = activity
    }

    /** Handle the file chooser Activity result. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != FILE_CHOOSER_REQUEST_CODE) return
        val callback = filePathCallback ?: return
        // The callback is cleared before it is invoked, so a throw below cannot leave a stale
        // callback that a later chooser would answer a second time.
        filePathCallback = null
        try {
            if (resultCode != Activity.RESULT_OK) {
                callback.onReceiveValue(null)
                return
            }
            // Several picked files come as clip data, which parseResult ignores. parseResult yields
            // null when the camera wrote to EXTRA_OUTPUT and returned no data. In that case the
            // photo URI prepared in createCameraIntent is used.
            val results = data?.clipData?.let { clip -> Array(clip.itemCount) { clip.getItemAt(it).uri } }
                ?: WebChromeClient.FileChooserParams.parseResult(resultCode, data)
                ?: _capturePhotoUri?.let { arrayOf(it) }
            _capturePhotoUri = null
            callback.onReceiveValue(results)
        } catch (e: Exception) {
            Log.w(TAG, "onActivityResult failed", e)
            // This is a last attempt to answer the page. A second failure is ignored because the
            // callback is already detached.
            try { callback.onReceiveValue(null) } catch (_: Exception) {}
        }
    }

    /**
     * Retrieve the pre-warmed WebView. Falls back to activeWebView if none is pre-warmed.
     * On success, ownership moves to activeWebView. Caller must later
     * destroy() via destroyActive().
     */
    fun consume(): WebView? {
        // The pre-warmed instance is preferred. Otherwise the active one is reused after its
        // focused element is blurred and it is detached from its parent.
        return try {
            // The pre-warmed WebView is transferred to the caller as activeWebView — same instance.
            _preloadedWebView?.also {
                _preloadedWebView = null
                activeWebView = it
                // From here on a same-origin /login navigation dispatches NEED_AUTH.
                isPreloadPhase = false
                Log.d(TAG, "consume: WebView transferred to active, pending=${pendingMessages.size}")
            } ?: activeWebView?.also {
                // No pre-warmed instance — reuse the active one after blurring and detaching it.
                it.evaluateJavascript("(function(){ var el = document.activeElement; if (el && el !== document.body) el.blur(); })()", null)
                (it.parent as? ViewGroup)?.removeView(it)
                Log.d(TAG, "consume: reusing activeWebView")
            }
        } catch (e: Exception) {
            Log.w(TAG, "consume failed", e)
            null
        }
    }

    /**
     * Park the current WebView off-screen on the current activity's window, so it stays alive
     * until the next host takes it through consume().
     */
    fun parkToWindow() {
        val app = _app ?: return
        val wv = currentWebView() ?: return
        (wv.parent as? ViewGroup)?.removeView(wv)
        attachToDecorView(app, wv)
    }

    /** The active WebView, or the pre-warmed one if none is active. */
    fun currentWebView(): WebView? = activeWebView ?: _preloadedWebView

    /**
     * Destroy `activeWebView` if held and drop the message listener.
     * Does NOT re-init the pool.
     */
    fun destroyActive() {
        try {
            activeWebView?.destroy()
        } catch (e: Exception) {
            Log.w(TAG, "destroyActive failed", e)
        }
        activeWebView = null
        setMessageListener(null)
    }

    /**
     * Only a pre-warmed instance counts; an existing activeWebView does not.
     */
    fun isAvailable(): Boolean = _preloadedWebView != null

    /**
     * Recreate preloadedWebView after onRenderProcessGone, so later calls
     * still see a working WebView.
     *
     * Rate-limited to MAX_RECREATES_PER_WINDOW (5) per RENDER_GONE_WINDOW_MS (10min)
     * to avoid thrash against repeated renderer crashes.
     *
     * If [host] is non-null (chat was visible), re-attaches the new WebView to the host
     * so the foreground chat does not show a blank area.
     */
    fun recreateAfterRenderGone(host: WebViewHostLayout?) {
        val now = System.currentTimeMillis()
        // This is a sliding window. After crashes at 0, 1, 2, 3 and 4 minutes, a crash at 6
        // minutes is refused; one at 10.1 minutes is allowed, because the 0-minute entry has aged
        // out.
        renderGoneRecreateTimes.removeAll { now - it > RENDER_GONE_WINDOW_MS }
        if (renderGoneRecreateTimes.size >= MAX_RECREATES_PER_WINDOW) {
            Log.w(TAG, "recreateAfterRenderGone: ${renderGoneRecreateTimes.size} recreates in 10min window, giving up")
            return
        }
        // The attempt is recorded before recreating, so a recreation that fails still counts
        // toward the limit.
        renderGoneRecreateTimes.add(now)
        val success = recreateEngine()
        if (success && host != null) {
            attachTo(host)
        }
    }

    /** Reset the render-gone limit, recreate the engine and load [url] unless it is the preload URL. */
    fun recreateForLoad(url: String?) {
        // An explicit load request resets the crash limit, so it always gets a fresh engine.
        renderGoneRecreateTimes.clear()
        if (recreateEngine() && url != null) {
            // createEngine already loads the preload URL, so loading it again would only repeat
            // the request.
            if (url != "$_serverOrigin/webview/project") {
                currentWebView()?.loadUrl(url)
            }
        }
    }

    /**
     * Shared helper: destroy old preloadedWebView + create a fresh one.
     * Does NOT register messageListener (caller decides) nor re-attach to host.
     */
    private fun recreateEngine(): Boolean {
        val app = _app
        if (app == null) { Log.w(TAG, "recreateEngine: no application ref"); return false }
        // Only the pre-warmed instance is destroyed here; activeWebView is left as it is.
        try {
            _preloadedWebView?.let { (it.parent as? ViewGroup)?.removeView(it); it.destroy() }
        } catch (e: Exception) { Log.w(TAG, "recreateEngine: destroy old failed", e) }
        _preloadedWebView = null
        createEngine(app)
        // createEngine catches its own errors, so success is judged only by whether a new
        // pre-warmed instance now exists.
        return _preloadedWebView != null
    }

    /**
     * Discard the current pre-warmed WebView and the active WebView, clear buffered
     * messages and the listener, then preload a new instance.
     */
    fun repreload(app: Application) {
        // Save server origin before clearing state
        val origin = _serverOrigin
        val appVersion = _appVersion

        // Detach and destroy old preloadedWebView
        try {
            _preloadedWebView?.let { (it.parent as? ViewGroup)?.removeView(it); it.destroy() }
        } catch (e: Exception) {
            Log.w(TAG, "repreload: destroy old WebView failed", e)
        }
        _preloadedWebView = null

        // 连带销毁 activeWebView（先从父视图移除）
        try {
            activeWebView?.let { aw ->
                (aw.parent as? ViewGroup)?.removeView(aw)
                aw.destroy()
            }
        } catch (e: Exception) {
            Log.w(TAG, "repreload: destroy active WebView failed", e)
        }
        activeWebView = null
        pendingMessages.clear()
        // The listener is cleared directly, without draining the buffer.
        messageListener = null

        // Re-preload with same origin
        preload(app, origin, appVersion)
    }

}
