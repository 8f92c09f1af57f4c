/*
 * Base of the app tests: the panel stand-in runs in-process on a free port, prefs "base_url" points
 * the app at it, and MainActivity starts as the host starts it. Helpers find views by their text
 * and wait for the app's background work to post back.
 */
package ru.ralverex.driver

import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.sun.net.httpserver.HttpsServer
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import panel.PanelServer

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var panel: PanelServer
    lateinit var server: HttpsServer
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("fortuna", Context.MODE_PRIVATE)

    @Before
    open fun startPanel() {
        panel = PanelServer()
        server = panel.start(0)
        prefs.edit().putString("base_url", "https://localhost:${server.address.port}").apply()
    }

    @After
    open fun stopPanel() = server.stop(0)

    fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity
    }

    fun waitFor(what: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (what()) return
            Thread.sleep(25)
        }
        fail("timed out")
    }

    fun views(root: View = activity.window.decorView): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    fun texts(root: View = activity.window.decorView) = views(root).filterIsInstance<TextView>().map { it.text.toString() }

    fun shows(text: String, root: View = activity.window.decorView) = texts(root).any { text in it }

    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    fun fields(root: View = activity.window.decorView) = views(root).filterIsInstance<EditText>()

    /** Clicks the button with this text once it shows, inside the view whose text contains within. */
    fun click(text: String, root: () -> View = { activity.window.decorView }, within: String = "") {
        waitFor { views(root()).any { it is Button && it.text == text } }
        val scope = views(root()).filterIsInstance<TextView>().firstOrNull { within.isNotEmpty() && within in it.text }
        views(scope?.parent as? View ?: root()).first { it is Button && it.text == text }.performClick()
    }

    fun toastSays(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    /** Signs in through the sign-in screen and waits for the main screen. */
    fun signIn(phone: String = "9001234567", password: String = "Fortuna2024"): MainActivity {
        launch()
        fields()[0].setText(phone)
        fields()[1].setText(password)
        click("Войти")
        waitFor { shows("Заработок за период") }
        return activity
    }
}
