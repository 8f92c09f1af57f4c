package ru.ralverex.driver

import android.content.ClipboardManager
import android.content.Intent
import android.text.InputType
import android.text.Spanned
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ApplicationTest : AppTest() {
    /**
     * A getter, so each use reads the newest dialog; after the form is closed and opened again it
     * points at the new window.
     */
    private val form get() = dialog().window!!.decorView
    /**
     * Seven values in the order of the form's fields: the five application fields, then the
     * password and its repeat.
     */
    private val petr = arrayOf("Пётр Смирнов", "9005550011", "Lada Granta", "О001ОО77", "зелёный", "Passw0rd99", "Passw0rd99")

    private fun apply() {
        launch()
        click("Стать водителем")
        // The phone is given as ten digits; the mask turns it into +7 (XXX) XXX-XX-XX as it is
        // set.
        petr.forEachIndexed { i, v -> fields(form)[i].setText(v) }
        click("Отправить заявку", { form })
        waitFor { shows("Статус: На рассмотрении") }
    }

    @Test
    fun appliesEditsAndWithdrawsFromTheEditForm() {
        apply()
        val app = panel.applications.single()
        // The token the panel issued for the application must be the one kept under
        // "driver_app_token", because the status screen authenticates with it.
        assertEquals(app.getString("token"), prefs.getString("driver_app_token", ""))
        click("Изменить заявку")
        // The edit form is prefilled from the application, and the stored +7XXXXXXXXXX phone comes
        // back through the mask.
        assertEquals("+7 (900) 555-00-11", fields(form)[1].text.toString())
        fields(form)[4].setText("чёрный")
        click("Сохранить заявку", { form })
        waitFor { shows("Цвет автомобиля: чёрный") }
        // Both password fields were left blank while editing, so none was sent and the panel still
        // holds the original password.
        assertEquals("Passw0rd99", app.getString("password"))
        click("Изменить заявку")
        click("Отозвать заявку", { form })
        toastSays("Заявка отозвана")
        assertEquals("withdrawn", app.getString("status"))
    }

    @Test
    fun statusFromTheSignInScreenAndWithdrawFromIt() {
        apply()
        // A second launch shows the sign-in screen again; the "Статус заявки" button is there only
        // because the application token survived in prefs.
        launch()
        click("Статус заявки")
        waitFor { shows("ФИО: Пётр Смирнов") }
        click("Отозвать заявку")
        toastSays("Заявка отозвана")
        assertEquals("withdrawn", panel.applications.single().getString("status"))
    }

    @Test
    fun generateShowHideCopyAndTheLegalLinks() {
        launch()
        click("Стать водителем")
        click("Скопировать пароль", { form })
        // Copying before any password exists only raises this toast.
        assertEquals("Сначала сгенерируйте или введите пароль", ShadowToast.getTextOfLatestToast())
        click("Сгенерировать пароль", { form })
        val (pass, pass2) = fields(form).takeLast(2)
        assertEquals(pass.text.toString(), pass2.text.toString())
        assertEquals("", activity.passwordProblem(pass.text.toString()))
        val shown = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        // Generating fills both fields and switches them to visible text; the toggle then hides
        // them again.
        assertEquals(shown, pass2.inputType)
        click("Показать / скрыть пароль", { form })
        assertNotEquals(shown, pass2.inputType)
        click("Скопировать пароль", { form })
        val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(pass.text.toString(), clip.getItemAt(0).text.toString())
        val consent = views(form).first { it is TextView && "условия работы" in it.text } as TextView
        (consent.text as Spanned).getSpans(0, consent.length(), LegalLinkSpan::class.java)[1].onClick(consent)
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals(prefs.getString("base_url", "") + "/legal/privacy", open.dataString)
    }

    @Test
    fun eachRefusalShowsItsMessage() {
        // A pending application with this phone already exists, so the last refusal comes from the
        // panel.
        panel.applications.add(JSONObject().put("token", "t").put("status", "pending").put("phone", "+79005550011"))
        launch()
        click("Стать водителем")
        val f = fields(form)
        // Name empty, phone "900" (incomplete, so phoneFromText gives ""), and passwords "abc" and
        // "abd": each fix below uncovers the next check in the form's order.
        listOf("", "900", "Lada", "О001ОО77", "зелёный", "abc", "abd").forEachIndexed { i, v -> f[i].setText(v) }
        fun refused(msg: String) {
            click("Отправить заявку", { form })
            waitFor { shows(msg, form) }
        }
        refused("Заполните все поля")
        f[0].setText("Пётр")
        refused("Проверьте телефон")
        f[1].setText("9001234567")
        refused("Пароли не совпадают")
        f[6].setText("abc")
        refused(activity.passwordProblem("abc"))
        f[5].setText("Passw0rd99")
        f[6].setText("Passw0rd99")
        // The form checks pass here, and this phone is the one the signed-in driver uses in
        // signIn.
        refused("Этот телефон уже используется")
        f[1].setText("9005550011")
        refused("Заявка уже отправлена")
    }

    @Test
    fun pushTokenReachesThePanel() {
        signIn()
        Robolectric.buildService(PushService::class.java).create().get().onNewToken("push-1")
        // After sign-in, a new push token must end up on the first driver in the panel.
        waitFor { panel.drivers[0].optJSONObject("push")?.optString("token") == "push-1" }
    }
}
