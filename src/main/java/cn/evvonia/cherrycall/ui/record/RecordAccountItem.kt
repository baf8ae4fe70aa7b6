package cn.evvonia.cherrycall.ui.record

import android.app.Activity
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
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
import cn.evvonia.cherrycall.db.CallHistory
import cn.evvonia.cherrycall.db.SipAccount
import cn.evvonia.cherrycall.ui.home.HomeViewModel

/**
 * One account row of the account-select dialog. Picking it closes the dialog and calls the pending
 * record through that account.
 */
internal class RecordAccountItem(
    private val activity: Activity,
    private val viewModel: HomeViewModel,
    private val sipList: State<List<SipAccount>>,
    private val showAccountSelectDialog: MutableState<Boolean>,
    private val pendingRecord: MutableState<CallHistory?>,
    private val isVideoCallType: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // index must lie within sipList.value, or the lookup throws IndexOutOfBoundsException.
        val acc = sipList.value[index]
        // The lambda reads pendingRecord and isVideoCallType when clicked, not when remembered, so
        // only activity, viewModel and acc key it.
        val onClick: () -> Unit = remember(activity, viewModel, acc) {
            {
                showAccountSelectDialog.value = false
                // With no pending record, the click only closes the dialog.
                pendingRecord.value?.let { history ->
                    handleAccountSelection(
                        viewModel,
                        activity,
                        acc,
                        isVideoCallType.value,
                        history
                    )
                }
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Falls back to the account when registerName is empty.
            Text(
                text = acc.registerName.ifEmpty { acc.account },
                modifier = Modifier.weight(1f)
            )
            // Only fromUser accounts get the badge.
            if (acc.fromUser) {
                Box(
                    modifier = Modifier
                        .border(
                            1.dp,
                            colorResource(R.color.blue_4D81FF),
                            RoundedCornerShape(4.dp)
                        )
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        text = "XSwitch",
                        color = colorResource(R.color.blue_4D81FF),
                        fontSize = 10.sp
                    )
                }
            }
        }
    }
}
