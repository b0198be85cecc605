/*
 * Entry activity that initialises the Api, Emergency and Printers singletons with the application
 * context, then builds one AppState and composes AppRoot with it.
 */
package at.ralremex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    private lateinit var state: AppState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Api.init(applicationContext)
        Emergency.init(applicationContext)
        Printers.init(applicationContext)
        state = AppState(applicationContext)
        setContent { AppRoot(state) }
    }
}
