/*
 * Turns a list index into the key computed from the item at that position.
 */
package cn.evvonia.cherrycall.ui.contacts

class ItemKeyFunction<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
