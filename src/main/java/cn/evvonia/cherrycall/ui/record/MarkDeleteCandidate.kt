/*
 * Callback that marks one call record as the pending delete candidate by storing its id in the
 * shared state.
 */
package cn.evvonia.cherrycall.ui.record

import androidx.compose.runtime.MutableState
import cn.evvonia.cherrycall.db.CallHistory

internal class MarkDeleteCandidate(
    private val record: CallHistory,
    private val deleteCandidateId: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        deleteCandidateId.value = record.id
    }
}
