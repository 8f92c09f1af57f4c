/*
 * Empty action object; invoking it does nothing and it keeps no state.
 */
package ru.ralverex.driver

internal object RenderButtonNoOp : () -> Unit {
    override fun invoke() {}
}
