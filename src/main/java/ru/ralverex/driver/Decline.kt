/*
 * Callback that forwards to activity.decline with the order id bound at construction.
 */
package ru.ralverex.driver

internal class Decline(private val activity: MainActivity, private val id: Int) : () -> Unit {
    override fun invoke() = activity.decline(id)
}
