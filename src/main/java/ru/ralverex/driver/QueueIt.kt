/*
 * Callback that forwards to activity.queueIt with the order id bound at construction.
 */
package ru.ralverex.driver

internal class QueueIt(private val activity: MainActivity, private val id: Int) : () -> Unit {
    override fun invoke() = activity.queueIt(id)
}
