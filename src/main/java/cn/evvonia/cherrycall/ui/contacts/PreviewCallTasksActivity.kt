/*
 * Shows the list of preview call tasks held in the view model's taskList flow, and fetches them
 * again every time the activity resumes. InitView collects that state with lifecycle awareness and
 * shows either a centered empty message or a lazy list in which each task is drawn by
 * PreviewCallTaskItem, followed by a thin divider. Tapping a row opens
 * PreviewCallTaskDetailActivity with the task's id and name. A design-time preview renders one
 * finished sample row.
 */
package cn.evvonia.cherrycall.ui.contacts

import android.content.Intent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.base.BaseActivity
import cn.evvonia.cherrycall.data.PreviewCallTaskBean
import cn.evvonia.cherrycall.ui.components.AppTopBar
import cn.evvonia.cherrycall.ui.theme.CherryCallTheme

class PreviewCallTasksActivity : BaseActivity<PreviewCallTasksViewModel>() {
    /**
     * viewModels() scopes the view model to this activity, so it outlives configuration changes
     * such as rotation.
     */
    override val viewModel: PreviewCallTasksViewModel by viewModels()

    override fun onResume() {
        super.onResume()
        // Because the fetch runs in onResume, the list is loaded again each time the screen
        // returns to the foreground, including after coming back from the detail screen.
        viewModel.getPreviewCallTasks()
    }

    @Composable
    override fun InitView() {
        // Collection pauses while the activity is below STARTED, so no updates are drawn while it
        // is hidden.
        val viewState = viewModel.taskList.collectAsStateWithLifecycle()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.white_background_f5f5f5))
        ) {
            AppTopBar(
                title = stringResource(R.string.title_preview_call_tasks),
                onClickBack = { finish() },
            )

            Spacer(Modifier.height(5.dp))

            // An empty data list shows the centered message instead of the list.
            if (viewState.value.data.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = stringResource(R.string.msg_no_preview_call_tasks),
                        color = colorResource(R.color.gray_9498B0),
                        fontSize = 16.sp
                    )
                }
            } else {
                LazyColumn(modifier = Modifier.background(colorResource(R.color.white_FFFFFF))) {
                    // The divider sits inside each item, so the last row also gets one.
                    items(viewState.value.data) { task ->
                        PreviewCallTaskItem(task)
                        HorizontalDivider(
                            Modifier.fillMaxWidth(),
                            thickness = 0.5.dp,
                            color = colorResource(R.color.gray_F2F4F8)
                        )
                    }
                }
            }
        }
    }

    /**
     * Overridden with an empty body, so this screen shows no dialog or extra state view.
     */
    @Composable
    override fun DialogOrStateView() {}

    @Composable
    fun PreviewCallTaskItem(bean: PreviewCallTaskBean) {
        val statusDone = stringResource(R.string.preview_call_status_done)
        val statusNotStarted = stringResource(R.string.preview_call_status_not_started)
        val statusInProgress = stringResource(R.string.preview_call_status_in_progress)
        // Status mapping: "done" shows the done label. "init" with doneTotal such as "0/5" shows
        // not started. "init" with "2/5", or with a null doneTotal, shows in progress. Any other
        // status is shown as the raw string, and a null status shows empty text.
        var displayText = statusDone
        if (bean?.status != "done") {
            if (bean?.status == "init") {
                //未开始
                displayText = if (bean?.doneTotal?.startsWith("0/") == true) {
                    statusNotStarted
                } else {
                    //进行中
                    statusInProgress
                }
            } else {
                displayText = bean?.status ?: ""
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp)
                .padding(horizontal = 15.dp)
                .clickable {
                    val intent =
                        Intent(this@PreviewCallTasksActivity, PreviewCallTaskDetailActivity::class.java)
                    // The extras use the keys "taskId" and "taskName", and the detail activity has
                    // to read those same keys.
                    intent.putExtra("taskId", bean.id)
                    intent.putExtra("taskName", bean.name)
                    startActivity(intent)},
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives this column all the width left over, so the status text at the end
            // keeps its natural width.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Center
            ) {
                Text(
                    text = bean?.name ?: "",
                    color = colorResource(R.color.black_333333),
                    fontSize = 16.sp,
                    lineHeight = 16.sp
                )
                Spacer(Modifier.height(2.dp))
                // A non-empty doneTotal is appended after createdAt with two spaces, e.g.
                // "createdAt  3/10". A null or empty doneTotal leaves createdAt alone, or empty
                // text if that is null too.
                Text(
                    text = if (bean?.doneTotal?.isNotEmpty() == true) "${bean?.createdAt}  ${bean?.doneTotal}" else bean?.createdAt ?: "",
                    color = colorResource(R.color.black_4C5061),
                    fontSize = 12.sp,
                    lineHeight = 12.sp
                )
            }
            Spacer(Modifier.width(10.dp))
            Text(
                text = displayText,
                color = colorResource(R.color.gray_9498B0),
                fontSize = 14.sp
            )
        }
    }

    /**
     * Renders a single row with status "done" and doneTotal "1/1" for the IDE preview, wrapped in
     * the app theme.
     */
    @Preview("预览历史通话任务")
    @Composable
    fun PreviewTaskItemView() {
        CherryCallTheme {
            PreviewCallTaskItem(
                PreviewCallTaskBean(
                    id = "1",
                    name = "test",
                    status = "done",
                    createdAt = "2025-03-21 14:13:11",
                    doneTotal = "1/1"
                )
            )
        }
    }

}
