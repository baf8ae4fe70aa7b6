package cn.evvonia.cherrycall.ui.contacts

import android.app.Activity

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.evvonia.cherrycall.data.PreviewCallTaskNumberBean
import cn.evvonia.cherrycall.db.SipAccount
import cn.evvonia.cherrycall.utils.SettingsUtil

/**
 * Click handler for one preview-call number, which decides how to place the call from the number
 * of SIP accounts.
 */
internal class PreviewCallTaskClickAction(
    private val number: PreviewCallTaskNumberBean,
    private val detailActivity: PreviewCallTaskDetailActivity,
    private val selectExtensionMsg: String,
    private val sipList: State<List<SipAccount>>,
    private val activity: Activity,
    private val pendingCallNumber: MutableState<String>,
    private val showAccountSelectDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // When the login check fails, it returns before any account is looked at, and nothing else
        // happens here.
        if (!SettingsUtil.checkLoginBeforeCall()) {
            return
        }
        // With exactly one account, the call goes out at once and no picker is shown.
        if (sipList.value.size == 1) {
            PreviewCallTaskDetailActivity.handleAccountSelection(
                detailActivity,
                activity,
                sipList.value[0],
                number.destNumber
            )
        } else if (sipList.value.isNotEmpty()) {
            // Several accounts: remember the number and let the user pick one
            pendingCallNumber.value = number.destNumber
            showAccountSelectDialog.value = true
        } else {
            // With no accounts, only a toast appears and no call is made.
            detailActivity.viewModel.showToastMsg(selectExtensionMsg)
        }

    }
}
