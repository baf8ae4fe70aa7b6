/*
 * Shows a three-dot icon button that opens a dropdown menu with one row per action. Each row has
 * an optional icon and a label. The remembered expanded flag is the only shared state: the button
 * sets it, and either a dismiss request or a row tap clears it. The enable parameter greys out and
 * blocks only the rows, not the button.
 */
package cn.evvonia.cherrycall.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MoreActionsMenu(
    actions: List<ActionItem>,
    modifier: Modifier = Modifier,
    enable: Boolean = true
) {
    // Remembered across recompositions and starts false, so the menu is closed when first shown.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier = modifier) {
        // The button stays tappable even when enable is false, so a disabled menu can still be
        // opened.
        IconButton(onClick = { expanded = true }) {
            Icon(imageVector = Icons.Default.MoreVert, contentDescription = null)
        }
        // The offset shifts the menu 20dp right and 25dp up from where it would anchor to the Box.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.background(Color.White),
            offset = DpOffset(x = 20.dp, y = (-25).dp)
        ) {
            // Rows follow list order, and an empty list opens an empty menu.
            actions.forEach { item ->
                Row(
                    modifier = Modifier
                        .height(20.dp)
                        .fillMaxWidth()
                        .alpha(if (enable) 1f else 0.5f)
                        .clickable(enabled = enable) {
                            // The action runs before the menu closes, while the menu is still
                            // marked expanded.
                            item.onAction()
                            expanded = false
                        }
                        .padding(horizontal = 12.dp, vertical = 0.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // An icon id of -1 means the item has no icon
                    if (item.icon != -1) {
                        // The icon value is used as a resource id decoded to a 12dp bitmap, and
                        // the label doubles as its content description.
                        Image(
                            bitmap = ImageBitmap.imageResource(id = item.icon),
                            contentDescription = item.label,
                            modifier = Modifier.size(12.dp)
                        )

                        // Added only with an icon, so icon-less labels sit flush at the 12dp
                        // padding.
                        Spacer(Modifier.width(10.dp))
                    }
                    // A line height equal to the 9sp font keeps the text inside the fixed 20dp
                    // row.
                    Text(
                        text = item.label,
                        color = Color(0xFF4C5061),
                        fontSize = 9.sp,
                        lineHeight = 9.sp
                    )
                }
            }
        }
    }
}
