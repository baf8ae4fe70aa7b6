package cn.evvonia.cherrycall.ui.contacts

/** Maps a lazy-list index to the content type of the item at that index. */
private class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Throws IndexOutOfBoundsException when index is outside items, because nothing checks
        // bounds here.
        val item = items[index]
        return contentType.invoke(item)
    }
}
