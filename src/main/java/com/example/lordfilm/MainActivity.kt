/*
 * Shows the site in a WebView and sends requests to hosts that DomainManager recognises with the
 * auth header, the WebView's cookies and browser-like headers. Main-frame navigations are
 * re-issued through loadUrl with the header. Subresource and service-worker requests are replayed
 * through the OkHttp client in fetchWithAuth, and form submissions caught by the injected script
 * come back through the AndroidAuth bridge to handleFormSubmission. DomainManager chooses the
 * active domain at start and after failures, and updateActiveDomain keeps startUrl and currentHost
 * in step with it. Logout URLs are caught before navigation, sent to the server, and then all
 * cookies are cleared.
 */
package com.example.lordfilm

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.URL
import java.nio.charset.Charset
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Основная активность приложения. Отвечает за конфигурирование WebView,
 * перехват запросов для добавления токена и показ индикатора загрузки с логотипом.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate right after setContentView; every other method assumes onCreate has
     * already run.
     */
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var logoImage: ImageView

    /**
     * Overwritten in onCreate by updateActiveDomain, so this literal mainly seeds currentHost.
     * After that it always ends with a slash and is the page loaded at start and after logout, and
     * the fallback base for relative URLs.
     */
    private var startUrl: String = "https://site.example/"
    /**
     * Header name and value attached to managed-host traffic by loadUrl extra headers,
     * fetchWithAuth, performLogout and handleFormSubmission, and passed as JavaScript string
     * literals into the injected page script.
     */
    private val authHeaderName = "X-App-Auth"
    private val authToken = "AUTH_TOKEN_PLACEHOLDER"

    /**
     * Used as the Origin host when a parsed URL has no host. It changes only to hosts that
     * DomainManager.isKnownHost accepts, and it falls back to the first known host if startUrl
     * yields no host.
     */
    private var currentHost: String = Uri.parse(startUrl).host ?: DomainManager.knownHosts.first()
    /**
     * Captured from the WebView once configureWebView has run. While it is still empty, readers
     * fall back to webView.settings.userAgentString.
     */
    private var userAgent: String = ""

    /**
     * Built on first use; runOnMainSync posts to it from worker and bridge threads.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Set by scheduleDomainRefresh and cleared only at the end of handleDomainResult, so later
     * refresh requests made while it is set are dropped, not queued. It is volatile because
     * form-submission worker threads also call scheduleDomainRefresh.
     */
    @Volatile
    private var domainCheckInProgress = false

    /**
     * Stops repeated logout links from starting parallel logout threads; the worker thread clears
     * it in its finally block.
     */
    @Volatile
    private var logoutInProgress = false

    /**
     * Sent when a replayed page request has no Accept header, and on every non-GET form request
     * built in handleFormSubmission.
     */
    private val defaultAcceptHeader =
        "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8"

    /**
     * Shared by fetchWithAuth, performLogout and handleFormSubmission. No cookie jar is
     * configured, so the only cookies it sends are the Cookie headers that those methods copy from
     * CookieManager.
     */
    private val httpClient by lazy {
        OkHttpClient.Builder()
            .followRedirects(true)
            .followSslRedirects(true)
            // Токен и cookies сайта не уходят на чужой хост, куда ведёт редирект.
            .addNetworkInterceptor { chain ->
                val request = chain.request()
                // A network interceptor runs once per hop, including each followed redirect, so
                // the host check applies to every redirect target and not only to the first URL.
                chain.proceed(
                    if (isManagedHost(request.url.host)) request
                    else request.newBuilder().removeHeader(authHeaderName).removeHeader("Cookie").build()
                )
            }
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * customView, customViewCallback and fullscreenContainer are non-null together only while a
     * page element is shown fullscreen. onBackPressed and onDestroy test customView to decide
     * whether to leave fullscreen first.
     */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    private var fullscreenContainer: FrameLayout? = null

    /**
     * Order matters here. The WebView is configured before its user agent is captured, and
     * DomainManager.init runs before any other DomainManager call in this class. The domain check
     * starts only after that.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Инициализация вью.
        webView = findViewById(R.id.webview)
        progressBar = findViewById(R.id.progress_bar)
        logoImage = findViewById(R.id.logo_image)

        configureWebView()
        // Passed to DomainManager.refreshDomain for its checks and reused for OkHttp requests.
        userAgent = webView.settings.userAgentString

        DomainManager.init(applicationContext, httpClient)
        // The domain that DomainManager reports as saved becomes startUrl at once, so both the
        // restore and the fresh-start paths start from it before the network check returns.
        updateActiveDomain(DomainManager.getSavedDomain())

        // After recreation the WebView restores its own pages, so the check runs silently and
        // loads nothing. On a fresh start it shows the loader, may show a dialog, and loads
        // startUrl unless every domain failed.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
            scheduleDomainRefresh(forceReload = false, showAlerts = false, loadIfSuccessful = false)
        } else {
            scheduleDomainRefresh(forceReload = true, showAlerts = true, loadIfSuccessful = true)
        }
    }

    /**
     * Настраиваем WebView: включаем JavaScript, работу с cookies и перехват запросов.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = false
            displayZoomControls = false
            allowFileAccess = true
            allowContentAccess = true
            cacheMode = WebSettings.LOAD_DEFAULT
            javaScriptCanOpenWindowsAutomatically = false
            // With multiple windows unsupported, links that ask for a new window open in this
            // WebView, and scripts cannot open windows on their own.
            setSupportMultipleWindows(false)

            // Смешанное содержимое разрешено в режиме совместимости.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        // Включаем управление cookies, чтобы сессия сохранялась между запросами.
        CookieManager.getInstance().apply {
            // Third-party cookies are accepted for this WebView, so embedded frames from other
            // hosts keep their own sessions too.
            setAcceptThirdPartyCookies(webView, true)
            setAcceptCookie(true)
        }

        // JS-мост позволяет стандартизировать отправку форм из страницы.
        webView.addJavascriptInterface(AuthBridge(), "AndroidAuth")

        configureServiceWorker()

        webView.webViewClient = object : WebViewClient() {
            // The checks run in a fixed order. Logout links are handled natively and cancelled,
            // non-HTTP schemes go to other apps, and main-frame navigations to managed hosts that
            // lack the exact token are cancelled and reloaded with authHeaders. Everything else,
            // subframes included, returns false and loads normally.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url ?: return false
                if (isLogoutUrl(url.toString())) {
                    performLogout(url.toString())
                    return true
                }

                if (!isHttpScheme(url)) {
                    return openExternal(url)
                }

                val host = url.host
                val managed = isManagedHost(host)
                if (request.isForMainFrame && managed) {
                    val headers = request.requestHeaders
                    if (!hasAuthHeader(headers)) {
                        view?.loadUrl(url.toString(), authHeaders())
                        return true
                    }
                }

                return false
            }

            @Deprecated("Deprecated in WebViewClient")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                val normalized = url ?: return false
                if (isLogoutUrl(normalized)) {
                    val resolved = resolveToAbsolute(normalized, webView.url)
                    performLogout(resolved)
                    return true
                }
                val uri = runCatching { Uri.parse(normalized) }.getOrNull() ?: return false
                if (!isHttpScheme(uri)) {
                    return openExternal(uri)
                }

                return if (isManagedHost(uri.host)) {
                    view?.loadUrl(uri.toString(), authHeaders())
                    true
                } else {
                    false
                }
            }

            // WebView calls this off the UI thread, which allows the blocking OkHttp call in
            // fetchWithAuth here. Only http(s) requests to managed hosts are replayed. Returning
            // super's result lets WebView load the rest itself, and any exception from
            // fetchWithAuth falls back to that default load, which carries no token.
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                if (request == null) return super.shouldInterceptRequest(view, request as WebResourceRequest?)
                val url = request.url.toString()
                if (!url.startsWith("http")) return super.shouldInterceptRequest(view, request)

                val host = request.url.host
                if (!isManagedHost(host)) return super.shouldInterceptRequest(view, request)

                return runCatching { fetchWithAuth(request) }.getOrElse {
                    super.shouldInterceptRequest(view, request)
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                showLoading()
            }

            // Runs after each page load. The host is tracked only if DomainManager knows it, and
            // the auth script is injected again because each new document starts without it.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                hideLoading()
                url?.let { updateCurrentHostFromUrl(it) }
                injectAuthScript(view)
            }

            // Only main-frame failures get a reaction; subresource errors are ignored. The refresh
            // may switch domains and reload startUrl, but it is dropped if a check is already
            // running.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                if (request?.isForMainFrame == true) {
                    hideLoading()
                    Toast.makeText(this@MainActivity, "Не удалось загрузить страницу", Toast.LENGTH_SHORT).show()
                    scheduleDomainRefresh(forceReload = true, showAlerts = true, loadIfSuccessful = true)
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // At 100 both the bar and the logo are hidden. Below 100 only the bar is shown again,
            // so the logo stays hidden until the next onPageStarted.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                progressBar.progress = newProgress
                if (newProgress >= 100) {
                    hideLoading()
                } else if (progressBar.visibility != View.VISIBLE) {
                    progressBar.visibility = View.VISIBLE
                }
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                // Blank titles are ignored, so the activity keeps its previous title.
                if (!title.isNullOrBlank()) {
                    setTitle(title)
                }
            }

            // Fullscreen elements such as video are moved into a black container placed on top of
            // the decor view. Null arguments go to the base class, and a second request while one
            // is active is refused at once through its callback.
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                if (view == null || callback == null) {
                    super.onShowCustomView(view, callback)
                    return
                }
                if (customView != null) {
                    callback.onCustomViewHidden()
                    return
                }

                val decor = window.decorView as ViewGroup
                val container = FrameLayout(this@MainActivity).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    setBackgroundColor(Color.BLACK)
                }
                fullscreenContainer = container
                fullscreenContainer?.addView(
                    view,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                )
                decor.addView(fullscreenContainer)
                customView = view
                customViewCallback = callback
                setImmersiveMode(true)
            }

            // Undoes onShowCustomView in reverse order: the container is detached, the fields are
            // cleared and the system bars are restored, and only then is the page's callback told
            // that the view is gone. With no view shown, the call only reaches the base class.
            override fun onHideCustomView() {
                if (customView == null) {
                    super.onHideCustomView()
                    return
                }

                val decor = window.decorView as ViewGroup
                fullscreenContainer?.let {
                    it.removeAllViews()
                    decor.removeView(it)
                }
                fullscreenContainer = null
                customView = null
                setImmersiveMode(false)
                customViewCallback?.onCustomViewHidden()
                customViewCallback = null
            }
        }
    }

    /**
     * Настраиваем перехват запросов service worker'ов, чтобы к ним тоже
     * добавлялся токен. На версиях Android ниже 7.0 ничего не делает.
     */
    private fun configureServiceWorker() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return
        val controller = ServiceWorkerController.getInstance()
        val settings = controller.serviceWorkerWebSettings
        settings.allowContentAccess = true
        settings.allowFileAccess = true
        // The controller is a process-wide singleton, so this client serves service workers of any
        // WebView in the app. It returns null, which means a normal network fetch, for unmanaged
        // hosts and whenever fetchWithAuth throws.
        controller.setServiceWorkerClient(object : ServiceWorkerClient() {
            override fun shouldInterceptRequest(request: WebResourceRequest?): WebResourceResponse? {
                if (request == null) return null
                val url = request.url ?: return null
                if (!isManagedHost(url.host)) return null
                return runCatching { fetchWithAuth(request) }.getOrNull()
            }
        })
    }

    /**
     * Replays a WebView request through OkHttp. Page headers are copied; the token, cookies, user
     * agent, Accept, Accept-Language and Origin are filled in; the call runs synchronously on the
     * caller's thread. The response is repackaged for WebView, with Set-Cookie moved into
     * CookieManager. Exceptions propagate, and both callers catch them.
     */
    private fun fetchWithAuth(request: WebResourceRequest): WebResourceResponse {
        val url = request.url.toString()
        val builder = Request.Builder().url(url)
        // The page's own copy of the auth header is skipped, so the token set below is the only
        // value sent.
        request.requestHeaders.forEach { (key, value) ->
            if (!key.equals(authHeaderName, ignoreCase = true)) {
                builder.header(key, value)
            }
        }

        builder.header(authHeaderName, authToken)

        // OkHttp keeps no cookies itself, so the WebView's cookies for this URL are attached here.
        // A blank cookie string is not sent.
        CookieManager.getInstance().getCookie(url)?.takeIf { it.isNotBlank() }?.let { cookies ->
            builder.header("Cookie", cookies)
        }

        // Priority order: the page's own User-Agent, then the captured one, then the live setting.
        val userAgent = request.requestHeaders["User-Agent"]
            ?: (if (userAgent.isNotEmpty()) userAgent else webView.settings.userAgentString)
        builder.header("User-Agent", userAgent)

        if (!request.requestHeaders.containsKey("Accept")) {
            builder.header("Accept", defaultAcceptHeader)
        }

        if (!request.requestHeaders.containsKey("Accept-Language")) {
            builder.header("Accept-Language", buildAcceptLanguageHeader())
        }

        runCatching { Uri.parse(url) }.getOrNull()?.let { uri ->
            val host = uri.host ?: currentHost
            val scheme = uri.scheme ?: "https"
            builder.header("Origin", "$scheme://$host")
        }

        val method = request.method.uppercase()
        var bodyForRequest: ByteArray? = null

        // Only these methods look for a body. An empty array from extractRequestBody is treated
        // the same as no body.
        if (method in listOf("POST", "PUT", "PATCH", "DELETE")) {
            bodyForRequest = extractRequestBody(request)
        }

        if (bodyForRequest?.isNotEmpty() == true) {
            // The content type defaults to urlencoded when the page did not give one.
            val contentType = request.requestHeaders["Content-Type"]
                ?: "application/x-www-form-urlencoded"
            builder.method(method, bodyForRequest.toRequestBody(contentType.toMediaTypeOrNull()))
        } else {
            builder.method(method, null)
        }

        // Blocks until the response arrives, after the client has followed any redirects.
        val response = httpClient.newCall(builder.build()).execute()

        // The whole body is read into memory, which also closes it.
        val bytes = response.body?.bytes() ?: ByteArray(0)
        val contentTypeHeader = response.header("Content-Type")
        // For "text/html; charset=windows-1251" the mime type is "text/html" and the encoding is
        // "windows-1251". With no header, the type is guessed from the URL and the encoding
        // defaults to utf-8.
        val mimeType = contentTypeHeader?.substringBefore(";") ?: guessMimeType(url)
        val encoding = extractCharset(contentTypeHeader) ?: "utf-8"

        // Cookies are stored under the requested URL, not under the final URL after redirects.
        response.headers("Set-Cookie").forEach { value ->
            CookieManager.getInstance().setCookie(url, value)
        }

        // Set-Cookie is left out because it was already applied above. A header that appears
        // several times in the response is reduced to its last value by response.header.
        val headers = buildMap {
            response.headers.names().forEach { name ->
                if (!name.equals("Set-Cookie", ignoreCase = true)) {
                    put(name, response.header(name).orEmpty())
                }
            }
        }

        // WebResourceResponse needs a non-empty reason phrase. Common codes therefore get fixed
        // text, and other codes use OkHttp's message, or "OK" when that message is empty, as it
        // often is over HTTP/2.
        val statusText = when (response.code) {
            200 -> "OK"
            204 -> "No Content"
            301 -> "Moved Permanently"
            302 -> "Found"
            304 -> "Not Modified"
            400 -> "Bad Request"
            401 -> "Unauthorized"
            403 -> "Forbidden"
            404 -> "Not Found"
            500 -> "Internal Server Error"
            502 -> "Bad Gateway"
            503 -> "Service Unavailable"
            else -> response.message.ifEmpty { "OK" }
        }

        return WebResourceResponse(
            mimeType,
            encoding,
            response.code,
            statusText,
            headers,
            ByteArrayInputStream(bytes)
        )
    }

    /**
     * Пытаемся извлечь тело запроса (если платформа поддерживает) для повторной отправки.
     * Через рефлексию вызываем getRequestBody() и у результата getInputStream();
     * при любой ошибке возвращаем пустой массив.
     */
    private fun extractRequestBody(request: WebResourceRequest): ByteArray {
        // runCatching is inline, so the bare returns inside it leave the whole function with an
        // empty array, not just the lambda.
        return runCatching {
            val method = request.javaClass.getMethod("getRequestBody")
            val body = method.invoke(request) ?: return ByteArray(0)
            val inputStreamMethod = body.javaClass.getMethod("getInputStream")
            val inputStream = inputStreamMethod.invoke(body) as? InputStream ?: return ByteArray(0)
            inputStream.use { it.readBytes() }
        }.getOrElse { ByteArray(0) }
    }

    private fun authHeaders(): Map<String, String> = mapOf(authHeaderName to authToken)

    /**
     * The name is compared case-insensitively and the value exactly; a null map or a different
     * token value counts as missing.
     */
    private fun hasAuthHeader(headers: Map<String, String>?): Boolean =
        headers?.any { (key, value) ->
            key.equals(authHeaderName, ignoreCase = true) && value == authToken
        } == true

    /**
     * Builds a preference list from the device locale and adds Russian and English at lower
     * weights. Locale de_DE gives "de-DE,de,ru;q=0.9,en-US;q=0.8,en;q=0.7", ru_RU gives
     * "ru-RU,ru,en-US;q=0.8,en;q=0.7", and an empty language is treated as "en".
     */
    private fun buildAcceptLanguageHeader(): String {
        val locale = Locale.getDefault()
        val language = locale.language.ifEmpty { "en" }
        val country = locale.country
        val headers = mutableListOf<String>()

        if (country.isNotEmpty()) {
            headers += "$language-$country"
        }

        headers += language

        if (!language.equals("ru", ignoreCase = true)) {
            headers += "ru;q=0.9"
        }

        headers += "en-US;q=0.8"
        headers += "en;q=0.7"

        return headers.joinToString(",")
    }

    /**
     * WebView getters must run on the main thread, so the referer, cookies and user agent are read
     * there together, before the worker thread starts.
     */
    private fun obtainRequestContext(targetUrl: String): RequestContext = runOnMainSync {
        val cookieManager = CookieManager.getInstance()
        val agent = if (userAgent.isNotEmpty()) userAgent else webView.settings.userAgentString
        RequestContext(
            referer = webView.url,
            cookies = cookieManager.getCookie(targetUrl),
            userAgent = agent
        )
    }

    /**
     * On the main thread the block runs inline, since posting and then waiting would block the
     * looper that has to run it. Elsewhere the caller waits with no timeout until the main thread
     * has run the block. The latch also makes the result and error written there visible to the
     * caller, and an error is rethrown on the caller's thread.
     */
    private fun <T> runOnMainSync(block: () -> T): T {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return block()
        }

        val latch = CountDownLatch(1)
        var result: T? = null
        var error: Throwable? = null

        mainHandler.post {
            try {
                result = block()
            } catch (t: Throwable) {
                error = t
            } finally {
                latch.countDown()
            }
        }

        latch.await()
        error?.let { throw it }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    private data class RequestContext(
        val referer: String?,
        val cookies: String?,
        val userAgent: String
    )

    /**
     * Takes the text after the first "charset=" up to the next semicolon. For example, "text/html;
     * charset=UTF-8; x=1" gives "UTF-8", while a header with no charset or an empty value gives
     * null.
     */
    private fun extractCharset(contentType: String?): String? {
        if (contentType.isNullOrBlank()) return null
        val index = contentType.indexOf("charset=", ignoreCase = true)
        if (index == -1) return null
        val start = index + "charset=".length
        val end = contentType.indexOf(';', startIndex = start).let {
            if (it == -1) contentType.length else it
        }
        val charset = contentType.substring(start, end).trim()
        return charset.takeIf { it.isNotEmpty() }
    }

    /**
     * A URL without a scheme counts as non-HTTP.
     */
    private fun isHttpScheme(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase() ?: return false
        return scheme == "http" || scheme == "https"
    }

    /**
     * Always returns true, so WebView never tries to load the scheme itself, even when no app can
     * take the link and only a toast is shown.
     */
    private fun openExternal(uri: Uri): Boolean {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "Нет приложения для открытия ссылки", Toast.LENGTH_SHORT).show()
        }
        return true
    }

    /**
     * Used only when the response has no Content-Type. A URL with no extension, such as a path
     * ending in a slash, is taken as HTML; "style.css" maps through MimeTypeMap to "text/css";
     * unknown extensions become application/octet-stream.
     */
    private fun guessMimeType(url: String): String {
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        if (extension.isNullOrEmpty()) return "text/html"
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase())
            ?: "application/octet-stream"
    }

    private fun showLoading() {
        progressBar.progress = 0
        progressBar.visibility = View.VISIBLE
        logoImage.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        progressBar.visibility = View.GONE
        logoImage.visibility = View.GONE
    }

    /**
     * API 30 and newer use WindowInsetsController, where hidden bars reappear briefly on a swipe.
     * Older versions use the flags, where immersive sticky gives the same swipe behaviour. Leaving
     * fullscreen on older versions restores only the stable-layout flag.
     */
    private fun setImmersiveMode(enabled: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val controller = window.insetsController
            if (enabled) {
                controller?.hide(WindowInsets.Type.systemBars())
                controller?.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            } else {
                controller?.show(WindowInsets.Type.systemBars())
            }
        } else {
            window.decorView.systemUiVisibility = if (enabled) {
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            } else {
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            }
        }
    }

    /** Обновляет текущий домен и стартовый URL. */
    private fun updateActiveDomain(domain: String) {
        val normalized = if (domain.endsWith('/')) domain else domain + "/"
        startUrl = normalized
        runCatching { Uri.parse(normalized).host }.getOrNull()?.let { host ->
            if (DomainManager.isKnownHost(host)) {
                currentHost = host
            }
        }
    }

    /** Обновляет текущий хост после загрузки страницы. */
    private fun updateCurrentHostFromUrl(url: String) {
        // Pages on hosts that DomainManager does not know leave currentHost unchanged.
        runCatching { Uri.parse(url).host }.getOrNull()?.let { host ->
            if (DomainManager.isKnownHost(host)) {
                currentHost = host
            }
        }
    }

    /** Обрабатывает результат проверки доступности зеркал. */
    private fun handleDomainResult(
        result: DomainManager.DomainCheckResult,
        shouldLoadInitialPage: Boolean,
        showAlerts: Boolean
    ) {
        // Runs on the UI thread from the callback in scheduleDomainRefresh. result.domain becomes
        // startUrl even when every domain failed.
        updateActiveDomain(result.domain)

        if (shouldLoadInitialPage) {
            webView.loadUrl(startUrl, authHeaders())
        }

        if (showAlerts) {
            // The first matching case wins: total failure, then a switch to a mirror, then a
            // switch back to the main domain. If there was no switch and no total failure, no
            // dialog appears.
            when {
                result.allFailed -> showDomainAlert(
                    title = "Нет подключения",
                    message = "Не удалось подключиться ни к одному зеркалу. Попробуем повторить позже."
                )
                result.switched && result.isMirror -> showDomainAlert(
                    title = "Подключено зеркало",
                    message = "Мы автоматически переключились на рабочее зеркало."
                )
                result.switched && !result.isMirror -> showDomainAlert(
                    title = "Вернулись на основной домен",
                    message = "Соединение восстановлено и работает основной домен."
                )
            }
        }

        // When no page was loaded, nothing else will hide the loader, so it is hidden here;
        // otherwise onPageFinished or onProgressChanged hides it.
        if (result.allFailed || !shouldLoadInitialPage) {
            hideLoading()
        }

        // Cleared last, after all UI work, so a new check can start only once this result has been
        // applied.
        domainCheckInProgress = false
    }

    private fun showDomainAlert(title: String, message: String) {
        // A dialog on a finishing or destroyed activity cannot attach to its window, so late
        // results are applied without one.
        if (isFinishing || isDestroyed) return
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show()
    }

    /** Проверяет, принадлежит ли хост одному из управляемых доменов. */
    private fun isManagedHost(host: String?): Boolean =
        DomainManager.isKnownHost(host)

    /** Определяет запрос выхода из аккаунта по характерным маркерам в URL сайта. */
    private fun isLogoutUrl(url: String?): Boolean {
        // Null or blank URLs never match, and absolute URLs on unmanaged hosts are excluded.
        // Relative URLs with no host still reach the marker test, which is a plain substring
        // search on the lowercased URL, so "/index.php?do=exit" matches, as does any path or query
        // containing "logout".
        if (url.isNullOrBlank()) return false
        val host = runCatching { Uri.parse(url).host }.getOrNull()
        if (host != null && !isManagedHost(host)) return false
        val normalized = url.lowercase()
        return normalized.contains("logout") || normalized.contains("do=exit")
    }

    /**
     * Запускает фоновую проверку доступности зеркал. При необходимости может
     * показать индикатор загрузки, загрузить стартовую страницу и показать диалог.
     */
    private fun scheduleDomainRefresh(
        forceReload: Boolean,
        showAlerts: Boolean,
        loadIfSuccessful: Boolean
    ) {
        // A call made while a check is running is dropped along with its flags, not merged.
        // Worker-thread callers are supported: the loader is shown through runOnUiThread, and
        // DomainManager's callback is moved to the UI thread before handleDomainResult runs. The
        // start page loads only when the caller asked for it and the result is not allFailed.
        if (domainCheckInProgress) return
        domainCheckInProgress = true
        if (forceReload) {
            runOnUiThread { showLoading() }
        }
        DomainManager.refreshDomain(userAgent) { result ->
            runOnUiThread {
                handleDomainResult(result, loadIfSuccessful && !result.allFailed, showAlerts)
            }
        }
    }

    /** Преобразует относительный URL в абсолютный, опираясь на базовый адрес. */
    private fun resolveToAbsolute(url: String, base: String?): String {
        return try {
            when {
                url.startsWith("http://", ignoreCase = true) ||
                    url.startsWith("https://", ignoreCase = true) -> url
                else -> URL(URL(base ?: startUrl), url).toString()
            }
        } catch (e: Exception) {
            url
        }
    }

    /**
     * Removes every cookie in the WebView, for all hosts, and flushes so that the removal also
     * reaches persistent storage.
     */
    private fun clearSessionCookies() {
        CookieManager.getInstance().apply {
            removeAllCookies(null)
            flush()
        }
    }

    /**
     * Выполняет выход из аккаунта: отправляет запрос на сервер (чтобы завершить сессию)
     * и очищает cookies здесь же в приложении. После выполнения возвращает пользователя
     * на стартовую страницу с авторизационным заголовком.
     */
    private fun performLogout(url: String) {
        // Called from the UI thread through navigation callbacks, or from the JavaScript bridge
        // thread through handleFormSubmission, so WebView values are read through runOnMainSync.
        // The server request runs on a new thread. Whatever it returns or throws, all cookies are
        // then cleared and startUrl is reloaded with the auth header.
        if (logoutInProgress) return
        logoutInProgress = true
        runOnUiThread { showLoading() }
        val base = runOnMainSync { webView.url }
        val absoluteUrl = resolveToAbsolute(url, base)
        val agent = if (userAgent.isNotEmpty()) userAgent else runOnMainSync { webView.settings.userAgentString }
        Thread {
            try {
                val requestBuilder = Request.Builder()
                    .url(absoluteUrl)
                    .header("User-Agent", agent)

                // The token is added only when the resolved URL is on a managed host.
                if (isManagedHost(runCatching { Uri.parse(absoluteUrl).host }.getOrNull())) {
                    requestBuilder.header(authHeaderName, authToken)
                }

                CookieManager.getInstance().getCookie(absoluteUrl)?.takeIf { it.isNotBlank() }
                    ?.let { cookies -> requestBuilder.header("Cookie", cookies) }

                // The response is closed without being read; only its effect on the server
                // matters.
                httpClient.newCall(requestBuilder.get().build()).execute().close()
            } catch (_: Exception) {
                // Делаем вид, что выход прошёл — локально чистим cookies ниже.
            } finally {
                clearSessionCookies()
                runOnUiThread {
                    hideLoading()
                    Toast.makeText(this, "Вы вышли из аккаунта", Toast.LENGTH_SHORT).show()
                    webView.loadUrl(startUrl, authHeaders())
                }
                // Cleared right after the UI work is posted, so a new logout may start before that
                // reload has run.
                logoutInProgress = false
            }
        }.start()
    }

    /**
     * Подставляет JS, который добавляет заголовок авторизации в fetch/XHR,
     * а формы отправляет через Android-мост.
     * Это позволяет нам всегда подставлять заголовок авторизации даже в POST-запросах.
     */
    private fun injectAuthScript(view: WebView?) {
        // onPageFinished calls this on the UI thread, where evaluateJavascript must run; a null
        // view does nothing.
        val script = getAuthInjectionScript()
        view?.evaluateJavascript(script, null)
    }

    /** Возвращает сам JS-скрипт, завернутый в IIFE. */
    private fun getAuthInjectionScript(): String {
        // Lowercased hosts become quoted JavaScript string literals. The script accepts any
        // hostname that ends with one of them, subdomains included.
        val hostList = DomainManager.knownHostsLower.joinToString(",") { "'$it'" }
        // The script is wrapped in an immediately invoked function guarded by a window flag, so a
        // second injection into the same document changes nothing. Fetch calls and XMLHttpRequests
        // to managed hosts gain the header; for XHR the URL is remembered in open and checked in
        // send. A capturing submit listener cancels GET and POST forms aimed at managed hosts and,
        // when the bridge exists, passes their fields as an urlencoded string to
        // AndroidAuth.submitForm.
        return """
            (function() {
                if (window.__lf_auth_initialized) {
                    return;
                }
                window.__lf_auth_initialized = true;

                const HEADER = '$authHeaderName';
                const TOKEN = '$authToken';
                const DOMAINS = [$hostList];

                function isSameHost(target) {
                    try {
                        const url = new URL(target, window.location.href);
                        if (!url.hostname) {
                            return false;
                        }
                        const host = url.hostname.toLowerCase();
                        return DOMAINS.some(function(domain) { return host.endsWith(domain); });
                    } catch (e) {
                        return false;
                    }
                }

                const originalFetch = window.fetch;
                window.fetch = function(input, init) {
                    init = init || {};
                    let targetUrl = '';

                    if (typeof input === 'string') {
                        targetUrl = input;
                    } else if (input && typeof input === 'object' && 'url' in input) {
                        targetUrl = input.url;
                    }

                    if (isSameHost(targetUrl)) {
                        if (input instanceof Request) {
                            const newHeaders = new Headers(input.headers || {});
                            newHeaders.set(HEADER, TOKEN);
                            input = new Request(input, { headers: newHeaders });
                        }

                        const headers = new Headers(init.headers || {});
                        headers.set(HEADER, TOKEN);
                        init.headers = headers;
                    }

                    return originalFetch.call(this, input, init);
                };

                const originalOpen = XMLHttpRequest.prototype.open;
                const originalSend = XMLHttpRequest.prototype.send;

                XMLHttpRequest.prototype.open = function(method, url) {
                    this.__lf_url = url;
                    return originalOpen.apply(this, arguments);
                };

                XMLHttpRequest.prototype.send = function(body) {
                    try {
                        if (this.__lf_url && isSameHost(this.__lf_url)) {
                            this.setRequestHeader(HEADER, TOKEN);
                        }
                    } catch (e) {}
                    return originalSend.apply(this, arguments);
                };

                document.addEventListener('submit', function(event) {
                    const form = event.target;
                    if (!(form instanceof HTMLFormElement)) {
                        return;
                    }
                    const method = (form.method || 'GET').toUpperCase();
                    if (method !== 'POST' && method !== 'GET') {
                        return;
                    }
                    const action = form.action || window.location.href;
                    if (!isSameHost(action)) {
                        return;
                    }
                    if (!window.AndroidAuth || !window.AndroidAuth.submitForm) {
                        return;
                    }

                    event.preventDefault();

                    const formData = new FormData(form);
                    const pairs = [];
                    formData.forEach(function(value, key) {
                        pairs.push(encodeURIComponent(key) + '=' + encodeURIComponent(value));
                    });

                    const body = pairs.join('&');
                    // Тело собрано как urlencoded при любом enctype формы: так его и помечаем.
                    const enctype = 'application/x-www-form-urlencoded';

                    window.AndroidAuth.submitForm(action, method, body, enctype);
                }, true);
            })();
        """.trimIndent()
    }

    /**
     * Принимает данные из JS-моста и выполняет запрос на стороне Android.
     * Полученный результат отображается прямо в WebView.
     */
    private fun handleFormSubmission(url: String, method: String, body: String, contentType: String) {
        // Reached from the JavaScript bridge thread, so UI updates go through runOnUiThread and
        // WebView reads go through runOnMainSync. GET forms and logout targets are handed to the
        // WebView or to performLogout. Other methods are sent by OkHttp on a new thread, and the
        // response is rendered as a page.
        runOnUiThread { showLoading() }
        val actualMethod = method.ifBlank { "POST" }.uppercase()
        val actualContentType = contentType.ifBlank { "application/x-www-form-urlencoded" }
        val mediaType = actualContentType.toMediaTypeOrNull()
        // The current page URL is the base for relative form actions; startUrl is used when the
        // WebView has no URL.
        val baseUrl = runOnMainSync { webView.url } ?: startUrl
        var targetUrl = resolveToAbsolute(url, baseUrl)

        val targetUri = runCatching { Uri.parse(targetUrl) }.getOrNull()
        val pageHost = runCatching { Uri.parse(baseUrl).host }.getOrNull()
        // Both the target and the current page must be on managed hosts. Otherwise the loader is
        // hidden and the submission is dropped.
        if (targetUri == null || !isHttpScheme(targetUri) ||
            !isManagedHost(targetUri.host) || !isManagedHost(pageHost)
        ) {
            runOnUiThread { hideLoading() }
            return
        }

        if (actualMethod == "GET" && body.isNotEmpty()) {
            val delimiter = if (targetUrl.contains("?")) "&" else "?"
            targetUrl += delimiter + body
        }

        // Checked after the query is appended, so a logout marker inside a form field also counts.
        if (isLogoutUrl(targetUrl)) {
            performLogout(targetUrl)
            return
        }

        // GET submissions are loaded by the WebView itself with the header, so they enter history
        // like any other navigation.
        if (actualMethod == "GET") {
            runOnUiThread {
                hideLoading()
                webView.loadUrl(targetUrl, authHeaders())
            }
            return
        }

        // Snapshot taken on the bridge thread before the worker starts; the worker uses only these
        // copied values.
        val context = obtainRequestContext(targetUrl)

        Thread {
            try {
                val requestBuilder = Request.Builder()
                    .url(targetUrl)
                    .header(authHeaderName, authToken)
                    .header("User-Agent", context.userAgent)
                    .header("Accept", defaultAcceptHeader)
                    .header("Accept-Language", buildAcceptLanguageHeader())
                    .apply {
                        context.referer?.let { referer ->
                            header("Referer", referer)
                        }
                        // Same Origin rule as in fetchWithAuth: the target's own scheme and host.
                        runCatching { Uri.parse(targetUrl) }.getOrNull()?.let { uri ->
                            val host = uri.host ?: currentHost
                            val scheme = uri.scheme ?: "https"
                            header("Origin", "$scheme://$host")
                        }
                        context.cookies.takeIf { !it.isNullOrBlank() }?.let { cookies ->
                            header("Cookie", cookies)
                        }
                    }

                val requestBody = if (actualMethod == "GET") {
                    null
                } else {
                    body.toRequestBody(mediaType)
                }

                if (actualMethod == "GET") {
                    requestBuilder.method("GET", null)
                } else {
                    requestBuilder.method(actualMethod, requestBody)
                }

                val response = httpClient.newCall(requestBuilder.build()).execute()

                // A 403 starts a silent domain check, but the response is still rendered.
                if (response.code == 403) {
                    scheduleDomainRefresh(forceReload = false, showAlerts = false, loadIfSuccessful = false)
                }

                val responseBytes = response.body?.bytes() ?: ByteArray(0)
                val responseContentType = response.header("Content-Type")
                val mimeType = responseContentType?.substringBefore(";") ?: "text/html"
                val charset = extractCharset(responseContentType) ?: "UTF-8"
                // An unknown or malformed charset name falls back to UTF-8 instead of failing.
                val resolvedCharset = runCatching { Charset.forName(charset) }
                    .getOrElse { Charsets.UTF_8 }
                val html = String(responseBytes, resolvedCharset)
                // After redirects this is the last URL requested. It is used both for storing
                // cookies and as the page base.
                val finalUrl = response.request.url.toString()
                val setCookies = response.headers("Set-Cookie")

                // Cookies are stored under the final URL on the UI thread and flushed before the
                // page is shown. The response is shown with loadDataWithBaseURL, so relative links
                // resolve against finalUrl and the history entry shows that URL.
                runOnUiThread {
                    CookieManager.getInstance().apply {
                        setCookies.forEach { cookie -> setCookie(finalUrl, cookie) }
                        flush()
                    }
                    hideLoading()
                    if (actualMethod == "GET") {
                        webView.loadUrl(finalUrl, authHeaders())
                    } else {
                        webView.loadDataWithBaseURL(finalUrl, html, mimeType, resolvedCharset.name(), finalUrl)
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    hideLoading()
                    Toast.makeText(
                        this,
                        "Ошибка запроса: ${e.localizedMessage ?: ""}",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                // Failures also start a silent domain check, since the current host may no longer
                // respond.
                scheduleDomainRefresh(forceReload = false, showAlerts = false, loadIfSuccessful = false)
            }
        }.start()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // saveState keeps the WebView history for the restore path in onCreate.
        webView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first leaves fullscreen, then goes back in page history, and only then falls
        // through to the default behaviour.
        if (customView != null) {
            webView.webChromeClient?.onHideCustomView()
        } else if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Fullscreen is closed first, so the page's callback runs and the container leaves the
        // decor view before the WebView is detached and destroyed.
        if (customView != null) {
            webView.webChromeClient?.onHideCustomView()
        }
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
        super.onDestroy()
    }

    /**
     * Methods annotated with JavascriptInterface run on a WebView background thread, not on the UI
     * thread, which is why handleFormSubmission switches threads itself.
     */
    private inner class AuthBridge {
        @JavascriptInterface
        fun submitForm(url: String, method: String, body: String, contentType: String) {
            handleFormSubmission(url, method, body, contentType)
        }
    }

}
