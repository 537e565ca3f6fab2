/*
 * Tracks which of three fixed base URLs the app should use, and persists the choice in private
 * SharedPreferences. refreshDomain probes the candidates in order with HEAD requests on a new
 * thread, saves the first one that answers and reports the outcome through a callback. init must
 * run before getSavedDomain or refreshDomain, or they throw. isKnownHost needs no setup and
 * matches a host or any of its subdomains against the three hosts.
 */
package com.example.lordfilm

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

object DomainManager {
    const val PRIMARY_DOMAIN = "https://site01.example/"
    const val MIRROR_DOMAIN = "https://site02.example/"
    const val RESERVE_DOMAIN = "https://site03.example/"

    private const val PREFS_NAME = "domain_manager_prefs"
    private const val KEY_ACTIVE_DOMAIN = "active_domain"
    private const val AUTH_HEADER = "X-App-Auth"
    private const val AUTH_TOKEN = "YOUR_AUTH_TOKEN"

    /**
     * Falls back to the literal host if parsing the constant yields no host.
     */
    private val primaryHost = Uri.parse(PRIMARY_DOMAIN).host ?: "site01.example"

    private val mirrorHost = Uri.parse(MIRROR_DOMAIN).host ?: "site02.example"

    private val reserveHost = Uri.parse(RESERVE_DOMAIN).host ?: "site03.example"

    val knownHosts: List<String> = listOf(primaryHost, mirrorHost, reserveHost)

    /**
     * Lowercased once with Locale.ROOT, so host checks ignore case without locale-specific case
     * rules.
     */
    val knownHostsLower: List<String> = knownHosts.map { it.lowercase(Locale.ROOT) }

    private lateinit var prefs: SharedPreferences
    private lateinit var httpClient: OkHttpClient
    private var initialized = false
    private const val defaultUserAgent =
        "Mozilla/5.0 (Linux; Android 13; WebView App) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/118.0.0.0 Mobile Safari/537.36"
    data class DomainCheckResult(
        val domain: String,
        val switched: Boolean,
        val isMirror: Boolean,
        val allFailed: Boolean
    )

    private val domainChain = listOf(PRIMARY_DOMAIN, MIRROR_DOMAIN, RESERVE_DOMAIN)

    /**
     * Preferences are bound only on the first call, but the client is replaced on every call, so a
     * later init changes the client used by later probes.
     */
    fun init(context: Context, client: OkHttpClient) {
        if (!initialized) {
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            initialized = true
        }
        httpClient = client
    }

    fun getSavedDomain(): String {
        ensureInitialized()
        val saved = prefs.getString(KEY_ACTIVE_DOMAIN, PRIMARY_DOMAIN) ?: PRIMARY_DOMAIN
        return ensureTrailingSlash(saved)
    }

    /**
     * The callback runs on the background thread, not the caller's. If every candidate fails,
     * nothing is saved and the previous domain is reported with allFailed set.
     */
    fun refreshDomain(userAgent: String?, callback: (DomainCheckResult) -> Unit) {
        ensureInitialized()
        val ua = if (userAgent.isNullOrBlank()) defaultUserAgent else userAgent
        Thread {
            val previous = getSavedDomain()
            var activeDomain: String? = null
            var isMirror = false
            for ((index, candidate) in domainChain.withIndex()) {
                if (isDomainAvailable(candidate, ua)) {
                    activeDomain = ensureTrailingSlash(candidate)
                    isMirror = index != 0
                    break
                }
            }
            val result = if (activeDomain != null) {
                // Example: previous is the primary URL, the primary probe fails and the mirror
                // answers, so switched and isMirror are both true.
                val domainChanged = activeDomain != ensureTrailingSlash(previous)
                saveActiveDomain(activeDomain)
                DomainCheckResult(activeDomain, domainChanged, isMirror, false)
            } else {
                DomainCheckResult(previous, false, previous != PRIMARY_DOMAIN, true)
            }
            callback(result)
        }.start()
    }

    fun isKnownHost(host: String?): Boolean {
        val lower = host?.lowercase(Locale.ROOT) ?: return false
        return knownHostsLower.any { lower == it || lower.endsWith(".$it") }
    }

    private fun saveActiveDomain(domain: String) {
        prefs.edit().putString(KEY_ACTIVE_DOMAIN, ensureTrailingSlash(domain)).apply()
    }

    private fun isDomainAvailable(domain: String, userAgent: String): Boolean {
        return try {
            val url = ensureTrailingSlash(domain)
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", userAgent)
                .header(AUTH_HEADER, AUTH_TOKEN)
                .method("HEAD", null)
                .build()
            // The derived client keeps the given client's other settings but caps connect and read
            // at 5 seconds. execute blocks, which is why probing runs off the calling thread.
            httpClient.newBuilder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build()
                .newCall(request)
                .execute().use { response ->
                    // 403 and 405 still mean the host is up, just refusing this request
                    response.isSuccessful || response.code == 403 || response.code == 405
                }
        } catch (e: Exception) {
            // Timeouts, DNS failures and malformed URLs all count as an unavailable domain.
            false
        }
    }


    /**
     * Normalizing both stored and probed values lets "x" and "x/" compare equal when detecting a
     * switch.
     */
    private fun ensureTrailingSlash(domain: String): String {
        return if (domain.endsWith('/')) domain else "$domain/"
    }

    /**
     * Only checks that preferences are bound; isKnownHost does not call this.
     */
    private fun ensureInitialized() {
        if (!initialized) {
            throw IllegalStateException("DomainManager.init must be called before usage")
        }
    }
}
