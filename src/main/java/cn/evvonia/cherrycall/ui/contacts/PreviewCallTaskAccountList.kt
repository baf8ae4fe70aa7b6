package cn.evvonia.cherrycall.ui.contacts

import android.app.Activity

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.db.SipAccount

/**
 * Body of the account picker. It shows one row per SIP account, and tapping a row calls
 * pendingCallNumber with that account.
 */
internal class PreviewCallTaskAccountList(
    private val sipList: State<List<SipAccount>>,
    private val activity: Activity,
    private val detailActivity: PreviewCallTaskDetailActivity,
    private val showAccountSelectDialog: MutableState<Boolean>,
    private val pendingCallNumber: MutableState<String>,
) : (@Composable () -> Unit) {
    @Composable
    override fun invoke() {
        LazyColumn {
            items(sipList.value.size) { index ->
                val sip = sipList.value[index]
                // The click lambda is remembered per activity, detailActivity and sip.
                // pendingCallNumber is read only when the row is tapped, so the number set most
                // recently by the click action is used.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(
                            onClick = remember(activity, detailActivity, sip) {
                                {
                                    // Close the picker and call the pending number with the chosen account
                                    showAccountSelectDialog.value = false
                                    PreviewCallTaskDetailActivity.handleAccountSelection(
                                        detailActivity,
                                        activity,
                                        sip,
                                        pendingCallNumber.value
                                    )
                                }
                            },
                        )
                        .padding(vertical = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // When registerName is empty, the raw account is shown instead.
                    Text(
                        text = sip.registerName.ifEmpty { sip.account },
                        modifier = Modifier.weight(1f),
                    )
                    // Only accounts with fromUser get the bordered "XSwitch" tag next to the name.
                    if (sip.fromUser) {
                        Box(
                            modifier = Modifier
                                .border(
                                    1.dp,
                                    colorResource(id = R.color.blue_4D81FF),
                                    RoundedCornerShape(4.dp)
                                )
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            Text(
                                text = "XSwitch",
                                color = colorResource(id = R.color.blue_4D81FF),
                                fontSize = 10.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}
