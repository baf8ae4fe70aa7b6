package cn.evvonia.cherrycall.ui.record

import android.app.Activity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.evvonia.cherrycall.db.CallHistory
import cn.evvonia.cherrycall.db.SipAccount
import cn.evvonia.cherrycall.ui.home.HomeViewModel

/**
 * Click handler for a call-history row. A tap either places a call from the record or clears the
 * delete mark.
 */
internal class RecordCallClick(
    private val record: CallHistory,
    private val deleteCandidateId: MutableState<Int?>,
    private val activity: Activity,
    private val viewModel: HomeViewModel,
    private val selectExtensionMsg: String,
    private val isVideoCallType: MutableState<Boolean>,
    private val pendingRecord: MutableState<CallHistory?>,
    private val sipList: State<List<SipAccount>>,
    private val showAccountSelectDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val candidate = deleteCandidateId.value
        // A call starts unless this record is the one marked for deletion. With no mark, or
        // another record marked, the tap calls and leaves that mark untouched.
        if (candidate == null || candidate != record.id) {
            startCallFromRecord(
                activity = activity,
                viewModel = viewModel,
                selectExtensionMsg = selectExtensionMsg,
                isVideoCall = isVideoCallType,
                pendingRecord = pendingRecord,
                sipList = sipList,
                showAccountDialog = showAccountSelectDialog,
                history = record
            )
        } else {
            // Tapping the record that is marked for deletion only clears the mark
            deleteCandidateId.value = null
        }
    }
}
