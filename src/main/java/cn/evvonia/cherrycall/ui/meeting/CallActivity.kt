/*
 * Runs one SIP voice or video call screen. It copies the launching intent's extras into the view
 * model and refuses to start if a call is already active. It then waits until the Compose video
 * views have reported their TextureViews before it answers or dials through SipManager.
 * CallVideoView callbacks fill previewView and textureViewList, which a coroutine polls, and
 * onDestroy releases their surface textures. The view model drives the overlays through observable
 * state and can close the screen by emitting "finish activity", and every close goes through the
 * overridden finish.
 */
package cn.evvonia.cherrycall.ui.meeting

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.TextureView
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.compose.LocalActivity
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.lifecycleScope
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.service.RefreshAndNotificationService
import cn.evvonia.cherrycall.sip.SipManager
import cn.evvonia.cherrycall.ui.components.RemindDialog
import cn.evvonia.cherrycall.utils.CallTranslationUtil
import cn.evvonia.cherrycall.utils.SettingsUtil
import cn.evvonia.cherrycall.utils.SoundPlayUtil
import cn.evvonia.cherrycall.utils.logD
import cn.evvonia.cherrycall.utils.logE
import cn.evvonia.cherrycall.utils.logI
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@AndroidEntryPoint
class CallActivity:Hilt_CallActivity<CallViewModel>() {

    override val viewModel: CallViewModel by viewModels()

    /**
     * Set by the onPreviewReady callback and null until Compose delivers it, so the call-start
     * coroutine uses it as its readiness gate.
     */
    private var previewView:TextureView? = null
    /**
     * Remote video views; onRemoteReady inserts each new one at index 0, so the most recently
     * reported view comes first.
     */
    private var textureViewList = mutableListOf<TextureView>()

