package com.example.lordfilm

import android.webkit.WebView
import com.example.lordfilm.host.runMainLooperUntil
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

val authHeaders = mapOf("X-App-Auth" to "AUTH_TOKEN_PLACEHOLDER")

/** Robolectric keeps the DomainManager object across tests: bind its preferences anew, as a new process would. */
fun newProcess() {
    DomainManager::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
}

class Started(val controller: ActivityController<MainActivity>, val dialogTitle: CharSequence?) {
    val activity: MainActivity get() = controller.get()
    val webView: WebView get() = activity.findViewById(R.id.webview)
    val loaded: String? get() = shadowOf(webView).lastLoadedUrl
    val headers: Map<String, String>? get() = shadowOf(webView).lastAdditionalHttpHeaders
}

/** Starts MainActivity and runs the main looper until its domain check has loaded a page or shown a dialog. */
fun start(): Started {
    val before = ShadowAlertDialog.getLatestAlertDialog()
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val webView = shadowOf(controller.get().findViewById<WebView>(R.id.webview))
    runMainLooperUntil { webView.lastLoadedUrl != null || ShadowAlertDialog.getLatestAlertDialog() !== before }
    val dialog = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it !== before }
    return Started(controller, dialog?.let { shadowOf(it).title })
}
