package com.example.lordfilm

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.ServiceWorkerController
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.sun.net.httpserver.HttpServer
import com.example.lordfilm.DomainManager.PRIMARY_DOMAIN
import com.example.lordfilm.host.ShadowServiceWorkerController
import com.example.lordfilm.host.StandInSite
import com.example.lordfilm.host.runMainLooperUntil
import org.junit.After
import com.example.lordfilm.host.Started
import com.example.lordfilm.host.start
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.InetSocketAddress

/** Each job started as a WebView starts it, with the stand-in site up for all three domains. */
@RunWith(RobolectricTestRunner::class)
class WebViewJobsTest {
    private lateinit var started: Started
    /**
     * These getters go through the controller each time, so after recreate() they reach the new
     * activity's WebView and the clients it set.
     */
    private val webView get() = started.webView
    private val client get() = shadowOf(webView).webViewClient
    private val chrome get() = shadowOf(webView).webChromeClient

    @Before
    fun setUp() {
        newProcess()
        StandInSite.start("site01.example", "site02.example", "site03.example")
        started = start()
    }

    @After
    fun tearDown() = StandInSite.stop()

    /**
     * A GET with no headers. mainFrame tells the client whether the request is a page navigation
     * or a subresource.
     */
    private fun request(url: String, mainFrame: Boolean = false) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The bridge is the object registered as AndroidAuth, which the injected script calls as
     * window.AndroidAuth.submitForm. Its type is not known here, so the method is looked up by
     * name and four String parameters.
     */
    private fun submitForm(url: String, method: String, body: String) {
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidAuth")
        bridge.javaClass.getMethod("submitForm", String::class.java, String::class.java, String::class.java, String::class.java)
            .apply { isAccessible = true }
            .invoke(bridge, url, method, body, "application/x-www-form-urlencoded")
    }

    /**
     * Ignores case because com.sun.net.httpserver normalises header names, for example X-App-Auth
     * arrives as X-app-auth. The message shows the missing part and the text.
     */
    private fun assertContainsAll(text: String, vararg parts: String) =
        parts.forEach { assertTrue("$it in $text", text.contains(it, ignoreCase = true)) }

    private fun visibility(id: Int) = started.activity.findViewById<View>(id).visibility

