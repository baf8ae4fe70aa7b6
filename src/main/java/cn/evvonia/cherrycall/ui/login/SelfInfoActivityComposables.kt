package cn.evvonia.cherrycall.ui.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import cn.evvonia.cherrycall.R

object `ComposableSingletons$SelfInfoActivityKt` {

    /**
     * Logout label in the primary color at 16.sp; the RowScope receiver fits it into a row-based
     * content slot.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.btn_logout),
            color = colorResource(R.color.colorPrimary),
            fontSize = 16.sp
        )
    }
}
