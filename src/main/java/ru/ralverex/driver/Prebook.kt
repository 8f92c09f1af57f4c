/*
 * Callback that forwards to activity.prebook with the order id bound at construction.
 */
package ru.ralverex.driver

internal class Prebook(private val activity: MainActivity, private val id: Int) : () -> Unit {
    override fun invoke() = activity.prebook(id)
}
