/*
 * Callback that forwards to activity.unprebook with the order id bound at construction.
 */
package ru.ralverex.driver

internal class Unprebook(private val activity: MainActivity, private val id: Int) : () -> Unit {
    override fun invoke() = activity.unprebook(id)
}
