/*
 * Keeps every field in its own remembered state, then draws a scrim and a white card holding six
 * text rows built from a table and a transport spinner. Visibility is driven by
 * viewModel.showAddDialog, which both buttons and the success callback set to false. Confirm runs
 * the empty-field check first, then shows loading and passes the field values plus a completion
 * callback to SipManager. After a submit, that callback is the only place that hides the dialog
 * and reloads the list.
 */
package cn.evvonia.cherrycall.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.sip.SipManager
import cn.evvonia.cherrycall.sip.SipTransport
import cn.evvonia.cherrycall.ui.components.BorderButton
import cn.evvonia.cherrycall.ui.components.ConfirmButton
import cn.evvonia.cherrycall.ui.components.ContentItemView
import cn.evvonia.cherrycall.ui.components.CustomSpinner

/**
 * Modal form for a new SIP account drawn over the account list. Confirm refuses incomplete input,
 * otherwise adds and registers the account, then hides the dialog and reloads the list.
 */
@Composable
fun AddSipInfoView(viewModel: SipAccountViewModel) {
    // Plain remember, not rememberSaveable: values live only while this composable stays in
    // composition and are lost on a configuration change.
    val registerName = remember { mutableStateOf("") }
    val account = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val domain = remember { mutableStateOf("") }
    val server = remember { mutableStateOf("") }
    val port = remember { mutableStateOf("") }
    // Starts at UDP, matching the spinner's placeholder.
    val transport = remember { mutableStateOf(SipTransport.UDP) }
    // Resolved here because the confirm click runs outside composition.
    val incompleteMsg = stringResource(R.string.msg_incomplete_sip_info)
    // Lets the card scroll when its fixed height cannot fit the title, six rows, spinner and
    // buttons.
    val scrollState = rememberScrollState()

    // Full-screen scrim: black at alpha 0x66, about 40% opacity.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(color = Color(0x66000000))
            // swallows clicks so they do not reach the list behind the dialog
            .clickable { },
        contentAlignment = Alignment.Center
    ) {
        // The card takes 85% of the width and 60% of the height of the scrim box.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.85f)
                .fillMaxHeight(0.6f),
            shape = RoundedCornerShape(10.dp),
            color = Color.White,
            shadowElevation = 3.dp
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 20.dp, vertical = 20.dp)
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    stringResource(R.string.title_add_sip_account),
                    color = colorResource(id = R.color.black_2F333B),
                    fontSize = 15.sp,
                    lineHeight = 15.sp
                )
                Spacer(modifier = Modifier.height(15.dp))
                // Each triple is a label, a hint and the state the row edits; list order is
                // display order, and onInputChange writes every keystroke straight back into that
                // state.
                listOf(
                    Triple(R.string.label_account_name, R.string.hint_account_name, registerName),
                    Triple(R.string.label_account_number, R.string.hint_account_number, account),
                    Triple(R.string.label_account_password, R.string.hint_account_password, password),
                    Triple(R.string.label_domain, R.string.hint_domain, domain),
                    Triple(R.string.label_sip_server, R.string.hint_server_address, server),
                    Triple(R.string.label_sip_port, R.string.hint_port, port)
                ).forEach { (title, hint, field) ->
                    ContentItemView(
                        modifier = Modifier.height(30.dp),
                        title = stringResource(title),
                        hint = stringResource(hint),
                        text = field.value,
                        onInputChange = { field.value = it }
                    )
                    // Gap after each row, including the last one before the protocol row.
                    Spacer(modifier = Modifier.height(10.dp))
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(30.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        stringResource(R.string.label_use_protocol), color = colorResource(
                            id = R.color.black_4C5061
                        ), fontSize = 12.sp, lineHeight = 12.sp
                    )
                    // Pushes the spinner to the row's right edge.
                    Spacer(modifier = Modifier.weight(1f))
                    // Shows the enum's name as the selection; the chosen option string goes
                    // through SipTransport.fromValue to set transport.
                    CustomSpinner(
                        modifier = Modifier
                            .width(175.dp)
                            .fillMaxHeight(),
                        selectedContent = transport.value.name,
                        options = listOf("UDP", "TCP", "TLS"),
                        placeholder = "UDP",
                        fontSize = 9.sp,
                        onOptionSelected = { option -> transport.value = SipTransport.fromValue(option) }
                    )
                }

                Spacer(modifier = Modifier.height(20.dp))
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // Cancel only hides the dialog; the typed values are not cleared here.
                    BorderButton(
                        modifier = Modifier.size(width = 100.dp, height = 25.dp),
                        text = stringResource(R.string.btn_cancel),
                        onClick = { viewModel.showAddDialog.value = false }
                    )
                    Spacer(modifier = Modifier.width(15.dp))
                    // The check uses isEmpty, so a field holding only spaces counts as filled, and
                    // port stays a string with no numeric check here. The call's positional order
                    // is name, domain, account, password, server, port, the callback, then
                    // transport, which differs from the on-screen field order.
                    ConfirmButton(
                        modifier = Modifier.size(width = 100.dp, height = 25.dp),
                        text = stringResource(R.string.btn_confirm),
                        onConfirm = {
                            if (registerName.value.isEmpty() || account.value.isEmpty() || password.value.isEmpty()
                                || domain.value.isEmpty() || server.value.isEmpty() || port.value.isEmpty()
                            ) {
                                // Shows the toast and leaves loading off and the dialog open, so
                                // the user can finish the form.
                                viewModel.showToastMsg(incompleteMsg)
                                // Returns from the onConfirm lambda only, skipping the loading and
                                // registration below.
                                return@ConfirmButton
                            }
                            viewModel.showLoading()
                            SipManager.addOneSipAccountAndRegister(
                                registerName.value,
                                domain.value,
                                account.value,
                                password.value,
                                server.value,
                                port.value,
                                {
                                    // Runs when SipManager invokes the callback; it dismisses
                                    // loading before hiding the dialog and reloading the list.
                                    viewModel.dismissLoading()
                                    viewModel.showAddDialog.value = false
                                    viewModel.refreshListState()
                                },
                                transport.value
                            )
                        }
                    )
                }
            }
        }
    }
}
