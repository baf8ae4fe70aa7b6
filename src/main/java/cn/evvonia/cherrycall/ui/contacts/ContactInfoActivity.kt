/*
 * Shows one contact's detail screen in Compose: avatar, name, number, audio and video call
 * buttons, that contact's call history and a delete button. onCreate copies the contact id, number
 * and name from the launching intent into ContactInfoViewModel, and onResume asks it to load
 * history, which InitView observes through historyCalls. A call button first checks login, then
 * picks a SIP account from SipManager.sipList: with one account it calls at once, with several it
 * opens a picker dialog, and with none it shows a toast. makeCall registers or reuses a SIP user
 * agent as needed and then starts CallActivity with the contact's number and name.
 */
package cn.evvonia.cherrycall.ui.contacts

import android.content.Intent
import android.os.Bundle

import androidx.activity.compose.LocalActivity
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.base.BaseActivity
import cn.evvonia.cherrycall.db.CallHistory
import cn.evvonia.cherrycall.db.SipAccount
import cn.evvonia.cherrycall.sip.SipManager
import cn.evvonia.cherrycall.ui.components.AppTopBar
import cn.evvonia.cherrycall.ui.components.CustomButton
import cn.evvonia.cherrycall.ui.meeting.CallActivity
import cn.evvonia.cherrycall.utils.SettingsUtil
import cn.evvonia.cherrycall.utils.TimeUtil

class ContactInfoActivity : BaseActivity<ContactInfoViewModel>() {

    /**
     * The view model is created lazily by viewModels() and scoped to this activity, so it outlives
     * configuration changes and keeps the contact fields set in onCreate.
     */
    override val viewModel: ContactInfoViewModel by viewModels()