    @SuppressLint("SuspiciousIndentation")
    override fun onCreate(savedInstanceState: Bundle?) {
        //语音或视频通话中保持屏幕常亮
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onCreate(savedInstanceState)
        // Removes any posted notification with the call notification id once the call screen is
        // open.
        NotificationManagerCompat.from(this).cancel(RefreshAndNotificationService.NOTIFICATION_ID_CALL)

        // Missing extras fall back to an empty string or false, so an intent without isAnswer is
        // treated as an outgoing call.
        viewModel.remoteNumber = intent.getStringExtra("remoteNumber") ?: ""
        viewModel.remoteName.value = intent.getStringExtra("remoteName") ?: ""
        viewModel.isAnswer = intent.getBooleanExtra("isAnswer", false)
        viewModel.isVideoCall = intent.getBooleanExtra("isVideoCall", false)
        viewModel.isLocalCall = intent.getBooleanExtra("isLocalCall", false)
        viewModel.fromPushCall = intent.getBooleanExtra("fromPushCall", false)
        viewModel.isIpAddress = intent.getBooleanExtra("isIpAddress", false)

        // Initial mute and camera state; the answer and dial calls below pass the negation of
        // these as enable flags.
        viewModel.isAudioMute.value = intent.getBooleanExtra("isAudioMute", false)
        viewModel.isVideoOff.value = intent.getBooleanExtra("isVideoOff", false)

        //关闭来电铃声
        SoundPlayUtil.stopMusic()

        ("viewModel.remoteName.value-> ${viewModel.remoteName.value}, viewModel.remoteNumber-> ${viewModel.remoteNumber}, " +
                "viewModel.isAnswer-> ${viewModel.isAnswer}, viewModel.isVideoCall-> ${viewModel.isVideoCall}, " +
                "viewModel.isLocalCall-> ${viewModel.isLocalCall}, viewModel.fromPushCall-> ${viewModel.fromPushCall}").logD()
        // If SipManager already reports a call, the new one is ended, the user sees a busy message
        // and the screen closes instead of starting a second call.
        if(SipManager.currentIsInCall()){
            "have a old call".logE()
            Toast.makeText(this, getString(R.string.msg_peer_busy_retry), Toast.LENGTH_SHORT).show()
            SipManager.endCall(false)
            finish()
        }else{
            "call start onCreate".logI()
            viewModel.onCreate()
        }

        //拦截返回键
        onBackPressedDispatcher.addCallback(this){}

        lifecycleScope.launch {
            viewModel.eventBus.collect {
                // Only this exact event string closes the screen; any other event is ignored here.
                if(it == "finish activity"){//关闭通话界面
                    finish()
                }
            }
        }

        //等待视图就绪后接听或发起呼叫
        lifecycleScope.launch {
            //确保视频view初始化
            while (previewView == null || (viewModel.isVideoCall && textureViewList.isEmpty())){
                "video view not ready".logE()
                // Polls every 500 ms with no timeout. An audio call needs only the preview view,
                // while a video call also needs at least one remote view. The loop ends only when
                // the views arrive or the lifecycle scope is cancelled.
                delay(500L)
            }
            "isVideoCall-> ${viewModel.isVideoCall}, textureViewList size-> ${textureViewList.size} ".logD()
            // Answering requires isAnswer and not fromPushCall. For example, isAnswer=true with
            // fromPushCall=true takes the dialing branch and calls remoteNumber.
            previewView?.let { mainView ->
                if(viewModel.isAnswer && !viewModel.fromPushCall){ //接听来电
                    if(viewModel.isVideoCall){
                        // The composite bitmap is created before the video answer, matching the
                        // order on the outgoing video path.
                        SipManager.createCompositeBitmap(this@CallActivity)
                        SipManager.answerVideoCall(
                            false,
                            mainView, textureViewList, !viewModel.isAudioMute.value, !viewModel.isVideoOff.value
                        )
                    }else{
                        SipManager.answerAudioCall()
                    }
                }else{
                    // When the login check fails, the screen closes before any call history is
                    // written.
                    if(!SettingsUtil.checkLoginBeforeCall()){
                        finish()
                        return@launch
                    }

                    val callNumber = viewModel.remoteNumber
                    // The history entry is written before the UA null check, so a dial attempt
                    // without a UA still appears in history.
                    var useUa = SipManager.currentUa
                    "useUa-> ${useUa?.account?.aor}, callNumber-> $callNumber ".logD()

                    //这里加通话记录，应该在拨打前加
                    SipManager.addCallHistory(callNumber, callNumber, System.currentTimeMillis(), true)

                    // 检查 UA 是否存在
                    if (useUa == null) {
                        // Without a current UA there is no account to dial from, so the user is
                        // told the SIP session expired and the screen closes.
                        Toast.makeText(this@CallActivity, getString(R.string.msg_sip_expired), Toast.LENGTH_SHORT).show()
                        finish()
                        return@launch
                    }

                    // Both headers are always removed first so values from an earlier call do not
                    // remain when translation is now disabled.
                    useUa.removeCustomSipHeader("X-My-Lang")
                    useUa.removeCustomSipHeader("X-Other-Lang")

                    if (CallTranslationUtil.isEnabled()) {
                        useUa.addCustomSipHeader("X-My-Lang", CallTranslationUtil.myLang())
                        useUa.addCustomSipHeader("X-Other-Lang", CallTranslationUtil.otherLang())
                    }

                    // A video dial follows the same order as answering: composite bitmap first,
                    // then the call with the preview and remote views.
                    if (viewModel.isVideoCall) {
                        SipManager.createCompositeBitmap(this@CallActivity)
                        SipManager.makeVideoCall(
                            callNumber, mainView, textureViewList, useUa,
                            !viewModel.isAudioMute.value, !viewModel.isVideoOff.value
                        )
                    } else {
                        SipManager.makeAudioCall(callNumber, useUa)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Releases the surface textures of every collected view and drops the references so the
        // views are not reused after destruction.
        previewView?.surfaceTexture?.release()
        previewView = null
        textureViewList.forEach {
            it.surfaceTexture?.release()
        }
        textureViewList.clear()
    }

    @Composable
    override fun InitView() {
        Box(modifier = Modifier.fillMaxSize()) {

            // The callbacks only store the views; the waiting coroutine in onCreate consumes them.
            CallVideoView(
                viewModel,
                onPreviewReady = {
                    previewView = it
                },
                onRemoteReady = {
                    textureViewList.add(0, it)
                }
            )

        }
    }

    @Composable
    override fun DialogOrStateView() {
        val activity = LocalActivity.current
        // remember keeps the view model's state holders across recompositions, and reading their
        // value subscribes this composable to changes.
        val showRemindText = remember { viewModel.showRemindText }
        var showDialing = remember { viewModel.showDialing }
        var showEnding = remember { viewModel.showEnding }
        val showControlView = remember { viewModel.showControlView }
        val showKeyboard = remember { viewModel.showKeyboard }
        val showTranslationOverlay = remember { viewModel.showTranslationOverlay }

        Box(modifier = Modifier.fillMaxSize()) {
            // Connecting and disconnecting use independent flags, so both overlays show at once if
            // both are true.
            if(showDialing.value){
                DialingView(stringResource(R.string.msg_connecting))
            }
            if(showEnding.value){
                DialingView(stringResource(R.string.msg_disconnecting))
            }

            if(showControlView.value){
                FloatControlView(viewModel)
            }

            if(showKeyboard.value){
                Box(
                    modifier = Modifier.align(Alignment.Center)
                ){
                    NumberKeyboard(
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(1f),//正方形
                        textFieldContent = viewModel.keyboardContent,
                        onClickNumber = { key ->
                            SipManager.sendDigit(key.first())
                        },
                        onClose = {
                            showKeyboard.value = false
                        }
                    )
                }
            }

            if (showTranslationOverlay.value) {
                TranslationOverlayView(viewModel = viewModel)
            }

            // A non-empty remind text shows a dialog whose OK button closes the activity through
            // the overridden finish.
            if(showRemindText.value.isNotEmpty()){
                RemindDialog(showRemindText.value, stringResource(R.string.btn_ok),
                    onRightClick = { activity?.finish() })
            }
        }
    }

    override fun finish() {
        // Sets SipManager to idle before the activity closes, so every exit path resets the SIP
        // state, including the busy case in onCreate.
        SipManager.setToIdle()

        super.finish()
    }

}
