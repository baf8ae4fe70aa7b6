package cn.evvonia.cherrycall.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * 按钮内的文字
 */
@Composable
fun CustomText(text: String, color: Color) {
    Text(text = text, color = color, fontSize = 15.sp, lineHeight = 15.sp)
}
