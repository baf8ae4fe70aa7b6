/*
 * When invoked, deletes one preview call task number through the detail activity's view model.
 */
package cn.evvonia.cherrycall.ui.contacts

import cn.evvonia.cherrycall.data.PreviewCallTaskNumberBean

internal class PreviewCallTaskDeleteAction(
    private val detailActivity: PreviewCallTaskDetailActivity,
    private val number: PreviewCallTaskNumberBean,
) : () -> Unit {
    override fun invoke() {
        // The Boolean result passed to the callback is discarded.
        detailActivity.viewModel.deletePreviewCallTaskNumber(number, NoOpBooleanCallback)
    }
}
