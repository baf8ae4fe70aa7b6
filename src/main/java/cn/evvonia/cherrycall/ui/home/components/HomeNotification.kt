/*
 * Shows the incoming call notifications on the home screen, read from the notification list held
 * by RefreshAndNotificationService. Each notification becomes a card with a reject button and an
 * answer button. Both buttons first remove that notification from the service by its number.
 * Reject then stops the ringtone and ends the SIP call. Answer opens CallActivity, and the extras
 * it sends depend on whether the notification came from push.
 */
package cn.evvonia.cherrycall.ui.home.components

import android.annotation.SuppressLint
import android.content.Intent
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.service.RefreshAndNotificationService
import cn.evvonia.cherrycall.sip.SipManager
import cn.evvonia.cherrycall.ui.components.CustomButton
import cn.evvonia.cherrycall.ui.home.NotificationBean
import cn.evvonia.cherrycall.ui.meeting.CallActivity
import cn.evvonia.cherrycall.ui.theme.CherryCallTheme
import cn.evvonia.cherrycall.utils.SoundPlayUtil
import com.evvonia.cherrysip.util.CheckUtil

/**
 * 主页面弹出的通知列表
 */
@Composable
fun HomeNotificationView() {
    // Collects the service's list as Compose state, so the view recomposes whenever the service
    // publishes a new list, and collection follows the lifecycle.
    val list = RefreshAndNotificationService.notificationList.collectAsStateWithLifecycle()
    // When the list is empty nothing is composed at all, not even the top spacer, so the view
    // takes no space.
    if (list.value.data.isNotEmpty()) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(Modifier.height(40.dp))

            LazyColumn(modifier = Modifier.fillMaxWidth()) {
                // Each NotificationBean gives one card plus a 10dp gap; no key is given, so items
                // are tracked by position.
                items(list.value.data) { nb ->
                    NotificationInviteItemView(mutableStateOf(nb))
                    Spacer(Modifier.height(10.dp))
                }
            }
        }
    }
}


/**
 * 邀请会议item
 */
@SuppressLint("ResourceAsColor")
@Composable
fun NotificationInviteItemView(nb: MutableState<NotificationBean>) {
    // This is null when the composition has no hosting Activity; the answer handler then removes
    // the notification but opens no call screen.
    val activity = LocalActivity.current
    Surface(
        modifier = Modifier
            .padding(horizontal = 10.dp, vertical = 10.dp)
            .fillMaxWidth()
            .height(100.dp),
        shape = RoundedCornerShape(8.dp),
        color = colorResource(R.color.white_FFFFFF),
        shadowElevation = 3.dp
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = nb.value.title,
                color = colorResource(R.color.black_4C5061),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 12.sp
            )
            // The weighted spacer takes all leftover width, pushing the two round buttons to the
            // right end of the card.
            Spacer(modifier = Modifier.weight(1f))
            // Reject removes the notification, stops the ringtone, then ends the call through
            // SipManager; its empty content slot leaves it a plain red circle.
            CustomButton(
                modifier = Modifier.size(50.dp),
                onClick = {
                    RefreshAndNotificationService.instance.removeOneNotification(nb.value.number)
                    //停止播放音频
                    SoundPlayUtil.stopMusic()
                    SipManager.endCall(true)
                }, backgroundColor = colorResource(R.color.red_E85638),
                shape = RoundedCornerShape(25.dp)
            ) {}

            Spacer(Modifier.width(30.dp))
            // Answer removes the notification before launching CallActivity, so the card goes away
            // even if no activity is started.
            CustomButton(
                modifier = Modifier.size(50.dp),
                onClick = {
                    RefreshAndNotificationService.instance.removeOneNotification(nb.value.number)
                    if (nb.value.fromJPush) {
                        // Push-origin calls send isAnswer false and fromPushCall true, force the
                        // video and local flags to false and send no callIp or isIpAddress.
                        activity?.run {
                            startActivity(Intent(activity, CallActivity::class.java).apply {
                                putExtra("isAnswer", false)
                                putExtra("remoteNumber", nb.value.number)
                                putExtra("fromPushCall", true)

                                putExtra("remoteName", nb.value.from)
                                putExtra("isVideoCall", false)
                                putExtra("isLocalCall", false)
                            })
                        }
                    } else {
                        // Other calls send isAnswer true and pass the bean's own video, local and
                        // callIp values.
                        activity?.run {
                            startActivity(Intent(activity, CallActivity::class.java).apply {
                                putExtra("isAnswer", true)
                                putExtra("remoteNumber", nb.value.number)
                                //远端姓名
                                putExtra("remoteName", nb.value.from)
                                putExtra(
                                    "isVideoCall",
                                    nb.value.isVideoCall
                                )
                                putExtra(
                                    "isLocalCall",
                                    nb.value.isLocalCall
                                )
                                putExtra("callIp", nb.value.callIp)
                                // True only when CheckUtil.isIpV4 accepts the remote number itself
                                // as an IPv4 address.
                                putExtra(
                                    "isIpAddress",
                                    CheckUtil.isIpV4(nb.value.number)
                                )
                            })
                        }
                    }
                },
                backgroundColor = colorResource(R.color.green_65C468),
                shape = RoundedCornerShape(25.dp)
            ) {
                // The icon follows the bean's isVideoCall even for push calls, whose isVideoCall
                // extra is always sent as false.
                Image(
                    bitmap = ImageBitmap.imageResource(
                        id = if (nb.value.isVideoCall) R.mipmap.icon_video
                        else R.mipmap.icon_call
                    ),
                    contentDescription = "接听",
                    modifier = Modifier.size(17.dp)
                )
            }
        }
    }
}

/**
 * The preview only wraps an empty body in the app theme, so it renders no notification card.
 */
@Preview(name = "通知对话框", device = "id:pixel_8_pro")
@Composable
fun HomeNotificationPreview() {
    CherryCallTheme() {

    }
}
