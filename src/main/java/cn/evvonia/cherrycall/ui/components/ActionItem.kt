/*
 * Bundles a text label, an integer icon that defaults to -1, and an action callback.
 */
package cn.evvonia.cherrycall.ui.components

data class ActionItem(
    val label: String,
    val icon: Int = -1,
    val onAction: () -> Unit
)
