package cn.evvonia.cherrycall.ui.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import cn.evvonia.cherrycall.R

object `ComposableSingletons$LoginActivityKt` {

    /**
     * Main login label: white text at 18.sp, 2.sp larger than the guest login label.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.btn_login),
            color = colorResource(R.color.white_FFFFFF),
            fontSize = 18.sp
        )
    }

    /**
     * Guest login label in blue at 16.sp.
     */
    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.btn_guest_login),
            color = colorResource(R.color.blue_4D81FF),
            fontSize = 16.sp
        )
    }
}
