/*
 * Dial screen that keeps the number being dialed in Compose state, restores it from and saves it
 * to shared preferences under LAST_DIAL_CONTENT, and accepts numbers pushed in through the view
 * model's pendingDialNumber. The dial pad edits that number, and the audio and video buttons check
 * login, permissions and whether a number was entered before choosing a SIP account. With exactly
 * one account the call starts at once; with several, a picker dialog opens and remembers which
 * button opened it. handleAccountSelection first registers or reuses a user agent, then launches
 * CallActivity with the number and clears it.
 */
package cn.evvonia.cherrycall.ui.dial

import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.db.SipAccount
import cn.evvonia.cherrycall.sip.SipManager
import cn.evvonia.cherrycall.ui.components.CustomButton
import cn.evvonia.cherrycall.ui.components.LoginAndSettingsBar
import cn.evvonia.cherrycall.ui.home.HomeViewModel
import cn.evvonia.cherrycall.ui.meeting.CallActivity
import cn.evvonia.cherrycall.ui.theme.CherryCallTheme
import cn.evvonia.cherrycall.utils.getAudioPermissionArray
import cn.evvonia.cherrycall.utils.getCameraPermissionArray
import cn.evvonia.cherrycall.utils.getStringInSp
import cn.evvonia.cherrycall.utils.putInSp
import cn.evvonia.cherrycall.utils.SettingsUtil

import com.evvonia.cherrysip.baresip.UserAgent

/**
 * Reads several shared flows (login flags, SIP accounts, call history, pending number) and
 * recomposes whenever any of them emits.
 */
