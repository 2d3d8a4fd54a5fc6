package chat.ramble.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import chat.ramble.android.ui.screen.MainLooperDrain
import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as Android does (RambleApplication from the manifest, then MainActivity) and saves
 * the first screen as target/screens/main.png; `mvn test -Dtest=AppStartTest` is the start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStartTest {
    @get:Rule(order = -2)
    val drainMainLooper = MainLooperDrain()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun appStartsOnTheMainScreen() {
        assertTrue(ApplicationProvider.getApplicationContext<android.content.Context>() is RambleApplication)
        compose.waitForIdle()
        compose.onNodeWithText("No network yet").assertIsDisplayed()
        compose.onNodeWithText("Add node").assertIsDisplayed()
        val view = compose.activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        File("target/screens").mkdirs()
        File("target/screens/main.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
