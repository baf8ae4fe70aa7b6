/*
 * Renders one call-history entry as a Compose list row. It picks a direction icon and a name
 * colour from `isOutBound` and `callState`, shows the remote name, number and formatted start
 * time, and ends with a trailing button. `showDelete` switches that button between a round
 * call-back button (wired to `onCall`) and a remove button (wired to `onDelete`). Tapping the row
 * also fires `onCall`, while a long press fires `onLongClick`.
 */
package cn.evvonia.cherrycall.ui.record

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.db.CallHistory
import cn.evvonia.cherrycall.ui.components.CustomButton
import cn.evvonia.cherrycall.ui.theme.CherryCallTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The opt-in is required because `combinedClickable`, used for the tap/long-press pair, is
 * experimental foundation API.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ConnectRecordItem(
    bean: CallHistory,
    showDelete: Boolean,
    onCall: () -> Unit,
    onLongClick: () -> Unit,
    onDelete: () -> Unit
) {
    // Icon by call direction and whether the call was answered
    val callDirectionIcon = when {
        // Only `callState == 1` counts as answered; branch order matters, so this success case
        // must be checked before the general inbound case.
        !bean.isOutBound && bean.callState == 1 -> R.mipmap.icon_call_in
        // Catches every other inbound state, e.g. inbound with `callState` 0 gives
        // `icon_call_in_fail`.
        !bean.isOutBound -> R.mipmap.icon_call_in_fail
        // Outbound calls with any state other than 1 fall through to the outbound-fail icon in
        // `else`.
        bean.isOutBound && bean.callState == 1 -> R.mipmap.icon_call_out
        else -> R.mipmap.icon_call_out_fail
    }

    // Keyed on `startTime`, so the formatting runs again only when the timestamp changes.
    // `startTime` is treated as epoch milliseconds and shown as month/day and 24-hour time,
    // without a year, in the default time zone.
    val startTimeText = remember(bean.startTime) {
        SimpleDateFormat("MM/dd HH:mm", Locale.getDefault()).format(Date(bean.startTime))
    }

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The whole 80dp-high row is the click target, and a tap does the same as the call-back
        // button.
        Row(
            modifier = Modifier
                .height(80.dp)
                .fillMaxWidth()
                .padding(horizontal = 30.dp)
                .combinedClickable(onClick = onCall, onLongClick = onLongClick),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                bitmap = ImageBitmap.imageResource(callDirectionIcon),
                contentDescription = "call direction",
                modifier = Modifier.size(24.dp)
            )
            Spacer(modifier = Modifier.width(10.dp))
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The name turns red whenever `callState` is not 1, matching the failed-call icons
                // above.
                Text(
                    text = bean.remoteName,
                    color = if (bean.callState == 1) colorResource(R.color.black_333333) else colorResource(
                        R.color.red_E85638
                    ),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(text = bean.remoteNumber, color = colorResource(R.color.gray_9498B0))
            }
            // This weighted spacer takes all the leftover width, pushing the time and the button
            // to the far end of the row.
            Spacer(modifier = Modifier.weight(1f))
            Text(text = startTimeText, color = colorResource(R.color.gray_9498B0))
            Spacer(modifier = Modifier.width(10.dp))
            // In delete mode the call-back button is replaced, so `onDelete` and the button's
            // `onCall` are never both reachable from the trailing slot.
            if (showDelete) {
                CustomButton(
                    modifier = Modifier.height(34.dp),
                    onClick = onDelete,
                    backgroundColor = colorResource(R.color.red_E85638),
                    shape = RoundedCornerShape(6.dp)
                ) {
                    Text(
                        text = stringResource(R.string.action_remove),
                        color = Color.White,
                        fontSize = 12.sp
                    )
                }
            } else {
                // A 10dp corner radius on a 20dp square draws this button as a circle.
                CustomButton(
                    modifier = Modifier.size(20.dp),
                    onClick = onCall,
                    backgroundColor = Color(0xFFE8E8E8),
                    shape = RoundedCornerShape(10.dp)
                ) {
                    Icon(
                        painter = rememberVectorPainter(Icons.Default.Call),
                        contentDescription = "call back",
                        tint = Color(0xFF00BA69),
                        modifier = Modifier.size(16.dp)
                    )
                }
            }
        }
        // The divider uses the same 30dp horizontal inset as the row, so it lines up with the row
        // content.
        HorizontalDivider(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 30.dp),
            thickness = 1.dp,
            color = colorResource(R.color.gray_F1F3F6)
        )
    }
}

@Composable
@Preview
fun DialRecordItemPreview() {
    // The preview wraps an empty theme body, so no item is rendered.
    CherryCallTheme {
    }
}
