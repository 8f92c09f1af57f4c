/*
 * Stateless callback object whose invoke does nothing at all.
 */
package ru.ralverex.driver

import kotlin.jvm.functions.Function0

internal object NoOpSecond : Function0<Unit> {
    override fun invoke() {}
}
