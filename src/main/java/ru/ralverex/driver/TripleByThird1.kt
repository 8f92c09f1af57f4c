/*
 * Orders Triple items ascending by their Double third component. Any other element type fails the
 * cast at compare time.
 */
package ru.ralverex.driver

import java.util.Comparator
import kotlin.Triple

class TripleByThird1<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues(
        (a as Triple<*, *, *>).third as Double,
        (b as Triple<*, *, *>).third as Double
    )
}
