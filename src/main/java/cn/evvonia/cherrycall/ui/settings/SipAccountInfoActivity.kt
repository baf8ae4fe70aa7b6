/*
 * Shows an edit screen for one stored SIP account and manages that account's registration.
 * onCreate passes the "sipId" extra to the view model. If no account is loaded, it shows a
 * not-found toast and closes the screen after two seconds. InitView copies the loaded bean into
 * remembered Compose state, binds that state to the input rows and the transport spinner, and
 * wires the save, re-register, cancel-register and delete actions to SipManager. Each SipManager
 * call takes a completion callback, and those callbacks reload the bean, update the status badge
 * or finish the activity.
 */
package cn.evvonia.cherrycall.ui.settings

import android.os.Bundle
import android.widget.Toast
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.jpush.android.api.JPushInterface
import cn.evvonia.cherrycall.CherryCallApplication
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.sip.SipManager
import cn.evvonia.cherrycall.sip.SipTransport
import cn.evvonia.cherrycall.ui.components.AppTopBar
import cn.evvonia.cherrycall.ui.components.ContentItemView
import cn.evvonia.cherrycall.ui.components.CustomButton
import cn.evvonia.cherrycall.ui.components.CustomSpinner
import cn.evvonia.cherrycall.ui.components.CustomText
import cn.evvonia.cherrycall.ui.theme.CherryCallTheme
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The class overrides viewModel, InitView and DialogOrStateView, so those members are declared
 * further up the superclass chain, which presumably calls the two composable hooks.
 */
@AndroidEntryPoint
class SipAccountInfoActivity : Hilt_SipAccountInfoActivity() {
    /**
     * viewModels() creates the view model lazily and scopes it to this activity, so onCreate and
     * InitView see the same instance and its loaded sipBean.
     */
    override val viewModel: SipAccountViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra and an explicit -1 are both treated as no id. When loadSipBean returns
        // true the account was found, and the early return skips the not-found path below.
        intent.getIntExtra("sipId", -1).takeIf { it != -1 }?.let {
            // Only the Boolean result is checked here, and InitView later reads viewModel.sipBean.
            // On success, returning from onCreate skips both the not-found toast and the delayed
            // finish.
            if (viewModel.loadSipBean(it)) {
                return
            }
        }
        // Reached when the extra is absent or -1, or when loadSipBean returns false.
        viewModel.showToastMsg(getString(R.string.msg_sip_account_not_found))

