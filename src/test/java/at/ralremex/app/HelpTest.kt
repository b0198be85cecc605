/*
 * The help screen's search shows only the chapter whose text contains the word and "(keine
 * Treffer)" for a word found nowhere, and a link in the help leads back to the screen with the
 * licence logout.
 */
package at.ralremex.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HelpTest {
    @get:Rule val app = TestApp()

    @Test fun searchFindsTheOneChapterAndNothingForAnUnknownWord() {
        app.click("📖")
        app.waitFor("📖 Anleitung")
        val search = app.compose.onNodeWithText("Suche (z. B. hoch, Code, Zeit)")
        search.performTextInput("Küchencrew")
        app.waitFor("Küchenanzeige")
        // The Sonderbons chapter is hidden because its text lacks the searched word.
        app.compose.onNodeWithText("Sonderbons").assertDoesNotExist()
        app.compose.onNodeWithText("Zeigt der Küchencrew", substring = true).assertExists()
        search.performTextReplacement("Quastenflosser")
        app.waitFor("(keine Treffer)")
        app.click("aType Lobby")
        app.waitFor("Lizenz abmelden")
    }
}
