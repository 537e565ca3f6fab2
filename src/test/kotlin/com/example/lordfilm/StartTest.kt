package com.example.lordfilm

import android.view.View
import android.webkit.WebView
import com.example.lordfilm.host.runMainLooperUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun withNoSiteReachableTheStartEndsOnTheNoConnectionDialog() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        runMainLooperUntil { ShadowAlertDialog.getLatestAlertDialog() != null }

        assertEquals("Нет подключения", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertNull(shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.logo_image).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress_bar).visibility)
    }
}
