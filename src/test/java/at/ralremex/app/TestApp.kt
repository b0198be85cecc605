package at.ralremex.app

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import stubs.Backend

/**
 * Test rule: a fresh backend stand-in (seeded from stubs/seed.json) behind the `ralremex.api`
 * setting, optionally a licence stored as an earlier login would, then MainActivity.
 */
class TestApp(private val loggedIn: Boolean = true) : TestRule {
    val compose = createAndroidComposeRule<MainActivity>()
    val backend: Backend get() = current!!

    override fun apply(base: Statement, d: Description): Statement = object : Statement() {
        override fun evaluate() {
            // Api reads the setting once per class loader; later backends reuse the first port.
            current?.close()
            current = Backend(port, File("stubs/seed.json").readText())
            port = current!!.port()
            System.setProperty("ralremex.api", current!!.baseUrl())
            val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("ralremex", Context.MODE_PRIVATE)
            prefs.edit().clear().apply {
                if (loggedIn) putString("licId", LIC_ID).putString("licPin", PIN).putString("licName", "Musikverein Ralremex")
            }.commit()
            compose.apply(base, d).evaluate()
        }
    }

    /** Waits (real time, network included) until the text is shown, then returns its node. */
    fun waitFor(text: String, substring: Boolean = false, timeout: Long = 10_000): SemanticsNodeInteraction {
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithText(text, substring)[0]
    }

    fun click(text: String, substring: Boolean = false) { waitFor(text, substring).performScrollToAndClick() }

    companion object {
        const val PIN = "4711"
        const val LIC_ID = "lic000000000001"
        private var current: Backend? = null
        private var port = 0
    }
}

private fun SemanticsNodeInteraction.performScrollToAndClick() {
    try { performScrollTo() } catch (_: AssertionError) {}
    performClick()
}
