package com.example.lordfilm

import android.view.View
import com.example.lordfilm.host.start
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun withNoSiteReachableTheStartEndsOnTheNoConnectionDialog() {
        val started = start()

        assertEquals("Нет подключения", started.dialogTitle)
        // A null last-loaded URL shows that the WebView was never given a page.
        assertNull(started.loaded)
        assertEquals(View.GONE, started.activity.findViewById<View>(R.id.logo_image).visibility)
        assertEquals(View.GONE, started.activity.findViewById<View>(R.id.progress_bar).visibility)
    }
}
