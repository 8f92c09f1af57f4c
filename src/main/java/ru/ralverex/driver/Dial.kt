/*
 * Calls activity.dial with the phone number held in the shared ref. The ref is read at invoke
 * time, so later updates to it are used.
 */
package ru.ralverex.driver

import kotlin.jvm.internal.Ref

internal class Dial(
    private val activity: MainActivity,
    private val passengerPhone: Ref.ObjectRef<String>
) : () -> Unit {
    override fun invoke() = activity.dial(passengerPhone.element)
}
