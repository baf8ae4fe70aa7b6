/*
 * Draws a round avatar placeholder. It paints a light grey circle behind its content and centres
 * either the first character of the given name or the app launcher image inside it, using the
 * caller's modifier for size and placement.
 */
package cn.evvonia.cherrycall.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import cn.evvonia.cherrycall.R

@Composable
fun AvatarPlaceholder(
    modifier: Modifier,
    name: String,
    fontSize: TextUnit = 12.sp
) {
    Box(
        modifier = modifier
            .background(Color(0xFFDADEE7), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // An empty name would make first() throw, so this check also decides the fallback: "Alice"
        // shows "A", while "" shows the launcher image.
        if (name.isNotEmpty()) {
            // Setting lineHeight equal to fontSize keeps the letter's line box tight, so it sits
            // near the circle's centre.
            Text(
                text = name.first().toString(),
                color = colorResource(R.color.black_333333),
                fontSize = fontSize,
                fontWeight = FontWeight.Medium,
                lineHeight = fontSize
            )
        } else {
            Image(
                modifier = modifier,
                contentDescription = "header",
                bitmap = ImageBitmap.imageResource(R.mipmap.ic_launcher)
            )
        }
    }
}
