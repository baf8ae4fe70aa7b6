/*
 * Draws a pill-shaped on/off toggle whose track is twice as wide as it is tall, with a white round
 * thumb that slides over 200 ms. It keeps no state of its own: a tap only passes the inverted
 * value to onCheckedChange, so the thumb moves only if the caller feeds that value back into
 * checked.
 */
package cn.evvonia.cherrycall.ui.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun CustomSwitch(
    modifier: Modifier = Modifier,
    width: Dp = 20.dp,
    checked: Boolean,
    color: Color = Color(0xFF1890FF),
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true
) {
    // Thumb slides between a 2.dp inset on the left and the right half of the track
    val animatedOffset by animateDpAsState(
        targetValue = if (checked) width - 2.dp else 2.dp,
        animationSpec = tween(200)
    )

    // Clipping comes before clickable so the touch ripple stays inside the rounded track. When
    // unchecked, the track is light grey whatever color is passed.
    Box(
        modifier = modifier
            .size(width * 2f, width)
            .clip(RoundedCornerShape(50))
            .background(
                color = if (checked) color else Color(0xFFE2E2E2)
            )
            .clickable(
                enabled = enabled,
                onClick = { onCheckedChange(!checked) }
            )
    ) {
        // With width 20.dp, the thumb box is 20.dp and padding shrinks the circle to 16.dp. It
        // spans 4 to 20 when unchecked and 20 to 36 when checked, leaving 4.dp at each end of the
        // 40.dp track.
        Surface(
            modifier = Modifier
                .size(width)
                .offset(x = animatedOffset)
                .padding(2.dp)
                .align(Alignment.CenterStart)
                .shadow(4.dp, CircleShape, true),
            shape = CircleShape,
            color = Color.White
        ) {}
    }
}

@Composable
fun PreviewCustomSwitch() {
    var checked by remember { mutableStateOf(false) }

    Column(modifier = Modifier.padding(16.dp)) {
        CustomSwitch(
            checked = checked,
            onCheckedChange = { checked = it }
        )
        
        Spacer(modifier = Modifier.height(16.dp))
        
        // Its checked is fixed at true, so taps update the shared state but this switch never
        // moves.
        CustomSwitch(
            checked = true,
            onCheckedChange = { checked = it },
            width = 40.dp,
        )
    }
}
