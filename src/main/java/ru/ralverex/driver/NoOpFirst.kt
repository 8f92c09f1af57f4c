/*
 * Empty callback object; invoking it has no effect and it holds no state.
 */
package ru.ralverex.driver

import kotlin.jvm.functions.Function0

internal object NoOpFirst : Function0<Unit> {
    override fun invoke() {}
}
