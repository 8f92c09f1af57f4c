/*
 * Empty callback object; invoking it has no effect and it holds no state.
 */
package ru.ralverex.driver

internal object NoOpFirst : () -> Unit {
    override fun invoke() {}
}
