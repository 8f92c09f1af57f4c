/*
 * Callback that forwards to activity.unprebook with the order id bound at construction.
 */
package ru.ralverex.driver

import kotlin.jvm.functions.Function0

internal class Unprebook(private val activity: MainActivity, private val id: Int) : Function0<Unit> {
    override fun invoke() = activity.unprebook(id)
}
