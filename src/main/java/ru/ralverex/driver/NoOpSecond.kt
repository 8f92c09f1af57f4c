/*
 * Stateless callback object whose invoke does nothing at all.
 */
package ru.ralverex.driver

internal object NoOpSecond : () -> Unit {
    override fun invoke() {}
}
