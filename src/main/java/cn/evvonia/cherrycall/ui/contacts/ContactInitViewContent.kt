package cn.evvonia.cherrycall.ui.contacts

import android.app.Activity
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.db.SipAccount

@Composable
fun ContactInitViewContent(
    sipList: State<List<SipAccount>>,
    activity: Activity,
    contactInfo: ContactInfoActivity,
    showAccountSelectDialog: MutableState<Boolean>,
    isVideoCallType: MutableState<Boolean>,
    toCall: MutableState<String>,
    name: MutableState<String>,
) {
    LazyColumn(
        content =
            remember<LazyListScope.() -> Unit>(sipList, activity, contactInfo) {
                {
                    // The count and each item are read from sipList.value when the list content
                    // runs, so they follow the current list.
                    items(sipList.value.size) { index ->
                        val item = sipList.value[index]
                        // isVideoCallType.value is read at click time, not at composition, so the
                        // latest call type is used.
                        val onClick =
                            remember(item, activity, contactInfo) {
                                {
                                    // The dialog is closed before the selection is handled.
                                    showAccountSelectDialog.value = false

                                    handleAccountSelection(
                                        contactInfo,
                                        activity,
                                        toCall,
                                        name,
                                        item,
                                        isVideoCallType.value,
                                    )
                                }
                            }

                        Row(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .clickable(onClick = onClick)
                                    .padding(vertical = 12.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // An empty registerName falls back to the account.
                            Text(
                                text = if (item.registerName.isEmpty()) item.account else item.registerName,
                                modifier = Modifier.weight(1f),
                            )
                            // Only accounts with fromUser set show the XSwitch badge.
                            if (item.fromUser) {
                                Box(
                                    modifier =
                                        Modifier
                                            .border(
                                                1.dp,
                                                colorResource(R.color.blue_4D81FF),
                                                RoundedCornerShape(4.dp),
                                            )
                                            .padding(horizontal = 6.dp, vertical = 2.dp),
                                    contentAlignment = Alignment.TopStart,
                                ) {
                                    Text(
                                        text = "XSwitch",
                                        fontSize = 10.sp,
                                        color = colorResource(R.color.blue_4D81FF),
                                    )
                                }
                            }
                        }
                    }
                }
            },
    )
}
