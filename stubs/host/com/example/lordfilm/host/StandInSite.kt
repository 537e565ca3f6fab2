// Starts and stops the stand-in site (stubs/site/Site.java) as a process of its own, for the hosts named:
// a host that is not named is down.
package com.example.lordfilm.host

import java.io.File

object StandInSite {
    private var process: Process? = null

    fun start(vararg hosts: String) {
        stop()
        val java = File(System.getProperty("java.home"), "bin/java").path
        val started = ProcessBuilder(java, "-Djdk.net.hosts.file=stubs/site/hosts", "stubs/site/Site.java", *hosts)
            .redirectErrorStream(true)
            .start()
        process = started
        val output = started.inputStream.bufferedReader()
        val first = output.readLine()
        check(first == "ready") { "the stand-in site did not start: $first\n${output.readText()}" }
    }

    fun stop() {
        process?.apply {
            destroy()
            waitFor()
        }
        process = null
    }
}
