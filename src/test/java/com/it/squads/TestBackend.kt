package com.it.squads

import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL

/** Starts the backend replacement in stubs/server once per test JVM and drives its test-control endpoints. */
object TestBackend {
    private var process: Process? = null

    @Synchronized
    fun start() {
        if (listening(8080) && listening(3001)) return
        val dir = File("stubs/server")
        if (!File(dir, "node_modules").isDirectory) {
            ProcessBuilder("npm", "ci", "--no-audit", "--no-fund").directory(dir).inheritIO().start().waitFor()
        }
        process = ProcessBuilder("node", "server.js").directory(dir).redirectErrorStream(true)
            .redirectOutput(File("target/test-backend.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
        val end = System.currentTimeMillis() + 30000
        while (!(listening(8080) && listening(3001))) {
            check(System.currentTimeMillis() < end) { "backend replacement did not start" }
            Thread.sleep(200)
        }
    }

    fun reset() = post("/_test/reset", "")

    fun set(name: String, value: String) = post("/_test/set", "$name=$value")

    fun state(): JSONObject = JSONObject(URL("http://127.0.0.1:8080/_test/state").readText())

    private fun post(path: String, body: String) {
        start()
        val connection = URL("http://127.0.0.1:8080$path").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.outputStream.use { it.write(body.toByteArray()) }
        check(connection.responseCode == 200) { "$path answered ${connection.responseCode}" }
        connection.disconnect()
    }

    private fun listening(port: Int) = try { Socket("127.0.0.1", port).close(); true } catch (e: Exception) { false }
}
