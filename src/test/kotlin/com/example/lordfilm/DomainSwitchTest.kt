/*
 * Checks the domain MainActivity picks at start. The tests show that site01.example serves the
 * primary domain, site02.example the mirror and site03.example the reserve. start() runs the
 * activity until a page loads or a dialog opens. StandInSite.start replaces whatever hosts were
 * up, so a test can take hosts down between starts. One test drives DomainManager.refreshDomain
 * alone, through a client whose interceptor answers the probes.
 */
package com.example.lordfilm

import com.example.lordfilm.DomainManager.MIRROR_DOMAIN
import com.example.lordfilm.DomainManager.PRIMARY_DOMAIN
import com.example.lordfilm.DomainManager.RESERVE_DOMAIN
import com.example.lordfilm.host.StandInSite
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import com.example.lordfilm.host.start
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DomainSwitchTest {
    @Before
    fun setUp() = newProcess()

    @After
    fun tearDown() = StandInSite.stop()

    @Test
    fun primaryUpIsLoadedWithTheHeaderAndSaved() {
        StandInSite.start("site01.example", "site02.example", "site03.example")
        val started = start()

        assertNull(started.dialogTitle)
        assertEquals(PRIMARY_DOMAIN, started.loaded)
        assertEquals(authHeaders, started.headers)
        assertEquals(PRIMARY_DOMAIN, DomainManager.getSavedDomain())
    }

    @Test
    fun mirrorTakesOverWhilePrimaryIsDownAndPrimaryComesBack() {
        StandInSite.start("site02.example", "site03.example")
        val mirrored = start()
        assertEquals("Подключено зеркало", mirrored.dialogTitle)
        assertEquals(MIRROR_DOMAIN, mirrored.loaded)
        assertEquals(authHeaders, mirrored.headers)
        assertEquals(MIRROR_DOMAIN, DomainManager.getSavedDomain())

        // Same hosts again: the saved domain already is the mirror, so no dialog is shown.
        val next = start()
        assertNull(next.dialogTitle)
        assertEquals(MIRROR_DOMAIN, next.loaded)

        // Restarting the site with site01.example makes the primary reachable, and it wins over
        // the saved mirror.
        StandInSite.start("site01.example", "site02.example")
        val back = start()
        assertEquals("Вернулись на основной домен", back.dialogTitle)
        assertEquals(PRIMARY_DOMAIN, back.loaded)
    }

    @Test
    fun everyDomainDownLoadsNothingAndKeepsTheSavedDomain() {
        StandInSite.start("site03.example")
        // This start saves the reserve domain. With every host then down, the next start keeps it.
        start()
        StandInSite.stop()
        val down = start()

        assertEquals("Нет подключения", down.dialogTitle)
        assertNull(down.loaded)
        assertEquals(RESERVE_DOMAIN, DomainManager.getSavedDomain())
    }

    @Test
    fun probeCounts403And405AsUpAndTheFirstUpInChainOrderWins() {
        // One answer a domain, in chain order; null is a failed connection.
        fun check(vararg answers: Int?): DomainManager.DomainCheckResult {
            // The interceptor answers every probe without any network. The host's index in
            // knownHosts picks its answer, and a null answer throws IOException as a refused
            // connection would.
            val client = OkHttpClient.Builder().addInterceptor { chain ->
                val code = answers[DomainManager.knownHosts.indexOf(chain.request().url.host)]
                    ?: throw IOException("refused")
                Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                    .code(code).message("").body("".toResponseBody()).build()
            }.build()
            DomainManager.init(RuntimeEnvironment.getApplication(), client)
            // The callback may come on another thread, so results pass through a blocking queue.
            // poll gives null after 10 seconds, and the !! then fails the test.
            val results = LinkedBlockingQueue<DomainManager.DomainCheckResult>()
            DomainManager.refreshDomain(null) { results.put(it) }
            return results.poll(10, TimeUnit.SECONDS)!!
        }

        // 500 is down and 403 is up, so the mirror wins, although the reserve answers 200.
        assertEquals(MIRROR_DOMAIN, check(500, 403, 200).domain)
        assertEquals(RESERVE_DOMAIN, check(null, 404, 405).domain)
        // 500 and 401 count as down as well. With every probe failed, the result still names the
        // reserve domain and sets allFailed.
        val failed = check(null, 500, 401)
        assertTrue(failed.allFailed)
        assertEquals(RESERVE_DOMAIN, failed.domain)
    }

    @Test
    fun knownHostIsAManagedHostOrItsSubdomain() {
        assertTrue(DomainManager.isKnownHost("site01.example"))
        // Matching ignores case and accepts subdomains. It needs a dot boundary, so
        // xsite01.example and site03.example.org fail.
        assertTrue(DomainManager.isKnownHost("Static.SITE02.example"))
        assertFalse(DomainManager.isKnownHost("xsite01.example"))
        assertFalse(DomainManager.isKnownHost("site03.example.org"))
        assertFalse(DomainManager.isKnownHost(null))
    }
}
