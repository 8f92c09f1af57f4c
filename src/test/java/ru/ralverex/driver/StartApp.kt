/*
 * The start: launches MainActivity under Robolectric, the host here, against a running panel
 * (-Dpanel=https://localhost:8443), signs in when -Dphone and -Dpassword are given, prints the
 * texts that the screen shows and writes target/screen.png. Run only when named (README).
 */
package ru.ralverex.driver

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp : AppTest() {
    override fun startPanel() {
        prefs.edit().putString("base_url", System.getProperty("panel", "https://localhost:8443")).apply()
    }

    override fun stopPanel() {}

    @Test
    fun start() {
        val phone = System.getProperty("phone")
        if (phone == null) launch() else signIn(phone, System.getProperty("password", "")).also { waitFor { shows("Сегодня:") } }
        texts().filter { it.isNotBlank() }.forEach { println(it) }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/screen.png")
    }
}
