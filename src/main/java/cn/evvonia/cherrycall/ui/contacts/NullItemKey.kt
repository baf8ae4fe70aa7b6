/*
 * A key function that returns null for every item it receives.
 */
package cn.evvonia.cherrycall.ui.contacts

object NullItemKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
