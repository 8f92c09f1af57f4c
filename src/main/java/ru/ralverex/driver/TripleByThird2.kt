/*
 * Sorts Triple items from smallest to largest Double third value, casting each argument at compare
 * time.
 */
package ru.ralverex.driver

import java.util.Comparator
import kotlin.Triple

class TripleByThird2<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues(
        (a as Triple<*, *, *>).third as Double,
        (b as Triple<*, *, *>).third as Double
    )
}
