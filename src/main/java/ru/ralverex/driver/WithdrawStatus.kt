/*
 * Withdraws the application by its stored token and reports the result only through a toast, since
 * there is no dialog to dismiss. Errors from the call count as failure.
 */
package ru.ralverex.driver

import org.json.JSONObject

internal class WithdrawStatus(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        val json = try {
            Api.post(activity.base, "/api/driver/application/withdraw", JSONObject().put("token", activity.appToken))
        } catch (e: Exception) { null }
        activity.ui.post {
            activity.toast(if (json?.optBoolean("ok") == true) "Заявка отозвана" else "Не удалось отозвать")
        }
    }
}
