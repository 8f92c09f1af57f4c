/*
 * Shared do-nothing action for places that take a callback but need no behavior.
 */
package ru.ralverex.driver

import kotlin.jvm.functions.Function0

internal object SubmitNoOp : Function0<Unit> {
    override fun invoke() {}
}
