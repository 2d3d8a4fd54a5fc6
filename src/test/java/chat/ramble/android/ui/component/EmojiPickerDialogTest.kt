package chat.ramble.android.ui.component

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import chat.ramble.android.ui.screen.MainLooperDrain
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EmojiPickerDialogTest {
    @get:Rule(order = -2)
    val drainMainLooper = MainLooperDrain()

    @get:Rule
    val compose = createComposeRule()

    @Test
    fun closeDismissesThePicker() {
        var dismissed = 0
        compose.setContent { EmojiPickerDialog(onPick = {}, onDismiss = { dismissed++ }) }
        compose.onNodeWithText("Pick emoji").assertExists()
        compose.onNodeWithText("Close").performClick()
        assertEquals(1, dismissed)
    }
}