@Composable
fun  DialRoute(viewModel: HomeViewModel) {
    val configuration = LocalConfiguration.current
    // Only used to size the call button bar below.
    val screenHeight = configuration.screenHeightDp.dp

    // The saved number is read once, when this first enters composition; remember keeps later
    // edits across recompositions.
    var dialContent by remember { mutableStateOf(getStringInSp("LAST_DIAL_CONTENT")) }

    // 当dialContent变化时保存到本地
    LaunchedEffect(dialContent) {
        // Runs again on every change of dialContent, including the clear to "" after a call, so
        // the stored value always follows the field.
        putInSp(dialContent, "LAST_DIAL_CONTENT")
    }
    
    // 订阅从外部设置的待拨打的号码
    val pendingDialNumber by viewModel.pendingDialNumber.collectAsStateWithLifecycle()
    // Keyed on the pending number, so an external request replaces whatever the user typed.
    LaunchedEffect(pendingDialNumber) {
        pendingDialNumber?.let { number ->
            dialContent = number
            // Resetting to null lets the same number be pushed again later and still count as a
            // change; the rerun caused by null does nothing because of the let.
            viewModel.setPendingDialNumber(null)
        }
    }
    // These flags only pick the button colours; the click handlers check login separately through
    // checkLoginBeforeCall.
    val hadLoginPlatform by SettingsUtil.hadLoginPlatform.collectAsStateWithLifecycle()
    val hadLoginGuest by SettingsUtil.hadLoginGuest.collectAsStateWithLifecycle()

    // When no activity is available, a click does nothing once the login check passes.
    val activity = LocalActivity.current
    // This is not remembered, so it is rebuilt from dialContent on every recomposition, with the
    // cursor placed after the last character.
    val textFieldValue = mutableStateOf(TextFieldValue(dialContent,TextRange(dialContent.length)))

    // 订阅通话记录，号码为空时用于自动填充
    LaunchedEffect(0) { viewModel.getAllCallHistory() }
    // The constant key loads the history once per entry into composition; the list is only used to
    // fill in a number when the call buttons are pressed with an empty field.
    val callHistories by viewModel.historyCalls.collectAsStateWithLifecycle()
    
    // 预获取字符串资源，避免在lambda中调用@Composable函数
    val toastEnterNumber = stringResource(R.string.toast_enter_number)
    // Both strings are read here because the onClick lambdas below are not composable.
    val toastSelectExtension = stringResource(R.string.toast_select_extension)

    var showAccountSelectDialog by remember { mutableStateOf(false) }
    // Records which button opened the account dialog, so a row picked there starts an audio or a
    // video call to match.
    var selectedCallIsVideo by remember { mutableStateOf(false) }

    // 实时订阅 SIP 账号列表
    val sipList by SipManager.sipList.collectAsStateWithLifecycle()

    // 处理账号选择的通用函数
    fun handleAccountSelection(
        sipAccount: SipAccount,
        isVideoCall: Boolean
    ) {
        // Kept as a lambda so it can run immediately or later, inside a registration callback, and
        // it reads dialContent at the moment it runs.
        val startCallActivity: () -> Unit = fun() {
            activity?.let { act ->
                val intent = Intent(act, CallActivity::class.java).apply {
                    putExtra("remoteNumber", dialContent) // 传递号码
                    putExtra("isVideoCall", isVideoCall) // 传递是否视频通话
                    // Passes the account's fromUser flag under this key, next to the number and
                    // the video flag.
                    putExtra("fromPushCall", sipAccount.fromUser)
                }
                // Clearing dialContent after launching also empties the saved LAST_DIAL_CONTENT
                // through the effect above. If activity is null, nothing is launched or cleared.
                act.startActivity(intent)

                // 拨打完成后，清空dialContent
                dialContent = ""

                // 同时更新textFieldValue，确保两者一致
                textFieldValue.value = TextFieldValue(
                    text = dialContent,
                    selection = TextRange(dialContent.length)
                )
            }
        }

        // 找到指定的呼叫账号
        val matchedAgent: UserAgent? =
            SipManager.sipUAList.firstOrNull {
                it.account.aor.contains(sipAccount.domain.replace("https://", "").replace("http://", "")) &&
                        it.account.aor.contains("sip:${sipAccount.account}@")
            }

        // Accounts with fromUser set always go through registerBySipAccount, even when a matching
        // agent already exists, and the loading indicator stays up until its callback runs.
        if (sipAccount.fromUser) {
            viewModel.showLoading()
            SipManager.registerBySipAccount(sipAccount) {
                viewModel.dismissLoading()
                startCallActivity()
            }
        } else if (matchedAgent != null) {
            // An agent that is already registered becomes the current one without registering
            // again.
            SipManager.currentUa = (matchedAgent)
            startCallActivity()
        } else {
            // Any other account is registered as a third-party account before the call screen
            // opens.
            viewModel.showLoading()
            SipManager.registerByThirdSipAccount(sipAccount) {
                viewModel.dismissLoading()
                startCallActivity()
            }
        }

    }

    // A top bar, then the dial pad taking all leftover height, then a call bar whose height is a
    // fixed share of the screen.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ){

        // 登录与设置
        LoginAndSettingsBar()

        // 拨号盘位于中部：占满剩余空间
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(id = R.color.white_FFFFFF))
        ) {
            // Edits come back through onValueChange into dialContent, which rebuilds
            // textFieldValue on the next recomposition.
            DialPadView(
                viewModel = viewModel,
                modifier = Modifier.fillMaxSize(),
                textFieldValue = textFieldValue,
                onValueChange = { dialContent = it },
            )
        }

        // For example, on an 800dp screen the bar is 144dp high, the button is min(115.2dp, 80dp)
        // = 80dp and the icon is 36dp.
        val callBarHeight = screenHeight * 0.18f
        // 按钮尺寸：不超过80dp
        val callButtonSize =  minOf(callBarHeight * 0.8f, 80.dp)
        val callIconSize = callButtonSize * 0.45f
        // 第二行：接通与视频，占据固定区域，居中分布
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(callBarHeight)
                .background(colorResource(id = R.color.white_FFFFFF)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // Fifty dp is at least half of the largest possible button size of 80dp, so the
            // buttons are drawn round.
            val cornerRadius = 50.dp

            // 按钮颜色：已登录为绿色，未登录为灰色
            val bgColor = if (!hadLoginPlatform && !hadLoginGuest) {
                // Grey only when neither the platform nor the guest login flag is set.
                colorResource(id = R.color.gray_CCD2E0) // 未登录时显示灰色
            } else {
                colorResource(id = R.color.green_65C468) // 已登录时显示绿色
            }

            // Checks run in order: login, activity, audio permissions, empty number, then the
            // number of accounts; the first one that fails ends the click.
            CustomButton(
                onClick = {
                    // 检查登录状态
                    val isLogin = SettingsUtil.checkLoginBeforeCall()
                    if (!isLogin) {
                        return@CustomButton
                    }

                    activity?.let { activity ->
                        val perms = getAudioPermissionArray()
                        // Only whether some permission is missing matters; this shows the view
                        // model's dialog flag and requests nothing here.
                        val firstDenied = perms.firstOrNull { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
                        if (firstDenied != null) {
                            viewModel.showAudioPermissionDialog.value = true
                            return@CustomButton
                        }

                        // 检查是否输入了号码
                        if (dialContent == "") {
                            // 如果有通话历史，自动填充最近的第一个号码
                            if (callHistories.isNotEmpty()) {
                                // An empty number only fills in the newest entry of historyCalls
                                // and returns without dialing, so a second press is needed to call
                                // it.
                                dialContent = callHistories.maxBy { it.startTime }.remoteNumber
                            } else {
                                // 如果没有通话历史，显示提示
                                viewModel.showToastMsg(toastEnterNumber);
                            }
                            // After a history fill-in the click ends, so no call is placed until
                            // the button is pressed again.
                            return@CustomButton
                        }
                        selectedCallIsVideo = false
                        // One account dials directly, several open the picker, and an empty list
                        // only shows a toast.
                        if (sipList.size == 1) {
                            handleAccountSelection(sipList[0], false)
                        } else if (sipList.isNotEmpty()) {
                            showAccountSelectDialog = true
                        } else {
                            viewModel.showToastMsg(toastSelectExtension);
                        }
                    }
                },
                modifier = Modifier.size(callButtonSize),
                backgroundColor = bgColor,
                shape = RoundedCornerShape(cornerRadius)
            ) {
                Image(
                    bitmap = ImageBitmap.imageResource(id = R.mipmap.icon_call),
                    contentDescription = stringResource(R.string.content_desc_audio_call),
                    modifier = Modifier.size(callIconSize)
                )
            }

            // The gap between the two buttons is the same width as one button.
            Spacer(modifier = Modifier.width(callButtonSize))

            // 视频按钮颜色：已登录为蓝色，未登录为灰色
            val bgColor2 = if (!hadLoginPlatform && !hadLoginGuest) {
                colorResource(id = R.color.gray_CCD2E0) // 未登录时显示灰色
            } else {
                colorResource(id = R.color.blue_4D81FF) // 已登录时显示蓝色
            }

            // Same flow as the audio button, but it checks the camera permission array, raises the
            // camera permission dialog and marks the call as video.
            CustomButton(
                onClick = {
                    // 检查登录状态
                    val isLogin = SettingsUtil.checkLoginBeforeCall()
                    if (!isLogin) {
                        return@CustomButton
                    }

                    activity?.let { activity ->
                        val perms = getCameraPermissionArray()
                        val firstDenied = perms.firstOrNull { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED  }
                        if (firstDenied != null) {
                            viewModel.showCameraPermissionDialog.value = true
                            return@CustomButton
                        }

                        // 检查是否输入了号码
                        if (dialContent == "") {
                            // 如果有通话历史，自动填充最近的第一个号码
                            if (callHistories.isNotEmpty()) {
                                // As for audio calls, the entry with the largest startTime fills
                                // the field and the click ends.
                                dialContent = callHistories.maxBy { it.startTime }.remoteNumber
                            } else {
                                // 如果没有通话历史，显示提示
                                viewModel.showToastMsg(toastEnterNumber);
                            }
                            return@CustomButton
                        }
                        selectedCallIsVideo = true
                        if (sipList.size == 1) {
                            handleAccountSelection(sipList[0], true)
                        } else if (sipList.isNotEmpty()) {
                            showAccountSelectDialog = true
                        } else {
                            viewModel.showToastMsg(toastSelectExtension);
                        }
                    }
                },
                modifier = Modifier.size(callButtonSize),
                backgroundColor = bgColor2,
                shape = RoundedCornerShape(cornerRadius)
            ) {
                Image(
                    bitmap = ImageBitmap.imageResource(id = R.mipmap.icon_video),
                    contentDescription = stringResource(R.string.content_desc_video_call),
                    modifier = Modifier.size(callIconSize)
                )
            }
        }

        // The confirm button is empty, so the dialog closes only when a row is picked or it is
        // dismissed.
        if (showAccountSelectDialog) {
            AlertDialog(
                onDismissRequest = { showAccountSelectDialog = false },
                confirmButton = { },
                title = { Text("选择分机号") },
                text = {
                    LazyColumn {
                        // Rows are built from the current sipList, so the list follows changes to
                        // the accounts flow while the dialog is open.
                        items(sipList.size) { index ->
                            val sipAccount = sipList[index]
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // The dialog is hidden before the call flow starts, so it
                                        // is not shown again while registration runs.
                                        showAccountSelectDialog = false
                                        handleAccountSelection(sipAccount, selectedCallIsVideo)
                                    }
                                    .padding(vertical = 12.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                val name = sipAccount.registerName
                                // Shows the account number when registerName is the empty string.
                                Text(text = if(name != "") sipAccount.registerName else sipAccount.account, modifier = Modifier.weight(1f))
                                // Only accounts with fromUser set get the small XSwitch badge.
                                if (sipAccount.fromUser) {
                                    Box(
                                        modifier = Modifier
                                            .border(1.dp, colorResource(R.color.blue_4D81FF), RoundedCornerShape(4.dp))
                                            .padding(horizontal = 6.dp, vertical = 2.dp)
                                    ) {
                                        Text(
                                            text = "XSwitch",
                                            fontSize = 10.sp,
                                            color = colorResource(R.color.blue_4D81FF)
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            )
        }

    }
}

@Preview(showBackground = true)
@Composable
fun DialRoutePreview() {
    CherryCallTheme {
        // The view model comes from the default viewModel() provider, so the preview runs the same
        // flow subscriptions as the real screen.
        DialRoute(viewModel())
    }
}
