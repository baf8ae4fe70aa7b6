/*
 * Wraps an ArrayList and calls the registered listener lambdas when elements are added, removed or
 * cleared, so observers can mirror changes by position. Listeners are public lists that callers
 * append to, and they run synchronously in registration order after the underlying list has
 * changed. Only the add, remove and clear paths notify; set, retainAll, iterators and subList
 * views change the list without calling any listener.
 */
package com.evvonia.cherrysip.util

class ObservableArrayList<E> : MutableList<E> {
    private val delegate = ArrayList<E>()
    val onAdd = mutableListOf<(position: Int, element: E) -> Unit>()
    val onRemove = mutableListOf<(position: Int, element: E) -> Unit>()
    val onClear = mutableListOf<() -> Unit>()

    override val size: Int get() = delegate.size

    override fun add(element: E): Boolean {
        val res = delegate.add(element)
        // The position is read after insertion, so size - 1 is the new element's index.
        if (res) fireAdd(size - 1, element)
        return res
    }

    override fun add(index: Int, element: E) {
        delegate.add(index, element)
        fireAdd(index, element)
    }

    override fun addAll(elements: Collection<E>): Boolean {
        // Captured before insertion. Appending [a, b] to a list of size 3 fires (3, a) then (4,
        // b), and both events fire after both elements are in place.
        val start = size
        val res = delegate.addAll(elements)
        if (res) elements.forEachIndexed { i, v -> fireAdd(start + i, v) }
        return res
    }

    override fun addAll(index: Int, elements: Collection<E>): Boolean {
        val res = delegate.addAll(index, elements)
        // Elements land consecutively from index, so addAll(1, [a, b]) fires (1, a) and then (2,
        // b).
        if (res) elements.forEachIndexed { i, v -> fireAdd(index + i, v) }
        return res
    }

    override fun remove(element: E): Boolean {
        // Only the first occurrence is removed, and the event reports the index it held.
        val idx = delegate.indexOf(element)
        return idx >= 0 && removeAt(idx) != null
    }

    override fun removeAt(index: Int): E {
        return delegate.removeAt(index).also { fireRemove(index, it) }
    }

    /**
     * Every occurrence of each element is removed; true when any was.
     */
    override fun removeAll(elements: Collection<E>): Boolean {
        var changed = false
        // Each pass removes one occurrence and fires its own remove event. For example, removing x
        // from [x, y, x] fires (0, x) and then (1, x).
        elements.forEach { e -> while (remove(e)) changed = true }
        return changed
    }

    override fun clear() {
        // Clearing an empty list fires nothing. A non-empty clear fires one onClear and no
        // per-element onRemove events.
        if (delegate.isNotEmpty()) {
            delegate.clear()
            fireClear()
        }
    }

    override fun get(index: Int): E = delegate[index]
    override fun set(index: Int, element: E): E = delegate.set(index, element)
    override fun isEmpty(): Boolean = delegate.isEmpty()
    override fun iterator(): MutableIterator<E> = delegate.iterator()
    override fun listIterator(): MutableListIterator<E> = delegate.listIterator()
    override fun listIterator(index: Int): MutableListIterator<E> = delegate.listIterator(index)
    override fun subList(fromIndex: Int, toIndex: Int): MutableList<E> = delegate.subList(fromIndex, toIndex)

    override fun retainAll(elements: Collection<E>): Boolean = delegate.retainAll(elements)
    override fun contains(element: E): Boolean = delegate.contains(element)
    override fun containsAll(elements: Collection<E>): Boolean = delegate.containsAll(elements)
    override fun indexOf(element: E): Int = delegate.indexOf(element)
    override fun lastIndexOf(element: E): Int = delegate.lastIndexOf(element)

    private fun fireAdd(position: Int, element: E) {
        onAdd.forEach { it(position, element) }
    }

    private fun fireRemove(position: Int, element: E) {
        onRemove.forEach { it(position, element) }
    }

    private fun fireClear() {
        onClear.forEach { it() }
    }
}
