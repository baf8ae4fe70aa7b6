/*
 * Draws the in-call control overlay that sits over the call screen. For audio-only calls the upper
 * 60% shows the remote party's name, and the lower 40% stacks a duration timer, a row of round
 * toggles, and a bottom row with hang-up, dial-pad and optional translation buttons. State comes
 * from CallViewModel's observable holders and from SipManager's call-duration flow. Each toggle
 * writes its view-model flag before calling SipManager or CSAudioManager, and MeetingControlButton
 * draws every toggle, switching colours on its selected flag.
 */
package cn.evvonia.cherrycall.ui.meeting

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Observer
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.sip.SipManager
import cn.evvonia.cherrycall.ui.components.CustomButton
import cn.evvonia.cherrycall.ui.theme.CherryCallTheme
import cn.evvonia.cherrycall.utils.CallTranslationUtil
import cn.evvonia.cherrycall.utils.formatStringTime
import com.evvonia.cherrysip.managers.CSAudioManager

@Composable
fun FloatControlView(viewModel: CallViewModel) {
    // Kept across recompositions and starts as three empty strings until dateTime first emits.
    val timeState = remember { mutableStateOf(listOf("", "", "")) }
    // The Observer is remembered so each recomposition passes the same instance with the same
    // owner, which LiveData ignores instead of registering a second observer.
    viewModel.dateTime.observe(LocalLifecycleOwner.current, remember { Observer {
        timeState.value = it
    } })
    // These remember the view model's state holders themselves, not copies of their values, so
    // reading .value below recomposes when the click handlers write to them.
    val isAudioMute = remember { viewModel.isAudioMute }
    val isVideoOff = remember { viewModel.isVideoOff }
    val remoteName = remember { viewModel.remoteName }
    // Collection runs only while the lifecycle is at least STARTED, and each new duration value
    // recomposes the timer text.
    val durationState = SipManager.callDuration.collectAsStateWithLifecycle()

    // 字符串在 Composable 中获取
    val muteText = stringResource(R.string.label_mute)
    val videoText = stringResource(R.string.label_video)
    val cameraText = stringResource(R.string.label_flip_camera)
    val speakerText = stringResource(R.string.label_speaker)

    // LocalActivity can be null when this is not hosted in an activity, which is why the hang-up
    // callback uses a safe call.
    val activity = LocalActivity.current

    // The name area fills the top 60% and the control column is pinned to the bottom with 40%, so
    // the two regions stack without overlapping.
    Box(modifier = Modifier
        .fillMaxSize()
        .background(Color.Transparent),
        contentAlignment = Alignment.TopStart) {

        // 仅音频通话显示对方名字（高度60%）
        if (!viewModel.isVideoCall) {
            // Centring inside the 60% area places the name midway down that area, and one line
            // with ellipsis keeps a long name from wrapping.
            Box(modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.6f)
                .padding(horizontal = 30.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = remoteName.value,
                    color = colorResource(R.color.white_FFFFFF),
                    fontSize = 30.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.4f)  // 剩余40%分配给控制区
                .background(Color.Transparent)
                .align(Alignment.BottomCenter),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 计时器
            Box(
                modifier = Modifier
                    .height(30.dp)
                    .background(
                        Color(0x4B000000),
                        shape = RoundedCornerShape(3.dp)
                    )
                    .padding(horizontal = 15.dp, vertical = 5.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Re-renders whenever durationState changes; the text layout is left to
                // formatStringTime.
                Text(
                    text = durationState.value.formatStringTime(),
                    color = colorResource(R.color.white_FFFFFF),
                    fontSize = 10.sp,
                    lineHeight = 10.sp
                )
            }

            Spacer(modifier = Modifier.height(20.dp))
            // 呼叫控制组
            Row(modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically) {
                // For each press the flag is flipped first and then sent to SipManager, so the SIP
                // layer receives the value that the icon now shows.
                MeetingControlButton(
                    if (isAudioMute.value) R.mipmap.icon_meeting_mic_off else R.mipmap.icon_meeting_mic,
                    text = muteText,
                    onClick = {
                        viewModel.isAudioMute.value = !viewModel.isAudioMute.value
                        SipManager.setAudioMute(viewModel.isAudioMute.value)
                    }
                )
                // Video and camera-flip appear only on video calls, and each comes with its own
                // 30dp spacer, so the gaps stay equal whether the row has two buttons or four.
                if (viewModel.isVideoCall) {
                    Spacer(modifier = Modifier.width(30.dp))
                    MeetingControlButton(
                        if (isVideoOff.value) R.mipmap.icon_meeting_video_off else R.mipmap.icon_meeting_video,
                        text = videoText,
                        onClick = {
                            viewModel.isVideoOff.value = !viewModel.isVideoOff.value
                            SipManager.setVideoDisable(viewModel.isVideoOff.value)
                        }
                    )
                    Spacer(modifier = Modifier.width(30.dp))
                    MeetingControlButton(
                        R.mipmap.icon_camera_turn,
                        text = cameraText,
                        onClick = {
                            SipManager.turnAroundCamera()
                        }
                    )
                }
                // Unlike mute and video, this toggle keeps one icon and shows its state through
                // the selected highlight. toggleSpeakerPhone gets no value, so isOutVoice and the
                // real audio route stay in step only if both started in the same state.
                Spacer(modifier = Modifier.width(30.dp))
                MeetingControlButton(
                    R.mipmap.icon_out_voice,
                    selected = viewModel.isOutVoice.value,
                    text = speakerText,
                    onClick = {
                        viewModel.isOutVoice.value = !viewModel.isOutVoice.value
                        CSAudioManager.toggleSpeakerPhone()
                    }
                )
            }

            Spacer(modifier = Modifier.height(20.dp))
            // 底边区域
            Box(modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.TopStart) {
                // The hang-up button is centred in the row; activity?.finish() runs only when
                // endCall invokes the callback it is given.
                CustomButton(
                    modifier = Modifier
                        .size(80.dp)
                        .align(Alignment.Center),
                    onClick = {
                        viewModel.endCall { activity?.finish() }
                    },
                    backgroundColor = colorResource(R.color.red_E85638),
                    shape = RoundedCornerShape(40.dp)
                ) {
                    Image(bitmap = ImageBitmap.imageResource(R.mipmap.icon_endcall),
                        contentDescription = null,
                        modifier = Modifier.size(30.dp)
                    )
                }

                // The dial-pad button sits at the start edge, inset 50dp. It only flips
                // showKeyboard, so showing the keypad depends on code that observes that flag.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .padding(horizontal = 50.dp)
                ) {
                    CustomButton(
                        modifier = Modifier
                            .size(60.dp),
                        onClick = {
                            viewModel.showKeyboard.value = !viewModel.showKeyboard.value
                        },
                        backgroundColor = Color(0xFFDADAE4),
                        shape = RoundedCornerShape(40.dp)
                    ) {
                        Image(bitmap = ImageBitmap.imageResource(R.mipmap.icon_number_keyboard),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp)
                        )
                    }
                }

                // 翻译按钮：仅在用户开启翻译时显示
                if (CallTranslationUtil.isEnabled()) {
                    // Mirrors the dial-pad button at the end edge with the same 50dp inset. It
                    // only flips showTranslationOverlay, leaving the display to whatever observes
                    // that flag.
                    Box(
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .padding(horizontal = 50.dp)
                    ) {
                        CustomButton(
                            modifier = Modifier.size(60.dp),
                            onClick = {
                                viewModel.showTranslationOverlay.value = !viewModel.showTranslationOverlay.value
                            },
                            backgroundColor = Color(0xFFDADAE4),
                            shape = RoundedCornerShape(40.dp)
                        ) {
                            // ImageBitmap.imageResource decodes a raster image, so this drawable
                            // id must point at a bitmap resource rather than vector XML.
                            Image(bitmap = ImageBitmap.imageResource(R.drawable.ic_translation),
                                contentDescription = null,
                                modifier = Modifier.size(20.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a 60dp circle, because the 30dp corner radius is half the size. When selected it uses a
 * blue background, a white-tinted icon and a white label. Otherwise it shows a grey background, an
 * untinted icon and a dark label.
 */
@Composable
fun MeetingControlButton(icon: Int, text: String, selected: Boolean = false, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .size(60.dp)
            .background(
                color = if (selected) {
                    colorResource(R.color.blue_4D81FF)
                } else {
                    Color(0xFFDADAE4)
                },
                shape = RoundedCornerShape(30.dp)
            )
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The label doubles as the icon's content description, so accessibility services read the
        // same word that is shown.
        Image(bitmap = ImageBitmap.imageResource(icon),
            contentDescription = text,
            modifier = Modifier.size(20.dp),
            colorFilter = if (selected) ColorFilter.tint(color = Color.White) else null
        )
        Text(
            text = text,
            color = if (selected) {
                Color.White
            } else {
                Color(0xFF4D5162)
            },
            fontSize = 10.sp,
            lineHeight = 10.sp
        )
    }
}


/**
 * Rendered at 320dp width on the Pixel 5 device profile with system UI. The content lambda is
 * empty, so only the theme wrapper appears.
 */
@Preview(widthDp = 320, showSystemUi = true, device = "id:pixel_5")
@Composable
fun FloatControlViewPreview() {
    CherryCallTheme {

    }
}
