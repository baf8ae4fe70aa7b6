/*
 * Draws a white top bar whose first part is a spacer as tall as the status bar inset, followed by
 * a 56dp row. On the left of the row, an account button shows an avatar and the current user name
 * and opens SelfInfoActivity. On the right, a settings icon button opens SettingsActivity. Both
 * buttons start their screens through the hosting activity taken from LocalActivity.
 */
package cn.evvonia.cherrycall.ui.components

import android.content.Intent
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.ui.login.SelfInfoActivity
import cn.evvonia.cherrycall.ui.settings.SettingsActivity
import cn.evvonia.cherrycall.utils.SettingsUtil

/**
 * Takes no parameters, so its activity, inset height and user name all come from composition
 * locals and SettingsUtil.
 */
@Composable
fun LoginAndSettingsBar() {
    // This can be null when the bar is not hosted in an activity, for example in a preview. The
    // safe calls in both onClick lambdas then turn taps into no-ops instead of crashing.
    val activity = LocalActivity.current
    val statusBarHeight = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // Delegating with by means userName is an observable state. remember keeps the first
    // one it gives, so later name changes reach the Text only through that state, not by calling
    // again.
    val userName by remember { SettingsUtil.userName }

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 让上边距随着状态栏高度变化而变化
        Spacer(
            modifier = Modifier
                .height(statusBarHeight)
                .fillMaxWidth()
                .background(
                    color = colorResource(id = R.color.white_FFFFFF)
                )
        )
        // The whole bar is statusBarHeight plus 56dp tall, so a 24dp status bar gives an 80dp bar.
        // The 15dp horizontal padding insets both buttons from the screen edges.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .background(colorResource(id = R.color.white_FFFFFF))
                .padding(horizontal = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            CustomButton(
                backgroundColor = colorResource(id = R.color.white_FFFFFF),
                onClick = {
                    activity?.startActivity(Intent(activity, SelfInfoActivity::class.java))
                }
            ) {
                Image(
                    bitmap = ImageBitmap.imageResource(R.mipmap.icon_account),
                    contentDescription = "个人",
                    modifier = Modifier
                        .size(30.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
                // Reading userName here, inside the button content, is where the delegated state
                // is read, so a changed name recomposes this Text.
                Text(
                    text = userName,
                    color = colorResource(id = R.color.black_2F333B),
                    fontSize = 16.sp
                )
            }
            // The weighted spacer takes all the width left over, which pushes the settings button
            // to the right end. Without it, Arrangement.Start would pack both buttons together at
            // the left.
            Spacer(modifier = Modifier.weight(1f))
            CustomButton(
                backgroundColor = colorResource(id = R.color.white_FFFFFF),
                onClick = {
                    activity?.startActivity(Intent(activity, SettingsActivity::class.java))
                }
            ) {
                // Unlike the Image above, Icon tints its painter with the current content color by
                // default, so the settings artwork shows in that color rather than its own.
                Icon(
                    painter = painterResource(id = R.mipmap.icon_settings),
                    contentDescription = "设置"
                )
            }
        }
    }
}
