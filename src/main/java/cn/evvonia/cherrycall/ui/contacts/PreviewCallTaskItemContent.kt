package cn.evvonia.cherrycall.ui.contacts

import android.app.Activity
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.data.PreviewCallTaskNumberBean

/** Renders one task number row followed by a thin divider. */
private class PreviewCallTaskItemContent(
    private val items: List<Any?>,
    private val activity: PreviewCallTaskDetailActivity,
    private val sipListDelegate: State<*>,
    private val hostActivity: Activity,
    private val selectExtensionMsg: String,
    private val pendingCallNumberDelegate: MutableState<PreviewCallTaskNumberBean?>,
    private val showAccountSelectDialogDelegate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        LazyColumn: LazyItemScope,
        index: Int,
    ) {
        // Every element of items must be a PreviewCallTaskNumberBean, or this cast throws
        // ClassCastException when the row composes.
        val bean = items[index] as PreviewCallTaskNumberBean

        // Both lambdas capture this row's bean, so a click or edit always acts on this row's
        // number.
        activity.PreviewCallTaskNumberItem(
            bean = bean,
            onClick = {
                onNumberClick(
                    bean = bean,
                    activity = activity,
                    selectExtensionMsg = selectExtensionMsg,
                    sipListDelegate = sipListDelegate,
                    hostActivity = hostActivity,
                    pendingCallNumberDelegate = pendingCallNumberDelegate,
                    showAccountSelectDialogDelegate = showAccountSelectDialogDelegate,
                )
            },
            onEdit = {
                onNumberSecondaryAction(activity, bean)
            },
        )
        // Drawn after every row, including the last, so the list also ends with a divider.
        HorizontalDivider(
            modifier = Modifier.fillMaxWidth(),
            thickness = 0.5.dp,
            color = colorResource(id = R.color.gray_F2F4F8),
        )
    }
}
