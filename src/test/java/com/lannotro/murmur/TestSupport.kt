package com.lannotro.murmur

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

data class Run(val exit: Int, val out: String, val err: String)

/** Runs Murmur as a user would: a new JVM on the test class path, with [dataDir] and the given settings. */
fun runMurmur(
    dataDir: File,
    vararg args: String,
    props: Map<String, String> = emptyMap(),
    env: Map<String, String> = emptyMap(),
    input: String = "",
    timeoutSeconds: Long = 180,
): Run {
    val java = File(System.getProperty("java.home"), "bin/java").path
    val command = listOf(java, "-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true", "-Dmurmur.dataDir=$dataDir") +
        props.map { (k, v) -> "-D$k=$v" } + "com.lannotro.murmur.MainKt" + args
    val out = File.createTempFile("murmur-out", ".txt")
    val err = File.createTempFile("murmur-err", ".txt")
    val process = ProcessBuilder(command).redirectOutput(out).redirectError(err).apply { environment().putAll(env) }.start()
    process.outputStream.use { it.write(input.toByteArray()) }
    check(process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) { process.destroyForcibly(); "timed out: ${err.readText()}" }
    return Run(process.exitValue(), out.readText(), err.readText()).also { out.delete(); err.delete() }
}

/** Serves [files] (path to bytes) on a free loopback port; the address is "http://127.0.0.1:<port>". */
fun serveFiles(files: Map<String, ByteArray>): Pair<HttpServer, String> {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { exchange ->
        val body = files[exchange.requestURI.path]
        exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
        exchange.responseBody.use { if (body != null) it.write(body) }
    }
    server.start()
    return server to "http://127.0.0.1:${server.address.port}"
}
