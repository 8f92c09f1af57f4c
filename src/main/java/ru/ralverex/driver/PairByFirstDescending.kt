/*
 * Orders Pair items by their Int first component, largest first, by swapping the arguments to
 * compareValues. For firsts 3 and 7, comparing 7 with 3 is positive, so 7 sorts first.
 */
package ru.ralverex.driver

import java.util.Comparator
import kotlin.Pair

class PairByFirstDescending<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues(
        (b as Pair<*, *>).first as Int,
        (a as Pair<*, *>).first as Int
    )
}
