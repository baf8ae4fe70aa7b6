/*
 * Lists the SIP accounts with each one's registration status, opens an account's detail screen on
 * tap, and opens an add dialog from the top bar. The activity takes two things from its view
 * model: refreshList supplies the rows, and showAddDialog decides whether AddSipInfoView is drawn.
 * Each row also reads SipManager's refresh counter, so its status badge redraws when registration
 * info changes. onResume asks the view model to refresh the list, so returning from the detail
 * screen or another activity requests current data.
 */
package cn.evvonia.cherrycall.ui.settings

import android.content.Intent
import androidx.activity.viewModels
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.db.SipAccount
import cn.evvonia.cherrycall.sip.SipManager
import cn.evvonia.cherrycall.ui.components.AppTopBar
import cn.evvonia.cherrycall.ui.theme.CherryCallTheme
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class SipAccountActivity : Hilt_SipAccountActivity() {

    /**
     * The viewModels delegate scopes the view model to this activity, so the list and the dialog
     * flag survive configuration changes.
     */
    override val viewModel by viewModels<SipAccountViewModel>()

    override fun onResume() {
        super.onResume()
        // This runs on every resume, including the first one after creation, so the list is
        // requested again each time the screen returns to the foreground.
        viewModel.refreshListState()
    }

    @Composable
    override fun InitView() {
        // remember only caches the view model's holder object across recompositions; the top bar
        // writes its value and the check at the end reads it.
        val showAddDialog = remember {
            viewModel.showAddDialog
        }
        // The lifecycle-aware collection stops while the activity is below STARTED, and data
        // supplies the rows for the LazyColumn.
        val refreshState = viewModel.refreshList.collectAsStateWithLifecycle()
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(R.color.white_background_f5f5f5)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                val title = stringResource(R.string.title_sip_account)
                val rightTitle = stringResource(R.string.btn_add)
                // The left action closes the screen, and the right "add" action sets the flag that
                // shows the add dialog.
                AppTopBar(title, {
                    finish()
                }, rightTitle, {
                    showAddDialog.value = true
                })
                Spacer(modifier = Modifier.height(5.dp))
                LazyColumn(modifier = Modifier.background(colorResource(R.color.white_FFFFFF))) {
                    // A null contentType puts every row in one content type, and with no key
                    // given, rows are identified by their position.
                    items(
                        refreshState.value.data,
                        contentType = { null }) { item ->
                        SipAccountItem(item)
                    }
                }
            }
        }
        // The dialog is emitted only while the flag is true and gets the same view model, so it
        // shares the activity's state.
        if (showAddDialog.value) {
            AddSipInfoView(viewModel = viewModel)
        }
    }

    /**
     * This is left empty, so the screen adds no overlay or state view of its own.
     */
    @Composable
    override fun DialogOrStateView() {

    }

    @Composable
    fun SipAccountItem(bean: SipAccount) {
        // Reading the value makes the item recompose when registration info refreshes
        val refreshState = SipManager.refreshInfo.intValue
        // The status is looked up by the domain and account pair rather than by the database id.
        val isRegister = SipManager.getSipUaState(bean.domain, bean.account)
        val modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .padding(horizontal = 15.dp)
            .clickable {
                val intent = Intent(this@SipAccountActivity, SipAccountInfoActivity::class.java)
                // The detail screen gets the row's database id under the "sipId" key, so both
                // activities must use the same key.
                intent.putExtra("sipId", bean.id)
                startActivity(intent)
            }
        Row(
            modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = bean.account,
                    color = colorResource(R.color.black_333333),
                    fontSize = 16.sp,
                    lineHeight = 16.sp
                )

                Spacer(modifier = Modifier.height(2.dp))

                // When registerName is empty, the row shows only the account, centred in the 60dp
                // height.
                if (bean.registerName.isNotEmpty()) {
                    Text(
                        text = bean.registerName,
                        color = colorResource(R.color.black_4C5061),
                        fontSize = 12.sp,
                        lineHeight = 12.sp
                    )
                }


            }

            Spacer(modifier = Modifier.width(10.dp))
            // A registered account gets red text on a light red badge, and any other account gets
            // grey text on a light grey badge.
            Text(
                text = if (isRegister) stringResource(R.string.status_registered) else stringResource(
                    id = R.string.status_unregistered
                ),
                modifier = Modifier
                    .background(
                        if (isRegister) Color(0xFFFFE8E5) else Color(
                            0xFFE9EBEF
                        ), RoundedCornerShape(5.dp)
                    )
                    .padding(horizontal = 5.dp),
                color = if (isRegister) Color(0xFFFF3232) else Color(0xFF626672),
                fontSize = 14.sp
            )

            // The weighted spacer takes the remaining width, so the arrow sits at the right edge.
            Spacer(modifier = Modifier.weight(1f))
            Image(
                bitmap = ImageBitmap.imageResource(R.mipmap.icon_right_arrow),
                contentDescription = "more", modifier = Modifier.size(20.dp)
            )
        }
    }


    /**
     * The preview uses a sample account, and the badge still shows whatever SipManager reports for
     * that domain and account.
     */
    @Composable
    @Preview(showBackground = true)
    fun PreviewInitView() {
        CherryCallTheme {
            SipAccountItem(
                bean = SipAccount(
                    id = 0,
                    account = "1000",
                    registerName = "test",
                    domain = "sadf",
                    password = "333"
                )
            )
        }
    }

}
