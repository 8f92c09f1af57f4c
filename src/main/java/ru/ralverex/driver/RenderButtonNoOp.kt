/*
 * Empty action object; invoking it does nothing and it keeps no state.
 */
package ru.ralverex.driver

import kotlin.jvm.functions.Function0

internal object RenderButtonNoOp : Function0<Unit> {
    override fun invoke() {}
}
