/*
 * Shows the login screen and sends the user on to the home screen. This happens at once when
 * stored credentials are valid, or otherwise after an account or guest login. onCreate checks the
 * credentials first and, if they pass, leaves through enterMainPage, which either restores the
 * saved page stack or opens HomeActivity. Otherwise InitView draws the form: the name, password
 * and dialog-visibility states come from LoginViewModel, while the consent checkbox and the two
 * pending flags live in the composition. Both login buttons need the consent box checked. When it
 * is not checked, they set a pending flag and open the privacy dialog, whose confirm action checks
 * the box, starts the push SDK and startProcess, and then replays the pending login.
 */
package cn.evvonia.cherrycall.ui.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.evvonia.cherrycall.CherryCallApplication
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.base.BaseActivity
import cn.evvonia.cherrycall.ui.components.CustomButton
import cn.evvonia.cherrycall.ui.components.CustomTextField
import cn.evvonia.cherrycall.ui.components.PrivacyGuideDialog
import cn.evvonia.cherrycall.ui.home.HomeActivity
import cn.evvonia.cherrycall.ui.theme.CherryCallTheme
import cn.evvonia.cherrycall.utils.HyperlinkText
import cn.evvonia.cherrycall.utils.SettingsUtil

class LoginActivity:BaseActivity<LoginViewModel>() {
    companion object {
        /**
         * With a null activity the safe call skips startActivity, so nothing opens.
         */
        fun nav(activity: Activity?) {
            activity?.startActivity(Intent(activity, LoginActivity::class.java))
        }
    }

    /**
     * Created lazily on first access by the activity-viewModels delegate and kept across
     * configuration changes, so the name and password states read in InitView outlive a rotation.
     */
    override val viewModel by viewModels<LoginViewModel>()

    /**
     * Disables autofill for the whole window before anything else runs. The credential check then
     * decides between leaving for the home screen and staying on the login form.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 关闭整个页面的自动填充
        window.decorView.importantForAutofill = 
            View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        
        // 如果已有有效登录凭据（自动登录），直接进入首页
        if(SettingsUtil.hasValidLoginCredentials()) {
            // The return ends onCreate here because the activity is already finishing, so no
            // further login setup is done for it.
            enterMainPage()
            return
        }
    }

    /**
     * Used only by the auto-login path. If PageStackUtil.restore reports false, meaning nothing
     * was restored, HomeActivity is opened as a fallback. The activity finishes in both cases, so
     * the login screen never stays behind the restored or new pages.
     */
    private fun enterMainPage() {
        // 优先通过PageStackUtil恢复多级页面栈
        if (!cn.evvonia.cherrycall.utils.PageStackUtil.restore(this)) {
            startActivity(Intent(this@LoginActivity, HomeActivity::class.java))
        }
        finish()
    }

    /**
     * Used by every path that runs after an explicit login. It drops any saved stack so a fresh
     * session does not reopen the previous user's pages. It does not finish this activity, so each
     * caller calls finish itself afterwards.
     */
    private fun startHomeActivityFresh() {
        // 登录后清除旧的页面栈，重新初始化首页
        cn.evvonia.cherrycall.utils.PageStackUtil.clear()
        startActivity(Intent(this@LoginActivity, HomeActivity::class.java))
    }

    @Preview(showBackground = true,
        backgroundColor = 0xFFFFFFFF,
        showSystemUi = true
        )
    @Composable
    fun PreviewInitView() {
        CherryCallTheme {
            InitView()
        }
    }

    /**
     * Left empty because the privacy dialog is drawn inside InitView, next to the state it reads.
     */
    @Composable
    override fun DialogOrStateView() {

    }