    @Composable
    override fun InitView() {
        // Collected with lifecycle awareness, so the list redraws whenever the view model emits a
        // new history list after the load started in onResume.
        val historyList = viewModel.historyCalls.collectAsStateWithLifecycle()
        val activity = LocalActivity.current
        // remember keeps the view model's state object, not its text; reading .value below still
        // recomposes when onCreate assigns the name.
        val contactName = remember { viewModel.contactName }
        val contactNumber = remember { viewModel.contactNumber }
        val scrollState = rememberScrollState()
        // These labels are resolved here because stringResource only works during composition,
        // while they are used inside the list rows and formatCallDuration.
        val outgoingString = stringResource(id = R.string.call_type_outgoing)
        val incomingString = stringResource(id = R.string.call_type_incoming)
        val missedString = stringResource(id = R.string.call_status_unanswered)
        val secondString = stringResource(id = R.string.time_unit_second)
        val minuteString = stringResource(id = R.string.time_unit_minute)
        
        // Drives the account picker at the bottom of InitView; handleAccountSelection sets it and
        // the picker's dismiss or row tap clears it.
        val showAccountDialog = remember { mutableStateOf(false) }
        // Whether the pending call is a video call
        val selectedCallIsVideo = remember { mutableStateOf(false) }
        // Read by both handleAccountSelection and the picker, so both see the same current list of
        // accounts.
        val sipAccounts by SipManager.sipList.collectAsStateWithLifecycle()
        // Resolved ahead of time because the toast is shown from a click callback, where
        // stringResource cannot be called.
        val toastSelectAccount = stringResource(id = R.string.toast_select_extension)

        // Helper functions defined inside InitView to access context and state
        fun makeCall(account: SipAccount, isVideo: Boolean) {

            // Check if this account is already in UA List
            val existingUA = SipManager.sipUAList.find { 
                it.account.aor.contains(account.domain.replace("https://", "").replace("http://", "")) 
                && it.account.aor.contains("sip:${account.account}@")
            }
            
            // Wrapped in a lambda so it can run either at once or later from a registration
            // callback; the null check skips the launch when no activity is available from the
            // composition.
            val action = {
                if (activity != null) {
                    val intent = Intent(activity, CallActivity::class.java)
                    intent.putExtra("remoteNumber", contactNumber.value)
                    intent.putExtra("remoteName", contactName.value)
                    intent.putExtra("isVideoCall", isVideo)
                    // The account's fromUser flag is forwarded to CallActivity under the
                    // "fromPushCall" key.
                    intent.putExtra("fromPushCall", account.fromUser)
                    activity.startActivity(intent)
                }
            }

            // Accounts with fromUser set are registered again before every call through
            // registerBySipAccount; existingUA is consulted only for the other accounts.
            if (account.fromUser) {
                // Explicit account
                 viewModel.showLoading()
                 SipManager.registerBySipAccount(account) {
                     viewModel.dismissLoading()
                     action()
                 }
            } else {
                 // Third-party account
                 if (existingUA != null) {
                     // Already registered: make it the current UA and call
                     SipManager.currentUa = existingUA
                     // Setting SipManager.currentUa before the launch lets the call go out through
                     // the already registered agent with no new registration.
                     action()
                 } else {
                     // Hot register then call
                     viewModel.showLoading()
                     // The other path: no matching agent exists, so the account is registered
                     // first and the call starts from the callback.
                     SipManager.registerByThirdSipAccount(account) {
                         viewModel.dismissLoading()
                         action()
                     }
                 }
            }
        }

        // Logic to select account
        fun handleAccountSelection(isVideo: Boolean) {
             // Taken once so the size check and the index below use the same snapshot of the list.
             val allAccounts = sipAccounts
             
             // With exactly one account there is nothing to choose, so the call starts without
             // showing the picker.
             if (allAccounts.size == 1) {
                 makeCall(allAccounts[0], isVideo)
             } else if (allAccounts.isNotEmpty()) {
                 // The picker does not receive isVideo; it relies on selectedCallIsVideo, which
                 // the pressed button sets before calling this function.
                 showAccountDialog.value = true
             } else {
                 // No SIP accounts at all: the user only sees a toast and no call is attempted.
                 viewModel.showToastMsg(toastSelectAccount)
             }
        }

        // The duration is treated as milliseconds and shown in whole minutes once it reaches a
        // minute, otherwise in seconds; for example 125000 becomes 125 s, which is 2 min 5 s,
        // shown as "2" plus the minute label, dropping the 5 seconds, while 59999 shows "59" plus
        // the second label.
        @Composable
        fun formatCallDuration(call: CallHistory): String {
            val durationLong = call.getCallDuration()
            val durationSec = durationLong / 1000
            val minutes = durationSec / 60
            val seconds = durationSec % 60
            if (minutes > 0) return "$minutes $minuteString"
            return "$seconds $secondString"
        }

        // The outer column holds the top bar fixed, and the inner column below scrolls the rest of
        // the page.
        Column (
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(id = R.color.white_background_f5f5f5))){

            // Top Bar
            AppTopBar(
                title = stringResource(id = R.string.title_contact_detail),
                onClickBack = { finish() }
            )

            // The whole body scrolls together, including the history card, the call buttons and
            // the delete button.
            Column (modifier = Modifier.fillMaxSize().verticalScroll(scrollState), horizontalAlignment = Alignment.CenterHorizontally) {
                Spacer(modifier = Modifier.height(20.dp))
                Image(
                    bitmap = ImageBitmap.imageResource(id = R.mipmap.icon_account),
                    contentDescription = "header",
                    modifier = Modifier.size(70.dp)
                )
                
                Spacer(modifier = Modifier.height(13.dp))
                
                // Name
                Text(
                    text = contactName.value,
                    color = colorResource(id = R.color.black_333333),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 18.sp
                )
                
                Spacer(modifier = Modifier.height(2.dp))
                
                // Number
                Text(
                    text = contactNumber.value,
                    color = colorResource(id = R.color.black_333333)
                )

                Spacer(modifier = Modifier.height(13.dp))
                
                // Call Button
                Row (
                    horizontalArrangement = Arrangement.Center
                ) {
                    // Audio Call
                    CustomButton(
                        onClick = { 
                             if (!SettingsUtil.checkLoginBeforeCall()) {
                                // When checkLoginBeforeCall returns false the click ends here and
                                // no account is chosen.
                                return@CustomButton
                            }
                            selectedCallIsVideo.value = false
                            handleAccountSelection(false)
                        },
                        backgroundColor = colorResource(id = R.color.white_FFFFFF),
                        shape = RoundedCornerShape(5.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                imageVector = Icons.Default.Call,
                                contentDescription = null,
                                tint = colorResource(id = R.color.black_333333),
                                modifier = Modifier.size(16.dp)
                            )
                            Text(
                                text = stringResource(id = R.string.action_audio_call),
                                color = colorResource(id = R.color.black_333333)
                            )
                        }
                    }

                    Spacer(modifier = Modifier.width(20.dp))

                    // Video Call
                    CustomButton(
                        onClick = { 
                            if (!SettingsUtil.checkLoginBeforeCall()) {
                                return@CustomButton
                            }
                            selectedCallIsVideo.value = true 
                            handleAccountSelection(true)
                        },
                        backgroundColor = colorResource(id = R.color.white_FFFFFF),
                        shape = RoundedCornerShape(5.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                imageVector = Icons.Default.Videocam,
                                contentDescription = null,
                                tint = colorResource(id = R.color.black_333333),
                                modifier = Modifier.size(16.dp)
                            )
                            Text(
                                text = stringResource(id = R.string.action_video_call),
                                color = colorResource(id = R.color.black_333333)
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(13.dp))

                // History List
                if (historyList.value.isNotEmpty()) {
                    // Added only when there is history, so the gap above the card is 26dp and only
                    // 13dp when the card is absent.
                    Spacer(modifier = Modifier.height(13.dp))
                    // The heightIn maximum gives the nested LazyColumn a bounded height inside the
                    // vertically scrolling column, which Compose needs for same-direction nested
                    // scrolling; longer histories scroll inside the card.
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 50.dp, max = 320.dp)
                            .padding(horizontal = 13.dp),
                        color = Color.White,
                        shadowElevation = 0.dp
                    ) {
                        val listState = rememberLazyListState()
                        val showScrollbar by remember {
                            derivedStateOf {
                                // derivedStateOf makes readers recompose only when this boolean
                                // flips, not on every pixel of scroll offset; it becomes true once
                                // the list has moved away from its very top.
                                listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0
                            }
                        }

                        androidx.compose.foundation.layout.Box(modifier = Modifier.fillMaxWidth()) {
                            LazyColumn(state = listState, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                                // Rows are keyed by item.date, so each call's timestamp must be
                                // unique within the list, because LazyColumn rejects duplicate
                                // keys.
                                itemsIndexed(
                                    historyList.value,
                                    key = { _, item -> item.date },
                                ) { index, item ->
                                    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            verticalAlignment = Alignment.CenterVertically,
                                            horizontalArrangement = Arrangement.SpaceBetween,
                                        ) {
                                            Column(modifier = Modifier.weight(1f)) {
                                                // Builds a line such as the incoming label, " | ",
                                                // then the formatted duration.
                                                Text(
                                                    text = (if (item.incoming) incomingString else outgoingString) + " | " + formatCallDuration(item),
                                                    fontSize = 16.sp,
                                                    color = colorResource(id = R.color.black_333333),
                                                    fontWeight = FontWeight.Bold,
                                                )
                                                Spacer(modifier = Modifier.height(4.dp))
                                                Text(
                                                    text = TimeUtil.timeStamp2Date(item.date, "yyyy-MM-dd HH:mm:ss"),
                                                    fontSize = 12.sp,
                                                    color = colorResource(id = R.color.grey_999999),
                                                    fontWeight = FontWeight.Bold,
                                                )
                                            }

                                            // The small dot shows direction: green for incoming
                                            // calls, blue for everything else, including outgoing.
                                            val circleColor = if (item.incoming) {
                                                colorResource(id = R.color.green_34C759)
                                            } else {
                                                colorResource(id = R.color.blue_007AFF)
                                            }

                                            Box(modifier = Modifier.size(8.dp).background(circleColor, CircleShape))
                                        }
                                        // A divider is drawn between rows but not after the last
                                        // one.
                                        if (index < historyList.value.size - 1) {
                                            HorizontalDivider()
                                        }
                                    }
                                }
                            }

                            // This strip spans the card's full height and does not move with the
                            // scroll position; it only signals that the list is no longer at its
                            // top.
                            if (showScrollbar) {
                                androidx.compose.foundation.layout.Box(
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .padding(end = 4.dp, top = 8.dp, bottom = 8.dp)
                                        .width(4.dp)
                                        .fillMaxHeight()
                                        .background(Color.LightGray.copy(alpha = 0.5f), androidx.compose.foundation.shape.RoundedCornerShape(50))
                                )
                            }
                        }
                    }
                }
                
                Spacer(modifier = Modifier.height(13.dp))

                // Delete Button
                CustomButton(
                    modifier = Modifier
                        .padding(horizontal = 13.dp)
                        .height(50.dp),
                    onClick = { 
                        viewModel.deleteContact { success ->
                            if (success) {
                                finish()
                            }
                        }
                    },
                    backgroundColor = colorResource(id = R.color.white_FFFFFF),
                    shape = RoundedCornerShape(5.dp)
                ) {
                    Text(
                        text = stringResource(id = R.string.btn_delete_contact),
                        color = colorResource(id = R.color.red_EE1111),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        // Account Selection Dialog
        if (showAccountDialog.value) {
            // The dialog has no confirm button; choosing a row both closes it and starts the call,
            // and tapping outside only closes it.
            AlertDialog(
                onDismissRequest = { showAccountDialog.value = false },
                confirmButton = {},
                title = {
                     Text(
                         text = stringResource(id = R.string.action_select_account),
                         style = androidx.compose.ui.text.TextStyle(
                             fontSize = 18.sp,
                             fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                             color = colorResource(id = R.color.black_333333)
                         )
                     )
                },
                text = {
                     LazyColumn {
                         // Each row shows account@domain with any http or https prefix removed
                         // from the domain, the same stripping makeCall uses for matching.
                         items(sipAccounts) { account ->
                             Text(
                                 text = account.account + "@" + account.domain.removePrefix("https://").removePrefix("http://"),
                                 modifier = Modifier
                                     .fillMaxWidth()
                                     .clickable {
                                         // The picker is hidden before makeCall so it is already
                                         // gone when the loading indicator or call screen appears.
                                         showAccountDialog.value = false
                                         // The picker has no audio or video flag of its own. It
                                         // reads the flag the pressed button stored in
                                         // selectedCallIsVideo just before opening it.
                                         makeCall(account, selectedCallIsVideo.value)
                                     }
                                     .padding(vertical = 12.dp),
                                 style = androidx.compose.ui.text.TextStyle(
                                     fontSize = 16.sp,
                                     color = colorResource(id = R.color.black_333333)
                                 )
                             )
                         }
                     }
                }
            )
        }
    }

    /**
     * This screen has nothing to draw in this slot, so the override is empty.
     */
    @Composable
    override fun DialogOrStateView() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Get params from intent
        viewModel.contactId.intValue = intent.getIntExtra("contactId", 0)
        viewModel.contactNumber.value = intent.getStringExtra("contactNumber") ?: ""
        // These fields are observable state, so values assigned here still reach any composition
        // that reads them.
        viewModel.contactName.value = intent.getStringExtra("contactName") ?: ""
    }

    override fun onResume() {
        // History is reloaded on every resume, not just on creation, so a call just made from this
        // screen shows up once CallActivity closes.
        super.onResume()
        // Load call history for this contact
        viewModel.getContactCallHistory()
    }

}
