package cn.evvonia.cherrycall.ui.record

import android.app.Activity

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import cn.evvonia.cherrycall.db.CallHistory
import cn.evvonia.cherrycall.db.SipAccount
import cn.evvonia.cherrycall.ui.home.HomeViewModel

/**
 * Renders one call-history row. The shared MutableState holders let a row's actions mark a delete
 * candidate, pick the call type and open the account dialog.
 */
internal class ConnectRecordItemContent(
    private val items: List<CallHistory>,
    private val activity: Activity,
    private val viewModel: HomeViewModel,
    private val sipList: State<List<SipAccount>>,
    private val selectExtensionMsg: String,
    private val deleteCandidateId: MutableState<Int?>,
    private val isVideoCallType: MutableState<Boolean>,
    private val pendingRecord: MutableState<CallHistory?>,
    private val showAccountSelectDialog: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val item = items[index]
        // Only the row whose id equals deleteCandidateId shows its delete control, so at most one
        // row does at a time.
        ConnectRecordItem(
            item = item,
            isDeleteShow = deleteCandidateId.value == item.id,
            onClick = remember(item, activity, viewModel, sipList, selectExtensionMsg) {
                // Remembered so the click handler is rebuilt only when one of these keys changes.
                item.firstAction(
                    deleteCandidateId = deleteCandidateId,
                    activity = activity,
                    viewModel = viewModel,
                    selectExtensionMsg = selectExtensionMsg,
                    isVideoCallType = isVideoCallType,
                    pendingRecord = pendingRecord,
                    sipList = sipList,
                    showAccountSelectDialog = showAccountSelectDialog
                )
            },
            onLongClick = remember(item) { item.secondAction(deleteCandidateId) },
            onDeleteClick = remember(viewModel, item) { item.thirdAction(viewModel, deleteCandidateId) },
        )
    }
}
