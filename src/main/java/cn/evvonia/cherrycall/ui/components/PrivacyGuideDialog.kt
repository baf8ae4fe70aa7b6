/*
 * Shows privacy guide text in a modal dialog as a white, rounded, shadowed card centred in a box.
 * The card's body is handed to PrivacyGuideContent together with a remembered scroll state and
 * both click callbacks.
 */
package cn.evvonia.cherrycall.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import cn.evvonia.cherrycall.R
import cn.evvonia.cherrycall.ui.theme.CherryCallTheme

@Composable
fun PrivacyGuideDialog(
    text: String,
    onRightClick: () -> Unit,
    onLeftClick: (() -> Unit)? = null
) {
    // Remembered here so the scroll position survives recomposition and can be handed to the
    // content.
    val scrollState = rememberScrollState()

    // The empty dismiss handler ignores back presses and outside taps, so the dialog stays until
    // the caller stops composing it.
    Dialog(onDismissRequest = {}) {
        Box {
            // Height is held between 50 and 400 dp, so longer text has at most 400 dp of card to
            // fit in.
            Surface(
                modifier = Modifier
                    .align(Alignment.Center)
                    .heightIn(min = 50.dp, max = 400.dp)
                    .fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = colorResource(R.color.white_FFFFFF),
                shadowElevation = 5.dp
            ) {
                // onLeftClick may be null and is passed on unchanged.
                PrivacyGuideContent(scrollState, text, onLeftClick, onRightClick)
            }
        }
    }
}

@Composable
@Preview
fun PreviewPrivacyGuideDialog() {
    CherryCallTheme {
    }
}
