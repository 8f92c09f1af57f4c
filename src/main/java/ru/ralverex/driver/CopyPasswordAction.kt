/*
 * Copies the password field's text to the clipboard under the label "Пароль" and shows a toast for
 * each outcome. An empty field is reported without touching the clipboard.
 */
package ru.ralverex.driver

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.EditText

internal class CopyPasswordAction(private val pass: EditText, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val p = pass.text.toString()
        if (p.isEmpty()) {
            activity.toast("Сначала сгенерируйте или введите пароль")
        } else {
            try {
                val cm = activity.getSystemService(ClipboardManager::class.java)
                // A missing clipboard service makes !! throw, and the catch turns that into the
                // failure toast.
                cm!!.setPrimaryClip(ClipData.newPlainText("Пароль", p))
                activity.toast("Пароль скопирован")
            } catch (_: Exception) {
                activity.toast("Не удалось скопировать")
            }
        }
    }
}
