package ru.ralverex.driver

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.NotificationManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MainScreenTest : AppTest() {
    private fun order(id: Int) = panel.orders.first { it.getInt("id") == id }

    /**
     * Takes the order from its own card and waits for the refreshed screen to show it under the
     * expected title.
     */
    private fun take(id: Int, shown: String) {
        click("Взять заказ", within = "#$id")
        waitFor { shows("$shown #$id") }
    }

    @Test
    fun orderButtonsChangeThePanelAndTheScreen() {
        signIn()
        waitFor { shows("Новый заказ #103") && shows("Предзаказ #201") }
        assertFalse(shows("#202"))
        // With #101 already active, taking #102 shows it as queued rather than current.
        take(101, "Текущий заказ")
        take(102, "В очереди")
        click("Убрать из очереди", within = "#102")
        waitFor { shows("Новый заказ #102") }
        click("Отказаться", within = "#103")
        waitFor { !shows("#103") }
        click("Забронировать", within = "#201")
        waitFor { shows("Отменить бронь") }
        // Prebooking records driver 1 on the order; cancelling resets it to 0.
        assertEquals(1, order(201).getInt("driver"))
        click("Отменить бронь", within = "#201")
        waitFor { shows("Забронировать") }
        assertEquals(0, order(201).getInt("driver"))
    }

    @Test
    fun activeOrderDialsFinishesAndRatesThePassenger() {
        signIn()
        take(101, "Текущий заказ")
        take(102, "В очереди")
        click("Позвонить пассажиру")
        // The passenger's phone goes into an ACTION_DIAL intent as a tel: URI.
        assertEquals("tel:+79161110101", shadowOf(activity).nextStartedActivity.dataString)
        click("Завершить заказ")
        // Completing #101 promotes queued #102 to current, and the rating dialog opens over the
        // rebuilt screen.
        waitFor { shows("Текущий заказ #102") && ShadowDialog.getLatestDialog()?.isShowing == true }
        val rating = dialog() as AlertDialog
        // The third star sets the rating to 3, replacing the default of 5.
        views(rating.window!!.decorView).filter { it is TextView && it.text == "★" }[2].performClick()
        fields(rating.window!!.decorView)[0].setText("Вежливый")
        rating.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        toastSays("Спасибо за оценку!")
        assertEquals("done", order(101).getString("status"))
        assertEquals(3, order(101).getJSONObject("rating").getInt("rating"))
    }

    @Test
    fun shiftServiceNotifiesOffersWhileTheAppIsHidden() {
        signIn()
        // Robolectric's setup() has already resumed the activity, so the flag is true.
        assertTrue(ShiftService.uiInForeground)
        click("Выйти на линию")
        val start = shadowOf(activity).nextStartedService
        assertEquals(ShiftService::class.java.name, start.component!!.className)
        controller.pause()
        assertFalse(ShiftService.uiInForeground)
        // The service is started by hand from the recorded intent, because Robolectric records
        // startForegroundService but does not run it.
        val service = Robolectric.buildService(ShiftService::class.java, start).create().startCommand(0, 1)
        try {
            val manager = activity.getSystemService(NotificationManager::class.java)!!
            val nm = shadowOf(manager)
            waitFor { nm.getNotification(ShiftService.OFFER_NOTIF_ID) != null }
            val offer = nm.getNotification(ShiftService.OFFER_NOTIF_ID)
            // While the activity is paused, the offer for #101 arrives as a notification on a
            // channel of high importance.
            assertTrue(offer.extras.getString("android.text")!!.startsWith("#101 "))
            assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(offer.channelId).importance)
            controller.resume()
            // The button label is read from ShiftService.running when the screen is built, so the
            // screen is rebuilt before clicking "Уйти с линии".
            activity.refresh()
            click("Уйти с линии")
            assertEquals(ShiftService.ACTION_STOP, shadowOf(activity).nextStartedService.action)
        } finally {
            service.destroy()
        }
    }

    /**
     * Waits for the date picker, sets the date and confirms it; m is 1-based here and DatePicker
     * months are 0-based.
     */
    private fun pick(y: Int, m: Int, d: Int) {
        waitFor { (ShadowDialog.getLatestDialog() as? DatePickerDialog)?.isShowing == true }
        val picker = dialog() as DatePickerDialog
        picker.updateDate(y, m - 1, d)
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun earningsForAPickedPeriodEitherWayRound() {
        signIn()
        click("Заработок за период")
        pick(2026, 12, 1)
        pick(2026, 12, 10)
        waitFor { shows("2026-12-01 — 2026-12-10: заказов 2, 1200 ₽") }
        click("Заработок за период")
        pick(2026, 12, 10)
        // The second range is picked end first, yet the label and query run from the earlier date
        // to the later one.
        pick(2026, 11, 1)
        waitFor { shows("2026-11-01 — 2026-12-10: заказов 2, 1200 ₽") }
    }

    @Test
    fun profileSavesAndEachRefusalShowsItsMessage() {
        signIn()
        click("Профиль")
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val form = dialog().window!!.decorView
        val f = fields(form)
        // The profile form is prefilled; field 2 holds the car model.
        assertEquals("Kia Rio", f[2].text.toString())
        f[1].setText("+79007654321")
        click("Сохранить профиль", { form })
        waitFor { shows("Телефон уже используется", form) }
        f[1].setText("9001112233")
        // Field 5 gets a wrong value and fields 6 and 7 the new password, so the panel refuses the
        // current password.
        for (i in 5..7) f[i].setText(if (i == 5) "wrong" else "Newpass123")
        click("Сохранить профиль", { form })
        waitFor { shows("Текущий пароль неверен", form) }
        f[5].setText("Fortuna2024")
        f[0].setText("Иван Новиков")
        click("Сохранить профиль", { form })
        toastSays("Профиль сохранён")
        waitFor { shows("Иван Новиков") }
        assertEquals("+79001112233", panel.drivers[0].getString("phone"))
        // The save changed the panel's phone and password, and the main screen shows the new name.
        assertEquals("Newpass123", panel.drivers[0].getString("password"))
    }

    @Test
    fun saveProfileClickChecksAndSendsPasswordsOnlyWhenAsked() {
        val a = signIn()
        // Seven bare fields: name, phone, car model, number and colour, then an empty value and
        // "weak".
        val f = listOf("Иван Петров", "9001234567", "Lada Vesta", "А777АА77", "синий", "", "weak").map { a.field("").apply { setText(it) } }
        val box = CheckBox(a)
        val err = TextView(a)
        val save = Button(a)
        val listener = SaveProfileClickListener(f[0], a, f[1], f[2], f[3], f[4], f[5], f[6], err, box, false, save,
            AlertDialog.Builder(a).create())
        box.isChecked = true
        listener.onClick(save)
        // With the box checked, the empty field 5 is refused before the weak one is looked at.
        assertEquals("Введите текущий пароль", err.text.toString())
        box.isChecked = false
        listener.onClick(save)
        toastSays("Профиль сохранён")
        assertEquals("Lada Vesta", panel.drivers[0].getString("car_model"))
        // Unchecked, the save goes through without any password, so the panel keeps the sign-in
        // password.
        assertEquals("Fortuna2024", panel.drivers[0].getString("password"))
    }
}
