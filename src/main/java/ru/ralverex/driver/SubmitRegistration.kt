/*
 * Sends the driver registration form, or an update to an existing application when editing, and
 * shows the outcome in the dialog. invoke does blocking network work, so it runs off the main
 * thread and hands the result back through activity.ui.post.
 */
package ru.ralverex.driver

import android.app.AlertDialog
import android.widget.Button
import android.widget.TextView
import org.json.JSONObject

// Результат и setEnabled — строго на main.
internal class SubmitRegistration(
    private val name: String,
    private val phone: String,
    private val carModel: String,
    private val carNumber: String,
    private val carColor: String,
    private val password: String,
    private val editing: Boolean,
    private val activity: MainActivity,
    private val submit: Button,
    private val err: TextView,
    private val dlg: AlertDialog
) : () -> Unit {
    override fun invoke() {
        val body = JSONObject().put("name", name).put("phone", phone).put("car_model", carModel)
            .put("car_number", carNumber).put("car_color", carColor)
        // An empty password is left out of the body entirely rather than sent blank.
        if (password.isNotEmpty()) body.put("password", password)
        val json = try {
            // An update is identified by the stored application token. A fresh registration sends
            // no token and gets one back.
            if (editing) Api.post(activity.base, "/api/driver/application/update", body.put("token", activity.appToken))
            else Api.post(activity.base, "/api/driver/register", body)
        } catch (e: Exception) { null }
        activity.ui.post {
            // The button is re-enabled whatever the outcome, so the user can retry.
            submit.isEnabled = true
            if (json?.optBoolean("ok") == true) {
                if (!editing) {
                    // Only a new registration stores the returned token, both in memory and under
                    // driver_app_token, so later update and withdraw calls can use it.
                    activity.appToken = json.optString("token", "")
                    activity.prefs.edit().putString("driver_app_token", activity.appToken).apply()
                }
                dlg.dismiss()
                // Shows the application object returned with ok. The dialog is already closed at
                // this point.
                activity.showApplicationStatus(json.getJSONObject("application"))
            } else err.text = when (json?.optString("error", "")) {
                "phone_busy" -> "Этот телефон уже используется"
                "application_exists" -> "Заявка уже отправлена"
                "bad_password" -> "Пароль не соответствует требованиям"
                "missing_fields" -> "Заполните все поля"
                "bad_phone" -> "Проверьте телефон"
                else -> "Ошибка отправки. Проверьте интернет"
            }
        }
    }
}
