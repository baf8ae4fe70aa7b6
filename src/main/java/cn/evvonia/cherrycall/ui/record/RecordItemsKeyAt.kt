/*
 * Maps a list index to the key that the given function computes for the item there.
 */
package cn.evvonia.cherrycall.ui.record

internal class RecordItemsKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
