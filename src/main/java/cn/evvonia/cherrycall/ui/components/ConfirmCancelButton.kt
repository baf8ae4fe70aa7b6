/*
 * Draws two pill-shaped clickable text buttons: one filled blue, one outlined with caller-chosen
 * colors. Each builds a Box whose modifier chain starts with the caller's modifier, then paints a
 * 20.dp rounded background (and, for the outlined one, a border), then attaches the click handler,
 * with one centered Text inside.
 */
package cn.evvonia.cherrycall.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.evvonia.cherrycall.R

@Composable
fun ConfirmButton(
    modifier: Modifier,
    text: String,
    onConfirm: () -> Unit,
    fontSize: TextUnit = 12.sp
) {
    // The caller's modifier comes first, so any padding it carries sits outside the painted blue
    // pill.
    Box(
        modifier = modifier
            .background(colorResource(R.color.blue_0075bf), RoundedCornerShape(20.dp))
            .clickable { onConfirm() },
        contentAlignment = Alignment.Center
    ) {
        // Setting lineHeight to fontSize makes the line exactly as tall as the type, e.g. 12.sp
        // text gets a 12.sp line, with no extra leading.
        Text(
            text = text,
            color = colorResource(R.color.white_FFFFFF),
            fontSize = fontSize,
            lineHeight = fontSize
        )
    }
}

/**
 * Only the text and fill colors can be changed; the 1.dp gray border stays the same for every
 * call.
 */
@Composable
fun BorderButton(
    modifier: Modifier,
    text: String,
    onClick: () -> Unit,
    textColor: Color = colorResource(R.color.black_4C5061),
    backgroundColor: Color = colorResource(R.color.white_FFFFFF),
    fontSize: TextUnit = 12.sp
) {
    // The border is drawn after the background, over it, using the same 20.dp shape so their
    // curves match.
    Box(
        modifier = modifier
            .background(backgroundColor, RoundedCornerShape(20.dp))
            .border(1.dp, colorResource(R.color.gray_CCD2E0), RoundedCornerShape(20.dp))
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = fontSize,
            lineHeight = fontSize
        )
    }
}
