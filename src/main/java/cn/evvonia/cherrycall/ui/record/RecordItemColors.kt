package cn.evvonia.cherrycall.ui.record

import androidx.compose.ui.graphics.Color

/**
 * Avatar background colours of the call records. The same remote name always gets the same colour.
 */
object RecordItemColors {

    private val colors = listOf(
        Color(0xFF4D81FF),
        Color(0xFF65C468),
        Color(0xFFE85638),
        Color(0xFF0075BF),
        Color(0xFFF5A623),
        Color(0xFF9B59B6),
        Color(0xFF1ABC9C),
        Color(0xFF4C5061)
    )

    fun getColorByRemoteName(name: String): Color {
        return colors[Math.floorMod(name.hashCode(), colors.size)]
    }
}
