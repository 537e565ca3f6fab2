// The host's part of a start, with Robolectric standing in for Android: brings up the stand-in site for the
// hosts named in -Dsite.hosts (all three when it is not given, none when it is empty), starts MainActivity as
// the launcher starts it, lets its domain check finish and prints what the screen shows. Not a test: the
// README's start command runs it.
package com.example.lordfilm.host

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.example.lordfilm.DomainManager
import com.example.lordfilm.MainActivity
import com.example.lordfilm.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun launch() {
        val hosts = System.getProperty("site.hosts", DomainManager.knownHosts.joinToString(","))
            .split(',').filter { it.isNotBlank() }
        if (hosts.isNotEmpty()) StandInSite.start(*hosts.toTypedArray())
        try {
            val started = start()
            val activity = started.activity
            fun shown(id: Int) = if (activity.findViewById<View>(id).visibility == View.VISIBLE) "shown" else "hidden"
            println("title: ${activity.title}")
            println("logo: ${shown(R.id.logo_image)}, progress bar: ${shown(R.id.progress_bar)}")
            println("loaded: ${started.loaded ?: "nothing"} ${started.headers ?: ""}")
            started.dialog?.let { println("dialog: ${shadowOf(it).title} — ${shadowOf(it).message}") }
        } finally {
            StandInSite.stop()
        }
    }
}

class Started(val controller: ActivityController<MainActivity>, val dialog: AlertDialog?) {
    val activity: MainActivity get() = controller.get()
    val webView: WebView get() = activity.findViewById(R.id.webview)
    val loaded: String? get() = shadowOf(webView).lastLoadedUrl
    val headers: Map<String, String>? get() = shadowOf(webView).lastAdditionalHttpHeaders
    val dialogTitle: CharSequence? get() = dialog?.let { shadowOf(it).title }
}

/** Starts MainActivity as the launcher does and runs the main looper until its domain check has loaded a page or shown a dialog. */
fun start(): Started {
    val before = ShadowAlertDialog.getLatestAlertDialog()
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val webView = shadowOf(controller.get().findViewById<WebView>(R.id.webview))
    runMainLooperUntil { webView.lastLoadedUrl != null || ShadowAlertDialog.getLatestAlertDialog() !== before }
    return Started(controller, ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it !== before })
}

/** Runs the main looper's tasks, as Android's main thread would, until [done] holds or 30 seconds pass. */
fun runMainLooperUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
