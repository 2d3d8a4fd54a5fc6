package chat.ramble.android.ui.screen

import android.os.Looper
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/**
 * Put outside the compose rule (a lower order): once the activity has closed, runs what is left on
 * the main looper. Robolectric clears that queue between tests, and a Compose dispatch lost there
 * leaves Compose's main dispatcher waiting for good, so no later test gets idle.
 */
class MainLooperDrain : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() = try { base.evaluate() } finally { shadowOf(Looper.getMainLooper()).idle() }
    }
}
