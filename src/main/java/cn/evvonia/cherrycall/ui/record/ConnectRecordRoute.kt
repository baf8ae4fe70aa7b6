/*
 * Shows the call history screen and places calls from it. The screen has a header with two tabs
 * (all calls and missed calls), a pull-to-refresh list grouped under date headings, and a dialog
 * for choosing a SIP account. Records come from HomeViewModel.historyCalls. A tap on a row goes
 * through startCallFromRecord, which checks login and permissions and then chooses an account.
 * handleAccountSelection then reuses or registers a user agent through SipManager and starts
 * CallActivity. Composable state such as pendingCallRecord and isVideoCallType carries the chosen
 * record from the tap to the dialog, where the account choice is made later.
 */
package cn.evvonia.cherrycall.ui.record

import android.content.Intent
import android.content.pm.PackageManager

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.db.CallHistory
import cn.evvonia.cherrycall.db.SipAccount
import cn.evvonia.cherrycall.sip.SipManager
import cn.evvonia.cherrycall.ui.components.CustomButton
import cn.evvonia.cherrycall.ui.home.HomeViewModel
import cn.evvonia.cherrycall.ui.meeting.CallActivity
import cn.evvonia.cherrycall.ui.theme.CherryCallTheme
import cn.evvonia.cherrycall.utils.SettingsUtil
import cn.evvonia.cherrycall.utils.getAudioPermissionArray
import cn.evvonia.cherrycall.utils.getCameraPermissionArray

