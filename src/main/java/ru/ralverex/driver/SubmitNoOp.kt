/*
 * Shared do-nothing action for places that take a callback but need no behavior.
 */
package ru.ralverex.driver

internal object SubmitNoOp : () -> Unit {
    override fun invoke() {}
}
