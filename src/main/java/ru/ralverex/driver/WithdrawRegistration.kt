/*
 * Withdraws the driver's application using the stored application token. On success it closes the
 * dialog and shows a toast; otherwise it shows only a failure toast and the dialog stays open.
 */
package ru.ralverex.driver

import android.app.AlertDialog
import org.json.JSONObject

internal class WithdrawRegistration(
    private val activity: MainActivity,
    private val dlg: AlertDialog
) : () -> Unit {
    override fun invoke() {
        val json = try {
            Api.post(activity.base, "/api/driver/application/withdraw", JSONObject().put("token", activity.appToken))
        } catch (e: Exception) { null }
        activity.ui.post {
            if (json?.optBoolean("ok") == true) { dlg.dismiss(); activity.toast("Заявка отозвана") }
            else activity.toast("Не удалось отозвать заявку")
        }
    }
}
