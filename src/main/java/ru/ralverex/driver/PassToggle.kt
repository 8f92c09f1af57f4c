/*
 * Flips both password fields together between visible and hidden, using the first field's current
 * input type as the shared state.
 */
package ru.ralverex.driver

import android.text.InputType
import android.widget.EditText

internal class PassToggle(
    private val pass: EditText,
    private val activity: MainActivity,
    private val pass2: EditText
) : () -> Unit {
    override fun invoke() {
        // Only this exact type counts as shown, so any other type, such as a masked password, is
        // treated as hidden and the next call shows both fields.
        val showing = pass.inputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
        activity.setPassVisible(pass, !showing)
        activity.setPassVisible(pass2, !showing)
    }
}
