/*
 * Callback that forwards to activity.queueIt with the order id bound at construction.
 */
package ru.ralverex.driver

import kotlin.jvm.functions.Function0

internal class QueueIt(private val activity: MainActivity, private val id: Int) : Function0<Unit> {
    override fun invoke() = activity.queueIt(id)
}