/**
 * Screen composable for the call records tab. Its local state lives in remember slots, so the tab
 * choice, row selection and dialog visibility last only while the composable stays in composition;
 * the records themselves come from the view model.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun ConnectRecordRoute(
    viewModel: HomeViewModel
) {
    // The key is a constant, so the history loads once when the screen enters composition and not
    // again on recomposition.
    LaunchedEffect(0) {
        viewModel.getAllCallHistory()
    }
    // Top inset of the status bar, used below as the height of a white spacer so the header starts
    // under the system bar.
    val statusBarHeight = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // True shows every record and false shows only records with callState 0; the two tab buttons
    // and displayCallHistories all read this flag.
    var isAllRecordSelected by remember { mutableStateOf(true) }
    val historyCalls by viewModel.historyCalls.collectAsStateWithLifecycle()

    // 状态提升，用于变更网络对话框
    val activity = LocalActivity.current
    // These three values pass a tapped record to the account dialog: startCallFromRecord sets
    // them, and the dialog's row click reads them back.
    var showAccountSelectDialog by remember { mutableStateOf(false) }
    var isVideoCallType by remember { mutableStateOf(false) }
    var pendingCallRecord by remember { mutableStateOf<CallHistory?>(null) }

    // Holds the row's position within the displayed list, not a record id, so switching tabs can
    // highlight a different record at the same position.
    var selectedIndex by remember { mutableStateOf<Int?>(null) }
    // The record whose Remove button shows after a long press; null when none.
    val deleteCandidateId = remember { mutableStateOf<Int?>(null) }
    val sipAccounts by SipManager.sipList.collectAsStateWithLifecycle()
    // stringResource is composable and cannot run inside the plain local functions below, so the
    // toast text is read here during composition and captured.
    val selectAccountHint = stringResource(R.string.toast_select_extension)

    // Makes sure a SIP user agent exists for the chosen account and then opens the call screen.
    // The call starts either right away or in the registration callback, after the loading
    // indicator is dismissed.
    fun handleAccountSelection(
        sipAccount: SipAccount,
        isVideoCall: Boolean,
        callRecord: CallHistory
    ) {
        // Opens the call only when a host activity exists; if activity is null, nothing happens.
        val executeCall = {
            activity?.let {
                val intent = Intent(it, CallActivity::class.java).apply {
                    putExtra("remoteNumber", callRecord.remoteNumber)
                    putExtra("remoteName", callRecord.remoteName)
                    putExtra("isVideoCall", isVideoCall)
                    // The flag is sent under the key "fromPushCall" and holds the account's
                    // fromUser value.
                    putExtra("fromPushCall", sipAccount.fromUser)
                }
                it.startActivity(intent)
            }
        }

        // 查找已注册且与该账户匹配的 UA
        val existingUa = SipManager.sipUAList.find {
            // A registered agent matches when its AOR contains the account's domain with any http
            // or https prefix removed, and also contains "sip:<account>@". Both checks are
            // substring tests on the AOR.
            it.account.aor.contains(sipAccount.domain.replace("https://", "").replace("http://", "")) &&
                    it.account.aor.contains("sip:${sipAccount.account}@")
        }

        // Accounts with fromUser set always re-register through registerBySipAccount, even when a
        // matching agent exists; existingUa only matters for the other accounts.
        if (sipAccount.fromUser) {
            viewModel.showLoading()
            SipManager.registerBySipAccount(sipAccount) {
                viewModel.dismissLoading()
                executeCall()
            }
        } else if (existingUa != null) {
            // Reuses the registered agent by making it current, so no registration or loading
            // indicator is needed.
            SipManager.currentUa = existingUa
            executeCall()
        } else {
            // 重新注册
            viewModel.showLoading()
            // Accounts without fromUser and with no matching agent register through
            // registerByThirdSipAccount and call once the callback fires.
            SipManager.registerByThirdSipAccount(sipAccount) {
                viewModel.dismissLoading()
                executeCall()
            }
        }
    }

    // Entry point for tapping a record. It returns silently if the user is not logged in or there
    // is no activity. If any permission is missing, it sets the matching dialog flag instead of
    // calling.
    fun startCallFromRecord(callHistory: CallHistory) {
        // 检查登录状态
        if (!SettingsUtil.checkLoginBeforeCall()) {
            return
        }

        if (activity == null) {
            return
        }

        // 检查权限
        val permissionArray =
            if (callHistory.isVideoCall) {
                // Video records need the camera permission set and voice records the audio set;
                // the same flag also picks which permission dialog to raise.
                getCameraPermissionArray()
            } else {
                getAudioPermissionArray()
            }
        // forEach is inline, so the return below exits startCallFromRecord itself. The first
        // denied permission raises one dialog and stops, and no account work happens.
        permissionArray.forEach { permission ->
            if (ContextCompat.checkSelfPermission(
                    activity,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // 没有权限，弹出对话框
                if (callHistory.isVideoCall) {
                    viewModel.showCameraPermissionDialog.value = true
                } else {
                    viewModel.showAudioPermissionDialog.value = true
                }
                return
            }
        }
        // 设置通话类型和待拨打的电话记录
        isVideoCallType = callHistory.isVideoCall
        // Stored before the account count is checked so the dialog, which opens later, can still
        // reach the record through pendingCallRecord.
        pendingCallRecord = callHistory

        // 根据账户数量处理
        when {
            // The single-account case is tested first, so the isNotEmpty branch below only runs
            // for two or more accounts; zero accounts ends in a toast.
            sipAccounts.size == 1 -> {
                // 只有一个账户，直接使用
                handleAccountSelection(sipAccounts[0], callHistory.isVideoCall, callHistory)
            }
            sipAccounts.isNotEmpty() -> {
                // 多个账户，显示选择对话框
                showAccountSelectDialog = true
            }
            else -> {
                // 无账户
                // 提示需要先添加网络
                viewModel.showToastMsg(selectAccountHint)
            }
        }
    }


    // 处理下拉刷新状态
    val pullToRefreshState = rememberPullToRefreshState()
    
    // A tap on the pull indicator sets isRefreshing, which brings this effect into composition. It
    // reloads history, waits 500 ms, and then calls endRefresh; that clears the flag and removes
    // the effect, so the next pull runs it again.
    if (pullToRefreshState.isRefreshing) {
        LaunchedEffect(true) {
            // 刷新通话记录数据
            viewModel.getAllCallHistory()
            
            // 延迟结束刷新状态
            kotlinx.coroutines.delay(500)
            pullToRefreshState.endRefresh()
        }
    }

    // Laid out from top to bottom: status bar spacer, tab header, then the records area, which
    // fills the rest of the height.
    Column {
        Spacer(
            modifier = Modifier
                .height(statusBarHeight)
                .fillMaxWidth()
                .background(colorResource(R.color.white_FFFFFF))
        )

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp)
                .background(colorResource(R.color.white_FFFFFF))
                .padding(horizontal = 15.dp, vertical = 10.dp),
            contentAlignment = Alignment.Center
        ) {
            // The tab track takes 60 percent of the header width, and each of the two buttons
            // takes an equal weighted half of it.
            Row(
                modifier = Modifier
                    .fillMaxWidth(0.6f)
                    .fillMaxHeight()
                    .background(Color(0xFFF2F4F8), RoundedCornerShape(10.dp))
                    .padding(3.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start

            ) {
                // All-calls tab: a white background, black text and semi-bold weight mark it as
                // selected, and its styling mirrors the missed-calls tab.
                CustomButton(
                    modifier = Modifier.fillMaxHeight().weight(1f),
                    backgroundColor = if (isAllRecordSelected) colorResource(R.color.white_FFFFFF) else Color.Transparent,
                    shape = RoundedCornerShape(10.dp),
                    onClick = {
                        isAllRecordSelected = true
                    }
                ) {
                    Text(
                        text = stringResource(R.string.tab_all_calls),
                        color = colorResource(if (isAllRecordSelected) R.color.black_000000 else R.color.black_333333),
                        fontSize = 18.sp,
                        fontWeight = if (isAllRecordSelected) FontWeight.SemiBold else FontWeight.Normal
                    )
                }
                // Missed-calls tab: its colours and weight are the inverse of the first tab's,
                // keyed on the same flag, so exactly one tab always looks selected.
                CustomButton(
                    modifier = Modifier.fillMaxHeight().weight(1f),
                    backgroundColor = if (isAllRecordSelected) Color.Transparent else colorResource(R.color.white_FFFFFF),
                    shape = RoundedCornerShape(10.dp),
                    onClick = {
                        isAllRecordSelected = false
                    }
                ) {
                    Text(
                        text = stringResource(R.string.tab_missed_calls),
                        color = colorResource(if (isAllRecordSelected) R.color.black_333333 else R.color.black_000000),
                        fontSize = 18.sp,
                        fontWeight = if (isAllRecordSelected) FontWeight.Normal else FontWeight.SemiBold
                    )
                }
            }

        }

        // call record items - 根据过滤条件显示不同数据
        val displayCallHistories = if (isAllRecordSelected) {
            historyCalls // 全部通话记录
        } else {
            // Records with callState 0 are treated as missed; the same value also turns on the red
            // dot in each row.
            historyCalls.filter { it.callState == 0 } // 只显示未接来电
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.white_background_f5f5f5))
                .padding(vertical = 5.dp),
        ) {
            // With nothing to show, a centred message replaces the list. The pull-to-refresh
            // scroll connection is attached only in the list branch, so this empty state cannot be
            // pulled to refresh.
            if (displayCallHistories.isEmpty()) {
                // 空状态
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = stringResource(R.string.msg_no_call_record),
                        color = colorResource(R.color.gray_9498B0),
                        fontSize = 16.sp
                    )
                }
            } else {
                // 有数据时的列表
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .nestedScroll(pullToRefreshState.nestedScrollConnection)
                ) {
                    // The list state is remembered only inside the non-empty branch, so the scroll
                    // position resets whenever the list becomes empty and then fills again.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(colorResource(R.color.white_FFFFFF)),
                        state = remember { LazyListState() } // 支持滚动
                    ) {
                        // Rows are keyed by record id, so Compose keeps each row's state tied to
                        // its record when the list changes.
                        items(
                            displayCallHistories,
                            key = { it.id }
                        ) { item ->
                            val currentIndex = displayCallHistories.indexOf(item)

                            Column {
                                // 在最前面显示时间组标题
                                if (currentIndex == 0 || item.timeGroup != displayCallHistories[currentIndex - 1].timeGroup) {
                                    Text(
                                        text = when(item.timeGroup) {
                                            "今天" -> stringResource(R.string.time_today)
                                            "昨天" -> stringResource(R.string.time_yesterday)
                                            "明天" -> stringResource(R.string.time_tomorrow)
                                            else -> when {
                                                // The whole string must match four digits followed
                                                // by either a 年…月…日 form with one or two digit
                                                // parts, or a hyphen form with one or two digit
                                                // month and day. Replacing 年 and 月 with hyphens and
                                                // dropping 日 turns both forms into three
                                                // hyphen-separated numbers. Their integer values
                                                // then fill the localized date format. Any other
                                                // text is shown unchanged.
                                                item.timeGroup.matches(Regex("\\d{4}(年\\d{1,2}月\\d{1,2}日|-\\d?\\d-\\d?\\d)")) -> {
                                                    val normalized = item.timeGroup.replace("年", "-")
                                                        .replace("月", "-")
                                                        .replace("日", "")
                                                    val parts = normalized.split("-")
                                                    stringResource(R.string.time_date_fmt, parts[0].toInt(), parts[1].toInt(), parts[2].toInt())
                                                }
                                                else -> item.timeGroup
                                            }
                                        },
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(start = 15.dp, top = 10.dp, bottom = 5.dp),
                                        color = colorResource(R.color.gray_9498B0),
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Normal
                                    )
                                }

                                // Outer button and inner box both select the row and start the
                                // call on tap; the inner box adds the long press, and its 70 dp
                                // height covers the visible row.
                                CustomButton(
                                    backgroundColor = colorResource(if (selectedIndex == currentIndex) R.color.blue_2E7DFF else R.color.white_FFFFFF),
                                    onClick = {
                                        selectedIndex = currentIndex;
                                        startCallFromRecord(item)
                                    },
                                    contentPadding = PaddingValues(0.dp),
                                    shape = RoundedCornerShape(5.dp),
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 15.dp)
                                ) {
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .height(70.dp)
                                            .combinedClickable(
                                                onClick = { selectedIndex = currentIndex; startCallFromRecord(item) },
                                                onLongClick = MarkDeleteCandidate(item, deleteCandidateId)
                                            )
                                            .padding(10.dp)
                                    ) {
                                        // Only the record whose id equals deleteCandidateId shows
                                        // the red Remove button; every other row shows the arrow
                                        // icon in the same end-aligned spot.
                                        if (deleteCandidateId.value == item.id) CustomButton(
                                            modifier = Modifier.align(Alignment.CenterEnd).height(34.dp),
                                            onClick = ConfirmRecordDelete(viewModel, item, deleteCandidateId),
                                            backgroundColor = colorResource(R.color.red_E85638),
                                            shape = RoundedCornerShape(6.dp)
                                        ) {
                                            Text(text = stringResource(R.string.action_remove), color = Color.White, fontSize = 12.sp)
                                        } else androidx.compose.foundation.Image(
                                            painter = painterResource(id = R.mipmap.icon_right_arrow),
                                            contentDescription = "箭头",
                                            modifier = Modifier
                                                .align(Alignment.CenterEnd)
                                                .padding(end = 1.dp)
                                        )

                                        // The end padding of 30 dp on the text column keeps the
                                        // name and number clear of the arrow or Remove button
                                        // drawn at the right edge.
                                        Row(
                                            modifier = Modifier.fillMaxSize(),
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            // 未读指示器
                                            Box(
                                                modifier = Modifier
                                                    .size(8.dp)
                                                    .background(
                                                        color = if (item.callState == 0) colorResource(R.color.red_ff0000) else androidx.compose.ui.graphics.Color.Transparent,
                                                        shape = RoundedCornerShape(4.dp)
                                                    )
                                            )

                                            // 用户头像
                                            Box(
                                                modifier = Modifier
                                                    .padding(horizontal = 10.dp)
                                                    .size(42.dp)
                                                    .background(
                                                        color = RecordItemColors.getColorByRemoteName(
                                                            item.remoteName
                                                        ),
                                                        shape = RoundedCornerShape(100.dp)
                                                    ),
                                                contentAlignment = Alignment.Center
                                            ) {
                                                // Shows the first character of the upper-cased name;
                                                // an empty name leaves the circle blank.
                                                Text(
                                                    text = item.remoteName.uppercase().take(1),
                                                    color = colorResource(R.color.white_FFFFFF),
                                                    fontSize = 18.sp,
                                                    fontWeight = FontWeight.Bold
                                                )
                                            }

                                            // In the selected row both texts turn white to
                                            // contrast with the blue background chosen by the same
                                            // index check.
                                            Column(
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .padding(end = 30.dp)
                                            ) {
                                                // 备注名
                                                Text(
                                                    text = item.remoteName,
                                                    color = colorResource(if (selectedIndex == currentIndex) R.color.white_FFFFFF else R.color.black_000000),
                                                    fontSize = 15.sp,
                                                    fontWeight = FontWeight.SemiBold
                                                )

                                                // 显示电话号码
                                                Text(
                                                    text = item.remoteNumber,
                                                    modifier = Modifier.padding(top = 4.dp),
                                                    color = colorResource(if (selectedIndex == currentIndex) R.color.white_FFFFFF else R.color.black_333333),
                                                    fontSize = 13.sp,
                                                    fontWeight = FontWeight.Normal,
                                                    maxLines = 1,
                                                    overflow = TextOverflow.Ellipsis
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    
                    // 下拉刷新
                    if (pullToRefreshState.isRefreshing) {
                        // The indicator is drawn only while refreshing, and it is aligned to the
                        // top centre over the list.
                        PullToRefreshContainer(
                            state = pullToRefreshState,
                            modifier = Modifier.align(Alignment.TopCenter)
                        )
                    }
                }
            }
        }
    }

    // 网络选择对话框
    if (showAccountSelectDialog) {
        // The dialog has no confirm button. A row tap closes the dialog and then calls
        // handleAccountSelection with the stored record and call type; dismissing the dialog makes
        // no call.
        AlertDialog(
            onDismissRequest = { showAccountSelectDialog = false },
            confirmButton = {},
            title = {
                Text(
                    text = stringResource(id = R.string.incoming_call_prompt),
                    fontWeight = FontWeight.Bold,
                    fontSize = 18.sp
                )
            },
            text = {
                LazyColumn {
                    // Rows are built by index into the current sipAccounts, and the same index
                    // picks the account passed to handleAccountSelection.
                    items(sipAccounts.size) { index ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 8.dp)
                                .clickable {
                                    showAccountSelectDialog = false

                                    // 处理账户选择逻辑
                                    pendingCallRecord?.let { callRecord ->
                                        handleAccountSelection(sipAccounts[index], isVideoCallType, callRecord)
                                    }
                                }
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The radio button is only decoration: it is never selected and its
                            // onClick is null, so taps go to the row's clickable.
                            RadioButton(
                                selected = false,
                                onClick = null,
                                modifier = Modifier.padding(end = 8.dp)
                            )
                            Column(
                                modifier = Modifier.weight(1f)
                            ) {
                                // Shows account@domain with an http or https prefix removed;
                                // maxLines 2 with an ellipsis limits long domains.
                                Text(
                                    text = sipAccounts[index].account + "@" + sipAccounts[index].domain.removePrefix("https://").removePrefix("http://"),
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 14.sp,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis
                                )
                                // Accounts with fromUser set get an extra sip_third label. These
                                // are the same accounts that handleAccountSelection always
                                // re-registers.
                                if (sipAccounts[index].fromUser) {
                                    Text(
                                        text = stringResource(R.string.sip_third),
                                        color = Color(0xFF0F6FFF),
                                        fontSize = 14.sp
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

/**
 * Preview shows only the theme wrapper with empty content, so none of the route's UI appears in
 * it.
 */
@Preview(showBackground = true, widthDp = 412, heightDp = 917)
@Composable
fun ConnectRecordRoutePreview() {
    // The route needs a HomeViewModel, and the preview supplies none, so nothing is composed
    // inside the theme.
    CherryCallTheme {
    }
}
