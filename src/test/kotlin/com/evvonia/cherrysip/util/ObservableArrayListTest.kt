/*
 * Checks that ObservableArrayList.removeAll drops every copy of a value and reports each removal
 * to onRemove.
 */
package com.evvonia.cherrysip.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ObservableArrayListTest {
    @Test
    fun removeAllRemovesEveryOccurrenceAndSaysWhetherAnyWent() {
        val list = ObservableArrayList<String>().apply { addAll(listOf("a", "b", "a", "c")) }
        val removed = mutableListOf<Pair<Int, String>>()
        list.onRemove += { position, element -> removed += position to element }

        assertTrue(list.removeAll(listOf("a", "x")))
        assertEquals(listOf("b", "c"), list.toList())
        // Each removal is reported at its index at that moment: the first a at 0, then the second
        // a, shifted from 2 to 1.
        assertEquals(listOf(0 to "a", 1 to "a"), removed)
        // Returns false when nothing matched, including for an empty argument.
        assertFalse(list.removeAll(listOf("x")))
        assertFalse(list.removeAll(emptyList()))
    }
}
