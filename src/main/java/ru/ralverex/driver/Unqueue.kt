/*
 * Callback that forwards to activity.unqueue with the order id bound at construction.
 */
package ru.ralverex.driver

internal class Unqueue(private val activity: MainActivity, private val id: Int) : () -> Unit {
    override fun invoke() = activity.unqueue(id)
}
