/*
 * Forwards a click on the profile save button to MainActivity.saveProfileClick. It passes along
 * every captured form field, the error view, checkbox, flag, save button, dialog and the clicked
 * view.
 */
package ru.ralverex.driver

import android.app.AlertDialog
import android.view.View
import android.view.View.OnClickListener
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

/**
 * Every field is a plain JVM field that goes to saveProfileClick unchanged and in constructor
 * order, so any change to the parameter order must match that method's signature.
 */
class SaveProfileClickListener(
    @JvmField public val nameEdit: EditText,
    @JvmField public val activity: MainActivity,
    @JvmField public val phoneEdit: EditText,
    @JvmField public val carModelEdit: EditText,
    @JvmField public val carNumberEdit: EditText,
    @JvmField public val carColorEdit: EditText,
    @JvmField public val oldPassEdit: EditText,
    @JvmField public val newPassEdit: EditText,
    @JvmField public val errView: TextView,
    @JvmField public val checkBox: CheckBox,
    @JvmField public val flag: Boolean,
    @JvmField public val saveButton: Button,
    @JvmField public val dialog: AlertDialog
) : OnClickListener {
    override fun onClick(view: View) {
        MainActivity.saveProfileClick(
            nameEdit, activity, phoneEdit, carModelEdit, carNumberEdit, carColorEdit, oldPassEdit, newPassEdit,
            errView, checkBox, flag, saveButton, dialog, view
        )
    }
}
