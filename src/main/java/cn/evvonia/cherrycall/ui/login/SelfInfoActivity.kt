/*
 * Shows the signed-in user's profile page and lets the user log out. InitView builds a grey
 * full-screen column with a top bar. Below it sits a centred column with the avatar, the user name
 * from SettingsUtil, the stored account number and a logout button. Logout signals the
 * unauthorized event, opens LoginActivity and closes the signed-in activities in the task.
 * DialogOrStateView adds nothing to this screen.
 */
package cn.evvonia.cherrycall.ui.login

import androidx.compose.ui.graphics.ImageBitmap
import android.content.Intent
import androidx.activity.compose.LocalActivity
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.base.BaseActivity
import cn.evvonia.cherrycall.ui.components.AppTopBar
import cn.evvonia.cherrycall.ui.components.CommonViewModel
import cn.evvonia.cherrycall.ui.components.CustomButton
import cn.evvonia.cherrycall.ui.theme.CherryCallTheme
import cn.evvonia.cherrycall.utils.SettingsUtil
import cn.evvonia.cherrycall.utils.getStringInSp

/**
 * The view model comes from the viewModels delegate, and nothing in this screen reads from it.
 */
class SelfInfoActivity : BaseActivity<CommonViewModel>() {
    override val viewModel: CommonViewModel by viewModels()

    @Composable
    override fun InitView() {
        // LocalActivity.current can be null when no activity hosts the composition. In that case
        // logout still closes screens but does not launch the login screen.
        val activity = LocalActivity.current
        // remember keeps the same userName object across recompositions, and the name Text reads
        // its value.
        val userName = remember { SettingsUtil.userName }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.white_background_f5f5f5))
        ) {
            // The back arrow only finishes this activity.
            AppTopBar(
                title = stringResource(R.string.title_self_info),
                onClickBack = ::finish,
            )
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 13.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(modifier = Modifier.height(20.dp))
                Image(
                    bitmap = ImageBitmap.imageResource(id = R.mipmap.icon_account),
                    contentDescription = "header",
                    modifier = Modifier.size(70.dp)
                )
                Spacer(modifier = Modifier.height(13.dp))
                Text(
                    text = userName.value,
                    color = colorResource(R.color.black_333333),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 18.sp
                )
                Spacer(modifier = Modifier.height(2.dp))
                // The account number is read from stored settings under this key each time this
                // part is composed.
                Text(
                    text = getStringInSp("PLATFORM_ACCOUNT_NUMBER"),
                    color = colorResource(R.color.black_333333),
                )
                Spacer(modifier = Modifier.height(13.dp))

                // The logout steps run in order. First it emits to SettingsUtil.unauthorizedEvent
                // for its listeners, then it finishes this screen and starts LoginActivity.
                // finishAffinity then also closes the activities below this one in the task, so
                // back cannot return to signed-in pages.
                CustomButton(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(60.dp),
                    onClick = {
                        SettingsUtil.unauthorizedEvent.tryEmit(Unit)
                        finish()
                        activity?.startActivity(
                            Intent(activity, LoginActivity::class.java),
                        )
                        finishAffinity()
                    },
                    backgroundColor = colorResource(R.color.white_FFFFFF),
                    shape = RoundedCornerShape(6.dp),
                    content = { Text(stringResource(R.string.btn_logout)) }
                )
            }
        }
    }

    /**
     * This screen has no dialogs or extra state views, so this override stays empty.
     */
    @Composable
    override fun DialogOrStateView() {
    }

    // Preview Function
    @Preview
    @Composable
    fun PreviewInitView() {
        // Wrapping InitView in CherryCallTheme gives the preview the app's colours and typography.
        CherryCallTheme {
            InitView()
        }
    }
}
