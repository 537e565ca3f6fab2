package com.example.lordfilm

val authHeaders = mapOf("X-App-Auth" to "AUTH_TOKEN_PLACEHOLDER")

/** Robolectric keeps the DomainManager object across tests: bind its preferences anew, as a new process would. */
fun newProcess() {
    DomainManager::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
}
