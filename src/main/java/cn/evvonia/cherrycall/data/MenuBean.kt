/*
 * Recursive menu node: each entry may hold a nested list of child menus.
 */
package cn.evvonia.cherrycall.data

data class MenuBean(
    val k: String = "",
    val menus: List<MenuBean>? = null
)
