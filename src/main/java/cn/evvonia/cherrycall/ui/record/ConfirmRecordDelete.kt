/*
 * Callback that confirms deleting one call record: it clears the pending candidate id, then asks
 * the view model to delete the record.
 */
package cn.evvonia.cherrycall.ui.record

import androidx.compose.runtime.MutableState
import cn.evvonia.cherrycall.db.CallHistory
import cn.evvonia.cherrycall.ui.home.HomeViewModel

internal class ConfirmRecordDelete(
    private val viewModel: HomeViewModel,
    private val record: CallHistory,
    private val deleteCandidateId: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        deleteCandidateId.value = null
        viewModel.deleteCallHistory(record)
    }
}
