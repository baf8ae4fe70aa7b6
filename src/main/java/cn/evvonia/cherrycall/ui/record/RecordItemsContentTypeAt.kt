/*
 * Maps a list index to the content type that the given function assigns to the item there.
 */
package cn.evvonia.cherrycall.ui.record

internal class RecordItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
