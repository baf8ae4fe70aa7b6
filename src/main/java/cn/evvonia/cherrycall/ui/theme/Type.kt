/*
 * Holds the app's type scale and corner shapes, which CherryCallTheme passes into MaterialTheme;
 * only bodyLarge is overridden, so the other text styles keep Material defaults.
 */
package cn.evvonia.cherrycall.ui.theme

import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.shape.RoundedCornerShape

// Set of Material typography styles to start with
val Typography = Typography(
    bodyLarge = TextStyle(
        fontFamily = FontFamily.Default,
        fontWeight = FontWeight.Normal,
        fontSize = 16.sp,
        lineHeight = 24.sp,
        letterSpacing = 0.5.sp
    )
)
/**
 * Small and medium components share a 4dp corner radius and large components get 8dp; extraLarge
 * and extraSmall stay at Material defaults.
 */
val CherryCallShapes =
    Shapes(
        small = RoundedCornerShape(4.dp),
        medium = RoundedCornerShape(4.dp),
        large = RoundedCornerShape(8.dp)
    )