    @Test
    fun linksToTheSiteAreReloadedWithTheHeaderOthersAreLeftOrHandedOn() {
        // A main-frame link to a managed host is taken over (true) and loaded again with the auth
        // header. Other hosts give false, and the WebView loads them itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://site02.example/film/", mainFrame = true)))
        assertEquals("https://site02.example/film/", started.loaded)
        assertEquals(authHeaders, started.headers)
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://other.example/", mainFrame = true)))

        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:+70000000000", mainFrame = true)))
        assertEquals(Uri.parse("tel:+70000000000"), shadowOf(started.activity).nextStartedActivity.data)
        // With checkActivities(true), Robolectric fails a startActivity that no activity resolves.
        // That makes the mailto link end in the no-app toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:a@other.example", mainFrame = true)))
        assertEquals("Нет приложения для открытия ссылки", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun siteRequestsAreFetchedByTheAppWithHeaderAndCookies() {
        CookieManager.getInstance().setCookie(PRIMARY_DOMAIN, "seen=1")
        // The login field makes the site set session=ivan. The app stores it in CookieManager and
        // leaves Set-Cookie out of the headers it hands the WebView. The mime type and encoding
        // come split from text/html; charset=utf-8.
        val response = client.shouldInterceptRequest(webView, request("https://site01.example/feed?login=ivan"))!!

        assertEquals(200, response.statusCode)
        assertEquals("OK", response.reasonPhrase)
        assertEquals("text/html", response.mimeType)
        assertEquals("utf-8", response.encoding)
        assertContainsAll(response.responseHeaders.keys.joinToString(), "Content-Type")
        assertFalse(response.responseHeaders.keys.any { it.equals("Set-Cookie", ignoreCase = true) })
        assertContainsAll(
            response.data.readBytes().toString(Charsets.UTF_8),
            "X-App-Auth: AUTH_TOKEN_PLACEHOLDER", "Cookie: seen=1", "Origin: https://site01.example",
            "Accept: text/html", "Accept-Language: ", "User-Agent: "
        )
        assertContainsAll(CookieManager.getInstance().getCookie(PRIMARY_DOMAIN), "session=ivan")
        // A host outside the managed ones is left to the WebView, as shown by the null result.
        assertNull(client.shouldInterceptRequest(webView, request("https://other.example/app.js")))

        // A plain HTTP server on a free loopback port that answers with the header names it
        // received, to see what follows a redirect off the site.
        val elsewhere = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        elsewhere.createContext("/") { exchange ->
            val names = exchange.requestHeaders.keys.joinToString().toByteArray()
            exchange.sendResponseHeaders(200, names.size.toLong())
            exchange.responseBody.use { it.write(names) }
        }
        elsewhere.start()
        val away = "http://${elsewhere.address.address.hostAddress}:${elsewhere.address.port}/"
        val redirected = try {
            // The site answers the to field with a 302 to the local server. The followed request
            // keeps User-Agent but carries neither the auth header nor cookies. finally stops the
            // server even if interception throws.
            client.shouldInterceptRequest(webView, request("https://site01.example/out?to=" + Uri.encode(away)))!!
                .data.readBytes().toString(Charsets.UTF_8)
        } finally {
            elsewhere.stop(0)
        }
        assertContainsAll(redirected, "User-Agent")
        assertFalse(redirected, redirected.contains("X-App-Auth", ignoreCase = true))
        assertFalse(redirected, redirected.contains("Cookie", ignoreCase = true))

        // The activity hands its ServiceWorkerClient to the shadow controller, so a worker fetch
        // can be replayed here and gets the auth header too.
        val worker = (ServiceWorkerController.getInstance() as ShadowServiceWorkerController.Controller).client
        val fromWorker = worker.shouldInterceptRequest(request("https://site02.example/sw.js"))!!
        assertContainsAll(fromWorker.data.readBytes().toString(Charsets.UTF_8), "GET site02.example/sw.js", "X-App-Auth: AUTH_TOKEN_PLACEHOLDER")
    }

    @Test
    fun finishedPageGetsTheScriptWithHeaderTokenHostsAndFormBridge() {
        // Finishing a page runs the injected script. It holds the header, the token, the hosts in
        // chain order and the form hook that calls the bridge.
        client.onPageFinished(webView, PRIMARY_DOMAIN)

        assertContainsAll(
            shadowOf(webView).lastEvaluatedJavascript,
            "const HEADER = 'X-App-Auth'", "const TOKEN = 'AUTH_TOKEN_PLACEHOLDER'",
            "const DOMAINS = ['site01.example','site02.example','site03.example']",
            "window.AndroidAuth.submitForm(action, method, body, enctype)"
        )
    }

    @Test
    fun postedFormIsSentThroughTheBridgeAndTheAnswerShown() {
        CookieManager.getInstance().setCookie(PRIMARY_DOMAIN, "seen=1")
        submitForm("/login", "POST", "login=ivan&password=secret")
        // The form is sent off the main thread and its answer is posted back, so the looper runs
        // until loadDataWithBaseURL is called.
        runMainLooperUntil { shadowOf(webView).lastLoadDataWithBaseURL != null }

        val shown = shadowOf(webView).lastLoadDataWithBaseURL
        // The relative action /login is resolved against the current primary page. The answer is
        // shown with that absolute URL as base, and Referer is the page itself.
        assertEquals("https://site01.example/login", shown.baseUrl)
        assertContainsAll(
            shown.data, "POST site01.example/login", "login = ivan", "X-App-Auth: AUTH_TOKEN_PLACEHOLDER",
            "Cookie: seen=1", "Referer: $PRIMARY_DOMAIN", "Origin: https://site01.example"
        )
        assertContainsAll(CookieManager.getInstance().getCookie(PRIMARY_DOMAIN), "session=ivan")
    }

    @Test
    fun formToAnotherHostIsIgnoredGetFormIsLoadedAndAFailureIsShown() {
        // A POST to a host outside the managed ones is dropped. The later asserts find neither a
        // load nor shown data from it.
        submitForm("https://other.example/login", "POST", "login=ivan")
        submitForm("/search?page=2", "GET", "q=film")
        // GET fields are appended to the action's own query with &: /search?page=2 plus q=film
        // gives search?page=2&q=film, loaded at once with the header.
        assertEquals("https://site01.example/search?page=2&q=film", started.loaded)
        assertEquals(authHeaders, started.headers)

        submitForm("https://down.site01.example/login", "POST", "login=ivan")
        runMainLooperUntil { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ошибка запроса: "))
        assertNull(shadowOf(webView).lastLoadDataWithBaseURL)
    }

    @Test
    @Suppress("DEPRECATION")
    fun logoutIsSentCookiesAreClearedAndTheStartPageIsLoaded() {
        CookieManager.getInstance().setCookie(PRIMARY_DOMAIN, "session=ivan")
        webView.loadUrl("https://site01.example/profile/")
        // The deprecated String overload: the relative exit link resolves against the loaded
        // profile page. The logout is sent off the main thread, so the looper runs until its
        // toast.
        assertTrue(client.shouldOverrideUrlLoading(webView, "/index.php?do=exit"))
        runMainLooperUntil { ShadowToast.getTextOfLatestToast() != null }

        assertEquals("Вы вышли из аккаунта", ShadowToast.getTextOfLatestToast())
        assertNull(CookieManager.getInstance().getCookie(PRIMARY_DOMAIN))
        // After logout the cookies for the primary are gone and the start page is loaded again
        // with the header.
        assertEquals(PRIMARY_DOMAIN, started.loaded)
        assertEquals(authHeaders, started.headers)
    }

    @Test
    fun mainFrameErrorIsShownAndRechecksWithDialogsSubresourceErrorIsNot() {
        // With the site down, any recheck that an error starts must end on the no-connection
        // dialog.
        StandInSite.stop()
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_CONNECT
            override fun getDescription() = "refused"
        }
        client.onReceivedError(webView, request("https://site01.example/style.css"), error)
        // The sleep and idle give any background recheck time to post. A subresource error must
        // still show neither toast nor dialog.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowToast.getTextOfLatestToast())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // A main-frame error toasts at once, then rechecks the domains off the main thread until
        // the dialog appears.
        client.onReceivedError(webView, request(PRIMARY_DOMAIN, mainFrame = true), error)
        assertEquals("Не удалось загрузить страницу", ShadowToast.getTextOfLatestToast())
        runMainLooperUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Нет подключения", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertEquals(View.GONE, visibility(R.id.logo_image))
    }

    @Test
    fun progressMovesTheBarAndThePageTitleBecomesTheActivityTitle() {
        // At 100 the page is done: bar and logo are hidden. Any lower value shows the bar again
        // with that progress.
        chrome.onProgressChanged(webView, 100)
        assertEquals(View.GONE, visibility(R.id.progress_bar))
        assertEquals(View.GONE, visibility(R.id.logo_image))
        chrome.onProgressChanged(webView, 40)
        assertEquals(40, started.activity.findViewById<ProgressBar>(R.id.progress_bar).progress)
        assertEquals(View.VISIBLE, visibility(R.id.progress_bar))

        chrome.onReceivedTitle(webView, "Главная")
        assertEquals("Главная", started.activity.title)
    }

    @Test
    fun videoGoesFullScreenOverTheDecorAndBackTakesItAway() {
        val video = View(started.activity)
        var hidden = false
        // The lambda is the CustomViewCallback, and hidden records that the app called
        // onCustomViewHidden.
        chrome.onShowCustomView(video) { hidden = true }
        // The video is wrapped in a black FrameLayout added straight to the decor view. Back
        // removes that layer and does not finish the activity.
        val container = video.parent as FrameLayout
        assertSame(started.activity.window.decorView, container.parent)
        assertEquals(Color.BLACK, (container.background as ColorDrawable).color)

        @Suppress("DEPRECATION")
        started.activity.onBackPressed()
        assertNull(container.parent)
        assertTrue(hidden)
        assertFalse(started.activity.isFinishing)
    }

    @Test
    @Suppress("DEPRECATION")
    fun backGoesBackInHistoryThenFinishesAndDestroyTakesTheWebViewOut() {
        // The view is kept here because the webView getter looks it up through the activity, and
        // destroy takes it out of the layout.
        val view = webView
        shadowOf(view).setCanGoBack(true)
        started.activity.onBackPressed()
        assertEquals(1, shadowOf(view).goBackInvocations)
        assertFalse(started.activity.isFinishing)
        shadowOf(view).setCanGoBack(false)
        started.activity.onBackPressed()
        assertTrue(started.activity.isFinishing)

        started.controller.destroy()
        assertNull(view.parent)
        assertTrue(shadowOf(view).wasDestroyCalled())
    }

    @Test
    fun recreatedActivityRestoresTheWebViewAndRechecksQuietly() {
        // The history entry gives the WebView a URL to save. The recreated activity restores it
        // and loads it without a dialog, and its logo is gone once the recheck ends.
        shadowOf(webView).pushEntryToHistory("https://site01.example/film/")
        started.controller.recreate()

        runMainLooperUntil { visibility(R.id.logo_image) == View.GONE }
        assertEquals("https://site01.example/film/", webView.url)
        assertEquals("https://site01.example/film/", started.loaded)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
