/*
 * Helpers shared by the tests. runMurmur starts the program in a new JVM and collects its exit
 * code and output. File.waitFor polls an output file while a process is still running. serveFiles
 * puts a fixed set of files on a loopback HTTP server. Tests that talk to a running process use
 * waitFor on the files runMurmur hands to talk.
 */
package com.lannotro.murmur

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

/**
 * The exit code and the complete stdout and stderr text of one run.
 */
data class Run(val exit: Int, val out: String, val err: String)

/**
 * Runs Murmur as a user would: a new JVM on the test class path, with [dataDir] and the given settings, in a
 * process group of its own. [talk], when given, talks to it instead of [input]: it gets the process and the
 * files its stdout and stderr go to.
 */
fun runMurmur(
    dataDir: File,
    vararg args: String,
    props: Map<String, String> = emptyMap(),
    env: Map<String, String> = emptyMap(),
    input: String = "",
    timeoutSeconds: Long = 180,
    talk: ((Process, File, File) -> Unit)? = null,
): Run {
    val java = File(System.getProperty("java.home"), "bin/java").path
    /**
     * setsid gives the JVM its own session and process group. The data dir and each entry of props
     * become -D options ahead of the main class, and args follow it.
     */
    val command = listOf("setsid", java, "-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true", "-Dmurmur.dataDir=$dataDir") +
        props.map { (k, v) -> "-D$k=$v" } + "com.lannotro.murmur.MainKt" + args
    /**
     * Output goes to temp files and not to pipes, so the child never blocks on a full pipe, and
     * talk can poll the files while the child runs.
     */
    val out = File.createTempFile("murmur-out", ".txt")
    val err = File.createTempFile("murmur-err", ".txt")
    val process = ProcessBuilder(command).redirectOutput(out).redirectError(err).apply { environment().putAll(env) }.start()
    /**
     * stdin is closed after the input is written or talk returns, which marks the end of the
     * child's input.
     */
    process.outputStream.use { if (talk == null) it.write(input.toByteArray()) else talk(process, out, err) }
    /**
     * On a timeout the child is killed, and the check fails with its stderr so far.
     */
    check(process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) { process.destroyForcibly(); "timed out: ${err.readText()}" }
    /**
     * The temp files are read in full and then deleted.
     */
    return Run(process.exitValue(), out.readText(), err.readText()).also { out.delete(); err.delete() }
}

/** Waits until this output file holds [text]. */
fun File.waitFor(text: String) {
    // Rereads the whole file every 50 ms and gives up after 120 seconds, naming what it holds.
    val end = System.currentTimeMillis() + 120_000
    while (text !in readText()) {
        check(System.currentTimeMillis() < end) { "no \"$text\" in ${readText()}" }
        Thread.sleep(50)
    }
}

/** Serves [files] (path to bytes) on a free loopback port; the address is "http://127.0.0.1:<port>". */
fun serveFiles(files: Map<String, ByteArray>): Pair<HttpServer, String> {
    // Port 0 lets the system choose a free port, which is read back for the address.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    // One context at "/" catches every path. An unknown path gets 404 with length -1, which sends
    // no body.
    server.createContext("/") { exchange ->
        val body = files[exchange.requestURI.path]
        exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
        exchange.responseBody.use { if (body != null) it.write(body) }
    }
    server.start()
    return server to "http://127.0.0.1:${server.address.port}"
}
