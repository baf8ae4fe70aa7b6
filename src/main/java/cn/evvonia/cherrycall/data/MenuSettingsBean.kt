/*
 * Menu settings holding an integer login value and the top-level menu nodes.
 */
package cn.evvonia.cherrycall.data

data class MenuSettingsBean(
    val login: Int = 0,
    val menus: List<MenuBean>? = null
)
