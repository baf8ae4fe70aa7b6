/*
 * Renders call-history records as a scrolling list. Each row shows the call direction, its start
 * time, and either a duration or an unanswered label, followed by a divider. Reading
 * historyList.value inside Content makes the list recompose whenever that state changes; the label
 * strings arrive already resolved and are only joined with numbers.
 */
package cn.evvonia.cherrycall.ui.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.db.CallHistory
import cn.evvonia.cherrycall.ui.components.ContentItemView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class CallHistoryListContent(
    private val historyList: State<List<CallHistory>>,
    private val outgoingText: String,
    private val incomingText: String,
    private val unansweredText: String,
    private val secondText: String,
    private val minuteText: String
) {
    @Composable
    fun Content() {
        LazyColumn {
            items(historyList.value) { history ->
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    var durationSeconds = 0
                    // A new formatter is built for every row on each composition, using the device
                    // locale, so a row reads like month/day hour:minute.
                    val startTime = SimpleDateFormat(
                        "MM/dd HH:mm",
                        Locale.getDefault()
                    ).format(Date(history.startTime))
                    // Duration stays 0 when there is no answer time; otherwise it is the end time
                    // minus the answer time in milliseconds, truncated to whole seconds.
                    if (history.answerTime != null) {
                        durationSeconds = ((history.endTime - history.answerTime!!) / 1000).toInt()
                    }
                    // Under a minute shows seconds; longer calls show truncated whole minutes, so
                    // 125 seconds becomes "2" plus minuteText.
                    val callTime = (if (durationSeconds < 60) {
                        durationSeconds.toString() + secondText
                    } else {
                        (durationSeconds / 60).toString() + minuteText
                    })
                    // The row is disabled and its click handler does nothing, so it is
                    // display-only.
                    ContentItemView(
                        modifier = Modifier
                            .height(50.dp)
                            .padding(horizontal = 13.dp),
                        title = if (history.isOutBound) {
                            outgoingText
                        } else {
                            incomingText
                        },
                        description = startTime,
                        value = if (history.callState != 1) {
                            // 未接电话
                            unansweredText
                        } else {
                            // Shown only when callState equals 1; any other state shows
                            // unansweredText, even if an answer time exists.
                            callTime
                        },
                        onClick = {},
                        enabled = false
                    )
                    // A divider is drawn after every row, including the last.
                    HorizontalDivider(
                        modifier = Modifier.fillMaxWidth(),
                        thickness = 1.dp,
                        color = colorResource(R.color.gray_F2F4F8)
                    )
                }
            }
        }
    }
}