    @Composable
    override fun InitView() {
        // Read from the composition but never used further down in this method.
        val lifecycleOwner = LocalLifecycleOwner.current
        // Consent is held with remember rather than in the view model. It therefore starts
        // unchecked every time the composition is rebuilt, including after a configuration change,
        // even though name and password survive.
        val privacyPolicyChecked = remember { mutableStateOf(false) }
        // The view model's state holders are captured once, so writes such as name.value = it go
        // straight into LoginViewModel and toLoginPlatform later reads the same values.
        val name = remember { viewModel.name }
        val password = remember { viewModel.password }
        val showRemindPrivateProtocol = remember { viewModel.showRemindPrivateProtocol }
        // The pending flags record which button the user pressed before consenting, so the
        // dialog's confirm action can carry that action out without a second tap.
        val pendingLogin = remember { mutableStateOf(false) } // 标记是否有待执行的登录
        val pendingGuest = remember { mutableStateOf(false) }
        
        // Status bar height in dp. It is added to the first spacer below so the heading starts
        // 24dp beneath the status bar.
        val topInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.white_FFFFFF)),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 13.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // 状态栏高度 + 24dp 内边距，避开与状态栏叠加
                Spacer(Modifier.height(topInset + 24.dp))
                // Together with the weight(2f) spacer near the end, this splits the leftover
                // height 1:2. With 300dp spare, 100dp goes above the heading and 200dp below the
                // guest button.
                Spacer(Modifier.weight(1f))
                Text(
                    text = stringResource(R.string.welcome_login),
                    color = colorResource(R.color.black_333333),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    text = stringResource(R.string.login_subtitle),
                    color = Color(0xFFAAACB9),
                    fontSize = 20.sp,
                )
                Spacer(Modifier.height(48.dp))
                CustomTextField(modifier = Modifier
                    .fillMaxWidth()
                    .height(55.dp),
                    content = name.value,
                    placeholder = stringResource(R.string.hint_account),
                    onValueChange = { name.value = it }
                )
                Spacer(modifier = Modifier.height(12.dp))
                CustomTextField(modifier = Modifier
                    .fillMaxWidth()
                    .height(55.dp),
                    content = password.value,
                    placeholder = stringResource(R.string.hint_password),
                    isPassword = true,
                    onValueChange = { password.value = it }
                )
                Spacer(modifier = Modifier.height(36.dp))
                CustomButton(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(55.dp),
                    backgroundColor = colorResource(R.color.colorPrimary),
                    shape = RoundedCornerShape(8.dp),
                    onClick = {
                        if(!privacyPolicyChecked.value) {
                            // 未勾选隐私协议：记录待执行的登录并弹出隐私政策 Dialog
                            pendingLogin.value = true
                            showRemindPrivateProtocol.value = true
                        } else {
                            // The loading state is shown before the request. The lambda given to
                            // toLoginPlatform is the only place that moves on to the home screen
                            // for this path, so navigation waits until the view model invokes it.
                            viewModel.showLoading()
                            viewModel.toLoginPlatform(name.value, password.value) {
                                startHomeActivityFresh()
                                this@LoginActivity.finish()
                            }
                        }
                }) {
                    Text(
                        text = stringResource(R.string.btn_login),
                        color = colorResource(R.color.white_FFFFFF),
                        fontSize = 17.sp
                    )
                }
                Spacer(modifier = Modifier.height(16.dp))
                // The -12dp offset cancels the padding around the icon. The 36dp touch box centres
                // a 12dp icon, leaving (36 - 12) / 2 = 12dp on each side, so the icon lines up
                // with the 13dp column edge used by the fields above.
                Row(
                    modifier = Modifier.offset(x = (-12).dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // 点击圆形区域切换勾选状态，扩大可点击区域
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(androidx.compose.foundation.shape.CircleShape)
                            .clickable {
                                // The tap flips the box, and startProcess runs each time the flip
                                // leaves it checked. Unchecking does not undo any work that was
                                // started.
                                privacyPolicyChecked.value = !privacyPolicyChecked.value
                                if (privacyPolicyChecked.value) {
                                    CherryCallApplication.instance.startProcess()
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ){
                        Image(
                            modifier = Modifier
                                .size(12.dp),
                            bitmap = ImageBitmap.imageResource(id =
                            if(privacyPolicyChecked.value)
                                R.mipmap.icon_selected
                            else
                                R.mipmap.icon_unselect),
                            contentDescription = ""
                        )
                    }
                    // 隐私政策文案，点击超链接跳转
                    HyperlinkText(
                        fullText = stringResource(R.string.agree_privacy_full),
                        linkText = stringResource(R.string.privacy_policy_link),
                        url = "https://docs.example/privacy/app",
                        color = colorResource(R.color.black_4C5061),
                        style = SpanStyle(
                            color = colorResource(R.color.blue_0075bf),
                            fontWeight = FontWeight.Normal,
                            textDecoration = TextDecoration.None,
                        ),
                    )
                }
                Spacer(modifier = Modifier.height(4.dp))
                // The weight(1f) spacer takes all free width, which pushes the guest button to the
                // right edge.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // 左侧占位推动按钮到右侧
                    Spacer(modifier = Modifier.weight(1f))
                    CustomButton(
                        modifier = Modifier
                            .height(50.dp),
                        backgroundColor = Color.Transparent,
                        shape = RoundedCornerShape(6.dp),
                        onClick = {
                            // 游客登录仍受隐私协议勾选约束
                            if(!privacyPolicyChecked.value) {
                                pendingGuest.value = true
                                showRemindPrivateProtocol.value = true
                            } else {
                                // No callback is involved here. Navigation runs directly after
                                // toLoginGuest returns, with the stored stack cleared first and
                                // this activity finished last.
                                viewModel.toLoginGuest()
                                startHomeActivityFresh()
                                this@LoginActivity.finish()
                            }
                        }) {
                        Text(text = stringResource(R.string.btn_guest_login),
                            color = colorResource(R.color.black_4C5061),
                            fontSize = 14.sp,
                            textDecoration = TextDecoration.None,
                        )
                    }
                }
                Spacer(Modifier.weight(2f))
                // 底部留出安全区，避免遮挡
                Spacer(Modifier.height(50.dp))
            }

            // The dialog is drawn over the form inside the same Box whenever the view model's flag
            // is true. Both dialog buttons set the flag back to false, which closes it.
            if(showRemindPrivateProtocol.value) {
                // 隐私政策 Compose Dialog
                PrivacyGuideDialog(
                    text = stringResource(R.string.privacy_guide_content),
                    onRightClick = {
                        // 勾选 checkbox + 启动期工作
                        privacyPolicyChecked.value = true
                        showRemindPrivateProtocol.value = false
                        // 初始化JPush + 启动期 SDK
                        try {
                            // The push SDK calls are wrapped so that an exception is only printed.
                            // startProcess and the pending-login replay below still run if
                            // initialisation fails.
                            cn.jpush.android.api.JPushInterface.setDebugMode(true)
                            cn.jpush.android.api.JPushInterface.init(CherryCallApplication.instance)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        CherryCallApplication.instance.startProcess()
                        // 如果用户之前点过登录/游客登录，自动继续执行该操作
                        if (pendingLogin.value) {
                            // Each flag is cleared before its action runs, so confirming the
                            // dialog again cannot start the same login twice.
                            pendingLogin.value = false
                            viewModel.showLoading()
                            viewModel.toLoginPlatform(name.value, password.value) {
                                startHomeActivityFresh()
                                this@LoginActivity.finish()
                            }
                        }
                        if (pendingGuest.value) {
                            // This check follows the account-login check, so if both flags were
                            // set, both actions would run in this order.
                            pendingGuest.value = false
                            viewModel.toLoginGuest()
                            startHomeActivityFresh()
                            this@LoginActivity.finish()
                        }
                    },
                    onLeftClick = {
                        // 取消：仅关闭 Dialog，不勾选也不启动期工作
                        // 重置 pending 状态，避免下次勾选后误自动触发登录
                        pendingLogin.value = false
                        pendingGuest.value = false
                        privacyPolicyChecked.value = false
                        showRemindPrivateProtocol.value = false
                    },
                )
            }
        }
    }
}
