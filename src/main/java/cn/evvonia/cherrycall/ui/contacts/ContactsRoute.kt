/*
 * Builds the contacts screen from a HomeViewModel. On first composition it asks the view model to
 * load contacts and menu settings. It then draws a card of action rows above a lazy list of
 * contacts. The contact list comes from a view model flow collected with lifecycle awareness.
 * Dialog visibility comes from the view model's mutable states plus one local flag, and tapping a
 * row writes to those states so the matching dialog appears as an overlay in the outer Box.
 */
package cn.evvonia.cherrycall.ui.contacts

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.ui.components.ContentItemView
import cn.evvonia.cherrycall.ui.components.LoginAndSettingsBar
import cn.evvonia.cherrycall.ui.home.HomeViewModel
import cn.evvonia.cherrycall.ui.theme.CherryCallTheme
import cn.evvonia.cherrycall.utils.getStringInSp

@Composable
fun ContactsRoute(viewModel: HomeViewModel) {
    // The constant key means this runs once each time the route enters composition, not on every
    // recomposition; leaving and returning to the route loads the data again.
    LaunchedEffect(0) {
        viewModel.getAllContacts()
        viewModel.getMenuSettings()
    }
    // Collection pauses while the lifecycle is below STARTED. Reading the value inside the
    // LazyColumn makes the list recompose when new contacts arrive.
    val contactsList = viewModel.contactsList.collectAsStateWithLifecycle()
    // This remembers the view model's state object itself, not a copy of its value, so later reads
    // of value still track changes made by the view model or by the add-contact row.
    val showEditDialog = remember { viewModel.showContactEditDialog }
    val showPreviewCall = remember { viewModel.showPreviewCallEntry }
    // Resolved here because stringResource is composable and cannot be called inside the onClick
    // lambda below.
    val needAccountMsg = stringResource(R.string.msg_preview_call_need_account)
    val activity = LocalActivity.current
    // Kept local rather than in the view model, so the sync dialog's visibility resets whenever
    // this route leaves composition.
    val showOptions = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    val configuration = LocalConfiguration.current;
    val screenHeightDp = configuration.screenHeightDp
    // For example, a 640dp tall screen gets 40dp action rows, while one of 720dp or more gets 60dp
    // rows.
    val functionItemHeight = if (screenHeightDp >= 720) 60.dp else 40.dp

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.white_background_f5f5f5))
    ) {
        // 主要内容
        Column(){
            LoginAndSettingsBar()
            Spacer(modifier = Modifier.height(10.dp))
            Surface(
                modifier = Modifier
                    .padding(horizontal = 12.dp),
                shape = RoundedCornerShape(8.dp),
                color = Color.White,
                shadowElevation = 1.dp,
            ) {
                Column {
                    ContentItemView(
                        modifier = Modifier
                            .height(functionItemHeight)
                            .padding(horizontal = 13.dp),
                        icon = R.mipmap.icon_add_contact,
                        title = stringResource(R.string.btn_add_contact),
                        onClick = {
                            viewModel.showContactEditDialog.value = true
                        },
                        showArrow = false,
                        titleFontSize = 16.sp
                    )
                    HorizontalDivider(
                        modifier = Modifier.fillMaxWidth(),
                        thickness = 1.dp,
                        color = colorResource(R.color.gray_F2F4F8)
                    )
                    ContentItemView(
                        modifier = Modifier
                            .height(functionItemHeight)
                            .padding(horizontal = 13.dp),
                        icon = R.mipmap.icon_contacts_sync,
                        title = stringResource(R.string.btn_sync_contacts),
                        onClick = {
                            showOptions.value = true
                        },
                        showArrow = true,
                        titleFontSize = 16.sp
                    )
                    // The divider sits inside the same condition as the row, so when the row is
                    // hidden the card has no divider left dangling at its bottom.
                    if (showPreviewCall.value) {
                        HorizontalDivider(
                            modifier = Modifier.fillMaxWidth(),
                            thickness = 1.dp,
                            color = colorResource(R.color.gray_F2F4F8)
                        )
                        ContentItemView(
                            modifier = Modifier
                                .height(functionItemHeight)
                                .padding(horizontal = 13.dp),
                            icon = R.mipmap.icon_preview_call,
                            title = stringResource(R.string.title_preview_call_tasks),
                            onClick = {
                                val token = getStringInSp("PLATFORM_USER_TOKEN")
                                if (token.isBlank()) {
                                    // A token that is empty or only whitespace counts as missing,
                                    // so the user sees a toast instead of the task screen.
                                    viewModel.showToastMsg(needAccountMsg)
                                } else {
                                    // LocalActivity can be null when this route is not hosted in
                                    // an activity, and then the ? skips the call and the tap does
                                    // nothing.
                                    activity?.startActivity(
                                        android.content.Intent(
                                            activity,
                                            PreviewCallTasksActivity::class.java
                                        )
                                    )
                                }
                            },
                            showArrow = true,
                            titleFontSize = 16.sp
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(10.dp))

            Box(
                modifier = Modifier
                    .background(colorResource(R.color.white_background_f5f5f5))
                    .padding(vertical = 5.dp)
            ) {
                LazyColumn(
                    modifier = Modifier
                        .background(colorResource(R.color.white_FFFFFF))
                ) {
                    // Reading the collected state here ties each recomposition of the list to the
                    // latest emission of contactsList.
                    val list = contactsList.value.data;
                    items(list) { bean ->
                        ContactsItem(bean)
                    }
                }
            }
        }

        // The dialogs are placed after the Column inside the same Box, so they are drawn on top of
        // the main content.
        if (showEditDialog.value) {
            EditContactDialog(viewModel)
        }

        if (showOptions.value) {
            // The trailing lambda clears the local flag, which removes the dialog from composition
            // on the next recomposition.
            SystemContactsDialog {
                showOptions.value = false
            }
        }
    }

}

@Preview(showBackground = true)
@Composable
fun ContactsRoutePreview() {
    CherryCallTheme {
    }
}
