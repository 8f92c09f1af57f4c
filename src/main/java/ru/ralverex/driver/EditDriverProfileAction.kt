/*
 * Loads the current user from /api/me and builds an edit-profile dialog prefilled from the reply's
 * user and driver objects. The save button checks the fields locally, then posts them to
 * /api/driver/profile on a background task. The reply is handled through activity.ui. On success
 * it updates the cached name and saved login, closes the dialog and refreshes. Server error codes
 * become messages in the dialog's error line.
 */
package ru.ralverex.driver

import android.app.AlertDialog
import android.text.InputType
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject

internal class EditDriverProfileAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Any exception from the request becomes null. That reaches the same failure toast as a
        // reply whose "ok" is false.
        val me = try {
            Api.get(activity.base, "/api/me", activity.token)
        } catch (_: Exception) {
            null
        }
        activity.ui.post {
            if (me != null && me.optBoolean("ok")) {
                val user = me.getJSONObject("user")
                // A user without a driver object gets an empty one, so the car fields start blank
                // instead of throwing.
                val d = user.optJSONObject("driver") ?: JSONObject()
                val col = LinearLayout(activity)
                col.orientation = LinearLayout.VERTICAL
                col.setPadding(activity.dp(18), activity.dp(8), activity.dp(18), activity.dp(4))

                val nameEdit = activity.field("ФИО *")
                nameEdit.setText(user.optString("name", ""))
                val phoneEdit = activity.field("Телефон / логин *")
                activity.attachPhoneMask(phoneEdit)
                phoneEdit.setText(user.optString("phone", ""))
                val carModelEdit = activity.field("Марка автомобиля *")
                carModelEdit.setText(d.optString("car_model", ""))
                val carNumberEdit = activity.field("Госномер *")
                carNumberEdit.setText(d.optString("car_number", ""))
                val carColorEdit = activity.field("Цвет автомобиля *")
                carColorEdit.setText(d.optString("car_color", ""))
                val oldPassEdit = activity.field("Текущий пароль (для смены)")
                oldPassEdit.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                val newPassEdit = activity.field("Новый пароль (если меняете)")
                newPassEdit.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                val newPass2Edit = activity.field("Повтор нового пароля")
                newPass2Edit.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                val errView = TextView(activity)
                errView.textSize = 13f
                errView.setTextColor(MainActivity.RED)
                errView.setPadding(0, activity.dp(6), 0, 0)

                col.addView(nameEdit)
                col.addView(phoneEdit)
                col.addView(carModelEdit)
                col.addView(carNumberEdit)
                col.addView(carColorEdit)
                col.addView(oldPassEdit)
                col.addView(newPassEdit)
                col.addView(newPass2Edit)
                col.addView(errView)

                // The button starts with a no-op handler because the real one, attached after dlg
                // is created, must be able to dismiss the dialog.
                val saveBtn = activity.bigBtn("Сохранить профиль", activity.yellow, activity.black) { }
                col.addView(saveBtn)

                val scroll = ScrollView(activity)
                scroll.addView(col)

                val dlg = AlertDialog.Builder(activity)
                    .setTitle("Редактировать профиль")
                    .setView(scroll)
                    .setNegativeButton("Отмена", null)
                    .create()

                saveBtn.setOnClickListener {
                    val n = nameEdit.text.toString().trim()
                    val p = activity.phoneFromText(phoneEdit.text.toString())
                    val car = carModelEdit.text.toString().trim()
                    val num = carNumberEdit.text.toString().trim()
                    val c = carColorEdit.text.toString().trim()
                    val old = oldPassEdit.text.toString()
                    val new1 = newPassEdit.text.toString()
                    val new2 = newPass2Edit.text.toString()
                    // Checks stop at the first failure, in this order: required fields, matching
                    // new passwords, current password present, then password rules. For example,
                    // new "abc" with repeat "abd" reports the mismatch even when the current
                    // password is empty. A blank new password skips every password check.
                    if (n.isEmpty() || p.isEmpty() || car.isEmpty() || num.isEmpty() || c.isEmpty()) {
                        errView.text = "Заполните все поля"
                    } else if (new1.isNotEmpty() && new1 != new2) {
                        errView.text = "Пароли не совпадают"
                    } else if (new1.isNotEmpty() && old.isEmpty()) {
                        errView.text = "Введите текущий пароль"
                    } else {
                        // passwordProblem returns the message to show, and an empty string counts
                        // as a passing password.
                        val problem = if (new1.isNotEmpty()) activity.passwordProblem(new1) else ""
                        if (problem.isNotEmpty()) {
                            errView.text = problem
                        } else {
                            // The button stays disabled while the request runs, so repeated taps
                            // cannot send duplicates. Both the success and failure paths enable it
                            // again.
                            saveBtn.isEnabled = false
                            activity.bg {
                                val payload = JSONObject()
                                    .put("name", n)
                                    .put("phone", p)
                                    .put("car_model", car)
                                    .put("car_number", num)
                                    .put("car_color", c)
                                // Password keys are added only when a new password was typed, so a
                                // profile-only save carries no password fields.
                                if (new1.isNotEmpty()) {
                                    payload.put("old_password", old).put("new_password", new1)
                                }
                                val resp = try {
                                    Api.post(activity.base, "/api/driver/profile", payload, activity.token)
                                } catch (_: Exception) {
                                    null
                                }
                                // As with building the dialog, widgets are touched again only
                                // inside activity.ui.post.
                                activity.ui.post {
                                    saveBtn.isEnabled = true
                                    if (resp != null && resp.optBoolean("ok")) {
                                        activity.cachedName = n
                                        // The normalized phone from phoneFromText replaces the
                                        // value kept under login_saved.
                                        activity.prefs.edit().putString("login_saved", p).apply()
                                        dlg.dismiss()
                                        activity.toast("Профиль сохранён")
                                        activity.refresh()
                                    } else {
                                        // A null response makes the when subject null, and a
                                        // missing error key gives an empty string. Both fall
                                        // through to the generic save-error message.
                                        when (resp?.optString("error", "")) {
                                            "phone_busy" -> errView.text = "Телефон уже используется"
                                            "bad_old" -> errView.text = "Текущий пароль неверен"
                                            "bad_password" -> errView.text = "Новый пароль не соответствует требованиям"
                                            else -> errView.text = "Ошибка сохранения"
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                dlg.show()
            } else {
                // This branch is reached on a thrown request or a reply without ok set to true,
                // and no dialog is shown.
                activity.toast("Не удалось загрузить профиль")
            }
        }
    }
}