        // The two-second delay leaves the not-found toast on screen before the activity closes,
        // instead of closing it at once.
        uiScope.launch {
            delay(2000)
            finish()
        }
    }

    @Composable
    override fun InitView() {
        // 当前 SIP 账号
        val sipBean = viewModel.sipBean.value

        // 各输入框的初始值
        val registerName = remember { mutableStateOf(sipBean.registerName) }
        // remember has no keys, so each field is seeded from sipBean only on first composition.
        // After that, a reload of viewModel.sipBean does not overwrite what the user has typed.
        val account = remember { mutableStateOf(sipBean.account) }
        val password = remember { mutableStateOf(sipBean.password) }
        val domain = remember { mutableStateOf(sipBean.domain) }
        val server = remember { mutableStateOf(sipBean.server) }
        val port = remember { mutableStateOf(sipBean.port) }
        // The stored transport value becomes a SipTransport enum here, and the spinner shows its
        // name.
        val transport = remember { mutableStateOf(SipTransport.fromValue(sipBean.transport)) }
        // 注册状态
        val registerStatus = remember { mutableStateOf(SipManager.getSipUaState(sipBean.domain, sipBean.account)) }

        // The string is resolved in composable scope because the save callbacks are plain lambdas
        // that cannot call stringResource themselves.
        val saveSuccess = stringResource(id = R.string.msg_save_success)
        // The context is captured here so the non-composable callbacks below can show a Toast with
        // it.
        val uiContext = LocalContext.current
        val scrollState = rememberScrollState()

        // isInfoChange compares the current form values with the account stored under sipBean.id.
        // If they differ, the old account and its UA are deleted first, and only in the delete
        // callback is a new account added and registered from the form values. If nothing changed,
        // the screen just shows the toast and closes without touching SipManager.
        fun saveSipBean() {
            if (viewModel.isInfoChange(
                    sipBean.id,
                    registerName.value,
                    account.value,
                    password.value,
                    domain.value,
                    server.value,
                    port.value,
                    transport.value
                )
            ) {
                // 删除旧ua
                SipManager.deleteSipAndUa(sipBean.id) {
                    // 更新新的
                    SipManager.addOneSipAccountAndRegister(
                        registerName.value,
                        domain.value,
                        account.value,
                        password.value,
                        server.value,
                        port.value,
                        {
                            // The success callback switches to Dispatchers.Main so the toast and
                            // finish run on the UI thread, whichever thread SipManager uses to
                            // invoke it.
                            uiScope.launch(Dispatchers.Main) {
                                Toast.makeText(uiContext, saveSuccess, Toast.LENGTH_SHORT).show()
                                finish()
                            }
                        },
                        transport.value
                    )
                }
            } else {
                // This is the no-change path: nothing is deleted or re-registered, and the user
                // gets the same success message.
                Toast.makeText(uiContext, saveSuccess, Toast.LENGTH_SHORT).show()
                finish()
            }
        }

        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            // The outer column fills the screen with the grey page background, and the white cards
            // below sit on top of it.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(id = R.color.white_background_f5f5f5))
            ) {

                // Back closes the screen without saving and discards all edits. The right-hand
                // action runs saveSipBean.
                AppTopBar(
                    title = stringResource(id = R.string.title_edit_sip_account),
                    onClickBack = { finish() },
                    rightText = stringResource(id = R.string.btn_save),
                    onRightClick = {
                        saveSipBean()
                    }
                )
                // weight(1f) gives the scrolling area all the height left under the top bar.
                // verticalScroll plus imePadding lets the lower fields scroll above the soft
                // keyboard.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(scrollState)
                        .imePadding()
                ) {
                    Spacer(modifier = Modifier.height(10.dp))
                    // The first white card holds the name, account and password fields.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(colorResource(id = R.color.white_FFFFFF))
                            .padding(horizontal = 15.dp, vertical = 14.dp)
                    ) {
                        // Each ContentItemView is controlled: its text comes from the remembered
                        // state, and onInputChange writes back to that state, so typing recomposes
                        // the field with the new value.
                        ContentItemView(
                            title = stringResource(id = R.string.label_account_name),
                            titleFontSize = 15.sp,
                            inputFontSize = 14.sp,
                            hint = stringResource(id = R.string.hint_account_name),
                            text = registerName.value,
                            onInputChange = { it -> registerName.value = it },
                            modifier = Modifier.height(45.dp),
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        ContentItemView(
                            title = stringResource(id = R.string.label_account_number),
                            titleFontSize = 15.sp,
                            inputFontSize = 14.sp,
                            hint = stringResource(id = R.string.hint_account_number),
                            text = account.value,
                            onInputChange = { it -> account.value = it },
                            modifier = Modifier.height(45.dp),
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        ContentItemView(
                            title = stringResource(id = R.string.label_account_password),
                            titleFontSize = 15.sp,
                            inputFontSize = 14.sp,
                            hint = stringResource(id = R.string.hint_account_password),
                            text = password.value,
                            onInputChange = { it -> password.value = it },
                            modifier = Modifier.height(45.dp),
                        )
                    }

                    Spacer(modifier = Modifier.height(10.dp))

                    // The second card holds the domain, server, port and transport settings, which
                    // are passed to addOneSipAccountAndRegister alongside the credentials.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(colorResource(id = R.color.white_FFFFFF))
                            .padding(horizontal = 15.dp, vertical = 14.dp)
                    ) {
                        ContentItemView(
                            title = stringResource(id = R.string.label_domain),
                            titleFontSize = 15.sp,
                            inputFontSize = 14.sp,
                            hint = stringResource(id = R.string.hint_domain),
                            text = domain.value,
                            onInputChange = { it -> domain.value = it },
                            modifier = Modifier.height(45.dp),
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        ContentItemView(
                            title = stringResource(id = R.string.label_sip_server),
                            titleFontSize = 15.sp,
                            inputFontSize = 14.sp,
                            hint = stringResource(id = R.string.hint_server_address),
                            text = server.value,
                            onInputChange = { it -> server.value = it },
                            modifier = Modifier.height(45.dp),
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        ContentItemView(
                            title = stringResource(id = R.string.label_sip_port),
                            titleFontSize = 15.sp,
                            inputFontSize = 14.sp,
                            hint = stringResource(id = R.string.hint_port),
                            text = port.value,
                            onInputChange = { it -> port.value = it },
                            modifier = Modifier.height(45.dp),
                        )
                        Spacer(modifier = Modifier.height(12.dp))

                        // The protocol row puts its label on the left and a fixed-width spinner on
                        // the right.
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(45.dp)
                        ) {
                            Text(
                                stringResource(id = R.string.label_use_protocol),
                                color = colorResource(id = R.color.black_4C5061),
                                fontSize = 15.sp
                            )
                            // The weighted spacer takes the free width and pushes the spinner to
                            // the row's end.
                            Spacer(modifier = Modifier.weight(1f))
                            // The selection is the enum name, so it matches an option only when
                            // SipTransport names are exactly "UDP", "TCP" or "TLS".
                            CustomSpinner(
                                options = listOf("UDP", "TCP", "TLS"),
                                selectedContent = transport.value.name,
                                placeholder = "UDP",
                                onOptionSelected = { option -> transport.value = SipTransport.fromValue(option) },
                                modifier = Modifier
                                    .width(175.dp)
                                    .fillMaxHeight()
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(10.dp))
                    // The status row shows registerStatus as a badge, and the register buttons
                    // below update it.
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(55.dp)
                            .background(colorResource(id = R.color.white_FFFFFF))
                            .padding(horizontal = 15.dp)
                    ) {
                        Text(
                            stringResource(id = R.string.label_register_status),
                            color = colorResource(id = R.color.black_4C5061),
                            fontSize = 15.sp,
                            lineHeight = 15.sp
                        )
                        Spacer(modifier = Modifier.weight(1f))
                        // registerStatus alone chooses the label and both the background and text
                        // colours, so setting it in a callback recomposes the badge.
                        Text(
                            stringResource(id = if (registerStatus.value) R.string.status_registered else R.string.status_unregistered),
                            modifier = Modifier
                                .background(
                                    if (registerStatus.value) Color(0xFFFFE8E5) else Color(0xFFE9EBEF),
                                    shape = RoundedCornerShape(5.dp)
                                )
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                            color = if (registerStatus.value) Color(0xFFFF3232) else Color(0xFF626672),
                            fontSize = 15.sp,
                        )
                    }
                    Spacer(modifier = Modifier.height(10.dp))
                    // For an account whose fromUser flag is set, the two register buttons are
                    // replaced by a plain text note.
                    if (!sipBean.fromUser) {
                        Row(
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.Top,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 15.dp)
                        ) {
                            // Re-register shows the loading overlay and registers the current form
                            // values. The callback dismisses the overlay, reloads the bean by id
                            // and re-reads the UA state. The state is looked up by the domain and
                            // account that sipBean held when this composition captured it, not by
                            // the edited form values.
                            CustomButton(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(50.dp),
                                onClick = {
                                    viewModel.showLoading()
                                    SipManager.addOneSipAccountAndRegister(
                                        registerName.value,
                                        domain.value,
                                        account.value,
                                        password.value,
                                        server.value,
                                        port.value,
                                        {
                                            viewModel.dismissLoading()
                                            viewModel.loadSipBean(sipBean.id)
                                            registerStatus.value = SipManager.getSipUaState(sipBean.domain, sipBean.account)
                                            // A toast appears only on failure. A successful
                                            // registration is shown by the badge alone.
                                            if (!registerStatus.value) {
                                                viewModel.showToastMsg(getString(R.string.msg_register_failed))
                                            }
                                        },
                                        transport.value
                                    )
                                },
                                backgroundColor = colorResource(id = R.color.white_FFFFFF),
                                shape = RoundedCornerShape(10.dp),
                                content = {
                                    CustomText(
                                        stringResource(R.string.btn_re_register),
                                        color = colorResource(id = R.color.black_4C5061)
                                    )
                                }
                            )
                            Spacer(Modifier.width(15.dp))
                            // Cancel-register has no loading overlay. After cancelSipAndUa reports
                            // back, it reloads the bean and re-reads the UA state, which switches
                            // the badge.
                            CustomButton(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(50.dp),
                                onClick = {
                                    SipManager.cancelSipAndUa(sipBean.id) {
                                        viewModel.loadSipBean(sipBean.id)
                                        registerStatus.value = SipManager.getSipUaState(sipBean.domain, sipBean.account)
                                    }
                                },
                                backgroundColor = colorResource(id = R.color.white_FFFFFF),
                                shape = RoundedCornerShape(10.dp),
                                content = {
                                    CustomText(
                                        stringResource(R.string.btn_cancel_register),
                                        color = colorResource(id = R.color.black_4C5061)
                                    )
                                }
                            )
                        }
                    } else {
                        // This note replaces the register buttons for fromUser accounts. The
                        // delete button below is still shown for them.
                        Text(
                            "系统用户无需注册",
                            modifier = Modifier
                                .align(Alignment.CenterHorizontally),
                            color = colorResource(id = R.color.gray_CCD2E0),
                            fontSize = 15.sp,
                        )
                    }
                    Spacer(modifier = Modifier.height(10.dp))
                    // Delete removes the account and its UA first. Only in the callback does the
                    // code remove the account's push tag, clear the current UA, bump refreshInfo
                    // and close the screen. The tag is built as account@domain from the captured
                    // sipBean, and the 1 is the sequence number JPush returns with the
                    // tag-operation result.
                    CustomButton(
                        onClick = {
                            SipManager.deleteSipAndUa(sipBean.id) {
                                // 取消该账号的极光推送标签
                                JPushInterface.deleteTags(
                                    CherryCallApplication.instance,
                                    1,
                                    setOf("${sipBean.account}@${sipBean.domain}")
                                )
                                // 重新选择当前账号
                                SipManager.currentUa = null
                                // 删除成功，通知刷新状态
                                SipManager.refreshInfo.intValue += 1

                                // finish runs inside the delete callback, so the screen stays open
                                // until SipManager reports that the deletion is done.
                                finish()
                            }
                        },
                        modifier = Modifier
                            .height(50.dp)
                            .fillMaxWidth()
                            .padding(horizontal = 15.dp),
                        backgroundColor = colorResource(id = R.color.white_FFFFFF),
                        shape = RoundedCornerShape(10.dp),
                        content = {
                            CustomText(
                                stringResource(R.string.btn_delete_account),
                                color = colorResource(id = R.color.black_4C5061)
                            )
                        }
                    )
                }
            }
        }
    }

    /**
     * This screen draws no extra dialog or state overlay.
     */
    @Composable
    override fun DialogOrStateView() {
    }

    /**
     * Wraps InitView in CherryCallTheme. As a member of the activity, it uses this instance's
     * viewModel and uiScope.
     */
    @Composable
    fun PreviewInitView() {
        CherryCallTheme {
            InitView()
        }
    }
}
