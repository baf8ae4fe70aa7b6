/*
 * Content type function that returns null for every item, whatever its value.
 */
package cn.evvonia.cherrycall.ui.record

internal object RecordItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
