/*
 * Login-screen tests on a logged-out TestApp: the configured PIN is refused as an inactive
 * license, and an unknown PIN is reported as invalid.
 */
package at.ralremex.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val app = TestApp(loggedIn = false)

    @Test fun startsOnLoginAndTheStandInRefusesThePin() {
        app.waitFor("Lizenz-PIN")
        app.compose.onNodeWithText("Lizenz-PIN").performTextInput(TestApp.PIN)
        app.click("Freischalten")
        app.waitFor("Diese Lizenz ist nicht aktiv")
    }

    /**
     * Types without waiting first, so the PIN field must already be shown when the test starts.
     */
    @Test fun unknownPinIsReported() {
        app.compose.onNodeWithText("Lizenz-PIN").performTextInput("0000")
        app.click("Freischalten")
        app.waitFor("Ungültiger PIN")
    }
}
