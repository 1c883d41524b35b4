package com.it.squads

import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URLEncoder
import java.net.URL

/** Starts the backend replacement in stubs/server once per test JVM and drives its test-control endpoints. */
object TestBackend {
    private var process: Process? = null
    /**
     * The backend.ip property lets separate JVMs bind separate addresses. The log file name
     * carries the address too.
     */
    private val ip = System.getProperty("backend.ip", "127.0.0.1")

    /**
     * Synchronized so that two callers in one JVM never start two servers.
     */
    @Synchronized
    fun start() {
        // If both ports already answer, a server is up, wherever it was started. Then nothing is
        // started here and process stays null.
        if (listening(8080) && listening(3001)) return
        val dir = File("stubs/server")
        if (!File(dir, "node_modules").isDirectory) {
            // Dependencies are installed only once. waitFor keeps node from starting before the
            // install ends; its exit code is not checked.
            ProcessBuilder("npm", "ci", "--no-audit", "--no-fund").directory(dir).inheritIO().start().waitFor()
        }
        // BIND tells the server which address to listen on. Output goes to a temp log file rather
        // than the test output.
        process = ProcessBuilder("node", "server.js").directory(dir).also { it.environment()["BIND"] = ip }.redirectErrorStream(true)
            .redirectOutput(File(System.getProperty("java.io.tmpdir"), "squads-backend-$ip.log")).start()
        // The server is stopped when the JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
        // Allows up to 30 s, polled every 200 ms.
        val end = System.currentTimeMillis() + 30000
        while (!(listening(8080) && listening(3001))) {
            check(System.currentTimeMillis() < end) { "backend replacement did not start" }
            Thread.sleep(200)
        }
    }

    /**
     * Puts the backend back to its seed and renews the app's process-wide singletons, which outlive each test's application.
     * AppSession is made anew on this test's application, preferences first, so that a task still running from the test
     * before never finds it half made.
     */
    fun reset() {
        // Also starts the backend, through api.
        api("_test/reset")
        val application = org.robolectric.RuntimeEnvironment.getApplication()
        val preferences = application.getSharedPreferences("${application.packageName}.AppSession", android.content.Context.MODE_PRIVATE)
        // Set in list order: preferences and editor before the instance.
        for ((name, value) in listOf("sharedPref" to preferences, "editor" to preferences.edit(), "appSession" to com.it.squads.util.AppSession())) {
            // The fields are static, hence the null receiver.
            com.it.squads.util.AppSession::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
        // The next use of BaseDB then builds a new one on this application.
        com.it.squads.chat.database.BaseDB::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    fun set(name: String, value: String) = api("_test/set", name to value)

    fun state(): JSONObject = JSONObject(URL("http://$ip:8080/_test/state").readText())

    /** POSTs a form to a backend call (as another user when the fields hold that user's token) and answers its JSON reply. */
    fun api(call: String, vararg fields: Pair<String, String>): JSONObject {
        start()
        val connection = URL("http://$ip:8080/$call").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        // Form encoding: values are URL-encoded, names are sent as they stand. No fields gives an
        // empty body.
        connection.outputStream.use { out -> out.write(fields.joinToString("&") { "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}" }.toByteArray()) }
        // A non-2xx reply makes inputStream throw an IOException instead of answering JSON.
        return JSONObject(connection.inputStream.readBytes().toString(Charsets.UTF_8))
    }

    /**
     * Any failure to connect counts as not listening.
     */
    private fun listening(port: Int) = try { Socket(ip, port).close(); true } catch (e: Exception) { false }
}

/** Runs the paused main looper (advancing its clock) until [done] holds or [seconds] of real time pass. */
fun waitUntil(seconds: Int = 20, done: () -> Boolean) {
    // With the default 20 this is 20000 ms. The Long multiply cannot overflow Int.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        // Each round advances the paused looper's clock by 100 ms, so delayed tasks run faster
        // than real time. The real-time limit only bounds background work.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        if (done()) return
        check(System.currentTimeMillis() < end) { "condition not reached in $seconds s" }
        // A short real sleep lets background threads progress between rounds.
        Thread.sleep(20)
    }
}

/** A bare screen in the app's theme, to hand an adapter the Activity that the app's screens hand it. */
fun bareActivity(): android.app.Activity = org.robolectric.Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity::class.java)
    .also { it.get().setTheme(R.style.AppTheme) }.setup().get()

/** Shows [adapter] in a vertical list that fills [activity], as a screen does, and answers the list. */
fun show(activity: android.app.Activity, adapter: androidx.recyclerview.widget.RecyclerView.Adapter<*>) =
    androidx.recyclerview.widget.RecyclerView(activity).also {
        it.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(activity)
        it.adapter = adapter
        activity.setContentView(it)
    }

/** The row now at [position] of the list, once the list has laid it out. */
fun androidx.recyclerview.widget.RecyclerView.rowAt(position: Int): android.view.View {
    // The list is laid out on the main looper, so the row appears only after it runs.
    waitUntil { findViewHolderForAdapterPosition(position) != null }
    return findViewHolderForAdapterPosition(position)!!.itemView
}

/** A row of the adapter bound to each of [positions] in turn, as a list binds a row it recycles; [before] sets what it showed. */
fun <VH : androidx.recyclerview.widget.RecyclerView.ViewHolder> androidx.recyclerview.widget.RecyclerView.Adapter<VH>.boundRow(
    parent: android.view.ViewGroup, vararg positions: Int, before: (android.view.View) -> Unit = {}
): android.view.View = createViewHolder(parent, 0).also { holder -> before(holder.itemView); positions.forEach { bindViewHolder(holder, it) } }.itemView
