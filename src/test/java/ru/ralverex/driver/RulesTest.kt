/*
 * Checks the launched activity's phone mask, phone parsing and password rule, and that the
 * comparators sort pairs by first value descending and triples by third value ascending.
 */
package ru.ralverex.driver

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class RulesTest : AppTest() {
    @Test
    fun phoneMaskAndPasswordRule() {
        val a = launch()
        val e = a.field("")
        a.attachPhoneMask(e)
        e.setText("89001234567")
        assertEquals("+7 (900) 123-45-67", e.text.toString())
        assertEquals("+79001234567", a.phoneFromText(e.text.toString()))
        // An incomplete number parses to an empty string rather than to a partial phone.
        assertEquals("", a.phoneFromText("+7 (900) 123-45"))
        assertEquals("", a.passwordProblem("abcdefg1"))
        // Each weak password lacks one part: abc1 is too short, abcdefgh has no digit, and
        // 12345678 has no letter.
        for (weak in listOf("abc1", "abcdefgh", "12345678")) assertNotEquals("", a.passwordProblem(weak))
    }

    @Test
    fun comparatorsOrderAsTheyDid() {
        val pairs = listOf(2 to "b", 3 to "c", 1 to "a").sortedWith(PairByFirstDescending<Any>())
        assertEquals(listOf(3, 2, 1), pairs.map { it.first })
        for (c in listOf(TripleByThird1<Any>(), TripleByThird2<Any>()))
            assertEquals(listOf(1.0, 2.5), listOf(Triple(0, 0, 2.5), Triple(0, 0, 1.0)).sortedWith(c).map { it.third })
    }
}
