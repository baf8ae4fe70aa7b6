/*
 * Shows the numbers of one preview-call task and lets the user dial or stop each one. The task id
 * and name arrive as intent extras in onCreate, and the view model reloads the number list on
 * every onResume. InitView collects that list together with the SIP account list from SipManager.
 * Tapping call on a row whose status is "init" stores its number and opens a dialog of accounts;
 * picking one goes through handleAccountSelection, which registers or reuses a user agent before
 * starting CallActivity. Tapping stop asks the view model to change the number, then patches the
 * shown row to "stop" locally.
 */
package cn.evvonia.cherrycall.ui.contacts

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.LocalActivity
import androidx.activity.viewModels
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.base.BaseActivity
import cn.evvonia.cherrycall.data.PreviewCallTaskNumberBean
import cn.evvonia.cherrycall.db.SipAccount
import cn.evvonia.cherrycall.sip.SipManager
import cn.evvonia.cherrycall.ui.components.AppTopBar
import cn.evvonia.cherrycall.ui.components.CustomButton
import cn.evvonia.cherrycall.ui.login.LoginActivity
import cn.evvonia.cherrycall.ui.meeting.CallActivity
import cn.evvonia.cherrycall.ui.theme.CherryCallTheme

class PreviewCallTaskDetailActivity : BaseActivity<PreviewCallTaskDetailViewModel>() {

    override val viewModel: PreviewCallTaskDetailViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras fall back to empty strings, so both values are never null. onCreate
        // always runs before onResume, so they are set before the first reload below.
        viewModel.taskId.value = intent.getStringExtra("taskId") ?: ""
        viewModel.taskName.value = intent.getStringExtra("taskName") ?: ""
    }

    override fun onResume() {
        super.onResume()
        // Reloads on each resume rather than once, so the list is fetched again whenever the
        // screen returns to the foreground, for instance after a call screen started from here
        // closes.
        viewModel.getPreviewCallTaskNumbers()
    }

    @Composable
    override fun DialogOrStateView() {
    }

    @Composable
    override fun InitView() {
        val previewCallTaskNumbers = viewModel.numberList.collectAsStateWithLifecycle()
        val activity = LocalActivity.current
        val sipList = SipManager.sipList.collectAsStateWithLifecycle()
        // Resolved during composition because stringResource is composable and cannot be called
        // inside the click lambdas that show this text.
        val toastSelectExtension = stringResource(R.string.toast_select_extension)

        // Dialog visibility and the number picked for dialing live in remembered state so they
        // survive recomposition. selectedNumber is read only when an account button in the dialog
        // is pressed.
        val showDialog = remember { mutableStateOf(false) }
        val selectedNumber = remember { mutableStateOf("") }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.white_background_f5f5f5)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            AppTopBar(
                title = viewModel.taskName.value,
                onClickBack = { finish() },
            )
            Spacer(modifier = Modifier.height(5.dp))
            // An empty data list shows a centered message in place of the list.
            if (previewCallTaskNumbers.value.data.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = stringResource(R.string.msg_no_preview_call_numbers),
                        color = colorResource(R.color.gray_9498B0),
                        fontSize = 16.sp
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.background(colorResource(R.color.white_FFFFFF)),
                ) {
                    // Each row's lambdas capture that row's taskNumberBean, so clicks act on the
                    // bean as it was when the row was last composed.
                    items(previewCallTaskNumbers.value.data) { taskNumberBean ->
                        PreviewCallTaskNumberItem(
                            bean = taskNumberBean,
                            onPrimaryClick = {
                                if (taskNumberBean.callStatus == "init") {
                                    // The call button does nothing for rows in any status other
                                    // than "init". With no SIP accounts there is nothing to call
                                    // from, so the user sees the select-extension toast and is
                                    // sent to login. return@ leaves only this click lambda, and
                                    // the dialog stays closed.
                                    if (sipList.value.isEmpty()) {
                                        viewModel.showToastMsg(toastSelectExtension)
                                        LoginActivity.nav(activity)
                                        return@PreviewCallTaskNumberItem
                                    }
                                    // The number is stored before the dialog opens because the
                                    // dialog's account buttons read it later, not the row.
                                    selectedNumber.value = taskNumberBean.destNumber
                                    showDialog.value = true
                                }
                            },
                            onSecondaryClick = {
                                if (taskNumberBean.callStatus == "init") {
                                    // The callback passed here rewrites only the local copy of the
                                    // list. The list is not fetched again until the next resume.
                                    viewModel.modifyPreviewCallNumber(taskNumberBean.id){
                                        // The list below gets a fresh copy with the "stop" status
                                        // for the matching row.
                                        viewModel.numberList.value =
                                            viewModel.numberList.value.copy(
                                                data = viewModel.numberList.value.data.map {
                                                    if (it.id == taskNumberBean.id) {
                                                        // Copying the captured bean rather than the mapped
                                                        // item gives the same result because the ids match.
                                                        // The new list instance gives numberList a different
                                                        // value, so the row recomposes with status "stop".
                                                        // From then on both buttons ignore clicks, because
                                                        // each acts only on "init".
                                                        taskNumberBean.copy(callStatus = "stop")
                                                    } else {
                                                        it
                                                    }
                                                }.toMutableList()
                                            )
                                    }
                                }
                            }
                        )
                    }
                }
            }
        }

        // The dialog has no confirm action. Choosing an account button both starts the call flow
        // and closes the dialog.
        if (showDialog.value) {
            AlertDialog(
                onDismissRequest = { showDialog.value = false },
                confirmButton = {},
                title = { Text(stringResource(R.string.toast_select_extension)) },
                text = {
                    Column {
                        // The account list can change while the dialog is open, so an empty list
                        // here shows a login button instead of accounts.
                        if (sipList.value.isEmpty()) {
                            Button(
                                onClick = {
                                    showDialog.value = false
                                    LoginActivity.nav(activity)
                                },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text(stringResource(R.string.goto_login))
                            }
                        } else {
                            sipList.value.forEach { account ->
                                Button(
                                    onClick = {
                                        handleAccountSelection(this@PreviewCallTaskDetailActivity, activity, account, selectedNumber.value)
                                        showDialog.value = false
                                    },
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    Text(account.account)
                                }
                            }
                        }
                    }
                }
            )
        }
    }

    /**
     * Starts the call to remoteNumber from the chosen account after making sure a matching user
     * agent exists. Accounts with fromUser set are always registered again. Other accounts reuse a
     * user agent from SipManager.sipUAList when one matches, and are registered only if none does.
     * activity supplies the view model's loading indicator, and hostActivity, which may be null,
     * launches CallActivity.
     */
    private fun handleAccountSelection(
        activity: PreviewCallTaskDetailActivity,
        hostActivity: Activity?,
        account: SipAccount,
        remoteNumber: String
    ) {
        // aor 需包含去掉 http/https 前缀的域名以及账号名
        fun contains(account: SipAccount, aor: String): Boolean {
            val uri = account.domain.replace("https://", "").replace("http://", "")
            if (aor.contains(uri).not()) return false
            if (aor.contains("sip:${account.account}@").not()) return false
            return true
        }

        fun launchSpecialCall() {
            // With no host activity nothing is launched, although the caller has already dismissed
            // any loading indicator.
            if (hostActivity != null) {
                val callIntent = Intent(hostActivity, CallActivity::class.java)
                callIntent.putExtra("remoteNumber", remoteNumber)
                callIntent.putExtra("isVideoCall", false)
                // fromPushCall carries the account's fromUser flag unchanged, and isVideoCall is
                // always false, so every call from this screen is audio only.
                callIntent.putExtra("fromPushCall", account.fromUser)
                hostActivity.startActivity(callIntent)
            }
        }

        // 根据当前所选账号的注册信息尝试直接匹配已有备份 UA
        val existingUA = SipManager.sipUAList.find { contains(account, it.account.aor) }

        // existingUA is looked up for every account, but only the branch for accounts without
        // fromUser uses it.
        if (account.fromUser) {
            // 普通 SIP 账号：重新注册完成后再发起呼叫
            activity.viewModel.showLoading()
            SipManager.registerBySipAccount(account) {
                // Loading is dismissed and the call launched only inside the registration
                // callback, so the call starts after registration reports back.
                activity.viewModel.dismissLoading()
                launchSpecialCall()
            }
        } else {
            if (existingUA != null) {
                // 已存在可用的第三方 UA，直接切换并发起呼叫
                SipManager.currentUa = existingUA
                launchSpecialCall()
            } else {
                // 第三方账号未注册且无备份 UA：在等待注册完成后再启动特殊呼叫
                activity.viewModel.showLoading()
                // Follows the same deferred pattern as the fromUser branch, but through the
                // third-party registration path.
                SipManager.registerByThirdSipAccount(account) {
                    activity.viewModel.dismissLoading()
                    launchSpecialCall()
                }
            }
        }
    }

    /**
     * Draws one row of the list: number and creation time on the left, then the status label, then
     * the call and stop buttons. The buttons are always shown and always clickable. Whether a
     * click does anything is decided by the lambdas passed in, which do nothing by default.
     */
    @Composable
    fun PreviewCallTaskNumberItem(
        bean: PreviewCallTaskNumberBean,
        onPrimaryClick: () -> Unit = {},
        onSecondaryClick: () -> Unit = {}
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .padding(horizontal = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = bean.destNumber,
                    color = colorResource(R.color.black_333333),
                    fontSize = 16.sp,
                    lineHeight = 16.sp
                )
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = bean.createdAt,
                    color = colorResource(R.color.black_4C5061),
                    fontSize = 12.sp,
                    lineHeight = 12.sp
                )
            }

            Spacer(modifier = Modifier.width(8.dp))

            // Only "done" and "init" are translated. Any other status, such as the "stop" written
            // locally after a stop, is shown as the raw string.
            Text(
                text = when(bean.callStatus){
                    "done" -> stringResource(R.string.preview_call_status_done)
                    "init" -> stringResource(R.string.preview_call_status_not_started)
                    else -> bean.callStatus
                },
                color = colorResource(R.color.gray_9498B0),
                fontSize = 14.sp
            )

            Spacer(modifier = Modifier.width(8.dp))

            // Both buttons share this modifier, so they keep the same 34 dp height inside the 64
            // dp row.
            val btnModifier = Modifier.height(34.dp)
            CustomButton(
                modifier = btnModifier,
                onClick = onPrimaryClick,
                backgroundColor = colorResource(R.color.blue_4D81FF),
                content = {
                    Text(
                        text = stringResource(R.string.preview_call_action_call),
                        color = colorResource(R.color.white_FFFFFF),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center
                    )
                },
                shape = RoundedCornerShape(6.dp)
            )

            Spacer(modifier = Modifier.width(8.dp))

            CustomButton(
                modifier = btnModifier,
                onClick = onSecondaryClick,
                backgroundColor = colorResource(R.color.red_E85638),
                content = {
                    Text(
                        text = stringResource(R.string.preview_call_action_stop),
                        color = colorResource(R.color.white_FFFFFF),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center
                    )
                },
                shape = RoundedCornerShape(6.dp)
            )
        }
    }

    /**
     * Renders a design-time preview of a single row with status "done", drawn inside the app theme
     * at 90 dp tall.
     */
    @Preview(device = Devices.AUTOMOTIVE_1024p, heightDp = 90)
    @Composable
    fun PreviewNumberItemView() {
        CherryCallTheme {
            PreviewCallTaskNumberItem(
                bean = PreviewCallTaskNumberBean(
                    id = "1",
                    destNumber = "819",
                    callStatus = "done",
                    createdAt = "2025-03-21 14:13:22"
                )
            )
        }
    }

}
