package at.ralremex.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import stubs.Backend

/**
 * Test rule: the app's objects as a fresh start has them, a fresh backend stand-in (seeded from
 * stubs/seed.json) behind the `ralremex.api` setting, optionally a licence stored as an earlier
 * login would, then MainActivity.
 */
class TestApp(private val loggedIn: Boolean = true) : TestRule {
    val compose = createAndroidComposeRule<MainActivity>()
    val backend: Backend get() = current!!

    override fun apply(base: Statement, d: Description): Statement = object : Statement() {
        override fun evaluate() {
            // Api reads the setting once per class loader, so every backend gets the same port.
            current?.close()
            if (port == 0) port = ServerSocket(0).use { it.localPort }
            System.setProperty("ralremex.api", "http://127.0.0.1:$port")
            freshStart()
            val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("ralremex", Context.MODE_PRIVATE)
            prefs.edit().clear().apply {
                if (loggedIn) putString("licId", LIC_ID).putString("licPin", PIN).putString("licName", "Musikverein Ralremex")
            }.commit()
            // The stand-in refuses every licence, so the tests begin behind the app's start
            // check: before the backend is up, the check gets a server error (503) and the app
            // keeps the stored licence, as it does on any network error.
            val gate = if (loggedIn) ServerSocket(port) else null
            if (!loggedIn) startBackend()
            // Closed here too: a launch that fails before the gate answers must not keep the port.
            try { compose.apply(object : Statement() {
                override fun evaluate() {
                    gate?.use { g ->
                        g.soTimeout = 20_000
                        g.accept().use { c ->
                            val r = c.getInputStream().bufferedReader()
                            while (!r.readLine().isNullOrEmpty()) {}
                            c.getOutputStream().write("HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
                        }
                    }
                    if (loggedIn) { compose.waitForIdle(); startBackend() }
                    base.evaluate()
                }
            }, d).evaluate() } finally { gate?.close() }
        }
    }

    private fun startBackend() { current = Backend(port, File("stubs/seed.json").readText()) }

    /**
     * The app keeps its state in objects, which outlive a test in its JVM. Their static fields are
     * read before the first test, as a fresh start has them, and set back to that before each later
     * one, a rerun included.
     */
    @Suppress("UNCHECKED_CAST")
    private fun freshStart() {
        val fields = File("target/classes/at/ralremex/app").list()!!.filter { it.endsWith(".class") }
            .map { Class.forName("at.ralremex.app." + it.removeSuffix(".class"), true, javaClass.classLoader) }
            .flatMap { c -> c.declaredFields.filter { Modifier.isStatic(it.modifiers) } }.onEach { it.isAccessible = true }
        val start = fresh ?: fields.associateWith { f -> f.get(null).let { v -> when {
            !Modifier.isFinal(f.modifiers) -> v
            v is MutableState<*> -> v.value
            v is Collection<*> -> v.toList()
            v is Map<*, *> -> v.toMap()
            else -> null } } }.also { fresh = it; return }
        for ((f, s) in start) { val v = f.get(null); when {
            !Modifier.isFinal(f.modifiers) -> f.set(null, s)
            v is MutableState<*> -> (v as MutableState<Any?>).value = s
            v is MutableCollection<*> && v.toList() != s -> (v as MutableCollection<Any?>).run { clear(); addAll(s as List<Any?>) }
            v is MutableMap<*, *> && v.toMap() != s -> (v as MutableMap<Any?, Any?>).run { clear(); putAll(s as Map<Any?, Any?>) }
        } }
        // Else the writes stay pending, and Compose never gets idle.
        Snapshot.sendApplyNotifications()
    }

    /** The backend is down while [block] runs, then comes back on its port with the orders it held. */
    fun outage(block: () -> Unit) {
        val seed = JSONObject(File("stubs/seed.json").readText()).put("orders", JSONArray(backend.records("orders")))
        backend.close(); block(); current = Backend(port, seed.toString())
    }

    /**
     * Waits (real time, network included) until the text is shown, then returns its node. The test
     * dispatcher resumes coroutines on network threads, so their state writes are applied here, as
     * the app's main thread does.
     */
    fun waitFor(text: String, substring: Boolean = false, timeout: Long = 10_000): SemanticsNodeInteraction {
        compose.waitUntil(timeout) { Snapshot.sendApplyNotifications(); compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithText(text, substring)[0]
    }

    fun click(text: String, substring: Boolean = false) { waitFor(text, substring).performScrollToAndClick() }

    companion object {
        const val PIN = "4711"
        const val LIC_ID = "lic000000000001"
        private var current: Backend? = null
        private var port = 0
        private var fresh: Map<Field, Any?>? = null
    }
}

private fun SemanticsNodeInteraction.performScrollToAndClick() {
    try { performScrollTo() } catch (_: AssertionError) {}
    performClick()
}
