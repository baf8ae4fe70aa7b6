/*
 * Shows a loading card: a square white card, centered in the available space, with a spinning
 * indicator above a caption that the caller supplies.
 */
package cn.evvonia.cherrycall.ui.meeting

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.evvonia.cherrycall.R

@Composable
fun DialingView(text: String) {
    // The Box fills its parent so that contentAlignment can center the card both ways.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // The card is half the parent's width and made square by aspectRatio(1f), so in a
        // 400dp-wide space it is 200dp by 200dp.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.5f)
                .aspectRatio(1f),
            shape = RoundedCornerShape(6.dp),
            color = Color.White,
            shadowElevation = 5.dp
        ) {
            // The clickable is passed enabled = false, so its empty handler never runs.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(enabled = false) { },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // No progress value is passed, so the indicator spins without end while it is
                // shown.
                CircularProgressIndicator(color = colorResource(R.color.colorPrimary))
                Spacer(modifier = Modifier.height(20.dp))
                // lineHeight equals fontSize, so a caption that wraps is stacked with no extra
                // space between lines.
                Text(text = text, color = colorResource(R.color.black_000000), fontSize = 12.sp, lineHeight = 12.sp)
            }
        }
    }
}
