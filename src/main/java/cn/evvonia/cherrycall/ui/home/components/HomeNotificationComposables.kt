package cn.evvonia.cherrycall.ui.home.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.dp
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.ui.home.NotificationBean
import cn.evvonia.cherrycall.ui.home.Notificationype

/**
 * Keeps these composable lambdas as single shared instances, so every caller reuses the same
 * lambda object.
 */
object `ComposableSingletons$HomeNotificationKt` {

    // Hang-up icon used as button content
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Image(
            modifier = Modifier.size(17.dp),
            bitmap = ImageBitmap.imageResource(R.mipmap.icon_endcall),
            contentDescription = "挂断"
        )
    }

    // List holding a single sample notification
    internal val lambda_2: @Composable () -> Unit = {
        val data = listOf(
            NotificationBean(
                "正在连接",
                Notificationype.RECEIVE_CALL,
                "123123",
                "33",
                "sdafasdf"
            )
        )
        LazyColumn(modifier = Modifier.fillMaxWidth()) {
            // Iterates by index: it runs from 0 to data.size - 1, so the one sample entry yields
            // exactly one row.
            items(data.size) {
                val state = mutableStateOf(data.get(it))
                NotificationInviteItemView(state)

                // The spacer follows every row, including the last, leaving a 10.dp gap after the
                // final item.
                Spacer(modifier = Modifier.height(10.dp))
            }
        }
    }
}
